/*
 * Child page whose entry grid yem_entryentity is built at runtime from a FileCollectBuildHelper
 * made from the page's custom params. loadCustomControlMetas builds the helper and injects the
 * grid columns. getEntityType registers the helper's selected properties on the entry.
 * createNewData fills the rows from the helper's source bills. It also writes one row per bill
 * that has attachments into the yem_entryentity of the view two levels up. beforeBindData and
 * onGetControl supply runtime controls, and hyperlink clicks open the source bill, preview an
 * attachment or open a remark dialog. A static map keyed by fid shares helpers between these
 * callbacks and is reused while the uuid matches.
 */
package com.prilemex.wm.sys.formplugin.dynamic;

import com.alibaba.fastjson.JSONObject;
import com.prilemex.wm.sys.utils.FileCollectBuildHelper;
import com.prilemex.wm.utils.DynamicObjectUtil;
import com.prilemex.wm.utils.YEM;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FileCollectPanelChildEdit extends AbstractFormPlugin implements HyperLinkClickListener {

    private static final String KEY_ENTRYENTITY = "yem_entryentity";
    private static final String KEY_ID = "fid";
    private static final String KEY_TITLE = "title";
    private static final String KEY_NODE = "nodeId";
    private static final String KEY_UUID = "uuid";
    private static final String KEY_REQENTITY = "yem_selectentity";
    private static final String KEY_COLMAP = "yem_colmap";
    private static final String KEY_RELATION = "yem_relation";
    private static final String KEY_FILTERGIRD = "yem_filtergird";
    private static final String KEY_REQBILL = "yem_requirebill";
    private static final String KEY_RELBILL = "yem_relationbill";

    /**
     * Static, so it is shared by every instance of this plugin in the JVM. An entry is replaced
     * whenever initBuildHelper runs for the same fid.
     */
    private static Map<String, FileCollectBuildHelper> buildHelpers = new ConcurrentHashMap<>();

    ///////////////////////////////////////////////////////////////////////////
    // 主平台框架
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // The parameters come from the event source here, not getView, and the helper is always
        // rebuilt, replacing any cached one for this fid.
        FormShowParameter showForm = (FormShowParameter) e.getSource();
        Map<String, Object> customParam = showForm.getCustomParams();
        FileCollectBuildHelper buildHelper = initBuildHelper(customParam);
        // 获取分录容器的元数据控件,并添加在页面主要元数据中
        EntryAp entryAp = buildHelper.getEntryAp();
        final Map<String, Object> mapEntry = new HashMap<>();
        mapEntry.put("id", KEY_ENTRYENTITY); // 控件标识
        // Only the "columns" of the generated entry metadata are taken; the map's id targets the
        // existing yem_entryentity control so the columns attach to it.
        mapEntry.put("columns", entryAp.createControl().get("columns")); // 控件元数据
        final List<Map<String, Object>> items = e.getItems();
        items.add(mapEntry);
    }

    private FileCollectBuildHelper initBuildHelper(Map<String, Object> customParam) {
        // Each of these params is required: a missing key makes toString throw
        // NullPointerException. fid is not given to the helper; it is only the cache key.
        String fid = customParam.get(KEY_ID).toString();
        String title = customParam.get(KEY_TITLE).toString();
        String nodeId = customParam.get(KEY_NODE).toString();
        String uuid = customParam.get(KEY_UUID).toString();
        String yem_selectentity = customParam.get(KEY_REQENTITY).toString();
        String yem_colmap = customParam.get(KEY_COLMAP).toString();
        String yem_relation = customParam.get(KEY_RELATION).toString();
        String yem_filtergird = customParam.get(KEY_FILTERGIRD).toString();
        String yem_requirebill = customParam.get(KEY_REQBILL).toString();
        String yem_relationbill = customParam.get(KEY_RELBILL).toString();

        FileCollectBuildHelper buildHelper = new FileCollectBuildHelper(title, nodeId, uuid, yem_selectentity,
                yem_colmap, yem_relation, yem_filtergird, yem_requirebill, yem_relationbill);
        buildHelpers.put(fid, buildHelper);
        return buildHelper;
    }

    ///////////////////////////////////////////////////////////////////////////
    // 动态属性
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // The entity type is cloned so the dynamic properties are added to this page's copy,
            // not the original. A clone failure becomes a KDException.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
        }
        // 打开建模卸载属性开关
        newMainType.setDbIgnore(false);
        registDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }

    /**
     * For each selected property: text, decimal and datetime properties are re-created with only
     * the name copied, and other simple properties are cloned. Basedata properties are re-created
     * with name and complex type, and other complex properties are cloned. Properties that are
     * neither simple nor complex are not registered. Example: a TextProp named billno becomes a
     * new TextProp billno on the entry.
     */
    private void registDynamicProps(MainEntityType newMainType) {
        EntryType entryType = (EntryType) (newMainType.getAllEntities().get(KEY_ENTRYENTITY));
        final List<IDataEntityProperty> selectedProp = getBuildHelper().getSelectedProp();
        for (IDataEntityProperty prop : selectedProp) {
            IDataEntityProperty propClone = null;
            if (prop instanceof DynamicSimpleProperty) {
                Object o = null;
                if (prop instanceof TextProp) {
                    o = new TextProp();
                } else if (prop instanceof DecimalProp) {
                    o = new DecimalProp();
                } else if (prop instanceof DateTimeProp) {
                    o = new DateTimeProp();
                }
                if (o == null) {
                    try {
                        propClone = (IDataEntityProperty) prop.clone();
                    } catch (CloneNotSupportedException e) {
                        throw new KDException(e, new ErrorCode("LoadCustomControlMetasSample", e.getMessage()));
                    }
                    entryType.registerSimpleProperty((DynamicSimpleProperty) propClone);
                } else {
                    ((FieldProp) o).setName(prop.getName());
                    entryType.registerSimpleProperty((DynamicSimpleProperty) o);
                }
            } else if (prop instanceof DynamicComplexProperty) {
                BasedataProp prop1 = null;
                if (prop instanceof BasedataProp) {
                    prop1 = new BasedataProp();
                }
                if (prop1 == null) {
                    try {
                        propClone = (IDataEntityProperty) prop.clone();
                    } catch (CloneNotSupportedException e) {
                        throw new KDException(e, new ErrorCode("LoadCustomControlMetasSample", e.getMessage()));
                    }
                    entryType.registerComplexProperty((DynamicComplexProperty) propClone);
                } else {
                    prop1.setName(prop.getName());
                    // Copying the complex type keeps the reference to the same basedata entity, so
                    // values loaded from source bills fit the new property.
                    prop1.setComplexType(((DynamicComplexProperty) prop).getComplexType());
                    entryType.registerComplexProperty(prop1);
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // 初始化数据
    ///////////////////////////////////////////////////////////////////////////

    private FileCollectBuildHelper getBuildHelper() {
        // A cached helper is used only if its uuid matches the page's uuid, e.g. cached with "a"
        // and opened with "b" rebuilds and replaces the entry for this fid.
        Map<String, Object> customParam = getView().getFormShowParameter().getCustomParams();
        String fid = customParam.get(KEY_ID).toString();
        String uuid = customParam.get(KEY_UUID).toString();
        FileCollectBuildHelper buildHelper = buildHelpers.get(fid);
        if (buildHelper == null || !uuid.equals(buildHelper.getUuid())) {
            return initBuildHelper(customParam);
        }
        return buildHelper;
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        IFormView view = this.getView();
        FileCollectBuildHelper buildHelper = getBuildHelper();
        String requireBillKey = buildHelper.getRequireBillKey();
        DynamicObject[] requireBills = buildHelper.getRequireBills();
        Map<String, List<IDataEntityProperty>> entityProp = buildHelper.getEntityProp();
        // 自行处理数据包
        DynamicObject dataEntity = new DynamicObject(getModel().getDataEntityType());
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(KEY_ENTRYENTITY);
        // Counts source bills, not grid rows; a bill with three attachments still counts once in
        // the title.
        int pageSize = 0;
        // 原数据加工：基础表单复制,附件数据整合
        if (requireBills != null) {
            // 通过父页面获取挂载页面引用
            IFormView parentView = view.getParentView().getParentView();
            IDataModel parentModel = parentView.getModel();
            for (DynamicObject bill : requireBills) {
                // 复制基础字段
                DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
                // The helper's property list for requireBillKey must exist; fields are copied by
                // matching name.
                for (IDataEntityProperty prop : entityProp.get(requireBillKey)) {
                    newRow.set(prop.getName(), bill.get(prop.getName()));
                    // The remark tag is copied first and then overwritten, so every row built from
                    // a source bill shows "修改".
                    if ("yem_bizfileremark_tag".equals(prop.getName())) {
                        newRow.set("yem_bizfileremark_tag", "修改");
                    }
                }
                // 附件整合
                boolean hasNotEntry = true;
                // A missing or empty JSON string becomes an empty object, so such a bill falls
                // through to a single row below.
                String attachmentJson = bill.getString("yem_attachmentcon_tag");
                JSONObject json = null;
                if (YEM.isNotEmpty(attachmentJson)) {
                    json = JSONObject.parseObject(attachmentJson);
                }
                if (json == null) {
                    json = new JSONObject();
                }
                // 平铺附件至分录
                Set<String> keySets = json.keySet();
                // Each JSON key is one attachment name mapped to a type id, and each becomes its
                // own row, e.g. {"a.pdf":"t1","b.doc":"t2"} gives two rows. Only the first of them
                // receives the copy of newRow; later ones carry only name, type and id.
                if (keySets.size() > 0) {
                    hasNotEntry = false;
                    boolean firstRow = true;
                    for (String key : keySets) {
                        DynamicObject newEntryRow = new DynamicObject(newRow.getDynamicObjectType());
                        if (firstRow) {
                            DynamicObjectUtil.copyDynamicObject(newRow, newEntryRow);
                            firstRow = false;
                        }
                        // 新增属性 附件名分录
                        newEntryRow.set("yem_attachmentname", key);
                        // 新增属性 附件类型存储
                        Object typeId = json.get(key);
                        // 新增属性 附件:key:类型ID
                        if (YEM.isNotEmpty(typeId)) {
                            // The type id is resolved to a yem_bd_attachmenttype object so the row
                            // holds basedata, not a bare id.
                            newEntryRow.set("yem_attachmenttype", BusinessDataServiceHelper.loadSingleFromCache(typeId, "yem_bd_attachmenttype"));
                        }
                        // 参数,挂载基础表单标志
                        newEntryRow.set("id", bill.getPkValue());
                        rows.add(newEntryRow);
                    }
                    // 挂载建模主页面数据:通过父页面获取挂载页面引用
                    String entitykey = bill.getDynamicObjectType().getName();
                    // One upper row is written per bill that has attachments, not per attachment.
                    // Bills without attachments get none and are left out of that page's zip
                    // download.
                    int index = parentModel.createNewEntryRow("yem_entryentity");
                    // The upper view is not the one handling this request, so each change is sent
                    // to it explicitly: once after the row is created and again after its values
                    // are set.
                    view.sendFormAction(parentView); // 同步父页面
                    // 基础数据模型回写 API 值:实体编码,ID
                    parentModel.setValue("yem_entitykey", entitykey, index);
                    parentModel.setValue("yem_pkid", bill.getPkValue(), index);
                    view.sendFormAction(parentView); // 同步父页面
                }
                if (hasNotEntry) {
                    rows.add(newRow);
                }
            }
            pageSize = requireBills.length;
        }
        e.setDataEntity(dataEntity);
        // 改表格名称
        Map<String, Object> param = new HashMap<>();
        Map<String, Object> textMap = new HashMap<>();
        // With title T and 3 bills the grid caption becomes "T【3】条记录"; only the zh_CN text is set.
        textMap.put("zh_CN", buildHelper.getTitle().toString() + "【" + pageSize + "】条记录");
        param.put("text", textMap);
        view.updateControlMetadata(KEY_ENTRYENTITY, param);
        // The id column holds source bill ids for internal lookups only, so it is hidden.
        view.setVisible(false, "id");
    }

    ///////////////////////////////////////////////////////////////////////////
    // 事件帧
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void beforeBindData(EventObject e) {
        EntryAp dynamicEntryAp = getBuildHelper().getEntryAp();
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(KEY_ENTRYENTITY);
        // Runtime controls are built from the same generated metadata whose columns were injected.
        // Each is bound to this view and added to the grid so the dynamic columns can render and
        // take input.
        final List<Control> fieldEdits = ((Container) dynamicEntryAp.buildRuntimeControl()).getItems();
        for (Control fieldEdit : fieldEdits) {
            fieldEdit.setView(getView());
            entryGrid.getItems().add(fieldEdit);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // 视图态的控件创建逻辑
        String key = e.getKey();
        // Basedata columns get a BasedataEdit bound to the entry by key, so their cells have a
        // working control. Other dynamic fields get no control from this loop.
        final List<IDataEntityProperty> selectedProp = getBuildHelper().getSelectedProp();
        for (IDataEntityProperty prop : selectedProp) {
            // 基础资料
            if (key.equals(prop.getName()) && prop instanceof BasedataProp) {
                BasedataEdit basedataEdit = new BasedataEdit();
                basedataEdit.setKey(key);
                basedataEdit.setEntryKey(KEY_ENTRYENTITY);
                basedataEdit.setView(getView());
                e.setControl(basedataEdit);
            }
        }

        // 手动创建按钮控件
        if (key.equals("autobutton1")) {
            Button button = new Button();
            button.setKey("autobutton1");
            button.setView(getView());
            button.addClickListener(this);
            e.setControl(button);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // 主平台框架
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid grid = (EntryGrid) this.getControl(KEY_ENTRYENTITY);
        // Lets hyperLinkClick receive clicks on hyperlink cells of the dynamic grid.
        grid.addHyperClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // 尝试获取按钮的key值
        Object source = evt.getSource();
        Control button = (Control) source;
        String key = button.getKey();
        if (key.equals("autobutton1")) {
            // Reads yem_tradeproperty and billno from the first grid row and shows them in a
            // message.
            DynamicObject obj1 = (DynamicObject) this.getModel().getValue("yem_tradeproperty", 0);
            String text1 = (String) this.getModel().getValue("billno", 0);
            getView().showMessage("此时的值是：" + text1 + " and " + ((obj1 == null) ? "null" : obj1.toString()));
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyclick) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String name = hyclick.getFieldName();
        int rowIndex = hyclick.getRowIndex();
        FileCollectBuildHelper buildHelper = this.getBuildHelper();
        String requireBillKey = buildHelper.getRequireBillKey();
        // The source bill id comes from the hidden id column set in createNewData.
        Object pkId = model.getValue("id", rowIndex); // 来源单据的id字段
        switch (name) {
            case "billno":
            // billno and number both open the source bill read-only in a new main tab.
            case "number": {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId(requireBillKey);  // 页面标识
                showParameter.setPkId(pkId);
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                view.showForm(showParameter);
                break;
            }
            case "yem_attachmentname": {
                String yem_attachmentname = (String) model.getValue(name, rowIndex);
                // 获取基础表单的附件页签，yem_attachmentname，通过这个名称获取URL,然后直接打开预览
                List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(requireBillKey, pkId, "attachmentpanel", false);
                Map<String, Object> attachmentMap = new HashMap<>();
                for (Map<String, Object> attachmentData : attachments) {
                    String attachName = (String) attachmentData.get("name");
                    String url = (String) attachmentData.get("url");
                    attachmentMap.put(attachName, url);
                }
                // 通过附件名，获取Url
                String url = (String) attachmentMap.get(yem_attachmentname);
                // 2.打开成功或者弹窗失败
                if (YEM.isNotEmpty(url)) {
                    // Swapping download.do for preview.do opens the file for viewing instead of
                    // downloading it; no match shows a tip instead.
                    url = url.replace("download.do", "preview.do");
                    view.openUrl(url);
                } else {
                    view.showTipNotification("url not found");
                }
                break;
            }
            case "yem_bizfileremark_tag": {
                // 修改/新增
                FormShowParameter formParameter = new FormShowParameter();
                // Opens the remark form as a modal dialog, passing the source entity key and bill
                // id as custom params.
                formParameter.setFormId("yem_tpl_filecollectremark");
                formParameter.setStatus(OperationStatus.EDIT);
                formParameter.getOpenStyle().setShowType(ShowType.Modal);
                formParameter.setCustomParam("requireBillKey", requireBillKey);
                formParameter.setCustomParam("pkId", pkId);
                view.showForm(formParameter);
                break;
            }
            default:
                break;
        }
    }
}
