// Stand-in for the host platform: an attachment panel control with its upload and before-remove listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.BeforeAttachmentRemoveListener;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {

    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private final List<BeforeAttachmentRemoveListener> beforeRemoveListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public void addBeforeRemoveListener(BeforeAttachmentRemoveListener listener) {
        beforeRemoveListeners.add(listener);
    }

    public void bindData(List<Map<String, Object>> attachments) {
        throw new UnsupportedOperationException("AttachmentPanel.bindData");
    }

    public List<Map<String, Object>> getAttachmentData() {
        throw new UnsupportedOperationException("AttachmentPanel.getAttachmentData");
    }

    public void remove(Map<String, Object> attachment) {
        throw new UnsupportedOperationException("AttachmentPanel.remove");
    }

    public void upload(List<Map<String, Object>> attachments) {
        throw new UnsupportedOperationException("AttachmentPanel.upload");
    }
}
