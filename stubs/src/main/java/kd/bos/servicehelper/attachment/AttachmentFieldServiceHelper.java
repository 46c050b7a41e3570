// Stand-in for the host platform: attachment fields (temporary files moved to the file store).
package kd.bos.servicehelper.attachment;

public class AttachmentFieldServiceHelper {

    public static String saveTempToFileService(String tempUrl, Object attachmentPk, String name) {
        throw new UnsupportedOperationException("AttachmentFieldServiceHelper.saveTempToFileService");
    }
}
