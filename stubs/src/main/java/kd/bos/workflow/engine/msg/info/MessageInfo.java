// Stand-in for the host platform: a message for the message center.
package kd.bos.workflow.engine.msg.info;

import java.util.List;

public class MessageInfo {

    private List<Long> userIds;
    private String senderName;
    private String type;
    private String title;
    private String content;
    private String tag;

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /** (host) The receivers' user ids. */
    public List<Long> userIds() {
        return userIds;
    }

    /** (host) The sender's name. */
    public String senderName() {
        return senderName;
    }

    /** (host) The kind of message ("message", "warning" ...). */
    public String type() {
        return type;
    }

    /** (host) The title. */
    public String title() {
        return title;
    }

    /** (host) The text. */
    public String content() {
        return content;
    }

    /** (host) The tag. */
    public String tag() {
        return tag;
    }
}
