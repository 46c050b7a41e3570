/*
 * Drives the version-management behaviour of any bill that has a version template, looked up by
 * the bill's entity number. After data binding, it shows version controls and configures the form
 * for the requirement bill or the change bill. It also grey-highlights the differences from a
 * compared version when the form was opened for highlighting. Around operations, it blocks adding
 * rows to change-bill entries whose requirement-bill rows have upstream links, and it blocks
 * deleting rows whose template-listed numeric columns are non-zero. After a new version or version
 * history is requested, it opens the returned bill or the version list in a new tab.
 */
package com.prilemex.wm.sys.formplugin.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prilemex.wm.sys.utils.NewVersionHelper;
import com.prilemex.wm.utils.DynamicObjectUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.ClientActions;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class AbstractVersionBillPlugIn extends AbstractBillPlugIn {

    private static final String KEY_REL = "yem_tpl_versionsrel";
    private static final String KEY_LIST = "yem_tpl_versionresume";

    /**
     * Controls shown on any bill that has a version template.
     */
    private static final String[] VCTRLS = {"yem_versionhistory", "yem_version", "yem_changeman", "yem_changedate", "yem_effector", "yem_effectdate"};
    /**
     * Toolbar items shown only on the template's requirement bill.
     */
    private static final String[] S = {"yem_newversion", "yem_changing"};
    /**
     * Items shown only on the template's change bill.
     */
    private static final String[] V = {"yem_effective"};
    /**
     * Items hidden on the change bill, so actions such as new, print and push are not offered
     * there.
     */
    private static final String[] UNV = {"bar_new", "bar_submitandnew", "bar_print", "bar_push", "bar_more", "yem_push", "yem_track", "yem_bizfile", "yem_bizaction", "yem_changeco", "yem_changepayer", "yem_changegys"};


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The version setting runs before highlighting, and both depend on the data already being
        // bound.
        initNewVersionSetting();
        initHighLightSetting();
    }

    private void initNewVersionSetting() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String entityNumber = model.getDataEntityType().getName();
        // A null template means the bill is not version-managed, and the form is left untouched.
        DynamicObject tplObj = NewVersionHelper.queryTemplate(entityNumber);
        if (tplObj != null) {
            view.setVisible(true, VCTRLS);
            String yem_requirebill = tplObj.getString("yem_requirebill.number");
            String yem_changebill = tplObj.getString("yem_changebill.number");
            if (entityNumber.equals(yem_requirebill)) {
                view.setVisible(true, S);
            }
            else if (entityNumber.equals(yem_changebill)) {
                String billstatus = (String) model.getValue("billstatus");
                // Column locking is applied only while the bill status is "A"; in any other
                // status, the template's column map is not applied.
                if ("A".equals(billstatus)) {
                    List<String> ableList = new ArrayList<>(), unableList = new ArrayList<>();
                    DynamicObjectCollection colsmap = tplObj.getDynamicObjectCollection("yem_colsmap");
                    // Each template column-map row names one bill field and whether it stays
                    // editable.
                    for (DynamicObject colmap : colsmap) {
                            if (colmap.getBoolean("yem_enable")) {
                                ableList.add(colmap.getString("yem_billcolno"));
                            } else {
                                unableList.add(colmap.getString("yem_billcolno"));
                            }
                    }
                    view.setEnable(true, ableList.toArray(new String[0]));
                    view.setEnable(false, unableList.toArray(new String[0]));
                    // Row-level locking needs the largest row count across all entries, because
                    // the per-row setEnable call takes only a row index. For example, entries with
                    // 3 and 5 rows give size 5, so rows 0 to 4 are set.
                    int size = 0;
                    DynamicObject dataEntity = (DynamicObject) model.getDataEntity(true);
                    DynamicObjectType dyObjType = dataEntity.getDynamicObjectType();
                    DataEntityPropertyCollection properties = dyObjType.getProperties();
                    for (IDataEntityProperty property : properties) {
                        String name = property.getName();
                        if (property instanceof EntryProp) {
                            DynamicObjectCollection dyObjCollection = dataEntity.getDynamicObjectCollection(name);
                            size = dyObjCollection.size() > size ? dyObjCollection.size() : size;
                        }
                    }
                    for (int i = 0; i < size; i++) {
                        view.setEnable(true, i, ableList.toArray(new String[0]));
                        view.setEnable(false, i, unableList.toArray(new String[0]));
                    }
                }
                view.setVisible(true, V);
                String effectOption = tplObj.getString("yem_effectoption");
                // The manual effect button is offered only when the template's effect option is
                // not "audit"; with "audit", the change takes effect through auditing.
                if (!"audit".equals(effectOption)) {
                    view.setVisible(true, new String[]{"yem_effectchange"});
                }
                view.setVisible(false, UNV);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        IFormView view = this.getView();
        String operateKey = e.getOperateKey();
        // Operations that are not listed here fall through with no extra handling.
        switch (operateKey) {
            case "newversion":
                viewNewVersion(e, view);
                break;
            case "versionhistory":
                viewVersionHistory(e, view);
                break;
            case "audit":
            case "effectchange":
                OperationResult operationResult = e.getOperationResult();
                // Audit and effect-change reload the form only on success, so that status changes
                // show up.
                if (operationResult.isSuccess()) {
                    view.invokeOperation("refresh");
                }
                break;
        }
    }

    /**
     * On success, it refreshes the current form and then reads the operation message as JSON. The
     * message carries the change bill's form id under "yem_changebill" and the new record's id
     * under "pkId". It opens that record for editing in a new main tab. If the message does not
     * parse to an object, it only refreshes. Being static, it depends only on its arguments.
     */
    static public void viewNewVersion(AfterDoOperationEventArgs e, IFormView view) {
        OperationResult operationResult = e.getOperationResult();
        if (operationResult.isSuccess()) {
            view.invokeOperation("refresh");
            String message = operationResult.getMessage();
            JSONObject parseObject = JSON.parseObject(message);
            if (parseObject != null) {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId(parseObject.getString("yem_changebill"));
                showParameter.setPkId(parseObject.getString("pkId"));
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                view.showForm(showParameter);
            }
        }
    }

    /**
     * On success, it parses the operation message as JSON and passes the whole object to the
     * version list form as custom parameter "data", opened in a new main tab. It does nothing when
     * parsing yields null.
     */
    static public void viewVersionHistory(AfterDoOperationEventArgs e, IFormView view) {
        OperationResult operationResult = e.getOperationResult();
        if (operationResult.isSuccess()) {
            String message = operationResult.getMessage();
            JSONObject parseObject = JSON.parseObject(message);
            if (parseObject != null) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId(KEY_LIST);
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setCustomParam("data", parseObject);
                view.showForm(showParameter);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // Routing uses the operation type rather than its key, so every new, copy and insert row
        // operation is checked the same way.
        switch (formOperate.getType()) {
            case "newentry":
            case "copyentryrow":
            case "insertentry":
                checkAddRow(args, formOperate);
                break;
            case "deleteentry":
                checkDeleteRow(args, formOperate);
                break;
        }
    }

    /**
     * Applies only on the template's change bill. It loads the requirement bill whose id is the
     * change bill's "yem_masterid" and collects the ids of that bill's rows for the entry named in
     * the operation parameter "entryId". If the BOTP tracker finds source rows for any of those
     * ids, the operation is cancelled and a tip is shown.
     */
    private void checkAddRow(BeforeDoOperationEventArgs args, FormOperate formOperate) {
        IFormView view = getView();
        IDataModel model = this.getModel();
        String entityNumber = model.getDataEntityType().getName();
        DynamicObject tplObj = NewVersionHelper.queryTemplate(entityNumber);
        if (tplObj != null) {
            if (entityNumber.equals(tplObj.getString("yem_changebill.number"))) {
                String yem_requirebill = tplObj.getString("yem_requirebill.number");
                List<Long> entryIds = new ArrayList<>();
                // The requirement bill is loaded by the master id, so it is the requirement bill
                // rather than the change bill that is checked for upstream links.
                DynamicObject requirebill = BusinessDataServiceHelper.loadSingle(model.getValue("yem_masterid"), yem_requirebill);
                String entryKey = (String) formOperate.getParameter().get("entryId");
                MainEntityType dataType = EntityMetadataCache.getDataEntityType(yem_requirebill);
                Map<String, EntityType> allEntities = dataType.getAllEntities();
                // The entry key is resolved in the requirement bill's metadata to tell a plain
                // entry from a sub-entry, because their rows sit at different depths.
                EntityType entityType = allEntities.get(entryKey);
                // A plain entry's rows are read directly from the bill.
                if (entityType instanceof EntryType && !(entityType instanceof SubEntryType)) {
                    for (DynamicObject obj : requirebill.getDynamicObjectCollection(entryKey)) {
                        entryIds.add(obj.getLong("id"));
                    }
                }
                else if (entityType instanceof SubEntryType) {
                    IDataEntityType parent = entityType.getParent();
                    String parentKey = parent.getName();
                    for (DynamicObject obj : requirebill.getDynamicObjectCollection(parentKey)) {
                        for (DynamicObject subObj : obj.getDynamicObjectCollection(entryKey)) {
                            entryIds.add(subObj.getLong("id"));
                        }
                    }
                }
                // With no rows in that entry, nothing is looked up and adding is allowed.
                if (entryIds.size() > 0) {
                    List<BFRow> loadSourceRowIds = BFTrackerServiceHelper.loadSourceRowIds(yem_requirebill, entryKey, entryIds.toArray(new Long[0]));
                    // One linked row in the whole entry is enough to refuse the add; the position
                    // of the new row is not considered.
                    if (loadSourceRowIds.size() > 0) {
                        args.setCancel(true);
                        view.showTipNotification("该分录为上游关联数据，不允许增行。");
                    }
                }

            }
        }
    }


    /**
     * On the change bill, deleting is refused when any template-listed column of a row being
     * deleted is non-zero. Every selected row is checked, or the focused row when none is selected.
     */
    private void checkDeleteRow(BeforeDoOperationEventArgs args, FormOperate formOperate) {
        IFormView view = getView();
        IDataModel model = this.getModel();
        String entityNumber = model.getDataEntityType().getName();
        DynamicObject tplObj = NewVersionHelper.queryTemplate(entityNumber);
        if (tplObj != null) {
            if (entityNumber.equals(tplObj.getString("yem_changebill.number"))) {
                String entryKey = (String) formOperate.getParameter().get("entryId");
                EntryGrid grid = view.getControl(entryKey);
                // Row selection is read from the grid. When the grid control is missing or nothing
                // is selected, the model's current row is used instead.
                int[] rows = grid == null ? null : grid.getSelectRows();
                if (rows == null || rows.length == 0) {
                    rows = new int[]{model.getEntryCurrentRowIndex(entryKey)};
                }
                StringBuilder errorMsg = new StringBuilder();
                // Each template row pairs an entry key with a JSON array of column keys that must
                // be zero before a row can be deleted.
                DynamicObjectCollection yem_checkdelrow = tplObj.getDynamicObjectCollection("yem_checkdelrow");
                for (int index : rows) {
                DynamicObject entryRow = model.getEntryRowEntity(entryKey, index);
                for (DynamicObject row : yem_checkdelrow) {
                    if (entryKey.equals(row.getString("yem_checkdelentity"))) {
                        String yem_checkcolsjson = row.getString("yem_checkcolsjson");
                        // A null parse result, such as from an empty string, skips that template
                        // row.
                        JSONArray parseArray = JSON.parseArray(yem_checkcolsjson);
                        if (parseArray != null) {
                            for (Object obj : parseArray) {
                                String colno = obj.toString();
                                BigDecimal bigDecimal = entryRow.getBigDecimal(colno);
                                // compareTo is used instead of equals, so that 0 and 0.00 both
                                // count as zero.
                                if (bigDecimal.compareTo(BigDecimal.ZERO) != 0) {
                                    DynamicProperty property = entryRow.getDynamicObjectType().getProperty(colno);
                                    // A column without a display name adds an empty name, but it
                                    // still blocks the delete.
                                    String displayName = property.getDisplayName() == null ? "" : property.getDisplayName().getLocaleValue();
                                    // Names are collected across all checked rows, so a column
                                    // that is non-zero in two rows is listed twice.
                                    if (errorMsg.length() > 0) {
                                        errorMsg.append("、");
                                    }
                                    errorMsg.append(displayName);
                                }
                            }
                        }
                    }
                }
                }
                if (errorMsg.length() > 0) {
                    args.setCancel(true);
                    // The names are wrapped in brackets, followed by the not-zero notice. For
                    // example, non-zero "Qty" and "Amount" give "【Qty、Amount】不为零，不允许删行。".
                    errorMsg.insert(0, "【").append("】").append("不为零，不允许删行。");
                    view.showTipNotification(errorMsg.toString());
                }

            }
        }

    }


    /**
     * Runs only when the form was opened with the custom parameter "VersionResume_HighLight"
     * holding the id of another version of the same bill. It loads that version with the current
     * data type. It then loads the relation records that tie the entry rows of both versions back
     * to their common master. Both the template and the master id must match, and only the two
     * versions' ids are accepted. It hands everything to the comparison.
     */
    private void initHighLightSetting() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Object compareId = formShowParameter.getCustomParam("VersionResume_HighLight");
        if (compareId == null) {
            return;
        }
        DynamicObject selectData = (DynamicObject) model.getDataEntity(true);
        DynamicObjectType selectType = selectData.getDynamicObjectType();
        // The compared version is loaded with the same dynamic type, so the properties can be
        // matched by name.
        DynamicObject compareData = BusinessDataServiceHelper.loadSingle(compareId, selectType);
        DynamicObject queryTemplate = NewVersionHelper.queryTemplate(selectType.getName());
        QFilter qFilter = new QFilter("yem_tplid", "=", queryTemplate.getPkValue());
        qFilter.and(new QFilter("yem_masterid", "=", selectData.getLong("yem_masterid")));
        qFilter.and(new QFilter("yem_xmasterid", "in", new Object[]{selectData.getPkValue(), compareData.getPkValue()}));
        // The relation entity is chosen by the requirement bill's database route key, through the
        // helper's template map.
        String relKey = NewVersionHelper.KEY_TPL_MAP.get(EntityMetadataCache.getDataEntityType(queryTemplate.getString("yem_requirebill.number")).getDBRouteKey());
        String selectFields = DynamicObjectUtil.getSelectfields(relKey, false);
        DynamicObject[] rels = BusinessDataServiceHelper.load(relKey, selectFields, new QFilter[]{qFilter});

        compareDynamicObject(proxy, selectData, compareData, rels);
    }


    /**
     * Starts the comparison at the header level, where there is no entry key and no row index.
     */
    private void compareDynamicObject(IClientViewProxy proxy, DynamicObject selectData, DynamicObject compareData, DynamicObject[] rels) {
        compareDynamicObject(proxy, selectData, compareData, rels, null, null);
    }

    /**
     * Walks every property of selectData. For an entry property, it pairs each row with its
     * counterpart in compareData through the relation records and recurses into the pair. For a
     * simple property, it compares the string forms and grey-highlights any difference. Header
     * differences are styled on the control itself. Entry differences are collected as cell styles
     * for rowIndex and applied to the grid named by entryKey.
     */
    private void compareDynamicObject(IClientViewProxy proxy, DynamicObject selectData, DynamicObject compareData, DynamicObject[] rels, String entryKey, Integer rowIndex) {
        ArrayList<CellStyle> csList = new ArrayList<>();
        boolean isEntry = false;
        if (entryKey != null && !entryKey.isEmpty()) {
            isEntry = true;
        }
        DynamicObjectType selectType = selectData.getDynamicObjectType();
        DataEntityPropertyCollection selectProperties = selectType.getProperties();
        for (IDataEntityProperty selectProperty : selectProperties) {
            String name = selectProperty.getName();
            if (selectProperty instanceof EntryProp) {
                DynamicObjectCollection compareDynamicObjectCollection = compareData.getDynamicObjectCollection(name);
                DynamicObjectCollection selectDynamicObjectCollection = selectData.getDynamicObjectCollection(name);
                for (int i = 0; i < selectDynamicObjectCollection.size(); i++) {
                    DynamicObject selectObj = selectDynamicObjectCollection.get(i);
                    String src_selectEntryPk = null;
                    // A row without a primary key gets an empty string and is neither matched nor
                    // marked as added.
                    String selectEntryPk = selectObj.getPkValue() == null ? "" : selectObj.getPkValue().toString();
                    DynamicObject dynamicObject = null;
                    boolean isadd = false;
                    if (selectEntryPk.length() > 0) {
                        // A relation record maps a version's row id (yem_xpkid) to the shared
                        // source row id (yem_pkid) within the entry named by yem_entitykey.
                        for (DynamicObject compareObj : compareDynamicObjectCollection) {
                            String src_compareEntryPk = null;
                            String compareEntryPk = compareObj.getPkValue() == null ? "" : compareObj.getPkValue().toString();
                            if (compareEntryPk.length() > 0) {
                                for (DynamicObject rel : rels) {
                                    String yem_entitykey = rel.getString("yem_entitykey");
                                    String yem_pkid = rel.getString("yem_pkid");
                                    String yem_xpkid = rel.getString("yem_xpkid");
                                    // For example, a relation for "billentry" with xpkid "101" and
                                    // pkid "11", and another with xpkid "201" and pkid "11", pair
                                    // select row 101 with compare row 201.
                                    if (name.equals(yem_entitykey) && selectEntryPk.equals(yem_xpkid)) {
                                        src_selectEntryPk = yem_pkid;
                                    }
                                    if (name.equals(yem_entitykey) && compareEntryPk.equals(yem_xpkid)) {
                                        src_compareEntryPk = yem_pkid;
                                    }
                                }
                                // A select row with no relation record counts as added. This is
                                // decided only when the compared entry has at least one keyed row.
                                if (src_selectEntryPk == null) {
                                    isadd = true;
                                } else if (src_selectEntryPk.equals(src_compareEntryPk)) {
                                    dynamicObject = compareObj;
                                }
                            }
                        }
                    }
                    // Added rows are greyed as whole rows. Matched rows are compared cell by cell
                    // through recursion, which also descends into sub-entries.
                    if (isadd) {
                        ClientActions.createRowStyleBuilder().setRows(new int[]{i}).setBackColor("#e5e5e5").buildStyle().build().invokeControlMethod(proxy, name);
                    } else if (dynamicObject != null) {
                        compareDynamicObject(proxy, selectObj, dynamicObject, rels, name, i);
                    }
                }
            } else if (selectProperty instanceof MulBasedataProp || selectProperty instanceof DynamicLocaleProperty) {
                continue;
            } else {
                // A null value and a null string form both become "null", so two nulls compare
                // equal, and a null never matches a real value.
                String selectCol = selectData.get(name) == null ? "null" : selectData.get(name).toString() == null ? "null" : selectData.get(name).toString();
                String compareCol = compareData.get(name) == null ? "null" : compareData.get(name).toString() == null ? "null" : compareData.get(name).toString();
                if (!selectCol.equals(compareCol)) {
                    if (!isEntry) {
                        ClientActions.createControlStyleBuilder().setBackColor("#e5e5e5").build(proxy, name);
                    } else {
                        CellStyle cs = new CellStyle();
                        cs.setBackColor("#e5e5e5");
                        cs.setFieldKey(name);
                        cs.setRow(rowIndex);
                        csList.add(cs);
                    }
                }
            }
        }
        // Cell styles are set once per recursive call, so each call styles only its own row of
        // entryKey.
        if (isEntry) {
            EntryGrid grid = getView().getControl(entryKey);
            if (grid != null) {
                grid.setCellStyle(csList);
            }
        }
    }


}
