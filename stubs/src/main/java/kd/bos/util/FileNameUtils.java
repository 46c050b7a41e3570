// Stand-in for the host platform: builds the store path of an attachment file from its parts (unset parts left out).
package kd.bos.util;

public class FileNameUtils {

    public static String getAttachmentFileName(String tenantId, String accountId, String folder, String fileName) {
        return join(tenantId, accountId, folder, fileName);
    }

    public static String getAttachmentFileName(String tenantId, String accountId, String appId, String formId,
            String pkId, String fileName) {
        return join(tenantId, accountId, appId, formId, pkId, fileName);
    }

    private static String join(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part != null && !part.isEmpty()) {
                sb.append('/').append(part);
            }
        }
        return sb.toString();
    }
}
