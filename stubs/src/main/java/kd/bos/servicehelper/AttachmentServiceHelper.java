// Stand-in for the host platform: attachments of bills (attachment panels), kept as bos_attachment records.
package kd.bos.servicehelper;

import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Files;
import kd.bos.host.Host;
import kd.bos.host.Records;
import kd.bos.host.Store;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An attachment is a bos_attachment record: FBillType (form), FInterID (bill id), fattachmentpanel (panel key),
 * FAttachmentName, FFileId (the stored path), FATTACHMENTSIZE, FExtName, fnumber (uid), FCREATEMEN, fcreatetime,
 * FModifyTime, fdescription. It is handed out as a map: uid, name, url (download URL), size, type, lastModified,
 * creator, description.
 */
public class AttachmentServiceHelper {

    private static final String ENTITY = "bos_attachment";

    /** The attachments on a panel of a bill, in the order they were added (the store holds no unsaved page files). */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachmentKey, boolean includeTemp) {
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (DynamicObject record : records(formId, pkId)) {
            if (attachmentKey.equals(Records.text(record, "fattachmentpanel"))) {
                attachments.add(toMap(record, false));
            }
        }
        return attachments;
    }

    /** The attachments on a panel of each bill that has some, by bill id as text. */
    public static Map<String, List<Map<String, Object>>> getAttachments(String formId, Object[] pkIds, String attachmentKey, boolean includeTemp) {
        Map<String, List<Map<String, Object>>> byBill = new LinkedHashMap<>();
        for (Object pkId : pkIds) {
            List<Map<String, Object>> attachments = getAttachments(formId, pkId, attachmentKey, includeTemp);
            if (!attachments.isEmpty()) {
                byBill.put(String.valueOf(pkId), attachments);
            }
        }
        return byBill;
    }

    /** Every attachment of a bill, on all its panels, with export URLs (the path parameter encoded twice). */
    public static List<Map<String, Object>> getAttachmentsByExport(String formId, Object pkId) {
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (DynamicObject record : records(formId, pkId)) {
            attachments.add(toMap(record, true));
        }
        return attachments;
    }

    /** The size in KB above which uploaded pictures are compressed: system property host.compressPicSize, 0 for none. */
    public static long getCompressPicSize() {
        return Long.getLong("host.compressPicSize", 0L);
    }

    /**
     * Adds the attachments to a panel of a bill. Each map gives name and url (a stored path, an attachment URL, or a
     * temp URL, whose file is then moved into the file service), and may give uid, size, type, creator, description
     * and modifytime or lastModified (epoch milliseconds).
     */
    public static void upload(String formId, Object pkId, String attachmentKey, List<Map<String, Object>> attachments) {
        Store store = Store.get();
        for (Map<String, Object> attachment : attachments) {
            String name = String.valueOf(attachment.get("name"));
            String url = String.valueOf(attachment.get("url"));
            String path;
            if (Files.isTemp(url)) {
                path = new kd.bos.fileservice.FileService().upload(new kd.bos.fileservice.FileItem(name,
                        Files.accountFolder() + "/" + formId + "/" + pkId + "/" + name, Files.readTemp(url)));
            } else {
                path = Files.pathOf(url);
            }
            long id = store.newId();
            Date now = new Date();
            Object modified = attachment.get("modifytime") != null ? attachment.get("modifytime") : attachment.get("lastModified");
            Object creator = attachment.get("creator");
            Object type = attachment.get("type");
            DynamicObject record = store.newObject(ENTITY);
            record.set("id", id);
            record.set("fnumber", attachment.get("uid") != null ? String.valueOf(attachment.get("uid")) : "attachment-" + id);
            record.set("FBillType", formId);
            record.set("FInterID", String.valueOf(pkId));
            record.set("fattachmentpanel", attachmentKey);
            record.set("FAttachmentName", name);
            record.set("FaliasFileName", name);
            record.set("FFileId", path);
            record.set("FExtName", type != null ? String.valueOf(type) : name.substring(name.lastIndexOf('.') + 1));
            record.set("FATTACHMENTSIZE", attachment.get("size") != null ? Records.longId(attachment.get("size")) : Long.valueOf(Files.size(path)));
            Long creatorId = Records.longId(creator);
            record.set("FCREATEMEN", creatorId != null && creatorId != 0L ? creatorId : Long.valueOf(Records.currentUserId()));
            record.set("fcreatetime", now);
            record.set("FModifyTime", modified instanceof Number ? new Date(((Number) modified).longValue()) : now);
            record.set("fdescription", attachment.get("description") != null ? String.valueOf(attachment.get("description")) : "");
            store.save(record);
            JSONObject what = new JSONObject(true);
            what.put("form", formId);
            what.put("bill", String.valueOf(pkId));
            what.put("panel", attachmentKey);
            what.put("name", name);
            what.put("path", path);
            Host.get().emit("attachment", what);
        }
    }

    private static List<DynamicObject> records(String formId, Object pkId) {
        List<DynamicObject> records = new ArrayList<>();
        for (DynamicObject record : Records.all(ENTITY)) {
            if (formId.equals(Records.text(record, "FBillType")) && Records.sameId(Records.value(record, "FInterID"), pkId)) {
                records.add(record);
            }
        }
        return records;
    }

    private static Map<String, Object> toMap(DynamicObject record, boolean export) {
        String path = Records.text(record, "FFileId");
        Object modified = Records.value(record, "FModifyTime");
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("uid", Records.text(record, "fnumber"));
        map.put("name", Records.text(record, "FAttachmentName"));
        map.put("url", export ? Files.baseUrl() + "/attachment/download.do?path=" + Files.encode(Files.encode(path))
                : Files.url("download.do", path));
        map.put("size", Records.value(record, "FATTACHMENTSIZE"));
        map.put("type", Records.text(record, "FExtName"));
        map.put("lastModified", modified instanceof Date ? ((Date) modified).getTime() : null);
        map.put("creator", Records.value(record, "FCREATEMEN"));
        map.put("description", Records.text(record, "fdescription"));
        return map;
    }
}
