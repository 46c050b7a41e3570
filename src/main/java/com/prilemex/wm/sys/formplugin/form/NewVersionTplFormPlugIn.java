/*
 * Configures a version-upgrade template from two bill forms. Picking the required bill reloads
 * yem_billtypes with that form's enabled bill types in status C. Picking the change bill clears
 * and rebuilds three things from its metadata: yem_colsmap gets one row per field from the bill
 * type control infos, yem_checkdelrow gets one row per entry, and the yem_checkentity and
 * yem_checkdelentity combos list the header and its entries. Check rules and deleted-column lists
 * are edited in modal child forms opened from a row cell, and the close callbacks write the
 * returned JSON back into the current row. F7 filters limit the bill pickers to bill forms and the
 * bill type picker to the change bill's types.
 */
package com.prilemex.wm.sys.formplugin.form;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.BillTypeControlInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BillTypeDifferentialHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.sbs.common.util.F7Utils;
import kd.scmc.sbs.common.util.FormUtil;

public class NewVersionTplFormPlugIn extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Form id of the check-rule child form; it is also the close callback action id, which
     * closedCallBack uses to send the result to callBack4CheckRule.
     */
    private static final String KEY_VCHECK = "yem_tpl_versioncheckrule";    // 更新检查规则
    /**
     * Form id of the deleted-columns child form; it is also the action id that closedCallBack uses
     * to send the result to callBack4CheckCols.
     */
    private static final String KEY_CCHECK = "yem_tpl_versioncheckcols";    // 更新检查删除栏位

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject entityObj = (DynamicObject) this.getModel().getValue("yem_changebill");
        // Combo items are not saved with the data, so they are refilled on each bind, but only
        // when a change bill is set.
        if (entityObj != null) {
            String entityNumber = entityObj.getString("number");
            fillEntityCombo(entityNumber);
        }
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The two cell keys open child forms; the two toolbars carry the yem_updatebt and
        // yem_updatecols items handled in itemClick.
        this.addClickListeners("yem_checkrule", "yem_checkcols");
        this.addItemClickListeners("yem_tbtypes", "yem_advcontoolbarap1");
        ((BasedataEdit) this.getControl("yem_requirebill")).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl("yem_changebill")).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl("yem_changebilltype")).addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            // 验证规则
            case "yem_checkrule":
                clickCheckRule(evt, key);
                break;
            // 更新栏位
            case "yem_checkcols":
                clickCheckCols(evt, key);
                break;
            default:
                break;
        }
    }

    /**
     * 验证规则的界面
     */
    private void clickCheckRule(EventObject evt, String key) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // 当前行
        int rowIndex = model.getEntryCurrentRowIndex("yem_checkmap");
        DynamicObject entryRow = model.getEntryRowEntity("yem_checkmap", rowIndex);
        // 显示验证规则界面
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId(KEY_VCHECK);
        DynamicObject yem_changebill = FormUtil.getAndCheckF7Value(model, "yem_changebill");
        // The child gets the change bill number and the current row object, and the KEY_VCHECK
        // action id sends its result to callBack4CheckRule.
        showParameter.setCustomParam("entityNumber", yem_changebill.getString("number"));
        showParameter.setCustomParam("data", entryRow);
        showParameter.setCloseCallBack(new CloseCallBack(this, KEY_VCHECK));
        view.showForm(showParameter);
    }


    /**
     * 更新栏位的界面
     */
    private void clickCheckCols(EventObject evt, String key) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // 当前行
        int rowIndex = model.getEntryCurrentRowIndex("yem_checkdelrow");
        DynamicObject entryRow = model.getEntryRowEntity("yem_checkdelrow", rowIndex);
        // 显示更新栏位界面
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId(KEY_CCHECK);
        DynamicObject yem_changebill = FormUtil.getAndCheckF7Value(model, "yem_changebill");
        showParameter.setCustomParam("entityNumber", yem_changebill.getString("number"));
        showParameter.setCustomParam("data", entryRow);
        showParameter.setCloseCallBack(new CloseCallBack(this, KEY_CCHECK));
        view.showForm(showParameter);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // 清除旧数据并重新加载需求单据的单据类型
            case "yem_updatebt":
                initBilltypes();
                break;
            // 补充升级单据新增的栏位
            case "yem_updatecols":
                updateTreeCols();
                break;
            default:
                break;
        }
    }

    /**
     * 更新树形映射栏位
     */
    private void updateTreeCols() {
        IDataModel model = this.getModel();
        DynamicObject entityObj = model.getDataEntity().getDynamicObject("yem_changebill");
        if (entityObj != null) {
            String entityNumber = entityObj.getString("number");
            // Example: control infos for fields a, b and c with existing rows a and b: a and b are
            // removed from the map and one row is appended for c. Existing rows are never changed
            // or removed, even when their field is no longer among the control infos.
            Map<String, BillTypeControlInfo> ctlInfos = BillTypeDifferentialHelper.getFullControlInfos(entityNumber);
            DynamicObjectCollection yem_colsmap = model.getEntryEntity("yem_colsmap");
            for (DynamicObject row : yem_colsmap) {
                String yem_billcolno = row.getString("yem_billcolno");
                // Removing matched keys leaves only the fields that have no row yet.
                if (ctlInfos.containsKey(yem_billcolno)) {
                    ctlInfos.remove(yem_billcolno);
                }
            }
            for (Map.Entry<String, BillTypeControlInfo> ctlInfo : ctlInfos.entrySet()) {
                int rowIndex = this.getModel().createNewEntryRow("yem_colsmap");
                initColsTreePage(ctlInfo.getValue(), rowIndex);
            }


        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name) {
            case "yem_requirebill":
                // 需求单据
                requireBillChanged(e, name);
                break;
            case "yem_changebill":
                // 升级单据
                changeBillChanged(e, name);
                break;
            default:
                break;
        }
    }

    /**
     * 需求单据变更
     */
    private void requireBillChanged(PropertyChangedArgs e, String name) {
        // Runs on every change of the required bill, including clearing it, which leaves
        // yem_billtypes empty.
        initBilltypes();
    }

    /**
     * 初始化该单据所有的单据类型并清除旧数据
     */
    private void initBilltypes() {
    	IDataModel model = this.getModel();
    	// Old rows are always deleted first, so the entry never mixes bill types from two bills.
    	model.deleteEntryData("yem_billtypes");
    	DynamicObject yem_requirebill = (DynamicObject) model.getValue("yem_requirebill");
    	if (yem_requirebill != null) {
    		// Loads only ids for bill types in status C that are enabled and whose billformid
    		// equals the required bill's primary key; each new row stores the loaded bill type
    		// object.
    		DynamicObject[] billtypes = BusinessDataServiceHelper.load("bos_billtype", "id", new QFilter[]{
    				new QFilter("status", "=", "C"),
    				new QFilter("enable", "=", "1"),
    				new QFilter("billformid", "=", yem_requirebill.getPkValue())
    		});
    		for (DynamicObject billtype : billtypes) {
                int index = model.createNewEntryRow("yem_billtypes");
                model.setValue("yem_srcbilltype", billtype, index);
    		}
    	}
	}
    
    /**
     * 升级单据变更
     */
    private void changeBillChanged(PropertyChangedArgs e, String name) {
        IDataModel model = this.getModel();

        // All three entries depend on the change bill, so they are cleared before rebuilding;
        // clearing the bill leaves them empty.
        model.deleteEntryData("yem_colsmap");
        model.deleteEntryData("yem_checkmap");
        model.deleteEntryData("yem_checkdelrow");


        DynamicObject entityObj = model.getDataEntity().getDynamicObject(name);
        if (entityObj != null) {
            String entityNumber = entityObj.getString("number");
            // Rebuilds the field rows, then the entry combos, then the deleted-column rows for the
            // new bill.
            initColsTreePages(entityNumber);
            fillEntityCombo(entityNumber);
            initCheckDelRowEntity(model, entityNumber);
        }
    }

    /**
     * 初始化树状映射表的所有栏位
     *
     * @param entityNumber
     *            实体编码
     */
    private void initColsTreePages(String entityNumber) {
        // Adds one row per control info, in the map's iteration order.
        Map<String, BillTypeControlInfo> ctlInfos = BillTypeDifferentialHelper.getFullControlInfos(entityNumber);
        for (Map.Entry<String, BillTypeControlInfo> ctlInfo : ctlInfos.entrySet()) {
            int rowIndex = this.getModel().createNewEntryRow("yem_colsmap");
            initColsTreePage(ctlInfo.getValue(), rowIndex);
        }
    }

    /**
     * 初始化树状映射表一列
     *
     * @param ctlInfo
     *            本栏位的元数据
     * @param rowIndex
     *            本列所在行数
     */
    private void initColsTreePage(BillTypeControlInfo ctlInfo, int rowIndex) {
        IDataModel model = this.getModel();

        // The field key goes into yem_billcolno and the field name into yem_billcol, the same
        // columns that updateTreeCols compares against.
        model.setValue("yem_billcolno", ctlInfo.getFieldKey(), rowIndex);
        model.setValue("yem_billcol", ctlInfo.getFieldName(), rowIndex);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String key = e.getActionId();
        switch (key) {
            // 验证规则界面
            case KEY_VCHECK:
                callBack4CheckRule(e);
                break;
            // 更新栏位界面
            case KEY_CCHECK:
                callBack4CheckCols(e);
                break;
            default:
                break;
        }
    }

    /**
     * 验证规则界面回调
     */
    private void callBack4CheckRule(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // A null return value leaves the row unchanged.
        if (actionId != null && returnData != null) {
            IDataModel model = this.getModel();
            // The child must return a JSONObject; yem_desc becomes the visible rule text, and the
            // whole object is kept as JSON text in yem_checkjson.
            JSONObject jsonObj = (JSONObject) returnData;
            int rowIndex = model.getEntryCurrentRowIndex("yem_checkmap");
            model.setValue("yem_checkrule", jsonObj.getString("yem_desc"), rowIndex);
            model.setValue("yem_checkjson", jsonObj.toJSONString(), rowIndex);
        }
    }

    /**
     * 更新栏位界面回调
     */
    private void callBack4CheckCols(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        if (actionId != null && returnData != null) {
            IDataModel model = this.getModel();
            JSONObject jsonObj = (JSONObject) returnData;
            int rowIndex = model.getEntryCurrentRowIndex("yem_checkdelrow");
            // Both arrays are stored as JSON array text: yem_col for display in yem_checkcols, and
            // yem_colno in yem_checkcolsjson.
            model.setValue("yem_checkcols", jsonObj.getJSONArray("yem_col").toString(), rowIndex);
            model.setValue("yem_checkcolsjson", jsonObj.getJSONArray("yem_colno").toString(), rowIndex);
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        switch (key) {
            case "yem_requirebill":
            case "yem_changebill":
                // 只允许选择单据类表单
                beforeF7SelectBill(e);
                break;
            case "yem_changebilltype":
                /*
                 * 单据类型只允许升级单据的单据类型
                 */
                beforeF7BillType(e);
                break;
            default:
                break;
        }
    }

    /**
     * 只允许选择单据类表单
     */
    private void beforeF7SelectBill(BeforeF7SelectEvent e)
    {
        // Both bill pickers use this filter, which allows only forms of type BillFormModel.
        QFilter fs = F7Utils.getMetaTypeFs(new String[]{"BillFormModel"});
        F7Utils.addF7Filter(e, fs);
    }

    /**
     * 单据类型只允许升级单据的单据类型
     */
    private void beforeF7BillType(BeforeF7SelectEvent e)
    {
        DynamicObject yem_changebill = (DynamicObject) this.getModel().getValue("yem_changebill");
        // With no change bill the filter uses the id 0 instead of leaving the bill type list
        // unfiltered.
        Object billformid = yem_changebill == null ? Long.valueOf(0L) : yem_changebill.getPkValue();
        QFilter fs = new QFilter("billformid", "=", billformid);
        F7Utils.addF7Filter(e, fs);
    }


    /**
     * 填充验证字段、更新栏位所需的实体列表
     *
     * @param entityNumber
     *            实体编码
     *
     */
    private void fillEntityCombo(String entityNumber) {
        // The same item list goes to both combos; if no metadata is found, only the blank item is
        // set.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        List<ComboItem> entryItems = buildEntryComboItems(mainType);

        ComboEdit entryEditor = (ComboEdit) this.getView().getControl("yem_checkentity");
        entryEditor.setComboItems(entryItems);

        ComboEdit delEntryEditor = (ComboEdit) this.getView().getControl("yem_checkdelentity");
        delEntryEditor.setComboItems(entryItems);
    }
    /**
     * 创建选择实体项
     */
    private List<ComboItem> buildEntryComboItems(MainEntityType mainType)
    {
        ArrayList<ComboItem> entryItems = new ArrayList<>();
        // Current language id, used for the header item's caption.
        String currLCId = Lang.get().toString();
        // 设置空白行
        ComboItem blankItem = new ComboItem();
        blankItem.setValue("");
        blankItem.setCaption(new LocaleString());
        entryItems.add(blankItem);
        if (mainType != null)
        {
            Map<String, EntityType> entitys = mainType.getAllEntities();
            // 单据头
            ComboItem headItem = new ComboItem();
            // The header item's value is the main entity name, so a check can target header fields
            // as well as entries.
            headItem.setValue(mainType.getName());
            headItem.setCaption(new LocaleString(currLCId, "单据头"));
            entryItems.add(headItem);
            // 单据体
            for (EntityType entity : entitys.values())
            {
                // Link entries are skipped; nothing here excludes SubEntryType, so any sub-entry
                // that is an EntryType is listed too.
                if ((entity instanceof LinkEntryType))
                {
                    continue;
                }
                else if (entity instanceof EntryType)
                {
                    ComboItem entryItem = new ComboItem();
                    entryItem.setValue(entity.getName());
                    entryItem.setCaption(entity.getDisplayName());
                    entryItems.add(entryItem);
                }
            }
        }
        return entryItems;
    }


    /**
     * 初始化删除栏位分录
     *
     * @param model
     *            数据模型
     * @param entityNumber
     *            实体编码
     */
    private void initCheckDelRowEntity(IDataModel model, String entityNumber)
    {
        // Appends one yem_checkdelrow row per non-link entry and puts the entry name in
        // yem_checkdelentity; the header gets no row. Because rows are only appended,
        // changeBillChanged clears the entry before calling this.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        if (mainType != null)
        {
            Map<String, EntityType> entitys = mainType.getAllEntities();
            // 单据体
            for (EntityType entity : entitys.values())
            {
                if ((entity instanceof LinkEntryType))
                {
                    continue;
                }
                else if (entity instanceof EntryType)
                {
                    int index = model.createNewEntryRow("yem_checkdelrow");
                    model.setValue("yem_checkdelentity", entity.getName(), index);
                }
            }
        }
    }

}
