/*
 * Dialog that takes sales order attachment uploads, lets each file be tagged with an attachment
 * type, and returns them with season and yem_ismotcheck values to the parent view. Uploaded file
 * maps live as a JSON array under the page cache key attach: upload appends to it, remove drops
 * entries by name, and getCache with getJson reads it back as a list. After each upload or removal
 * addAttachmentContext rebuilds the yem_attachmentdetail entry from that list, one row per file.
 * On open, afterCreateNewData copies the passed season, flag and earlier attachments in; btnok
 * checks that every row has a type before btnOk returns everything and closes.
 */
package com.prilemex.wm.dt.formplugin.dynamic;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

/**
 * @Description 销售订单附件上传动态表单插件
 **/
public class YemSalorderDynamic extends AbstractFormPlugin implements UploadListener, BeforeF7SelectListener {
    private static final Log log = LogFactory.getLog(ContractsignbackDynamic.class);
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The upload listener routes beforeUpload, upload, afterUpload and remove here; the F7
        // listener on the type field lets beforeF7Select filter its list.
        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getView().getControl("yem_attachmentpanel");
        attachmentPanel.addUploadListener(this);
        ((BasedataEdit)this.getControl("yem_attachmenttype")).addBeforeF7SelectListener(this);
        this.addClickListeners(new String[]{"btncancel","btnok"});

    }

    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        UploadListener.super.beforeUpload(evt);
        IPageCache pageCache = this.getView().getPageCache();
        // The falg entry is cleared before an upload starts and again in afterUpload.
        pageCache.put("falg",null);
    }

    //上传附件之后将缓存里的附件信息放在分录里面
    @Override
    public void afterUpload(UploadEvent evt) {

        // Rebuilds the detail rows from whatever the attach cache holds at this point.
        addAttachmentContext(this.getModel(), this.getView());
        IPageCache pageCache = this.getView().getPageCache();
        pageCache.put("falg",null);
    }

    private void addAttachmentContext(IDataModel model, IFormView view) {
        IPageCache cache = this.getPageCache();
        List<Map<String, Object>> addAttachmentData = getCache(cache);

        // All rows are deleted and recreated, so the entry mirrors the cache by name. Attachment
        // types already picked in the rows are kept by name and set again on the new rows.
        Map<String, DynamicObject> types = new HashMap<>();
        // If two rows share a name the later row's type wins, and every new row with that name
        // gets it.
        for (DynamicObject row : model.getEntryEntity("yem_attachmentdetail")) {
            types.put(row.getString("yem_attachmentname"), row.getDynamicObject("yem_attachmenttype"));
        }
        model.deleteEntryData("yem_attachmentdetail");
        for (Map<String, Object> map : addAttachmentData) {
            String name = null;
            name = (String) map.get("name");
            //往分录上创建行
            int rowinx = this.getModel().createNewEntryRow("yem_attachmentdetail");
            this.getModel().setValue("yem_attachmentname", name, rowinx);
            // A file that had no row before gets null here, leaving its type empty; btnok refuses
            // to finish until it is filled.
            this.getModel().setValue("yem_attachmenttype", types.get(name), rowinx);
        }
        cache.put("attach", JSONObject.toJSONString(addAttachmentData));
        log.error("上传附件之后："+addAttachmentData);
    }

    public void upload(UploadEvent evt) { //上传事件，把当前上传的附件传入缓存对象，后续自行处理附件显示
        Object[] urls = evt.getUrls();
        IPageCache cache = this.getPageCache();
        List<Map<String, Object>> addAttachmentData = getCache(cache);
        for (Object url : urls) {
            // Each element is a map describing one file; its name key is what removal and row
            // matching go by.
            Map<String, Object> att = (Map<String, Object>) url;
            addAttachmentData.add(att);
            log.error("上传附件："+addAttachmentData);
        }
        // The whole list is written back once after the loop; for example a cache holding one file
        // plus a two-file upload ends with three entries.
        cache.put("attach", JSONObject.toJSONString(addAttachmentData));
    }

    public void remove(UploadEvent evt) {
        removeAttachmentContext(this.getView(), this.getModel(), evt);
    }


    private void removeAttachmentContext(IFormView view, IDataModel model, UploadEvent evt) {
        IFormView parentView = view.getParentView();
        // The parent view must hold a control keyed attachmentpanel; removed files are taken out
        // of it as well as out of the cache.
        AttachmentPanel panel = (AttachmentPanel) parentView.getControl("attachmentpanel");
        AttachmentPanel source = (AttachmentPanel) evt.getSource(); //事件源
        IPageCache cache = this.getPageCache();
        List<Map<String, Object>> addAttachmentData = getCache(cache);
        Object[] urls = evt.getUrls();
        for (Object url : urls) {
            Map<String, Object> att = (Map<String, Object>) url;
            panel.remove(att);
            for (int i = 0; i < addAttachmentData.size(); i++) {
                Map<String, Object> map = addAttachmentData.get(i);
                // Every cache entry with the removed file's name goes, and i-- keeps the index on
                // the element that shifted into the gap; for [a, a, b] removing a checks index 0
                // twice and leaves [b].
                if (map.get("name").equals(att.get("name"))) {
                    addAttachmentData.remove(i);
                    i--;
                }
            }
        }
        cache.put("attach", JSONObject.toJSONString(addAttachmentData));
        addAttachmentContext(model, view);
        log.error("删除附件："+addAttachmentData);
        // The event is cancelled and the source panel is instead rebound below to the parent
        // panel's files plus the remaining cache list.
        evt.setCancel(true);
        List<Map<String, Object>> attachmentData = panel.getAttachmentData(); //原来的附件
        attachmentData.addAll(addAttachmentData); //缓存里的附件
        source.bindData(attachmentData);
        // The parent is refreshed and the form action sent to it so its panel changes show.
        parentView.invokeOperation("refresh");
        view.sendFormAction(parentView);
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control source = (Control) e.getSource();
        String key = source.getKey();
        if ("btncancel".equals(key)) {
            // Cancel hands null back to the parent.
            this.getView().returnDataToParent(null);
            this.getView().close();
        }
        if ("btnok".equals(key)) {
            //判断一下附件类型不能为空
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("yem_attachmentdetail");
            for (DynamicObject dynamicObject : collection) {
                DynamicObject yemAttachmenttype = dynamicObject.getDynamicObject("yem_attachmenttype");
                // The first row without a type shows an error and stops, so btnOk runs only when
                // every row has one; with no rows it runs at once.
                if (yemAttachmenttype == null){
                    this.getView().showErrorNotification("附件类型为空，请填写相应的附件类型");
                    return;
                }
            }

            btnOk();
        }
    }

    public void btnOk() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        HashMap<String, Object> hashMap = new HashMap<>();
        IPageCache cache = this.getPageCache();
        List<Map<String, Object>> addAttachmentData = getCache(cache);
        hashMap.put("attach", addAttachmentData);
        log.error("关闭界面之前："+addAttachmentData);
        ArrayList<Map<String,String>> arrayList = new ArrayList<>();
        DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("yem_attachmentdetail");
        for (DynamicObject dynamicObject : collection) {
            Map<String,String > map = new HashMap<>();
            String yem_attachmentname = dynamicObject.getString("yem_attachmentname");
            // Each row becomes a map with attname and the type's id as atttype.
            String yemAttachmenttype = dynamicObject.getString("yem_attachmenttype.id");
            map.put("attname",yem_attachmentname);
            map.put("atttype",yemAttachmenttype);
            arrayList.add(map);
        }
        //将季节等字段传回父界面
        String season = (String) this.getModel().getValue("yem_season");
        Boolean applyOrg = (Boolean) this.getModel().getValue("yem_ismotcheck");
        hashMap.put("yem_season",season);
        hashMap.put("yem_ismotcheck",applyOrg);

        hashMap.put("list",arrayList);

        // The parent receives attach with the file maps, list with the name and type pairs, plus
        // yem_season and yem_ismotcheck.
        this.getView().returnDataToParent(hashMap);
        this.getView().close();
        addAttachmentData.clear();//数据关闭界面之后清除。
        log.error("关闭界面："+addAttachmentData);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> maps = new HashMap<>();
        // Season and flag come from custom params set by the opener; a missing flag arrives as
        // null.
        maps = showParameter.getCustomParams();
        String season = (String)  maps.get("yem_season");
        Boolean yemIsmotcheck = (Boolean) maps.get("yem_ismotcheck");
        this.getModel().setValue( "yem_season",season);
        this.getModel().setValue("yem_ismotcheck",yemIsmotcheck);

        //将之前的附件转过来
        creadteAttach(this.getView(), this.getModel(), e);
        IPageCache cache = this.getPageCache();
        List<Map<String, Object>> addAttachmentData = getCache(cache);
        log.error("刷新界面"+addAttachmentData);

    }

    private void creadteAttach(IFormView view, IDataModel model, EventObject e) {
        FormShowParameter showParameter = view.getFormShowParameter();
        List<String> filtername = new ArrayList<>();
        // The attach param carries file maps from an earlier visit; each gets a fresh lastModified
        // in epoch milliseconds before the list goes to the panel's upload.
        List<Map<String, Object>> attach = (List<Map<String, Object>>) showParameter.getCustomParam("attach");
        if (attach != null && attach.size() > 0) {
            AttachmentPanel panel = (AttachmentPanel) view.getControl("yem_attachmentpanel");
            for (Map<String, Object> map : attach) {
                map.put("lastModified", new Date().getTime());

                filtername.add((String) map.get("name"));
            }
            panel.upload(attach);
            view.updateView("yem_attachmentpanel");
        }
    }

    /**
     * 缓存中获取附件数据
     * @param cache the cache
     * @return 缓存中的附件数据
     */
    private List<Map<String, Object>> getCache(IPageCache cache) {
        // A missing cache entry gives a fresh empty list, so callers can always add to the result;
        // the list is newly built on each call, so changes persist only once written back with
        // cache.put.
        String attach = cache.get("attach");
        List<Map<String, Object>> addAttachmentData = null;
        if (attach != null) {
            addAttachmentData = getJson(attach) == null ? new ArrayList<>() : getJson(attach);
        } else {
            addAttachmentData = new ArrayList<>();
        }
        return addAttachmentData;
    }

    private List<Map<String, Object>> getJson(String attach) {
        // The JSON text is parsed as a list and each element is cast to a map, so every element
        // must be a JSON object.
        List<Object> parseArray = JSONArray.parseObject(attach, List.class);
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (Object parse : parseArray) {
            Map<String, Object> map = (Map<String, Object>) parse;
            result.add( map);
        }
        return result;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        if (name.equals("yem_attachmenttype")) {
            // Limits the type list to records whose yem_bill number equals the parent view's
            // entity id, so the types offered depend on which bill opened the dialog.
            String entityId = this.getView().getParentView().getEntityId();
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            List<QFilter> qFilters = new ArrayList<>();
            QFilter qFilter = new QFilter("yem_bill.number", "=", entityId);
            qFilters.add(qFilter);
            showParameter.getListFilterParameter().setQFilters(qFilters);
        }
    }
}
