// Stand-in for the host platform: the message center.
package kd.bos.servicehelper.workflow;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    public static Long sendMessage(MessageInfo message) {
        throw new UnsupportedOperationException("MessageCenterServiceHelper.sendMessage");
    }
}
