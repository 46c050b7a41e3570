/*
 * Runs a popup for attaching signed-back files, where each uploaded file gets a detail row holding
 * its name and an attachment type that the user must pick. The list of uploaded file maps lives in
 * the page cache under "attach" as a JSON string. upload appends to that list and remove deletes
 * from it, and both afterUpload and remove rebuild the detail rows from it. Files passed in by the
 * opener are loaded into the panel when the form is created. OK checks that every row has a type,
 * then returns the cached file list together with name and type id pairs to the parent.
 */
package com.prilemex.wm.dt.formplugin.dynamic;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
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
 *  签收附件表动态表单
 */
public class ContractsignbackDynamic extends AbstractFormPlugin implements UploadListener, BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(ContractsignbackDynamic.class);

    @Override  //注册上传控件、事件监听类
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The form registers itself as upload listener and as F7 listener, so the upload, remove
        // and beforeF7Select methods below only run once these lines have run.
        AttachmentPanel attachmentPanel = this.getView().getControl("yem_attachmentpanel");
        attachmentPanel.addUploadListener(this);  //增加上传监听器

        BasedataEdit control = (BasedataEdit) this.getControl("yem_attachmenttype");
        control.addBeforeF7SelectListener(this);

        this.addClickListeners("btncancel", "btnok");
    }

    @Override  //上传按钮事件
    public void beforeUpload(BeforeUploadEvent evt) {
        UploadListener.super.beforeUpload(evt);
        IPageCache pageCache = this.getView().getPageCache();
        pageCache.put("falg",null);
    }

    @Override  //上传成功后会触发这个事件
    public void afterUpload(UploadEvent evt) {
        // Detail rows are rebuilt only after the upload has finished, from the list that upload
        // stored in the cache.
        this.addAttachmentContext(this.getModel(), this.getView());
        IPageCache pageCache = this.getView().getPageCache();
        pageCache.put("falg",null);

    }

    /**
     * Replaces all detail rows with one row per cached file, in cache order, so after each call
     * the grid holds exactly one row for each file in the cached list.
     */
    private void addAttachmentContext(IDataModel model, IFormView view) {
        IPageCache cache = this.getPageCache();
        List<Map<String, Object>> addAttachmentData = this.getCache(cache);
        // Rows are recreated by name, and attachment types already chosen on earlier rows are kept
        // by name and set again on the new rows.
        Map<String, DynamicObject> types = new HashMap<>();
        for (DynamicObject row : model.getEntryEntity("yem_attachmentdetail")) {
            types.put(row.getString("yem_attachmentname"), row.getDynamicObject("yem_attachmenttype"));
        }
        model.deleteEntryData("yem_attachmentdetail");  // 先清空附件明细行，再按缓存的附件重新生成
        int rowinx;
        String name = null;
        // The for-update part runs after each loop body, so each new row first gets its remembered
        // type and then its name. rowinx is always assigned in the body before that update reads
        // it, and a file with no earlier row gets a null type.
        for(Iterator<Map<String, Object>> iterator = addAttachmentData.iterator(); iterator.hasNext(); this.getModel().setValue("yem_attachmentname", name, rowinx)) {
            Map<String, Object> map = (Map)iterator.next();
            name = (String)map.get("name");
            rowinx = this.getModel().createNewEntryRow("yem_attachmentdetail");
            this.getModel().setValue("yem_attachmenttype", types.get(name), rowinx);
        }
        cache.put("attach", addAttachmentData.toString());
        log.error("上传附件之后：" + addAttachmentData);
}


    @Override  //在上传前会先触发这个事件
    public void upload(UploadEvent evt) {
        // Each URL entry is a map describing one file, carrying the name key used elsewhere. All
        // entries are appended to the cached list, and the list is written back as JSON.
        Object[] urls = (Object[])evt.getUrls();
        IPageCache cache = this.getPageCache();
        List<Map<String, Object>> addAttachmentData = this.getCache(cache);
        Object[] urlArray = urls;
        int count = urls.length;

        for(int i = 0; i < count; ++i) {
            Object url = urlArray[i];
            Map<String, Object> att = (Map)url;
            addAttachmentData.add(att);
            log.error("上传附件：" + addAttachmentData);
        }

        cache.put("attach", JSONObject.toJSONString(addAttachmentData));
    }

    @Override   // 删除上传的行
    public void  remove(UploadEvent evt) {
        this.removeAttachmentContext(this.getView(), this.getModel(), evt);
    }

    private void removeAttachmentContext(IFormView view, IDataModel model, UploadEvent evt) {
        // The deleted files are also taken out of the opener's panel with key attachmentpanel, so
        // this needs a parent view that has that control.
        IFormView parentView = view.getParentView();
        AttachmentPanel panel = (AttachmentPanel)parentView.getControl("attachmentpanel");
        AttachmentPanel source = (AttachmentPanel)evt.getSource();
        IPageCache cache = this.getPageCache();
        List<Map<String, Object>> addAttachmentData = this.getCache(cache);
        Object[] urls = (Object[])evt.getUrls();
        Object[] urlArray = urls;
        int count = urls.length;

        for(int urlIndex = 0; urlIndex < count; ++urlIndex) {
            Object url = urlArray[urlIndex];
            Map<String, Object> att = (Map)url;
            panel.remove(att);
            // Every cached entry with the same name is removed, and i is stepped back so the entry
            // shifted into slot i is checked too; e.g. removing "a" from [a, b, a] leaves [b].
            for(int i = 0; i < addAttachmentData.size(); ++i) {
                Map<String, Object> map = (Map)addAttachmentData.get(i);
                if (map.get("name").equals(att.get("name"))) {
                    addAttachmentData.remove(i);
                    i--;
                }
            }
        }
        // The shortened list is saved before addAttachmentContext runs, because that method reads
        // the cache again to rebuild the rows.
        cache.put("attach", JSONObject.toJSONString(addAttachmentData));
        this.addAttachmentContext(model, view);
        log.error("删除附件：" + addAttachmentData);
        // The panel's own removal is cancelled. Instead, the source panel is rebound to the parent
        // panel's current data plus the remaining cached files.
        evt.setCancel(true);
        List<Map<String, Object>> attachmentData = panel.getAttachmentData();
        attachmentData.addAll(addAttachmentData);
        source.bindData(attachmentData);
        // The parent is refreshed and its view actions are sent from this view, so the parent's
        // panel reflects the removal.
        parentView.invokeOperation("refresh");
        view.sendFormAction(parentView);

    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control source = (Control)e.getSource();
        String key = source.getKey();
        if ("btncancel".equals(key)) {
            this.getView().returnDataToParent((Object)null);
            this.getView().close();
        }
        if ("btnok".equals(key)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("yem_attachmentdetail");
            // A single row without an attachment type shows an error and stops, leaving the popup
            // open so nothing is returned.
            for (DynamicObject dynamicObject : collection) {
                DynamicObject yemAttachmenttype = dynamicObject.getDynamicObject("yem_attachmenttype");
                if (yemAttachmenttype==null){
                    this.getView().showErrorNotification("附件类型为空，请填写相应的附件类型");
                    return;
                }
            }
            btnOk();
        }
    }

    /**
     * Returns a map with two keys: "attach" holds the cached file maps, and "list" holds one
     * attname/atttype pair per detail row in grid order, with the type given as its id in string
     * form.
     */
    private void btnOk() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        HashMap<String, Object> hashMap = new HashMap<>();
        IPageCache cache = this.getPageCache();
        List<Map<String, Object>> addAttachmentData = this.getCache(cache);
        hashMap.put("attach", addAttachmentData);
        log.error("关闭界面之前："+ addAttachmentData);
        ArrayList<Map<String,String>> arrayList = new ArrayList<>();
        DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("yem_attachmentdetail");
        for (DynamicObject dynamicObject : collection) {
            Map<String, String> map = new HashMap<>();
            String yem_attachmentname = dynamicObject.getString("yem_attachmentname");
            String yemAttachmenttype = dynamicObject.getString("yem_attachmenttype.id");   //隐藏类型
            map.put("attname",yem_attachmentname);
            map.put("atttype",yemAttachmenttype);
            arrayList.add(map);
        }
        hashMap.put("list",arrayList);
        this.getView().returnDataToParent(hashMap);
        this.getView().close();
        addAttachmentData.clear();   // 关闭界面后，清空附件列表
        log.error("关闭界面："+addAttachmentData);
    }

    @Override   //创建数据包之后，加载这个事件回响新增的数据
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.creadteAttach(this.getView(), this.getModel(), e);
        IPageCache cache = this.getPageCache();
        List<Map<String, Object>> addAttachmentData = this.getCache(cache);
        log.error("刷新界面" + addAttachmentData);
    }

    // 将父界面传入的附件加载到附件面板
    private void creadteAttach(IFormView view, IDataModel model, EventObject e) {
        FormShowParameter showParameter = view.getFormShowParameter();
        List<String> filtername = new ArrayList();
        List<Map<String, Object>> attach = (List<Map<String, Object>>) showParameter.getCustomParam("attach");
        // With no attach parameter, or an empty list, the panel is left empty.
        if (attach != null && attach.size() > 0) {
            AttachmentPanel panel = (AttachmentPanel) view.getControl("yem_attachmentpanel");
            Iterator iterator = attach.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> map = (Map) iterator.next();
                // Each incoming file map gets lastModified set to the current time in milliseconds
                // before the whole list is uploaded to the panel at once.
                map.put("lastModified", (new Date()).getTime());
                filtername.add((String) map.get("name"));
            }
            panel.upload(attach);
            view.updateView("yem_attachmentpanel");
        }

}

    @SuppressWarnings({"unchecked", "rawtypes"})
    private List<Map<String,Object>> getCache(IPageCache cache) {   //读取缓存数据-附件信息
        // No cached value yields a new empty list, so callers can always add to the result. Each
        // call parses a fresh list from the JSON, so changes reach the cache only when written
        // back with put.
        String attach = cache.get("attach");
        List<Map<String, Object>> addAttachmentData = null;
        if (attach != null) {
            if (this.getJson(attach) == null) {
                addAttachmentData = new ArrayList();
            } else {
                addAttachmentData = this.getJson(attach);
            }
        } else {
            addAttachmentData = new ArrayList();
        }
        return  addAttachmentData;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private List<Map<String, Object>> getJson(String attach) {
        // The JSON text is parsed as a list, and each element is cast to a map of file properties.
        List<Object> parseArray = JSONArray.parseObject(attach, List.class);
        List<Map<String, Object>> list = new ArrayList();
        Iterator iterator = parseArray.iterator();
        while(iterator.hasNext()) {
            Object parse = iterator.next();
            Map<String, Object> map = (Map)parse;
            list.add(map);
       }
        return list;
    }

    @Override  //获取附件类型与名称所属的字段值   ，过滤出需要对应的附件类型
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Only the attachment type field is filtered. The F7 list shows types whose
        // yem_bill.number equals the parent form's entity id, so the types offered depend on the
        // opening bill form.
        String name = e.getProperty().getName();
        if (name.equals("yem_attachmenttype")) {
            String entityId = this.getView().getParentView().getEntityId();
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            List<QFilter> qFilters = new ArrayList<>();
            QFilter qFilter = new QFilter("yem_bill.number", "=", entityId);
            qFilters.add(qFilter);
            showParameter.getListFilterParameter().setQFilters(qFilters);
        }
    }
}
