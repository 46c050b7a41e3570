// Stand-in for the host platform: attachment fields (their temporary files moved into the file service).
package kd.bos.servicehelper.attachment;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.host.Files;

public class AttachmentFieldServiceHelper {

    /**
     * Moves a temporary file of an attachment field (bd_attachment record attachmentPk) into the file service, under
     * "/tenant/account/attachmentfield/attachmentPk/name", and returns the stored path.
     */
    public static String saveTempToFileService(String tempUrl, Object attachmentPk, String name) {
        String path = Files.accountFolder() + "/attachmentfield/" + attachmentPk + "/" + name;
        return new FileService().upload(new FileItem(name, path, Files.readTemp(tempUrl)));
    }
}
