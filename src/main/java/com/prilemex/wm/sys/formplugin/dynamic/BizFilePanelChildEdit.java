/*
 * Drives a child form whose single entry grid gets its columns, entity properties and controls
 * built at runtime from parameters passed by the opening form. loadCustomControlMetas reads the
 * custom parameters, builds a BizFileBuildHelper and caches it in a static map keyed by fid.
 * getEntityType registers the helper's selected properties on a cloned entity type, createNewData
 * fills grid rows from the helper's require bills, beforeBindData adds runtime field controls, and
 * onGetControl supplies controls for basedata fields and one button. Each later event gets the
 * helper through getBuildHelper, which rebuilds it when the cached one is missing or carries a
 * different uuid. Clicking a billno or number link opens that bill read-only in a new tab.
 */
package com.prilemex.wm.sys.formplugin.dynamic;

import com.prilemex.wm.sys.utils.BizFileBuildHelper;
import com.prilemex.wm.utils.DynamicObjectUtil;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizFilePanelChildEdit extends AbstractFormPlugin implements HyperLinkClickListener {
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
     * Static, so it is shared by every open view of this form; the concurrent map lets several
     * views put and read at once, and the code here only adds or replaces entries.
     */
    private static Map<String, BizFileBuildHelper> buildHelpers = new ConcurrentHashMap<>();

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);

        // 读取打开本页面时传入的自定义参数
        FormShowParameter showForm = (FormShowParameter) e.getSource();
        Map<String, Object> customParam = showForm.getCustomParams();

        // Building the helper here also caches it, so later events of the same view find it
        // through getBuildHelper without rebuilding.
        BizFileBuildHelper buildHelper = initBuildHelper(customParam);

        // 利用id属性检索已存在的建模实体元数据并返回其控件模型
        EntryAp entryAp = buildHelper.getEntryAp();
        // The custom meta keeps the designed grid key but takes only the columns from the control
        // the helper's EntryAp creates, so the grid's columns follow the template.
        Map<String, Object> mapEntry = new HashMap<>();
        mapEntry.put("id", KEY_ENTRYENTITY);
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        e.getItems().add(mapEntry);
    }

    private BizFileBuildHelper initBuildHelper(Map<String, Object> customParam) {
        // All ten parameters must be present, since each is read with toString; BizFilePanelEdit
        // puts these same keys into the custom parameters when it opens this form.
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

        BizFileBuildHelper buildHelper = new BizFileBuildHelper(title, nodeId, uuid, yem_selectentity, yem_colmap, yem_relation, yem_filtergird, yem_requirebill, yem_relationbill);
        // put replaces any helper stored earlier for the same fid, so the most recent opening of a
        // template wins for all views sharing that fid.
        buildHelpers.put(fid, buildHelper);
        return buildHelper;
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        //创建新的实体元数据
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try
        {
            // Working on a clone leaves the original entity type as it was while this view's type
            // gains the extra entry properties.
            newMainType = (MainEntityType)oldMainType.clone();
        }
        catch (CloneNotSupportedException exp)
        {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()), new Object[0]);
        }
        newMainType.setDbIgnore(false);
        registDynamicProps(newMainType);

        e.setNewEntityType(newMainType);
    }

    private void registDynamicProps(MainEntityType newMainType){
        // Text, Decimal and DateTime simple properties and Basedata complex properties are
        // registered as fresh instances of the same class; any other simple or complex property is
        // cloned whole, and properties of neither kind are skipped.
        EntryType entryType = (EntryType)newMainType.getAllEntities().get(KEY_ENTRYENTITY);
        List<IDataEntityProperty> propertyList = this.getBuildHelper().getSelectedProp();

        for (IDataEntityProperty prop : propertyList){
            IDataEntityProperty propClone = null;
            if (prop instanceof DynamicSimpleProperty){
                // A fresh instance gets only the source property's name set, so no other settings
                // of the source carry over.
                Object o = (prop instanceof TextProp) ? new TextProp() :
                            (prop instanceof DecimalProp) ? new DecimalProp() :
                                    (prop instanceof DateTimeProp) ? new DateTimeProp() : null;
                if (o == null){
                    try
                    {
                        propClone = (IDataEntityProperty)prop.clone();
                    }
                    catch (CloneNotSupportedException exp)
                    {
                        throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()), new Object[0]);
                    }
                    entryType.registerSimpleProperty((DynamicSimpleProperty)propClone);
                    continue;
                }

                ((FieldProp)o).setName(prop.getName());
                entryType.registerSimpleProperty(((DynamicSimpleProperty)o));

            } else if (prop instanceof DynamicComplexProperty){
                // 基础资料属性
                BasedataProp prop1 = (prop instanceof BasedataProp) ? new BasedataProp() : null;
                if (prop1 == null){
                    try
                    {
                        propClone = (IDataEntityProperty)prop.clone();
                    }
                    catch (CloneNotSupportedException exp)
                    {
                        throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()), new Object[0]);
                    }
                    entryType.registerComplexProperty((DynamicComplexProperty)propClone);
                    continue;
                }
                prop1.setName(prop.getName());
                // Copying the complex type keeps the new basedata property pointing at the same
                // referenced type as the source property.
                prop1.setComplexType(((DynamicComplexProperty)prop).getComplexType());
                entryType.registerComplexProperty((DynamicComplexProperty)prop1);
            }
        }
    }

    /**
     * Looks up the cached helper by fid and rebuilds it when none is cached or its uuid differs
     * from this view's uuid; for example, if fid 5 was cached with uuid B while this view has uuid
     * A, a new helper is built and stored, replacing B's.
     */
    private BizFileBuildHelper getBuildHelper(){
        Map<String, Object> customParam = this.getView().getFormShowParameter().getCustomParams();
        String fid = customParam.get(KEY_ID).toString();
        String uuid = customParam.get(KEY_UUID).toString();
        BizFileBuildHelper buildHelper = buildHelpers.get(fid);
        if (buildHelper == null || !uuid.equals(buildHelper.getUuid())){
            buildHelper = initBuildHelper(customParam);
        }
        return buildHelper;
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        BizFileBuildHelper buildHelper = this.getBuildHelper();

        String requireBillKey = buildHelper.getRequireBillKey();
        DynamicObject[] requireBills = buildHelper.getRequireBills();
        Map<String, List<IDataEntityProperty>> entityProp = buildHelper.getEntityProp();

        // Built from the type this model holds, so the entry rows accept the properties registered
        // in getEntityType.
        DynamicObject dataEntity = new DynamicObject(this.getModel().getDataEntityType());
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(KEY_ENTRYENTITY);

        int pageSize = 0;
        if (requireBills != null){
            for (DynamicObject bill : requireBills){
                // 单据头字段赋值
                DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
                // Header fields are those listed under the require bill key in entityProp, copied
                // by name from the bill onto newRow.
                for (IDataEntityProperty prop : entityProp.get(requireBillKey)){
                    newRow.set(prop.getName(), bill.get(prop.getName()));
                }

                boolean hasNotEntry = true;
                // 对于单据各分录赋到行的列中
                for (Map.Entry<String, List<IDataEntityProperty>> props : entityProp.entrySet()){
                    String entityName = props.getKey();
                    if (buildHelper.getSelectedEntity().contains(entityName)){
                        DynamicObjectCollection entry = bill.getDynamicObjectCollection(entityName);
                        if (entry.size() > 0){
                            hasNotEntry = false;
                            // Only the first row built from each entry receives the header values;
                            // for a bill with three rows in one selected entry the grid gets three
                            // rows, with header values on the first only.
                            boolean firstRow = true;
                            for (DynamicObject obj : entry){
                                DynamicObject newEntryRow = new DynamicObject(newRow.getDynamicObjectType());
                                if (firstRow){
                                    DynamicObjectUtil.copyDynamicObject(newRow, newEntryRow);
                                    firstRow = false;
                                }
                                for (IDataEntityProperty prop : props.getValue()){
                                    newEntryRow.set(prop.getName(), obj.get(prop.getName()));
                                }
                                rows.add(newEntryRow);
                            }
                        }
                    }
                }
                // A bill with no rows in any selected entry still appears as one row holding only
                // its header values.
                if (hasNotEntry){
                    rows.add(newRow);
                }
            }
            // The count is of bills, not grid rows: two bills yielding five entry rows give a
            // title ending in 【2】.
            pageSize = requireBills.length;
        }
        e.setDataEntity(dataEntity);

        Map<String, Object> param = new HashMap<>();
        Map<String, Object> textMap = new HashMap<>();
        // The grid caption is set for the zh_CN locale only.
        textMap.put("zh_CN", buildHelper.getTitle().toString() + "【" + pageSize + "】条记录");
        param.put("text", textMap);
        this.getView().updateControlMetadata(KEY_ENTRYENTITY, param);
    }

    @Override
    public void beforeBindData(EventObject e) {
        BizFileBuildHelper buildHelper = this.getBuildHelper();
        EntryAp dynamicEntryAp = buildHelper.getEntryAp();

        // Runtime controls built from the helper's EntryAp are bound to this view and appended to
        // the grid's items so the dynamic columns have field controls; this runs on every bind.
        final EntryGrid entryGrid = (EntryGrid)this.getView().getControl(KEY_ENTRYENTITY);
        Container con = (Container)dynamicEntryAp.buildRuntimeControl();
        List<Control> fieldEdits = con.getItems();
        for(Control fieldEdit : fieldEdits) {
            fieldEdit.setView(this.getView());
            entryGrid.getItems().add(fieldEdit);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e){
        String key = e.getKey();
        List<IDataEntityProperty> selectedProp = this.getBuildHelper().getSelectedProp();
        for (IDataEntityProperty prop : selectedProp){
            // A basedata field gets a BasedataEdit bound to the entry key; the loop does not stop
            // at a match, so the last matching property's control is the one set.
            if (key.equals(prop.getName()) && prop instanceof BasedataProp){
                BasedataEdit basedataEdit = new BasedataEdit();
                basedataEdit.setKey(key);
                basedataEdit.setEntryKey(KEY_ENTRYENTITY);
                basedataEdit.setView(this.getView());
                e.setControl(basedataEdit);
            }
        }

        // The button is created on request with this plugin as its click listener, which routes
        // its clicks to click().
        if (key.equals("autobutton1")){
            Button button = new Button();
            button.setKey("autobutton1");
            button.setView(this.getView());
            button.addClickListener(this);
            e.setControl(button);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid grid = (EntryGrid) this.getControl(KEY_ENTRYENTITY);
        // Registers this plugin so link clicks in the grid reach hyperLinkClick.
        grid.addHyperClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String key = ((Control)evt.getSource()).getKey();
        if (key.equals("autobutton1")){
            // Reads yem_tradeproperty and billno from the first entry row and shows both in a
            // message.
            DynamicObject obj1 = (DynamicObject) this.getModel().getValue("yem_tradeproperty", 0);
            String text1 = (String) this.getModel().getValue("billno", 0);
            this.getView().showMessage("此时的值是：" + text1 + " and " + (obj1 == null ? "null" : obj1.toString()));
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyclick) {
        String name = hyclick.getFieldName();
        int rowIndex = hyclick.getRowIndex();

        BizFileBuildHelper buildHelper = this.getBuildHelper();
        switch (name){
            case "billno":
            case "number":
                String requireBillKey = buildHelper.getRequireBillKey();
                // The clicked row's billno or number value is matched on the same field of the
                // require bill entity, and only the id is loaded because only the primary key is
                // needed to open the bill.
                String billno = (String) this.getModel().getValue(name, rowIndex);
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(requireBillKey, "id",
                        new QFilter[]{new QFilter(name, "=", billno)});

                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId(requireBillKey);
                showParameter.setPkId(bill.getPkValue());
                showParameter.setStatus(OperationStatus.VIEW);
                // The bill opens in view status in a new main tab.
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameter);
                break;
        }
    }


}
