// Stand-in for the host platform: listener called before an attachment is removed.
package kd.bos.form.control.events;

public interface BeforeAttachmentRemoveListener {

    void beforeAttachmentRemove(BeforeAttachmentRemoveEvent evt);
}
