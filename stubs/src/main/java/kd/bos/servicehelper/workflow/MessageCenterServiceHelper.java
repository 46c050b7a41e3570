// Stand-in for the host platform: the message center, a plain stand-in whose messages the host runner prints.
package kd.bos.servicehelper.workflow;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Records;
import kd.bos.host.Store;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    /**
     * Sends the message: it is printed with the step (receivers with their names from bos_user, sender, type, title,
     * content, tag) and gets a new id, which is returned.
     */
    public static Long sendMessage(MessageInfo message) {
        long id = Store.get().newId();
        JSONArray to = new JSONArray();
        for (Long userId : message.userIds()) {
            JSONObject receiver = new JSONObject(true);
            receiver.put("id", userId);
            DynamicObject user = userId == null ? null : Store.get().find("bos_user", userId);
            receiver.put("name", Records.text(user, "name"));
            to.add(receiver);
        }
        JSONObject what = new JSONObject(true);
        what.put("id", id);
        what.put("to", to);
        what.put("from", message.senderName());
        what.put("type", message.type());
        what.put("title", message.title());
        what.put("content", message.content());
        what.put("tag", message.tag());
        Host.get().emit("message", what);
        return id;
    }
}
