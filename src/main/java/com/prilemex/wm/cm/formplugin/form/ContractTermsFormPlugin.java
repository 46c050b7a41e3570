/*
 * Runs the contract-terms entry bill form, driven by field-change events. Choosing a contract
 * template rebuilds three entries from it: the dynamic-field rows (yem_dynamicfield), the bill-key
 * rows (yem_billentrykey) and the clause rows (yem_clauseimport). Changing a clause row's type
 * rebuilds just that row and adds any missing dynamic-field or bill-key rows. Editing a clause
 * row's before-text keeps its tag copy in step, sets the adjusted flag and cell colours, and
 * recomputes the after-text from the dynamic-field rows. After every change, bill-key rows whose
 * header field has a value push that value into the after-text, and all bill-key rows are shaded
 * gray. Template picks are limited to the user's departments, and the content button opens a
 * helper form whose result is applied when it closes.
 */
package com.prilemex.wm.cm.formplugin.form;

import com.prilemex.wm.cm.utils.ClauseContractUtil;
import com.prilemex.wm.sys.utils.NewVersionHelper;
import com.prilemex.wm.utils.NumberChineseUtil;
import com.prilemex.wm.utils.YEM;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 合同条款录入登记
 */
public class ContractTermsFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * The row index always comes from the first entry of the change set. Header-field cases such
     * as yem_template receive it but never use it.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        int rowIndex = changeSet[0].getRowIndex();
        switch (key) {
            // A template change runs four steps in order: reset the bill-key backgrounds to white,
            // rebuild the dynamic-field entry, rebuild the bill-key entry, then replace the clause
            // rows.
            case "yem_template":
                //合同模板发生变化，底色恢复成白色
                updateBeforeTemplateColor("#FFFFFF");
                //根据添加的模板，往收集字段分录中添加
                buildDynamicEntry();
                //收集非合同模板的单据，收集到已知模板表单里
                buildDynamicBillEntry();
                //根据合同模板拉出合同条款
                bringOutContractTerm(key);
                break;
            // yem_updatebefore and yem_updatebefore_tag copy each other through the next case.
            // Each write carries the text just read, so the two fields end up equal.
            case "yem_updatebefore":
                //根据调整前内容是否与打印条款一致，设置是否调整
                changAdjustTrue(e, rowIndex);
                //调整前赋值给隐藏字段
                String yem_updatebefore = (String) getModel().getValue("yem_updatebefore", rowIndex);
                getModel().setValue("yem_updatebefore_tag", yem_updatebefore, rowIndex);
                //设置调整后的值
                updateBeforeValue(rowIndex, yem_updatebefore);
                break;
            case "yem_updatebefore_tag":
                //隐藏字段的值同步回写调整前字段
                String yem_updateafter_tag = (String) getModel().getValue("yem_updatebefore_tag", rowIndex);
                getModel().setValue("yem_updatebefore", yem_updateafter_tag, rowIndex);
                break;
            case "yem_change":
                //根据是否调整设置字段颜色
                changeColourSetting(rowIndex);
                break;
            case "yem_contentvalue":
                //修改动态收集字段的内容，同步修改调整后的条款内容
                updateAfterValue(rowIndex);
                break;
            case "yem_fieldtype":
                //根据字段类型锁定内容字段
                setLockContent(rowIndex);
                break;
            case "yem_clausetype":
                changeClauseType(rowIndex);
                break;
            default:
                break;
        }
        // Runs after every handled or ignored property change. yem_bill holds a header field key.
        // Only rows whose header field currently has a value get that value written into the
        // after-text, but every row is shaded gray.
        DynamicObjectCollection yem_billentrykey = getModel().getEntryEntity("yem_billentrykey");
        for (DynamicObject billentrykey : yem_billentrykey) {
            String yem_bill = billentrykey.getString("yem_bill");
            Object bill = getModel().getValue(yem_bill);
            if (YEM.isNotEmpty(bill)) {
                ClauseContractUtil.getFieldValue2UpdateAfter(yem_bill, billentrykey, getView());
            }
            ClauseContractUtil.backgroundColor(billentrykey, "#e5e5e5", getView());
        }
    }

    /**
     * Loads the full clause-type record from cache and takes its Chinese content. It collects the
     * bracketed fields in that content and adds dynamic-field and bill-key rows for fields not yet
     * listed. It then writes the content into all six text columns of the row and recomputes the
     * after-text for each bill-key row. Nothing happens when the clause type is cleared.
     */
    private void changeClauseType(int rowIndex) {
        DynamicObject yem_clausetype = (DynamicObject) getModel().getValue("yem_clausetype", rowIndex);
        if (yem_clausetype != null) {
            yem_clausetype = BusinessDataServiceHelper.loadSingleFromCache(yem_clausetype.getPkValue(), yem_clausetype.getDynamicObjectType().getName());
            DynamicObject clausetype = yem_clausetype.getDynamicObject("yem_clausetype");
            String yem_clausecontentchina = yem_clausetype.getString("yem_clausecontentchina_tag");
            String entityId = getView().getEntityId();
            NewVersionHelper newVersionHelper = new NewVersionHelper(entityId);
            if (newVersionHelper.isChanged()) {
                entityId = newVersionHelper.getRequireKey();
            }
            String content = yem_clausecontentchina;
            List<String> scoopField = new ArrayList<>();
            String hollowField = content;
            if (StringUtils.isNotEmpty(hollowField)) {
                // Each pass gives cutOutString the string returned by the previous pass and lets
                // it add to scoopField while a 【 remains. Once none remain, the remaining passes
                // do nothing. Bounding the loop by the content length makes it stop.
                for (int i = 0; i < content.length(); i++) {
                    if (hollowField.contains("【")) {
                        hollowField = ClauseContractUtil.cutOutString(hollowField, scoopField);
                    }
                }
            }
            List<String> scoopFieldNew = new ArrayList<>();
            DynamicObjectCollection yem_dynamicfield = getModel().getEntryEntity("yem_dynamicfield");
            List<String> yem_fieldkey = yem_dynamicfield.stream().map(x -> x.getString("yem_fieldkey")).collect(Collectors.toList());
            // The helper fills scoopFieldNew. Fields it lists get dynamic-field rows. Fields it
            // leaves out are looked up in yem_bd_clausecontrast instead.
            if (scoopField.size() > 0) {
                //把新增的字段值进行相关属性赋值
                for (String field : scoopField) {
                    ClauseContractUtil.hollowFieldHasOrNo(field, scoopFieldNew, getView());
                }
            }
            if (scoopFieldNew.size() > 0) {
                for (String field : scoopFieldNew) {
                    // Skipping keys already present in yem_dynamicfield keeps one row per field
                    // key, because this path adds rows without clearing the entry first.
                    if (!yem_fieldkey.contains(field)) {
                        ClauseContractUtil.createHollowEntry(field, getView());
                    }
                }
            }
            Map<String, DynamicObject> map = new HashMap<>();
            // Runs one query per field, matching the clause key and the current form's entity
            // number. Fields with no matching record are left out of the map.
            for (String field : scoopField) {
                if (!scoopFieldNew.contains(field)) {
                    List<QFilter> qFilters = new ArrayList<>();
                    qFilters.add(new QFilter("yem_clausekey", "=", field));
                    qFilters.add(new QFilter("yem_billkey.number", "=", getView().getEntityId()));
                    DynamicObject bd_clausecontrast = BusinessDataServiceHelper.loadSingle("yem_bd_clausecontrast", "id,yem_fieldkey,yem_field", qFilters.toArray(new QFilter[0]));
                    if (bd_clausecontrast != null) {
                        map.put(field, bd_clausecontrast);
                    }
                }
            }
            DynamicObjectCollection yem_billentrykey = getModel().getEntryEntity("yem_billentrykey");
            List<String> yem_bill = yem_billentrykey.stream().map(x -> x.getString("yem_clausekey")).collect(Collectors.toList());
            if (map.size() > 0) {
                for (String key : map.keySet()) {
                    // Skips clause keys that already have a bill-key row, so a second clause type
                    // sharing a field does not duplicate it.
                    if (!yem_bill.contains(key)) {
                        ClauseContractUtil.setEntryBillkey(map, key, getView());
                    }
                }
            }
            String name = clausetype.getString("name");
            // The numeral is rowIndex + 2. For example, the first row (index 0) gets the value for
            // 2, which is joined by 、 to the clause type's Chinese name.
            String format = NumberChineseUtil.format(rowIndex + 2, false, false);
            name = format + "、" + yem_clausetype.getString("yem_clausechina");
            getModel().beginInit();
            getModel().setValue("yem_termtype", name, rowIndex);
            getModel().setValue("yem_clausename", yem_clausetype.getString("yem_clausechina"), rowIndex);
            // The English name is the numbered Chinese term type followed by the English name of
            // the linked clause-type base data.
            getModel().setValue("yem_clausenameeng", name + clausetype.getLocaleString("name").getLocaleValue_en(), rowIndex);
            getModel().setValue("yem_printclause", content, rowIndex);
            getModel().setValue("yem_printclause_tag", content, rowIndex);
            getModel().setValue("yem_updatebefore", content, rowIndex);
            getModel().setValue("yem_updatebefore_tag", content, rowIndex);
            getModel().setValue("yem_updateafter", content, rowIndex);
            getModel().setValue("yem_updateafter_tag", content, rowIndex);
            getModel().endInit();
            getView().updateView("yem_clauseimport");
            // The clause text was just replaced, so each bill-key row's value is pushed into the
            // after-text again.
            DynamicObjectCollection billentrykey = getModel().getEntryEntity("yem_billentrykey");
            for (DynamicObject entrykey : billentrykey) {
                String bill = entrykey.getString("yem_bill");
                ClauseContractUtil.getFieldValue2UpdateAfter(bill, entrykey, getView());
            }
        }
    }

    /**
     * Field types in the list are disabled for free-text content on this dynamic-field row, and
     * every other type is enabled. A cleared field type leaves the current enable state as it is.
     */
    private void setLockContent(int rowIndex) {
        DynamicObject yem_fieldtype = (DynamicObject) getModel().getValue("yem_fieldtype", rowIndex);
        if (yem_fieldtype != null) {
            String yem_keytype = yem_fieldtype.getString("yem_keytype");
            List<String> keytype = Arrays.asList(new String[]{"ComboProp", "BasedataProp", "UnitProp", "UserProp", "OrgProp", "CurrencyProp", "MulBasedataProp","DateTimeProp"});
            if (keytype.contains(yem_keytype)) {
                getView().setEnable(Boolean.valueOf(false), rowIndex, new String[]{"yem_contentvalue"});
            } else {
                getView().setEnable(Boolean.valueOf(true), rowIndex, new String[]{"yem_contentvalue"});
            }
        }
    }

    /**
     * rowIndex points into yem_dynamicfield, while i walks yem_clauseimport. Only clause rows
     * whose before-text contains this field's key are recomputed. Their after-text and after-tag
     * are written at clause row i.
     */
    private void updateAfterValue(int rowIndex) {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObject yem_dynamicfield = getModel().getEntryRowEntity("yem_dynamicfield", rowIndex);
        // Only the zh_CN value of the localized content is read.
        String yem_content = yem_dynamicfield.getLocaleString("yem_contentvalue").getLocaleValue_zh_CN();
        String yem_fieldkey = yem_dynamicfield.getString("yem_fieldkey");
        DynamicObjectCollection yem_clauseimport = getModel().getEntryEntity
                ("yem_clauseimport");
        for (int i = 0; i < yem_clauseimport.size(); i++) {
            DynamicObject clauseimport = (DynamicObject) yem_clauseimport.get(i);
            String yem_updatebefore = clauseimport.getString("yem_updatebefore");
            if (yem_updatebefore.contains(yem_fieldkey)) {
                List<String> list = new ArrayList<>();
                Map<String, DynamicObject> map = ClauseContractUtil.getKey(getModel());
                Map<String, DynamicObject> dynamicKey = ClauseContractUtil.getDynamicKey(getModel());
                String updatebefore = yem_updatebefore;
                for (int j = 0, n = updatebefore.length(); j < n; j++) {
                    updatebefore = ClauseContractUtil.cutOutString(updatebefore, list);
                }
                String context = yem_updatebefore;
                // context is rebuilt from the before-text by substituting the extracted fields
                // through the key maps, and that result is what gets stored.
                context = ClauseContractUtil.setValue(list, map, dynamicKey, getView(), context);
                yem_updatebefore = ClauseContractUtil.setupdateValue(yem_content,
                        context, yem_fieldkey, dataEntity);
                getModel().setValue("yem_updateafter", context, i);
                getModel().setValue("yem_updateafter_tag", context, i);
            }
        }
    }

    /**
     * A row marked adjusted gets the highlight colour on all five columns. An unmarked row gets
     * the other colour.
     */
    private void changeColourSetting(int rowIndex) {
        Boolean yem_change = (Boolean) getModel().getValue("yem_change", rowIndex);
        List<String> fieldList = Arrays.asList(new String[]{
                "yem_termtype", "yem_updatebefore",
                "yem_updateafter", "yem_change",
                "yem_clausename"});
        for (String field : fieldList) {
            if (yem_change) {
                YEM.changeCellColor(getView(), "yem_clauseimport", field, rowIndex, "#FFFFCC");
            } else {
                YEM.changeCellColor(getView(), "yem_clauseimport", field, rowIndex, "rgba(240,232,229,0.8)");
            }
        }
    }

    /**
     * Recomputes the after-text for one clause row by substituting its bracketed fields from the
     * dynamic-field rows. Collectors.toMap requires yem_fieldkey to be unique across those rows,
     * because a duplicate key throws IllegalStateException.
     */
    private void updateBeforeValue(int rowIndex, String yem_updatebefore) {
        List<String> list = new ArrayList<>();
        Map<String, DynamicObject> map = ClauseContractUtil.getKey(getModel());
        DynamicObjectCollection yem_dynamicfield = getModel().getEntryEntity("yem_dynamicfield");
        Map<String, DynamicObject> collect = yem_dynamicfield.stream().collect(Collectors.toMap(x -> x.getString("yem_fieldkey"), y -> y)
        );
        String updatebefore = yem_updatebefore;
        for (int j = 0, n = updatebefore.length(); j < n; j++) {
            updatebefore = ClauseContractUtil.cutOutString(updatebefore, list);
        }
        yem_updatebefore = ClauseContractUtil.setValue(list, map, collect, getView(), yem_updatebefore);
        getModel().setValue("yem_updateafter", yem_updatebefore, rowIndex);
        getModel().setValue("yem_updateafter_tag", yem_updatebefore, rowIndex);
    }

    /**
     * The row counts as adjusted exactly when its before-text differs from the print-clause text,
     * so editing the text back to the print text clears the flag.
     */
    private void changAdjustTrue(PropertyChangedArgs e, int rowIndex) {
        String yem_updatebefore = (String) getModel().getValue("yem_updatebefore", rowIndex);
        String yem_printclause = (String) getModel().getValue("yem_printclause", rowIndex);
        if (yem_updatebefore.equals(yem_printclause)) {
            getModel().setValue("yem_change", Boolean.valueOf(false), rowIndex);
        } else {
            getModel().setValue("yem_change", Boolean.valueOf(true), rowIndex);
        }
    }

    //根据合同模板拉出合同条款
    private void bringOutContractTerm(String key) {
        DynamicObject yem_template = (DynamicObject) getModel().getValue("yem_template");
        //删除合同条款录入分录信息
        getModel().deleteEntryData("yem_clauseimport");
        if (yem_template != null) {
            yem_template = BusinessDataServiceHelper.loadSingleFromCache(yem_template.getPkValue(), "yem_cm_contracttemplate");
            DynamicObjectCollection yem_contractterms = yem_template.getDynamicObjectCollection("yem_contractterms");
            for (DynamicObject contractterms : yem_contractterms) {
                getModel().beginInit();
                //创建一行新数据
                int row = getModel().createNewEntryRow("yem_clauseimport");
                getModel().setValue("yem_termtype", contractterms.getString("yem_termbillno"), row);
                getModel().setValue("yem_clausenameeng", (contractterms.getString("yem_termbillno") + contractterms.getDynamicObject("yem_clausetype").getLocaleString("name").getLocaleValue_en()), row);
                getModel().setValue("yem_clausetype", contractterms.getDynamicObject("yem_termname"), row);
                getModel().setValue("yem_updatebefore", contractterms.getString("yem_clausescontent"), row);
                // The clause name is set only when the term row links a term record. It is built
                // as a LocaleString holding both the English and Chinese names from that record.
                DynamicObject yem_termname = contractterms.getDynamicObject("yem_termname");
                if (yem_termname != null) {
                    yem_termname = BusinessDataServiceHelper.loadSingleFromCache(yem_termname.getPkValue(), "yem_cm_contractterms");
                    String yem_clausechina = yem_termname.getString("yem_clausechina");
                    String yem_clauseenglish = yem_termname.getString("yem_clauseenglish");
                    LocaleString locStr = new LocaleString();
                    locStr.setLocaleValue_en(yem_clauseenglish);
                    locStr.setLocaleValue_zh_CN(yem_clausechina);
                    getModel().setValue("yem_clausename", locStr, row);
                }
                getModel().setValue("yem_updatebefore_tag", contractterms.getString("yem_clausescontent"), row);
                getModel().setValue("yem_updateafter", contractterms.getString("yem_clausescontent"), row);
                getModel().setValue("yem_updateafter_tag", contractterms.getString("yem_clausescontent"), row);
                getModel().setValue("yem_printclause", contractterms.getString("yem_clausescontent"), row);
                getModel().setValue("yem_printclause_tag", contractterms.getString("yem_clausescontent"), row);
                getModel().endInit();
                //刷新分录
                getView().updateView("yem_clauseimport");
            }
        }
    }

    //收集非合同模板的单据，收集到已知模板表单里
    private void buildDynamicBillEntry() {
        String name = getModel().getDataEntityType().getName();
        List<String> scoopField = ClauseContractUtil.getHollowFieldList(getView());
        List<String> scoopFieldNew = new ArrayList<>();
        if (scoopField.size() > 0) {
            for (String field : scoopField) {
                ClauseContractUtil.hollowFieldHasOrNo(field, scoopFieldNew, getView());
            }
        }
        Map<String, DynamicObject> map = new HashMap<>();
        for (String field : scoopField) {
            if (!scoopFieldNew.contains(field)) {
                List<QFilter> qFilters = new ArrayList<>();
                qFilters.add(new QFilter("yem_clausekey", "=", field));
                qFilters.add(new QFilter("yem_billkey.number", "=", name));
                DynamicObject bd_clausecontrast = BusinessDataServiceHelper.loadSingle("yem_bd_clausecontrast", "id,yem_fieldkey,yem_field", qFilters.toArray(new QFilter[0]));
                if (bd_clausecontrast != null) {
                    map.put(field, bd_clausecontrast);
                }
            }
        }
        // HashMap iteration order is unspecified, so the rebuilt bill-key rows need not follow the
        // field order in the clauses.
        getModel().deleteEntryData("yem_billentrykey");
        if (map.size() > 0) {
            for (String key : map.keySet()) {
                ClauseContractUtil.setEntryBillkey(map, key, getView());
            }
        }

    }

    //根据添加的模板，往收集字段分录中添加
    private void buildDynamicEntry() {
        List<String> scoopField = ClauseContractUtil.getHollowFieldList(getView());
        List<String> scoopFieldNew = new ArrayList<>();
        if (scoopField.size() > 0) {
            //把新增的字段值进行相关属性赋值
            for (String field : scoopField) {
                ClauseContractUtil.hollowFieldHasOrNo(field, scoopFieldNew, getView());
            }
        }
        getModel().deleteEntryData("yem_dynamicfield");
        if (scoopFieldNew.size() > 0) {
            for (String field : scoopFieldNew) {
                ClauseContractUtil.createHollowEntry(field, getView());
            }
        }

    }

    private void updateBeforeTemplateColor(String color) {
        //收集字段分录的关联单据
        DynamicObjectCollection yem_billentrykey = getModel().getEntryEntity("yem_billentrykey");
        for (DynamicObject billentrykey : yem_billentrykey) {
            ClauseContractUtil.backgroundColor(billentrykey, color, getView());
        }
    }

    /**
     * Adjusted flags are cleared before the colour pass. The colour pass reads yem_change
     * afterwards, so rows just cleared are not highlighted. The lock state of every dynamic-field
     * row is then applied again from its field type.
     */
    @Override
    public void afterBindData(EventObject e) {
        //处理新版
        changeBillEmptyAdjust();
        DynamicObjectCollection yem_clauseimport = getModel().getEntryEntity("yem_clauseimport");
        //遍历分录设置字段颜色
        for (int i = 0; i < yem_clauseimport.size(); i++) {
            DynamicObject clauseimport = (DynamicObject) yem_clauseimport.get(i);
            if (clauseimport.getBoolean("yem_change")) {
                changeColourSetting(i);
            }
        }
        DynamicObjectCollection yem_dynamicfield = getModel().getEntryEntity("yem_dynamicfield");
        for (int rowIndex = 0; rowIndex < yem_dynamicfield.size(); rowIndex++) {
            setLockContent(rowIndex);
        }
    }

    //新版暂存单据取消是否调整
    private void changeBillEmptyAdjust() {
        // The flags are cleared only when NewVersionHelper reports a change and billstatus equals
        // "A". Otherwise the stored flags are kept.
        String name = getModel().getDataEntityType().getName();
        NewVersionHelper newVersionHelper = new NewVersionHelper(name);
        String billstatus = (String) getModel().getValue("billstatus");
        if (newVersionHelper.isChanged() && "A".equals(billstatus)) {
            DynamicObjectCollection yem_clauseimport = getModel().getEntryEntity("yem_clauseimport");
            //遍历分录设置为新增后都是否调整字段取消勾选状态
            for (int i = 0; i < yem_clauseimport.size(); i++) {
                getModel().setValue("yem_change", Boolean.valueOf(false), i);
            }
        }
    }

    /**
     * The casts require yem_content to be a TextEdit and yem_template to be a BasedataEdit on this
     * form.
     */
    @Override
    public void registerListener(EventObject e) {
        TextEdit control = (TextEdit) getControl("yem_content");
        control.addButtonClickListener(this);
        BasedataEdit template = (BasedataEdit) getControl("yem_template");
        template.addBeforeF7SelectListener(this);
    }

    /**
     * Only yem_template gets a filter. yem_templateother falls through to the default branch and
     * opens unfiltered.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        switch (name) {
            case "yem_template":
                templateF7Filter(e);
                break;
            case "yem_templateother":
            default:
                break;
        }
    }

    /**
     * Existing list filters are cleared first. If the user has no department rows, the template
     * list therefore opens with no filter. For example, a user in departments 11 and 12 sees
     * templates whose yem_dept is 11 or 12, or whose shared scope includes either.
     */
    public void templateF7Filter(BeforeF7SelectEvent e) {
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().clear();
        long currentUserId = UserServiceHelper.getCurrentUserId();
        DynamicObject bos_user = BusinessDataServiceHelper.loadSingleFromCache(currentUserId, "bos_user");
        if (bos_user != null) {
            List<Long> dept = new ArrayList<>();
            DynamicObjectCollection entryentity = bos_user.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : entryentity) {
                dept.add(row.getDynamicObject("dpt").getLong("id"));
            }
            if (dept.size() > 0) {
                QFilter qFilter = new QFilter("yem_dept", "in", dept).or(new QFilter("yem_sharedscope.fbasedataid.id", "in", dept));
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        }
    }

    /**
     * Only the yem_content button is handled, and it opens the helper form with this plugin as the
     * callback target.
     */
    @Override
    public void click(EventObject e) {
        String key = ((Control) e.getSource()).getKey();
        switch (key) {
            case "yem_content":
                skipControlForm(e);
                break;
            default:
                break;
        }
    }

    private void skipControlForm(EventObject e) {
        ClauseContractUtil.showForm(getView(), this);
    }

    /**
     * Every child-form close is handed to backValue, which writes the returned data into this
     * view.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        ClauseContractUtil.backValue(getView(), e);
    }

}
