package com.prilemex.wm.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.web.actions.utils.FilePathUtil;

/**
 * Packs attachments of one or more bills into a zip file and stores that zip as an attachment of
 * another bill, e.g. the download log of the file-collection page.
 */
public class ZipUtil extends FileUtil {

    public ZipUtil(String formId) {
        super(formId);
    }

    /**
     * Reads every attachment from the attachment file service, writes them into one zip named
     * fileName, uploads the zip and creates its bos_attachment record on panel attachmentKey of
     * bill formId / pkId, as AttachmentUtil.uploadAttachment does. The returned record holds the
     * stored path in FFileId. The local zip is deleted afterwards.
     *
     * @param appId           app of the target bill, part of the stored path
     * @param formId          form of the target bill (FBillType of the record)
     * @param pkId            id of the target bill (FInterID of the record)
     * @param attachmentKey   attachment panel of the target bill
     * @param fileName        name of the zip, e.g. "1001.zip"
     * @param attachmentInfos attachment maps as given by AttachmentServiceHelper.getAttachments:
     *                        "name" is the entry name and "url" the download URL (its path
     *                        parameter is read) or a file-service path. Entries without a url are
     *                        left out, and repeated names get " (1)", " (2)"… before the extension.
     * @throws IOException when there is nothing to zip, an attachment cannot be read, or the zip
     *                     cannot be written or uploaded; no record is saved in that case
     */
    public DynamicObject zipFilesByAttachmentInfo(String appId, String formId, String pkId, String attachmentKey,
            String fileName, List<Map<String, Object>> attachmentInfos) throws IOException {
        if (attachmentInfos == null || attachmentInfos.isEmpty()) {
            throw new IOException("无可压缩的附件！");
        }
        String zipName = (fileName == null || fileName.trim().isEmpty()) ? "attachments.zip" : fileName.trim();
        File zipFile = newLocalFile(zipName);
        try {
            writeZip(zipFile, attachmentInfos);
            DynamicObject attachment = AttachmentUtil.uploadAttachment(appId, formId, pkId, attachmentKey, zipName,
                    zipFile.getAbsolutePath());
            // uploadAttachment does not throw when the file service returns no URL; it then
            // leaves FFileId unset and saves nothing.
            String url = attachment.getString("FFileId");
            if (url == null || url.isEmpty()) {
                throw new IOException("附件【" + zipName + "】上传失败！");
            }
            return attachment;
        } finally {
            // The zip and its own folder are only a working copy.
            zipFile.delete();
            File dir = zipFile.getParentFile();
            if (dir != null) {
                dir.delete();
            }
        }
    }

    private static void writeZip(File zipFile, List<Map<String, Object>> attachmentInfos) throws IOException {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        Set<String> usedNames = new HashSet<>();
        int count = 0;
        byte[] buffer = new byte[8192];
        try (ZipOutputStream zos = new ZipOutputStream(
                new BufferedOutputStream(new FileOutputStream(zipFile)), StandardCharsets.UTF_8)) {
            for (Map<String, Object> info : attachmentInfos) {
                if (info == null || info.get("url") == null || String.valueOf(info.get("url")).trim().isEmpty()) {
                    continue;
                }
                String url = String.valueOf(info.get("url")).trim();
                String name = entryName(info.get("name"), count + 1, usedNames);
                InputStream in;
                try {
                    in = fileService.getInputStream(toFilePath(url));
                } catch (RuntimeException e) {
                    throw new IOException("附件【" + name + "】读取失败：" + e.getMessage(), e);
                }
                if (in == null) {
                    throw new IOException("附件【" + name + "】读取失败！");
                }
                try (InputStream input = in) {
                    zos.putNextEntry(new ZipEntry(name));
                    int len;
                    while ((len = input.read(buffer)) != -1) {
                        zos.write(buffer, 0, len);
                    }
                    zos.closeEntry();
                }
                count++;
            }
            if (count == 0) {
                throw new IOException("无可压缩的附件！");
            }
        }
    }

    /**
     * Entry name without folders, made unique ignoring case: a second "a.pdf" becomes
     * "a (1).pdf". A missing name becomes "attachment" plus its position.
     */
    private static String entryName(Object rawName, int index, Set<String> usedNames) {
        String name = rawName == null ? "" : String.valueOf(rawName).trim();
        name = name.replace('\\', '_').replace('/', '_');
        if (name.isEmpty()) {
            name = "attachment" + index;
        }
        String base = name;
        String ext = "";
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            base = name.substring(0, dot);
            ext = name.substring(dot);
        }
        String candidate = name;
        int n = 1;
        while (!usedNames.add(candidate.toLowerCase())) {
            candidate = base + " (" + n++ + ")" + ext;
        }
        return candidate;
    }

    /**
     * Turns a download URL into a file-service path. Example: "…download.do?path=%2Fa%2Fb.pdf&x=1"
     * gives "/a/b.pdf" before dealPath with "attach". A value without "path=" is taken as a path
     * already.
     */
    private static String toFilePath(String url) throws IOException {
        int idx = url.indexOf("path=");
        if (idx < 0) {
            return url;
        }
        String path = url.substring(idx + "path=".length());
        int amp = path.indexOf('&');
        if (amp >= 0) {
            path = path.substring(0, amp);
        }
        try {
            path = URLDecoder.decode(path, "UTF-8");
            // Export URLs carry the path encoded twice.
            if (!path.startsWith("/") && path.contains("%")) {
                path = URLDecoder.decode(path, "UTF-8");
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("附件地址无法解析：" + url, e);
        }
        return FilePathUtil.dealPath(path, "attach");
    }
}
