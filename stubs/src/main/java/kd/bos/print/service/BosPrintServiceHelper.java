// Stand-in for the host platform: the print renderer, a plain stand-in that writes the bill's data for the template.
package kd.bos.print.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.host.Files;
import kd.bos.host.Host;
import kd.bos.host.Json;
import kd.bos.host.Store;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

public class BosPrintServiceHelper {

    /**
     * Prints each bill of each task into one file of the file service,
     * "/tenant/account/print/form/template/id.type", holding template, language and the stored bill's data as JSON
     * (no layout is rendered). Fails when a bill is not stored.
     */
    public static PrtAttach doPrint(PrintWork work) {
        PrtAttach attach = new PrtAttach();
        for (PrintTask task : work.taskList()) {
            JSONArray files = new JSONArray();
            for (Object pkId : task.pkIds()) {
                DynamicObject bill = Store.get().find(task.formId(), pkId);
                if (bill == null) {
                    throw new IllegalArgumentException("No " + task.formId() + " " + pkId + " to print");
                }
                JSONObject page = new JSONObject(true);
                page.put("template", task.tplId());
                page.put("lang", work.printLang());
                page.put("form", task.formId());
                page.put("data", Json.toJson(bill));
                byte[] content = JSON.toJSONString(page, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                        SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8);
                String name = pkId + "." + work.expType();
                String path = Files.accountFolder() + "/print/" + task.formId() + "/" + task.tplId() + "/" + name;
                path = new FileService().upload(new FileItem(name, path, new ByteArrayInputStream(content)));
                attach.getAttachDetail().add(new PrtAttach.AttachDetail(path));
                files.add(path);
            }
            JSONObject what = new JSONObject(true);
            what.put("template", task.tplId());
            what.put("form", task.formId());
            what.put("type", task.printType());
            what.put("lang", work.printLang());
            what.put("format", work.expType());
            what.put("files", files);
            Host.get().emit("print", what);
        }
        return attach;
    }
}
