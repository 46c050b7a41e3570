// Stand-in for the host platform: attachments of bills (attachment panels).
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

public class AttachmentServiceHelper {

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachmentKey, boolean includeTemp) {
        throw new UnsupportedOperationException("AttachmentServiceHelper.getAttachments");
    }

    public static Map<String, List<Map<String, Object>>> getAttachments(String formId, Object[] pkIds, String attachmentKey, boolean includeTemp) {
        throw new UnsupportedOperationException("AttachmentServiceHelper.getAttachments");
    }

    public static List<Map<String, Object>> getAttachmentsByExport(String formId, Object pkId) {
        throw new UnsupportedOperationException("AttachmentServiceHelper.getAttachmentsByExport");
    }

    public static long getCompressPicSize() {
        throw new UnsupportedOperationException("AttachmentServiceHelper.getCompressPicSize");
    }

    public static void upload(String formId, Object pkId, String attachmentKey, List<Map<String, Object>> attachments) {
        throw new UnsupportedOperationException("AttachmentServiceHelper.upload");
    }
}
