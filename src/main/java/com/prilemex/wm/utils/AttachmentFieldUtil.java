/*
 * Stores local files in the attachment file service and saves matching bd_attachment records,
 * moves a page's temporary attachments into permanent storage, and opens attachment previews.
 * Uploading builds a storage path from tenant, account, month and a generated id, then saves a
 * record that reuses that id. Saving temporary attachments loads the page's records, transfers
 * only those whose URL still contains "configKey" and caps their stored size. Previewing builds a
 * preview URL, fetches it with sendGet and either shows the returned error, opens the returned URL
 * or falls back to the built one.
 */
package com.prilemex.wm.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.url.UrlService;

import org.apache.commons.io.FilenameUtils;

public class AttachmentFieldUtil extends FileUtil {
    public AttachmentFieldUtil(String formId) {
        super(formId);
    }

    /**
     * 上传附件至指定目录，获取附件DynamicObject对象
     *
     * @param filePath 完整的文件路径，文件名要带上扩展名
     * @return DynamicObject
     * @throws IOException
     */
    public static DynamicObject uploadAttachment(String filePath) throws IOException {
        // The name is the last path segment, e.g. "/tmp/a/report.pdf" gives "report.pdf".
        String fileName = FilenameUtils.getName(filePath);
        return uploadAttachment(fileName, filePath);
    }

    /**
     * 上传附件至指定目录，获取附件DynamicObject对象
     *
     * @param fileName 带扩展名的文件名称
     * @param filePath 文件路径
     * @return DynamicObject
     * @throws IOException
     */
    public static DynamicObject uploadAttachment(String fileName, String filePath) throws IOException {
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        DynamicObject attObj = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        File file = new File(filePath);
        // When the path is not a regular file nothing is uploaded or saved, and the new empty
        // record is returned with no id set.
        if(file.isFile()) {
            FileInputStream fileInputStream = new FileInputStream(file);
            try {
            // The same generated id names the storage folder and becomes the record id, so the
            // file and its row line up.
            long attId = ORM.create().genLongId("bd_attachment");
            // E.g. tenant t1, account a1, month string m and id 42 give "/t1/a1/m/42/" followed by
            // the cleaned file name.
            String path = String.format("/%s/%s/%s/%s/%s", tenantId, accountId, getMonthStr(), attId, replaceSpeSymbol(fileName));
            FileItem fileItem = new FileItem(fileName, path, fileInputStream);
            // Lets the file service store a new file instead of failing when the path already
            // exists.
            fileItem.setCreateNewFileWhenExists(true);
            String url = FileServiceFactory.getAttachmentFileService().upload(fileItem);
            // A null or empty URL means the upload failed, which is reported as an IOException and
            // no record is saved.
            if(url != null && !"".equals(url)) {
                Date now = new Date();
                attObj.set("id", attId);
                attObj.set("name", fileName);
                attObj.set("size", file.length());
                // The uid is built from the current time in milliseconds with a fixed "-1" suffix.
                attObj.set("uid", "rc-upload-" + now.getTime() + "-1");
                attObj.set("url", url);
                // Takes the text after the last dot, e.g. "report.pdf" gives "pdf"; a name without
                // a dot yields the whole name.
                attObj.set("type", fileName != null ? fileName.substring(fileName.lastIndexOf('.') + 1) : "");
                attObj.set("description", "");
                attObj.set("tempfile", 1);
                attObj.set("status", "B");
                attObj.set("pageid", "");
                attObj.set("number", UUID.randomUUID().toString());
                attObj.set("createtime", now);
                attObj.set("modifytime", now);
                attObj.set("creator", RequestContext.get().getCurrUserId());
                SaveServiceHelper.save(new DynamicObject[]{attObj});
            } else {
                fileInputStream.close();
                throw new IOException("附件【" + fileName + "】上传失败！");
            }
            } finally {
            // The stream is closed here on success and on every exception thrown inside the try.
            fileInputStream.close();
            }
        }
        return attObj;
    }

    /**
     * 附件字段控件新增附件后，需要调用此方法，保存临时附件
     * @param pageId 表单的PageId，用于关联附件字段与表单
     */
    public static void saveTempAttachments(String pageId) {
        // Selects records with tempfile "0" bound to this page whose status is "B" or "success".
        QFilter[] filters = {new QFilter("tempfile", "=", "0"), new QFilter("pageid", "=", pageId),
                new QFilter("status", "=", "B").or(new QFilter("status", "=", "success"))};
        String selectFields = "id,name,tempfile,url,pageid,size";
        DynamicObject[] att = BusinessDataServiceHelper.load("bd_attachment", selectFields, filters);

        // The platform limit is read once and reused for every record in the loop.
        long compressPicSize = AttachmentServiceHelper.getCompressPicSize();
        for (int i = 0; i < att.length; i++) {
            String tempUrl = (String) att[i].get("url");
            String name = String.valueOf(att[i].get("name"));
            Object AttPk = att[i].getPkValue();
            // Only URLs containing "configKey" are moved; the others are saved below unchanged.
            if (tempUrl.contains("configKey")) {
                String path = AttachmentFieldServiceHelper.saveTempToFileService(tempUrl, AttPk, name);
                att[i].set("url", path);
                att[i].set("tempfile", 1);
                att[i].set("pageid", "");
                // The limit is in kilobytes: with 500 the cap is 512000 bytes, so a recorded size
                // of 800000 becomes 512000; a limit of 0 leaves sizes alone.
                if (compressPicSize != 0 && Long.parseLong(att[i].get("size").toString()) > compressPicSize * 1024) {
                    att[i].set("size", compressPicSize * 1024);
                }
            }
        }
        // Every loaded record is saved, including those the loop did not change.
        SaveServiceHelper.save(att);
    }

    /**
     * 按附件地址打开文件预览，预览失败时提示错误信息。
     * @param url 附件地址
     * @param fId 文件标识
     * @param view 当前视图
     */
    public static void doPreviewByUrl(String url, String fId, IFormView view) {
        // The encoded URL is expanded to a full attachment URL and passed through encryptSession,
        // and the download endpoint is then swapped for the preview endpoint.
        String attachmentFullUrl = getEncreptURL(UrlService.getAttachmentFullUrl(URLEncoder.encode(url)));
        attachmentFullUrl = attachmentFullUrl.replace("download.do","preview.do");
        // Runs encryptSession again only when the "&kdedcba=" parameter is not yet present.
        if (!attachmentFullUrl.contains("&kdedcba=")) {
            attachmentFullUrl = EncreptSessionUtils.encryptSession(attachmentFullUrl);
        }
        attachmentFullUrl = attachmentFullUrl + "&fId=" + fId;
        // Returns an empty string on any non-200 response, which the parsing below does not treat
        // as an error or success.
        String resutlt = sendGet(attachmentFullUrl, null);
        try {
            // Any exception from parsing or from the cast is swallowed, so the built preview URL
            // is opened instead.
            JSONObject resultMap = (JSONObject) JSON.parse(resutlt);
            if (resultMap != null && "error".equals(resultMap.get("status"))) {
                view.showTipNotification(resultMap.get("description").toString());
                return;
            } else if (resultMap != null && "success".equals(resultMap.get("status"))) {
                attachmentFullUrl = resultMap.get("url").toString();
            }
        } catch (Exception e) {
        }
        // Reached on success with the server's URL, or with the built URL when the status is
        // neither "error" nor "success" or parsing failed.
        view.openUrl(attachmentFullUrl);
    }

    private static String getEncreptURL(String url) {
        return EncreptSessionUtils.encryptSession(url);
    }

    /**
     * Sends the current request's user agent, joins the response lines without separators and
     * returns "" for any status other than 200.
     */
    private static String sendGet(String url, String param) {
        String userAgent = RequestContext.get().getUserAgent();
        StringBuilder result = new StringBuilder();
        String urlNameString = url;
        // With a null or blank param the URL is used as given, which is how doPreviewByUrl calls
        // it.
        if (param != null && param.trim().length() > 0) {
            urlNameString += "?" + param;
        }
        BufferedReader in = null;
        HttpURLConnection connection = null;
        InputStream is = null;
        try {
            URL realUrl = new URL(urlNameString);
            connection = (HttpURLConnection) realUrl.openConnection();
            connection.setRequestMethod("GET");
            // Connecting may take up to 15 seconds and reading up to 60 seconds before an
            // IOException is raised.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            connection.setRequestProperty("accept", "*/*");
            connection.setRequestProperty("connection", "Keep-Alive");
            connection.setRequestProperty("user-agent", userAgent);
            connection.connect();
            if (connection.getResponseCode() == 200) {
                is = connection.getInputStream();
                in = new BufferedReader(new InputStreamReader(is));
                String line;
                while ((line = in.readLine()) != null) {
                    result.append(line);
                }
            } else {
                return result.toString();
            }
        } catch (IOException e) {
            // An IOException, including a timeout, is rethrown as a business exception carrying
            // only its message.
            throw new KDBizException(e.getMessage());
        } finally {
            // The finally block closes the reader, the stream and the connection in turn, and
            // prints any close failure without rethrowing it.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result.toString();
    }
}
