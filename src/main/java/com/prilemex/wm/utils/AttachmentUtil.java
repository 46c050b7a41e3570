/*
 * Copies files into the platform attachment file service and records them as attachment records
 * bound to a bill. A file can come from a local path (optionally downloaded first through the
 * inherited downloadFile), from another bill's attachment panel, or from an entry-level attachment
 * field on the same bill. Uploads are stored under a tenant/account/month/app/form/bill folder.
 * Records are built as bos_attachment objects with a generated id and saved one per
 * SaveServiceHelper.save call. The static helpers read the current tenant, account and user from
 * RequestContext, so they need an active request context.
 */
package com.prilemex.wm.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.FileNameUtils;
import kd.bos.web.actions.utils.FilePathUtil;

public class AttachmentUtil extends FileUtil {

    public AttachmentUtil(String formId){
        super(formId);
    }


    /**
     * Chains the inherited downloadFile, whose result is used as the local file path, with
     * uploadAttachment. An IOException from either step reaches the caller, and a path that is not
     * a regular file yields an unsaved record.
     */
    public DynamicObject downloadFile2Attachment(String appId, String formId, String pkId,String attachmentKey,  String fileName , String downloadUrl) throws IOException {
        return uploadAttachment(appId,formId,pkId,attachmentKey,fileName,downloadFile(fileName,downloadUrl));
    }

    /**
     * Same download step as downloadFile2Attachment, but only stores the file and returns its
     * service url; no attachment record is created.
     */
    public String downloadFile2FileItem(String appId, String formId, String pkId,  String fileName , String downloadUrl) throws IOException {
        return uploadFileItem(appId,formId,pkId,fileName,downloadFile(fileName,downloadUrl));
    }

    //上传本地文件并生成附件记录
    public static DynamicObject uploadAttachment(String appId, String formId, String pkId,String attachmentKey, String fileName, String filePath) throws IOException {
        //构造FileService来上传文件
        Date today = new Date();
        //根据时间创建文件夹
        DateFormat df = new SimpleDateFormat("yyyyMM");
        // The month folder comes from the same Date that later stamps the record's create and
        // modify times.
        String NewDateStr = df.format(today);
        // For appId "ap", formId "fm" and pkId "9", the path is
        // "/<tenant>/<account>/<yyyyMM>/ap/fm/9/attachments/", and the file name is appended to it
        // below.
        String attachmentPath ="/"+RequestContext.get().getTenantId()+"/"+RequestContext.get().getAccountId()+"/"+NewDateStr+"/"+appId+"/"+formId+"/"+pkId+"/attachments/";
        DynamicObject newAtt = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
        File file = new File(filePath);

        // When filePath is missing or is a directory, nothing is uploaded and no field of newAtt
        // is set.
        if(file.isFile()){
            // The size comes from available() on a separate stream that is closed before the
            // upload stream is opened, and it is held as an int.
            FileInputStream sizeIn = new FileInputStream(file);
            int size = sizeIn.available();
            sizeIn.close();
            FileService fs = FileServiceFactory.getAttachmentFileService();
            String path = attachmentPath+fileName;
            FileItem fi = new FileItem(fileName,path, new FileInputStream(file.getPath()));
            //如果文件名重复上传会自动重命名。
            fi.setCreateNewFileWhenExists(true);
            // The service may store the file under a renamed path; the returned url, not the
            // requested path, is what goes into FFileId.
            String url = fs.upload(fi);
            // The id is generated before the url is checked, so a failed upload still consumes one
            // id from the bos_attachment sequence.
            Long id = ORM.create().genLongId("bos_attachment");
            if(url!=null && !"".equals(url)){
                newAtt.set("id", id);
                // With id 123 and formId "fm", the number becomes "123upload_fm".
                newAtt.set("fnumber",id+"upload_"+formId);
                newAtt.set("FBillType", formId);
                newAtt.set("FInterID", pkId);
                newAtt.set("FModifyTime", today);
                newAtt.set("fcreatetime", today);
                newAtt.set("FaliasFileName", fileName);
                newAtt.set("FAttachmentName", fileName);
                newAtt.set("FFileId", url);
                // Takes the text after the last dot: "report.v2.pdf" gives "pdf"; a name without a
                // dot gives lastIndexOf -1, so substring(0) returns the whole name.
                newAtt.set("FExtName", fileName!=null ? fileName.substring(fileName.lastIndexOf('.') + 1) :"");
                newAtt.set("FATTACHMENTSIZE", size);
                newAtt.set("FCREATEMEN", RequestContext.get().getCurrUserId());
                // attachmentKey names the attachment panel on the form that will list this record.
                newAtt.set("fattachmentpanel", attachmentKey);
                newAtt.set("fdescription", "");
                SaveServiceHelper.save(new DynamicObject[] {newAtt});

            }else{
                throw new IOException("附件【"+fileName+"】上传失败！");
            }
        }
        // The record comes back unsaved when filePath is not a file; an unset FFileId means nothing
        // was stored.
        return newAtt;
    }

    //上传本地文件到附件服务器，返回文件地址
    public static String uploadFileItem(String appId, String formId, String pkId, String fileName, String filePath) throws IOException {
        //构造FileService来上传文件
        Date today = new Date();
        //根据时间创建文件夹
        DateFormat df = new SimpleDateFormat("yyyyMM");
        String NewDateStr = df.format(today);
        String attachmentPath ="/"+RequestContext.get().getTenantId()+"/"+RequestContext.get().getAccountId()+"/"+NewDateStr+"/"+appId+"/"+formId+"/"+pkId+"/attachments/";
        // Starts empty, so a path that is not a regular file returns "" without throwing.
        String url = "";
        File file = new File(filePath);
        if(file.isFile()){
            FileService fs = FileServiceFactory.getAttachmentFileService();
            String path = attachmentPath+fileName;
            FileItem fi = new FileItem(fileName,path, new FileInputStream(file.getPath()));
            //如果文件名重复上传会自动重命名。
            fi.setCreateNewFileWhenExists(true);
            url = fs.upload(fi);
            if(url==null || "".equals(url)){
                throw new IOException("附件【"+fileName+"】上传失败！");
            }
        }
        return url;
    }

    //把来源单据的附件上传到目标单据的附件面板
    public static void uploadAttachment(DynamicObject purInBill, DynamicObject to) {
        // Both bills' attachments are fetched as maps; the "name" entry is the only key used to
        // tell whether the target already holds a file.
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachmentsByExport(purInBill.getDataEntityType().getName(), purInBill.getLong("id"));
        List<Map<String, Object>> toattachments = AttachmentServiceHelper.getAttachmentsByExport(to.getDynamicObjectType().getName(), to.getLong("id"));
        List<String> toname = toattachments.stream().map(x -> (String) x.get("name")).collect(Collectors.toList());
        try {
            for (Map<String, Object> map : attachments) {

                // Only maps whose name is absent on the target are rewritten: lastModified is
                // cleared and the url is decoded and converted to a storage path. Maps whose name
                // already exists keep their original values.
                if (!toname.contains(map.get("name"))) {
                    map.put("lastModified", null);
                    map.put("url", getPathfromDownloadUrl(URLDecoder.decode(String.valueOf(map.get("url")), "UTF-8")));
                }
            }
        } catch (IOException e) {
            // An encoding failure is only printed; the loop stops at that map, and the upload
            // below still runs with the list as it stands.
            e.printStackTrace();
        }
        // The full source list is handed to the target's "attachmentpanel" panel, including
        // entries whose names already exist there.
        AttachmentServiceHelper.upload(to.getDataEntityType().getName(), to.getLong("id"), "attachmentpanel", attachments);
        //附件标签复制到目标单据
        to.set("yem_attachmentcon", purInBill.getString("yem_attachmentcon_tag"));
    }

    private static String getPathfromDownloadUrl(String url) throws IOException {
        // For a url containing "path=/t/a/x.pdf", the text after "path=" is "/t/a/x.pdf". It is
        // decoded again, on top of the caller's decode, and passed to dealPath with "attach".
        String path = StringUtils.substringAfter(url, "path=");
        path = URLDecoder.decode(path, "UTF-8");
        return FilePathUtil.dealPath(path, "attach");
    }


    //把来源单据的附件生成为目标单据的附件记录
    public static void uploadAttachmentPanel(DynamicObject purInBill, DynamicObject to) {
        // Unlike the panel upload above, no file is copied: each new record points at the source
        // attachment's existing url.
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachmentsByExport(purInBill.getDataEntityType().getName(), purInBill.getLong("id"));
        List<Map<String, Object>> toattachments = AttachmentServiceHelper.getAttachmentsByExport(to.getDynamicObjectType().getName(), to.getLong("id"));
        List<String> toname = toattachments.stream().map(x -> (String) x.get("name")).collect(Collectors.toList());

        for (Map<String, Object> map : attachments) {
            if (!toname.contains(map.get("name"))) {
                DynamicObject newAtt = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
                Date date = new Date();
                Long id = ORM.create().genLongId("bos_attachment");
                // Number is "RPA_" followed by the generated id, e.g. "RPA_123".
                newAtt.set("fnumber", "RPA_" + id);
                newAtt.set("FBillType", to.getDataEntityType().getName());
                newAtt.set("FInterID", to.getString("id"));
                newAtt.set("FModifyTime", date);
                newAtt.set("fcreatetime", date);
                newAtt.set("FaliasFileName", map.get("name"));
                newAtt.set("FAttachmentName", map.get("name"));
                newAtt.set("FFileId", map.get("url"));
                // Every record created here gets extension "pdf", whatever the source file name
                // is.
                newAtt.set("FExtName", "pdf");
                newAtt.set("FATTACHMENTSIZE", map.get("size"));
                newAtt.set("FCREATEMEN", RequestContext.get().getCurrUserId());
                newAtt.set("fattachmentpanel", "attachmentpanel");
                newAtt.set("fdescription", "");
                SaveServiceHelper.save(new DynamicObject[]{newAtt});
            }
        }
    }

    //把表体附件上传到头部
    public static void uploadAttachmentPanel(DynamicObjectCollection atts,DynamicObject to,boolean islokuro) {
        // Names already in the target's panel; an entry row whose attachment name matches one of
        // them is skipped.
        List<Map<String, Object>> toattachments = AttachmentServiceHelper.getAttachmentsByExport(to.getDynamicObjectType().getName(), to.getLong("id"));
        List<String> toname = toattachments.stream().map(x -> (String) x.get("name")).collect(Collectors.toList());
        for (DynamicObject att : atts) {
            DynamicObject fbasedataid = att.getDynamicObject("fbasedataid");
            // Read before the duplicate check; it is replaced only when islokuro is true.
            String url = fbasedataid.getString("url");
            if (!toname.contains(fbasedataid.getString("name"))) {

                DynamicObject newAtt = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
                Date date = new Date();
                Long id = ORM.create().genLongId("bos_attachment");
                newAtt.set("fnumber", "RPA_" + id);
                newAtt.set("FBillType", to.getDataEntityType().getName());
                newAtt.set("FInterID", to.getString("id"));
                newAtt.set("FModifyTime", date);
                newAtt.set("fcreatetime", date);
                String name = fbasedataid.getString("name");
                newAtt.set("FaliasFileName", name);
                newAtt.set("FAttachmentName", name);
                //临时文件需先上传到附件服务器
                if (islokuro) {
                    url =uploadTempFile(url, name);
                }
                newAtt.set("FFileId", url);
                newAtt.set("FExtName", fbasedataid.getString("type"));
                newAtt.set("FATTACHMENTSIZE", fbasedataid.getString("size"));
                newAtt.set("FCREATEMEN", RequestContext.get().getCurrUserId());
                newAtt.set("fattachmentpanel", "attachmentpanel");
                newAtt.set("fdescription", "");
                SaveServiceHelper.save(new DynamicObject[]{newAtt});
            }
        }
    }

    /**
     * Opens the cached temp file by its key and stores it in the attachment service under a path
     * built from tenant, account, a random id and the name. It returns the url reported by the
     * upload.
     */
    public static String uploadTempFile(String url,String name) {

        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream in = cache.getInputStream(url);
        FileService service = FileServiceFactory.getAttachmentFileService();
        RequestContext requestContext = RequestContext.get();
        // A random UUID with dashes removed gives a 32-character hex id, so files with the same
        // name land on distinct paths.
        String uuid = UUID.randomUUID().toString().replace("-", "");
        String pathParam = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(), requestContext.getAccountId(), uuid, name);
        FileItem fileItem = new FileItem(name, pathParam, in);
        String downUrl = service.upload(fileItem);
        return downUrl;
    }
}
