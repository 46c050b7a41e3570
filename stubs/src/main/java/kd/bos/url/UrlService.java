// Stand-in for the host platform: URLs of stored attachments, which the file service reads back.
package kd.bos.url;

import kd.bos.host.Files;

public class UrlService {

    /** The download URL of a stored file: "<host.url>/attachment/download.do?path=<path, URL-encoded>". */
    public static String getAttachmentFullUrl(String path) {
        return Files.url("download.do", path);
    }

    /** The preview URL of a stored file: "<host.url>/attachment/preview.do?path=<path, URL-encoded>". */
    public static String getAttachmentPreviewUrl(String path) {
        return Files.url("preview.do", path);
    }
}
