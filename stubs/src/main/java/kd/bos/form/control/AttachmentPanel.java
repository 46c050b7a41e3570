// Stand-in for the host platform: an attachment panel control with its upload and before-remove listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeAttachmentRemoveEvent;
import kd.bos.form.control.events.BeforeAttachmentRemoveListener;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.host.Files;
import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * The attachments shown on a panel: at first those stored for the bill on this panel, then as uploads, removals and
 * code change them. Each attachment is a map (uid, name, url, size, type, lastModified, creator, description).
 */
public class AttachmentPanel extends Control {

    private List<Map<String, Object>> attachments;

    public void addUploadListener(UploadListener listener) {
        listen(listener);
    }

    public void addBeforeRemoveListener(BeforeAttachmentRemoveListener listener) {
        listen(listener);
    }

    public void bindData(List<Map<String, Object>> attachmentData) {
        attachments = copy(attachmentData);
        show();
    }

    /** A copy of the attachments shown. */
    public List<Map<String, Object>> getAttachmentData() {
        return copy(shown());
    }

    public void remove(Map<String, Object> attachment) {
        int index = indexOf(attachment);
        if (index >= 0) {
            shown().remove(index);
            show();
        }
    }

    public void upload(List<Map<String, Object>> uploaded) {
        shown().addAll(copy(uploaded));
        show();
    }

    /**
     * Internal (host): the user uploads files (name -> content). Each becomes a temporary file; upload listeners get
     * beforeUpload and upload; unless one cancelled, the files are shown on the panel and listeners get afterUpload.
     */
    public UploadEvent fireUpload(Map<String, String> files) {
        List<Map<String, Object>> added = new ArrayList<>();
        for (Map.Entry<String, String> file : files.entrySet()) {
            added.add(Files.tempAttachment(file.getKey(), file.getValue().getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        }
        BeforeUploadEvent before = new BeforeUploadEvent(this);
        for (UploadListener listener : listeners(UploadListener.class)) {
            listener.beforeUpload(before);
        }
        UploadEvent event = new UploadEvent(this, added.toArray());
        for (UploadListener listener : listeners(UploadListener.class)) {
            listener.upload(event);
        }
        if (!event.isCancel()) {
            upload(added);
            UploadEvent after = new UploadEvent(this, added.toArray());
            for (UploadListener listener : listeners(UploadListener.class)) {
                listener.afterUpload(after);
            }
        }
        return event;
    }

    /**
     * Internal (host): the user removes the attachment with this uid or name. Before-remove listeners may cancel it
     * with a message (shown as a tip); then upload listeners get remove, and unless one cancelled, the attachment
     * leaves the panel and they get afterRemove. Returns the before-remove event.
     */
    public BeforeAttachmentRemoveEvent fireRemove(String uidOrName) {
        Map<String, Object> attachment = null;
        for (Map<String, Object> shown : shown()) {
            if (uidOrName.equals(shown.get("uid")) || uidOrName.equals(shown.get("name"))) {
                attachment = new LinkedHashMap<>(shown);
                break;
            }
        }
        if (attachment == null) {
            throw new IllegalArgumentException("attachment panel " + getKey() + " shows no attachment " + uidOrName);
        }
        BeforeAttachmentRemoveEvent before = new BeforeAttachmentRemoveEvent(this, attachment);
        for (BeforeAttachmentRemoveListener listener : listeners(BeforeAttachmentRemoveListener.class)) {
            listener.beforeAttachmentRemove(before);
        }
        if (before.isCancel()) {
            if (before.getMsg() != null && hostView() != null) {
                hostView().showTipNotification(before.getMsg());
            }
            return before;
        }
        UploadEvent event = new UploadEvent(this, new Object[] {attachment});
        for (UploadListener listener : listeners(UploadListener.class)) {
            listener.remove(event);
        }
        if (!event.isCancel()) {
            remove(attachment);
            for (UploadListener listener : listeners(UploadListener.class)) {
                listener.afterRemove(new UploadEvent(this, new Object[] {attachment}));
            }
        }
        return before;
    }

    /** The live list shown; at first the bill's stored attachments of this panel (none for a new bill). */
    private List<Map<String, Object>> shown() {
        if (attachments == null) {
            attachments = new ArrayList<>();
            IFormView view = hostView();
            Object pk = view == null ? null : view.getModel().getDataEntity().getPkValue();
            if (pk != null && !"0".equals(pk.toString())) {
                attachments.addAll(AttachmentServiceHelper.getAttachments(view.getEntityId(), pk, getKey(), true));
            }
        }
        return attachments;
    }

    private int indexOf(Map<String, Object> attachment) {
        List<Map<String, Object>> list = shown();
        for (int i = 0; i < list.size(); i++) {
            Object uid = list.get(i).get("uid");
            if (uid != null ? uid.equals(attachment.get("uid")) : list.get(i).get("name").equals(attachment.get("name"))) {
                return i;
            }
        }
        return -1;
    }

    private void show() {
        List<Object> names = new ArrayList<>();
        for (Map<String, Object> attachment : attachments) {
            names.add(attachment.get("name"));
        }
        record("attachments", names);
    }

    private static List<Map<String, Object>> copy(List<Map<String, Object>> list) {
        List<Map<String, Object>> copy = new ArrayList<>();
        for (Map<String, Object> item : list) {
            copy.add(new LinkedHashMap<>(item));
        }
        return copy;
    }
}
