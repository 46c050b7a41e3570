// Stand-in for the host platform: URLs of stored attachments.
package kd.bos.url;

public class UrlService {

    public static String getAttachmentFullUrl(String path) {
        throw new UnsupportedOperationException("UrlService.getAttachmentFullUrl");
    }

    public static String getAttachmentPreviewUrl(String path) {
        throw new UnsupportedOperationException("UrlService.getAttachmentPreviewUrl");
    }
}
