/*
 * Static helpers for a contract form whose clause texts contain 【key】 markers, which are filled
 * from values on the current bill or from user-entered dynamic fields. cutOutString pulls marker
 * names out of text, and hollowFieldHasOrNo sorts out markers that have no clause-contrast record
 * for this bill or whose mapped field is not on the bill. setEntryBillkey and createHollowEntry
 * append rows to the yem_billentrykey and yem_dynamicfield entries, and getKey and getDynamicKey
 * index those rows by key. getScoopValue renders a bill value as Chinese text and setupdateValue
 * substitutes it into a clause. For dynamic fields, showForm opens a modal picker whose form id
 * doubles as the close-callback action id, and backValue sends the result to a handler that stores
 * it and rebuilds the affected clauses through updateCasule.
 */
package com.prilemex.wm.cm.utils;

import com.prilemex.wm.sys.utils.NewVersionHelper;
import com.prilemex.wm.utils.YEM;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

public class ClauseContractUtil {
    /**
     * Colours the control that shows the bill field named by a yem_billentrykey row. The runtime
     * form metadata is scanned because a date-range control owns two field keys: if yem_bill is
     * the start or end key of a DateRangeField, the range control's own key is used instead. If
     * several range fields match, the last one wins. A row with an entry key colours that field's
     * cell in row 0 of the entry; a row without one colours the header control.
     */
    public static void backgroundColor(DynamicObject billentrykey, String color, IFormView view) {
        String yem_bill = billentrykey.getString("yem_bill");
        String idByNumber = MetadataDao.getIdByNumber(view.getEntityId(), MetaCategory.Entity);
        EntityMetadata meta = (EntityMetadata) MetadataDao.readRuntimeMeta(idByNumber, MetaCategory.Entity);
        List<EntityItem<?>> items = meta.getItems();
        for (EntityItem<?> entityItem : items) {
            if (entityItem instanceof DateRangeField) {
                DateRangeField item = ((DateRangeField) entityItem);
                String startDateFieldKey = item.getStartDateFieldKey();
                String endDateFieldKey = item.getEndDateFieldKey();
                if (yem_bill.equals(startDateFieldKey) || yem_bill.equals(endDateFieldKey)) {
                    yem_bill = item.getKey();
                }
            }
        }
        // 判断是否带分录
        String yem_entrykey = billentrykey.getString("yem_entrykey");

        if (!"".equals(yem_entrykey)) {
            YEM.changeCellColor(view, yem_entrykey, yem_bill, 0, color);
        } else {
            YEM.changeCtlColor(view, yem_bill, color);
        }
    }

    /**
     * 获取挖空字段集合
     * @param view
     */
    public static List<String> getHollowFieldList(IFormView view) {
        IDataModel model = view.getModel();
        // Collects the marker names found in the content of every term row that has a term name,
        // across the whole template. With no template, the dynamic-field entry is cleared and an
        // empty list is returned.
        DynamicObject yem_template = (DynamicObject) model.getValue("yem_template");
        List<String> scoopField = new ArrayList<>();

        if (yem_template != null) {
            // The model holds only a reference to the template, so the full record is loaded from
            // cache to reach its term entry.
            yem_template = BusinessDataServiceHelper.loadSingleFromCache(yem_template.getPkValue(), "yem_cm_contracttemplate");
            DynamicObjectCollection yem_contractterms = yem_template.getDynamicObjectCollection("yem_contractterms");
            for (DynamicObject contractterms : yem_contractterms) {
                DynamicObject yem_termname = contractterms.getDynamicObject("yem_termname");
                if (yem_termname != null) {
                    String yem_clausechina = contractterms.getString("yem_clausescontent");
                    if (StringUtils.isNotEmpty(yem_clausechina)) {
                        // The loop bound is the original text length and each pass cuts one
                        // marker, so there are always enough passes. The contains check stops
                        // cutting once no marker is left; for example 甲【a】乙【b】 adds a, then b.
                        for (int i = 0, n = yem_clausechina.length(); i < n; i++) {
                            if (yem_clausechina.contains("【")) {
                                yem_clausechina = cutOutString(yem_clausechina, scoopField);
                            }
                        }
                    }
                }
            }
        } else {
            model.deleteEntryData("yem_dynamicfield");
        }
        return scoopField;
    }

    /**
     * Removes the first 【…】 marker from the text and records its name in scoopField unless it is
     * already there, so names keep their first-seen order. For example 付款【amount】于【date】 adds
     * amount and returns 付款于【date】. When no 【 is left it returns an empty string, so a caller that
     * keeps looping keeps getting an empty string. The first 【 is expected to be followed by a 】.
     */
    public static String cutOutString(String yem_clausechina,List<String>scoopField){
        String str="";
        if (yem_clausechina.contains("【")) {
            String substring = yem_clausechina.substring(yem_clausechina.indexOf("【") + 1, yem_clausechina.indexOf("】"));
            str = yem_clausechina.substring(0,yem_clausechina.indexOf("【"))+yem_clausechina.substring(yem_clausechina.indexOf("】") + 1);
            if (!scoopField.contains(substring)) {
                scoopField.add(substring);
            }
        }
        return str;
    }
    /**
     * 判断挖空字段原始单据上是否存在
     * @param field
     * @param scoopFieldNew
     * @param view
     */
    public static void hollowFieldHasOrNo(String field, List<String> scoopFieldNew,IFormView view){
        // Adds field to scoopFieldNew when it cannot be filled from the current bill. That happens
        // when no clause-contrast record links this marker to the bill's entity, when the record
        // has no field key, or when neither the header nor any non-link entry has a property with
        // that name. A field that does resolve leaves the list unchanged.
        IDataModel model = view.getModel();
        String name = model.getDataEntityType().getName();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(name);
        List<QFilter> qFilters = new ArrayList<QFilter>();
        // 查询条款挖空对照
        qFilters.add(new QFilter("yem_clausekey", QCP.equals, field));
        // The bill is matched by its entity number, which is taken from the name of the model's
        // entity type.
        qFilters.add(new QFilter("yem_billkey.number", QCP.equals,name ));
        DynamicObject bd_clausecontrast = BusinessDataServiceHelper.loadSingle("yem_bd_clausecontrast",
                "id,yem_fieldkey", qFilters.toArray(new QFilter[0]));
        if (bd_clausecontrast != null) {
            String yem_fieldkey = bd_clausecontrast.getString("yem_fieldkey");
            if (StringUtils.isNotEmpty(yem_fieldkey)) {
                boolean whether = false;
                List<IDataEntityType> entryTypes = new ArrayList<IDataEntityType>();
                for (IDataEntityProperty item : entityType.getProperties()) {
                    // Entry types are gathered during the header scan so that the second loop can
                    // search entry-level fields; link entries are left out.
                    if (item instanceof EntryProp && !(item instanceof LinkEntryProp)) {
                        entryTypes.add(((EntryProp) item).getItemType());
                    }
                    // Header properties include the entry properties themselves, so a field key
                    // equal to an entry's name also counts as present.
                    String fieldname = item.getName();
                    if (fieldname.equals(yem_fieldkey)) {
                        whether = true;
                    }
                }

                if (entryTypes.size() > 0) {
                    for (IDataEntityType iDataEntityType : entryTypes) {
                        for (IDataEntityProperty property : iDataEntityType.getProperties()) {
                            String fieldname = property.getName();
                            if (fieldname.equals(yem_fieldkey)) {
                                whether = true;
                            }
                        }
                    }
                }
                if (!whether) {
                    scoopFieldNew.add(field);
                }
            } else {
                scoopFieldNew.add(field);
            }
        } else {
            scoopFieldNew.add(field);
        }
    }

    /**
     * 创建挖空字段值不同的分录
     * @param field
     * @param view
     */
    public static void createHollowEntry(String field,IFormView view){
        // Appends a yem_dynamicfield row for a marker that has a clause-contrast record for this
        // bill. The row copies the record's type, format and clause key and stores the record
        // itself as the field name. A marker without a record adds nothing.
        IDataModel model = view.getModel();
        List<QFilter> qFilters = new ArrayList<QFilter>();
        String name = model.getDataEntityType().getName();
        qFilters.add(new QFilter("yem_billkey.number", QCP.equals,name ));
        qFilters.add(new QFilter("yem_clausekey", QCP.equals, field));
        DynamicObject clausecontrast = BusinessDataServiceHelper.loadSingle("yem_bd_clausecontrast",
                "id", qFilters.toArray(new QFilter[0]));
        if(clausecontrast!=null) {
            // The query fetched only the id, so the full record is loaded from cache before its
            // fields are read.
            clausecontrast = BusinessDataServiceHelper.loadSingleFromCache(clausecontrast.getPkValue(), "yem_bd_clausecontrast");
            // The row is always appended, so two calls for the same marker give two rows.
            int row = model.createNewEntryRow("yem_dynamicfield");
            model.setValue("yem_fieldname", clausecontrast, row);
            model.setValue("yem_fieldtype",clausecontrast.getDynamicObject("yem_fieldtype"),row);
            model.setValue("yem_format",clausecontrast.getString("yem_format"),row);
            model.setValue("yem_fieldkey",clausecontrast.getString("yem_clausekey"),row);
        }
    }

    /**
     * 生成关联单据条款分录数据
     */
    public static void setEntryBillkey(Map<String, DynamicObject> map, String key, IFormView view) {
        // Appends a yem_billentrykey row that records where a marker's value comes from on the
        // bill. key must be present in map, whose values are clause-contrast records, and the
        // stored record is reloaded in full from cache under its own entity name.
        IDataModel model = view.getModel();
        DynamicObject clausecontrast = map.get(key);
        clausecontrast = BusinessDataServiceHelper.loadSingleFromCache(clausecontrast.getPkValue(), clausecontrast.getDataEntityType().getName());
        int row = model.createNewEntryRow("yem_billentrykey");
        String yem_field = clausecontrast.getString("yem_field");
        // For a key without a dot, indexOf returns -1 and the whole key is stored; for entry.qty
        // only qty is stored.
        model.setValue("yem_bill", yem_field.substring(yem_field.indexOf(".") + 1), row);
        String field = "";
        // A dotted key such as "entry.qty" names an entry field: "qty" is stored as the field and
        // "entry" as the entry key. A key without a dot is a header field and stores an empty entry key.
        if(yem_field.contains(".")){
           field= yem_field.substring(0, yem_field.indexOf("."));
        }
        if (field.equals("")) {
            // A header field's caption comes from the view entity's property of that name.
            DynamicProperty property = EntityMetadataCache.getDataEntityType(view.getEntityId()).getProperty(yem_field);
            model.setValue("yem_billfieldname", property.getDisplayName(), row);
        } else {
            // An entry field's caption comes from the item type of that entry's collection on the
            // current data, looked up by the text after the entry name and the dot.
            DynamicObjectCollection coll = model.getDataEntity(true).getDynamicObjectCollection(field);
            DynamicProperty property = coll.getDynamicObjectType().getProperty(yem_field.substring(field.length() + 1));
            model.setValue("yem_billfieldname", property.getDisplayName(), row);
        }
        model.setValue("yem_entrykey", field, row);
        model.setValue("yem_format1", clausecontrast.getString("yem_format"), row);
        model.setValue("yem_clausekey", clausecontrast.getString("yem_clausekey"), row);
    }

    /**
     * 获取关联单据字段值
     */
    public static String getScoopValue(String yem_entrykey, DynamicObject bill, String entityId, DynamicObject dataEntity) {
        // Reads the bill value that a yem_billentrykey row points at and renders it as display
        // text, choosing the rendering by the property-type name stored in yem_format1. An entry
        // field is read from the first row of the entry only, and an empty entry leaves the value
        // null. An empty or unlisted format gives an empty string.
        Object fieldValue = null;
        String yem_bill = bill.getString("yem_bill");
        NewVersionHelper newVersionHelper = new NewVersionHelper(entityId);
        if (newVersionHelper.isChanged()) {
            entityId = newVersionHelper.getRequireKey();
        }
        if (StringUtils.isNotEmpty(yem_entrykey)) {
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection(yem_entrykey);
            if (entryEntity.size() > 0) {
                fieldValue = (entryEntity.get(0)).get(yem_bill);
            }
        } else {
            fieldValue = dataEntity.get(yem_bill);
        }

        String value = "";
        String yem_format1 = bill.getString("yem_format1");
        if (StringUtils.isNotEmpty(yem_format1)) {
            if (yem_format1.equals("PriceProp") || yem_format1.equals("QtyProp")
                    || yem_format1.equals("AmountProp") || yem_format1.equals("DecimalProp")) {
                // Numbers are rounded to two places half-up, so 12.345 becomes 12.35. A result of
                // zero or less gives an empty string.
                BigDecimal bigvalue = ((BigDecimal) fieldValue).setScale(2, BigDecimal.ROUND_HALF_UP);
                if(bigvalue.compareTo(BigDecimal.ZERO) > 0) {
                    value = bigvalue + "";
                }
            } else if (yem_format1.equals("BasedataProp") || yem_format1.equals("UserProp")
                    || yem_format1.equals("OrgProp") || yem_format1.equals("CurrencyProp") || yem_format1.equals("UnitProp")) {
                DynamicObject basevalue = ((DynamicObject) fieldValue);
                if (basevalue != null) {
                    // Base data, user, organisation, currency and unit values show their Chinese
                    // name.
                    value = basevalue.getLocaleString("name").getLocaleValue_zh_CN();
                }
            } else if (yem_format1.equals("BooleanProp")) {
                Boolean boolValue = ((Boolean) fieldValue);
                if (boolValue) {
                    // Booleans show as the Chinese words for yes (是) and no (否).
                    value = "是";
                } else {
                    value = "否";
                }
            } else if (yem_format1.equals("ComboProp")) {
                String comvalue = ((String) fieldValue);
                if (StringUtils.isNotEmpty(comvalue)) {
                    // The stored combo value is matched against the combo items of the property
                    // with the same key on the data entity's type, and the matching item's Chinese
                    // caption is shown. If several items share that value, the last one wins.
                    MainEntityType type = MetadataServiceHelper.getDataEntityType(dataEntity.getDataEntityType().getName());
                    ComboProp ComboProp1 = (ComboProp) type.findProperty(yem_bill);
                    List<ValueMapItem> comboItems = ComboProp1.getComboItems();
                    for (ValueMapItem comboItem : comboItems) {
                        if (comboItem.getValue().equals(comvalue)) {
                            value = comboItem.getName().getLocaleValue_zh_CN();
                        }
                    }
                }
            } else if (yem_format1.equals("TextProp")) {
                if (StringUtils.isNotEmpty(((String) fieldValue))) {
                    value = ((String) fieldValue);
                }
            } else if (yem_format1.equals("MuliLangTextProp")) {
                value = ((ILocaleString) fieldValue).getLocaleValue_zh_CN();
            } else if (yem_format1.equals("DateTimeProp") || yem_format1.equals("DateProp")) {
                Date date = ((Date) fieldValue);
                if (date != null) {
                    // The date is converted in the server's default time zone, so the calendar day
                    // shown is the day in that zone. It is printed with the Chinese year-month-day
                    // pattern.
                    ZoneId zoneId = ZoneId.systemDefault();
                    ZonedDateTime zonedDateTime = date.toInstant().atZone(zoneId);
                    LocalDate localDate = zonedDateTime.toLocalDate();
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy年MM月dd日");
                    value = localDate.format(formatter);
                }
            } else if (yem_format1.equals("MulBasedataProp")) {
                DynamicObjectCollection dycollValue = ((DynamicObjectCollection) fieldValue);
                List<String> chineseValue = new ArrayList<>();
                List<String> engValue = new ArrayList<>();
                // Each selected record's Chinese name is kept once, in first-seen order, and the
                // names are joined with 、.
                for (DynamicObject dycoll : dycollValue) {
                    String cnValue = dycoll.getDynamicObject("fbasedataid").getLocaleString("name").getLocaleValue_zh_CN();
                    String enValue = dycoll.getDynamicObject("fbasedataid").getLocaleString("name").getLocaleValue_en();
                    if (!chineseValue.contains(cnValue)) {
                        chineseValue.add(cnValue);
                    }
                    if (!engValue.contains(enValue)) {
                        engValue.add(enValue);
                    }
                }
                value = String.join("、", chineseValue);
            } else if(yem_format1.equals("IntegerProp")){
                    Integer integer = (Integer) fieldValue;
                    // Zero gives an empty string; unlike the decimal case, negative integers are
                    // kept.
                    if(integer!=0) {
                        value = integer + "";
                    }
            }
        }
        return value;
    }

    /**
     * 替换组装后的值
     */
    public static String setupdateValue(String yem_content, String yem_updateafter, String yem_fieldkey, DynamicObject dataEntity) {
        // Replaces every occurrence of 【yem_fieldkey】 in the text with yem_content. Empty content
        // leaves the marker in place so that a later pass can still fill it. For example, content
        // 100 and key amount turn 价【amount】元 into 价100元.
        if (StringUtils.isNotEmpty(yem_content)) {
            yem_updateafter = yem_updateafter.replace("【" + yem_fieldkey + "】", yem_content);
        }
        return yem_updateafter;
    }

    /**
     * 替换组装后的所有值
     */
    public static String setValue(List<String> list, Map<String, DynamicObject> map, Map<String, DynamicObject> dynamicKey, IFormView view, String context) {
        // Fills each marker named in list into context and returns the result. A key found among
        // the bill-linked rows is filled from the bill first. The dynamic-field row is tried
        // afterwards, so it only takes effect while the marker is still present, for instance when
        // the bill value came out empty.
        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        for (String key : list) {
                if (map.containsKey(key)) {
                    DynamicObject bill = map.get(key);
                    String yem_clausekey = bill.getString("yem_clausekey");
                    // 取值分录
                    String yem_entrykey = bill.getString("yem_entrykey");
                    String scoopValue = getScoopValue(yem_entrykey, bill, view.getEntityId(), dataEntity);
                    context = setupdateValue(scoopValue, context, yem_clausekey, dataEntity);
                }
                if (dynamicKey.containsKey(key)) {
                    DynamicObject bill = dynamicKey.get(key);
                    String yem_contentvalue = bill.getString("yem_contentvalue");
                    if (YEM.isNotEmpty(yem_contentvalue)) {
                        // Dynamic values are stored as locale strings, and only their Chinese text
                        // is substituted.
                        String value = bill.getLocaleString("yem_contentvalue").getLocaleValue_zh_CN();
                        context = setupdateValue(value, context, key, dataEntity);
                    }
                }
        }
        return context;
    }

    /**
     * 通过关联字段+作用变更前获取值
     */
    public static void getFieldValue2UpdateAfter(String fieldkey, DynamicObject billentrykey, IFormView view) {
        // Rebuilds the after-change text of every yem_clauseimport row from its before-change
        // text, filling markers in the same order as setValue. The text is written to both
        // yem_updateafter and yem_updateafter_tag of that row. Each bill value that is resolved is
        // also copied into yem_billcontent on its yem_billentrykey row.
        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection yem_clauseimport = dataEntity.getDynamicObjectCollection("yem_clauseimport");
        for (int i = 0; i < yem_clauseimport.size(); i++) {
            DynamicObject clauseimport = yem_clauseimport.get(i);
            String yem_updatebefore = clauseimport.getString("yem_updatebefore");
            List<String> list = new ArrayList<>();
            // The two key maps are rebuilt from the current entry rows for every clause row.
            Map<String, DynamicObject> map = getKey(model);
            Map<String, DynamicObject> dynamicKey = getDynamicKey(model);
            String updatebefore = yem_updatebefore;
            // The loop runs once per character of the original text, and cutOutString returns ""
            // once no marker is left. Each pass cuts one marker, so every marker is
            // collected, each name only once and in order of first appearance.
            for (int start = 0, n = updatebefore.length(); start < n; start++) {
                updatebefore = cutOutString(updatebefore, list);
            }
            String context = yem_updatebefore;

            for (String key : list) {
                    if (map.containsKey(key)) {
                        DynamicObject bill = map.get(key);
                        String yem_clausekey = bill.getString("yem_clausekey");
                        // 取值分录
                        String yem_entrykey = bill.getString("yem_entrykey");
                        String scoopValue = getScoopValue(yem_entrykey, bill, view.getEntityId(), dataEntity);
                        context = setupdateValue(scoopValue, context, yem_clausekey, dataEntity);
                          if (map.containsKey(key)) {
                                // seq is the row's one-based sequence number, so seq - 1 is the
                                // zero-based index of that yem_billentrykey row.
                                model.setValue("yem_billcontent", scoopValue, (map.get(key)).getInt("seq") - 1);
                            }

                    }
                    if (dynamicKey.containsKey(key)) {
                        DynamicObject bill = dynamicKey.get(key);
                        String yem_contentvalue = bill.getString("yem_contentvalue");
                        if (YEM.isNotEmpty(yem_contentvalue)) {
                            String value = bill.getLocaleString("yem_contentvalue").getLocaleValue_zh_CN();
                            context = setupdateValue(value, context, key, dataEntity);
                        }
                    }
            }
            // The write uses the clause row's index i, so each clause row gets its own rebuilt
            // text.
            model.setValue("yem_updateafter", context, i);
            model.setValue("yem_updateafter_tag", context, i);
        }
    }

    /**
     * 获取关联单据字段键值对map
     */
    public static Map<String, DynamicObject> getKey(IDataModel model) {
        // Indexes yem_billentrykey rows by clause key. A later row with the same key replaces an
        // earlier one, and rows with an empty key collapse into one map entry.
        Map<String, DynamicObject> map = new HashMap<>();
        DynamicObjectCollection yem_billentrykey = model.getEntryEntity("yem_billentrykey");
        for (DynamicObject billentrykey : yem_billentrykey) {
            map.put(billentrykey.getString("yem_clausekey"), billentrykey);
        }
        return map;
    }

    /**
     * 获取动态字段map
     */
    public static Map<String, DynamicObject> getDynamicKey(IDataModel model) {
        // Indexes yem_dynamicfield rows by field key, with the same rule that the last row wins.
        Map<String, DynamicObject> map = new HashMap<>();
        DynamicObjectCollection yem_billentrykey = model.getEntryEntity("yem_dynamicfield");
        for (DynamicObject billentrykey : yem_billentrykey) {
            map.put(billentrykey.getString("yem_fieldkey"), billentrykey);
        }
        return map;
    }
    /**
     * Opens the value picker for the current yem_dynamicfield row, choosing it by the key type of
     * the row's field-type record. A combo type opens the pull-down selector, the listed base-data
     * types open the base-data selector, and DateTimeProp opens the date form. Other key types, a
     * row with no field type and an empty key type open nothing. Each form id is also the
     * close-callback action id that backValue switches on, so the two must change together.
     */
    public static void showForm(IFormView view, AbstractBillPlugIn plugin) {
        IDataModel model = view.getModel();
        // The callbacks read the focused row again when the picker closes instead of keeping this
        // index.
        int index = model.getEntryCurrentRowIndex("yem_dynamicfield");
        DynamicObject yem_dynamicfield = model.getEntryRowEntity("yem_dynamicfield", index);
        DynamicObject yem_fieldtype = (DynamicObject) yem_dynamicfield.getDynamicObject("yem_fieldtype");
        if (yem_fieldtype != null) {
            // The row holds only a reference to the field type, so the full record is loaded to
            // reach its key type, bill and pull-down rows.
            yem_fieldtype = BusinessDataServiceHelper.loadSingleFromCache(yem_fieldtype.getPkValue(), "yem_bd_fieldtype");
            String yem_keytype = yem_fieldtype.getString("yem_keytype");
            if (StringUtils.isNotEmpty(yem_keytype)) {
                switch (yem_keytype) {
                    case "ComboProp":
                        skipPullDownList(yem_fieldtype,view,plugin,"yem_cm_comboitemssel");
                        break;
                    case "BasedataProp":
                    case "UnitProp":
                    case "UserProp":
                    case "OrgProp":
                    case "CurrencyProp":
                    case "MulBasedataProp":
                        skipInitialValue(yem_fieldtype,view,plugin,"yem_cm_basedata");
                        break;
                    case "DateTimeProp":
                        skipDateControl(yem_fieldtype,view,plugin,"md_forexquote_date");
                        break;
                }
            }
        }
    }

    /**
     * Opens the date form modally in add-new state; its close callback carries the form id as the
     * action id.
     */
    private static void skipDateControl(DynamicObject yem_fieldtype, IFormView view, AbstractBillPlugIn plugin, String formKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId(formKey);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, formKey));
        view.showForm(showParameter);
    }

    /**
     * Opens the base-data selector only when the field type names a bill, and passes that bill's
     * number as the billkey custom parameter. Without a bill, nothing opens.
     */
    private static void skipInitialValue(DynamicObject yem_fieldtype, IFormView view, AbstractBillPlugIn plugin, String formKey) {
        DynamicObject yem_billkey = yem_fieldtype.getDynamicObject("yem_billkey");
        if (yem_billkey != null) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("billkey", yem_billkey.getString("number"));
            showParameter.setFormId(formKey);
            showParameter.setCloseCallBack(new CloseCallBack(plugin, formKey));
            view.showForm(showParameter);
        }
    }

    /**
     * Passes the field type's pull-down rows to the combo selector as a list of maps holding the
     * English caption, the Chinese caption, the value and an empty image key. With no pull-down
     * rows, no form opens.
     */
    private static void skipPullDownList(DynamicObject yem_fieldtype, IFormView view, AbstractBillPlugIn plugin, String formKey) {
        DynamicObjectCollection yem_pulldownentry = yem_fieldtype.getDynamicObjectCollection("yem_pulldownentry");
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject pulldownentry : yem_pulldownentry) {
            Map<String, Object> map = new HashMap<>();
            // 英文
            map.put("EnName", pulldownentry.getLocaleString("yem_fcaption").getLocaleValue_en());
            // 中文
            map.put("CnName", pulldownentry.getLocaleString("yem_fcaption").getLocaleValue_zh_CN());
            map.put("Value", pulldownentry.getString("yem_fvalue"));
            map.put("ImageKey", "");
            if (map.size() > 0) {
                list.add(map);
            }
        }
        if (list.size() > 0) {
            // 初始化对象
            FormShowParameter showParameter = new FormShowParameter();
            // 新增状态
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // 单据标识
            showParameter.setFormId(formKey);
            // 自定义参数
            showParameter.setCustomParam("comboProp", list);
            // 返回监听器
            showParameter.setCloseCallBack(new CloseCallBack(plugin, formKey));
            // 显示句柄
            view.showForm(showParameter);
        }
    }

    /**
     * 回调赋值
     *
     * @param view
     */
    public static void backValue(IFormView view, ClosedCallBackEvent e) {
        // Routes a closed picker's result by its action id, which is the form id set when the
        // picker was opened; any other action id is ignored.
        String key = e.getActionId();
        Object returnData = e.getReturnData();
        switch (key) {
            case "yem_cm_basedata":
                backBasedValue(returnData,view);
                break;
            case "md_forexquote_date":
                backDateValue(returnData,view);
                break;
            case "yem_cm_comboitemssel":
                backPullDownValue(returnData,view);
                break;
        }
    }

    /**
     * Stores the chosen combo item's Chinese caption in the current dynamic-field row and rebuilds
     * the clauses that use that field. A null return, as when the picker is closed without a
     * choice, changes nothing.
     */
    private static void backPullDownValue(Object returnData,IFormView view) {
        DynamicObject data = (DynamicObject) returnData;
        IDataModel model = view.getModel();
        if (data != null) {
            int index = model.getEntryCurrentRowIndex("yem_dynamicfield");
            LocaleString local = new LocaleString();
            String yem_fcaptionCn = data.getLocaleString("yem_fcaption").getLocaleValue_zh_CN();
            local.setLocaleValue_zh_CN(yem_fcaptionCn);
            DynamicObject yem_dynamicfield = model.getEntryRowEntity("yem_dynamicfield", index);
            // The value is set on the row object rather than through the model, and updateView
            // then refreshes the entry's display. The cell is then locked so that the text is not
            // edited by hand.
            yem_dynamicfield.set("yem_contentvalue", local);
            view.updateView("yem_dynamicfield");
            view.setEnable(false, index, new String[]{"yem_contentvalue"});
            updateCasule(yem_dynamicfield, yem_fcaptionCn,view);
        }
    }

    /**
     * Stores the picked date in the current dynamic-field row as Chinese year-month-day text,
     * converted in the server's default time zone, and then rebuilds the affected clauses. A null
     * date changes nothing.
     */
    private static void backDateValue(Object returnData,IFormView view){
        Date data = (Date) returnData;
        IDataModel model = view.getModel();
        int index = model.getEntryCurrentRowIndex("yem_dynamicfield");
        if (data != null) {
            LocaleString local = new LocaleString();
            String yem_fcaptionCn = "";
            ZoneId zoneId = ZoneId.systemDefault();
            ZonedDateTime zonedDateTime = data.toInstant().atZone(zoneId);
            LocalDate localDate = zonedDateTime.toLocalDate();
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy年MM月dd日");
            yem_fcaptionCn = localDate.format(formatter);
            local.setLocaleValue_zh_CN(yem_fcaptionCn);
            DynamicObject yem_dynamicfield = model.getEntryRowEntity("yem_dynamicfield", index);
            yem_dynamicfield.set("yem_contentvalue", local);
            view.updateView("yem_dynamicfield");
            view.setEnable(false, index, new String[]{"yem_contentvalue"});
            updateCasule(yem_dynamicfield, yem_fcaptionCn,view);
        }
    }

    /**
     * Expects a list of selected records. Their Chinese captions and their yem_baseid values are
     * each joined with 、 in list order, so two picks A and B give A、B. An empty list stores empty
     * strings, and a null list changes nothing.
     */
    private static void backBasedValue(Object returnData,IFormView view){
        IDataModel model = view.getModel();
        int index = model.getEntryCurrentRowIndex("yem_dynamicfield");
        List<DynamicObject> list = (List<DynamicObject>) returnData;
        if (list != null) {
            List<String> CnValue = new ArrayList<>();
            List<String> basedid = new ArrayList<>();
            for (DynamicObject bill : list) {
                CnValue.add(bill.getLocaleString("yem_fcaption").getLocaleValue_zh_CN());
                basedid.add(bill.getString("yem_baseid"));
            }
            LocaleString local = new LocaleString();
            local.setLocaleValue_zh_CN(String.join("、", CnValue));
            DynamicObject yem_dynamicfield = model.getEntryRowEntity("yem_dynamicfield", index);
            yem_dynamicfield.set("yem_contentvalue", local);
            yem_dynamicfield.set("yem_baseid", String.join("、", basedid));
            view.updateView("yem_dynamicfield");
            view.setEnable(false, index, new String[]{"yem_contentvalue"});
            updateCasule(yem_dynamicfield, String.join("、", CnValue),view);
        }
    }

    /**
     * 更新作用变更后内容框字段内容
     * @param yem_dynamicfield
     * @param yem_fcaptionCn
     */
    public static void updateCasule(DynamicObject yem_dynamicfield, String yem_fcaptionCn,IFormView view) {
        // Rebuilds the after-change text of each clause row whose before-change text contains the
        // field key, filling markers as setValue does and writing both after-change fields. The
        // test is a plain substring match, so a key that is part of a longer marker name also
        // selects the row. Unlike getFieldValue2UpdateAfter, this method does not write
        // yem_billcontent.
        String yem_fieldkey = yem_dynamicfield.getString("yem_fieldkey");
        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection yem_clauseimport = model.getEntryEntity("yem_clauseimport");
        for (int i = 0; i < yem_clauseimport.size(); i++) {
            DynamicObject clauseimport = yem_clauseimport.get(i);
            String yem_updatebefore = clauseimport.getString("yem_updatebefore");
            if (yem_updatebefore.contains(yem_fieldkey)) {
                List<String> list = new ArrayList<>();
                Map<String, DynamicObject> map = getKey(model);
                Map<String, DynamicObject> dynamicKey = getDynamicKey(model);
                String updatebefore = yem_updatebefore;
                for (int start = 0, n = updatebefore.length(); start < n; start++) {
                    updatebefore = cutOutString(updatebefore, list);
                }
                String context = yem_updatebefore;
                for (String key : list) {
                    if (map.containsKey(key)) {
                        DynamicObject bill = map.get(key);
                        String yem_clausekey = bill.getString("yem_clausekey");
                        // 取值分录
                        String yem_entrykey = bill.getString("yem_entrykey");
                        String scoopValue = getScoopValue(yem_entrykey, bill, view.getEntityId(), dataEntity);
                        context = setupdateValue(scoopValue, context, yem_clausekey, dataEntity);
                    }
                    if (dynamicKey.containsKey(key)) {
                        DynamicObject bill = dynamicKey.get(key);
                        String yem_contentvalue = bill.getString("yem_contentvalue");
                        if (YEM.isNotEmpty(yem_contentvalue)) {
                            String value = bill.getLocaleString("yem_contentvalue").getLocaleValue_zh_CN();
                            context = setupdateValue(value, context, key, dataEntity);
                        }
                    }
                }
                // The caption just chosen is substituted last for this field's marker, in case the
                // earlier passes left the marker in place.
                context = setupdateValue(yem_fcaptionCn, context, yem_fieldkey, dataEntity);
                model.setValue("yem_updateafter", context, i);
                model.setValue("yem_updateafter_tag", context, i);
            }
        }
    }
    /**
     * 动态获取物料信息
     * @param entryKey
     * @param newDynamicObject
     * @param data
     * @param name
     */
    public static DynamicObjectCollection getMaterialList(String entryKey, DynamicObject newDynamicObject, DynamicObject data,String name) {
        // Appends the materials from every row of the entryKey entry of data to the yem_material
        // collection of newDynamicObject, and returns that same collection. Rows already in the
        // collection are kept and repeats are not removed. For the four order bill ids checked
        // here, the row's material field is followed to its masterid record; other bills use
        // yem_material as it is. Rows without a material are skipped.
        DynamicObjectCollection entrydata = data.getDynamicObjectCollection(entryKey);
        DynamicObjectCollection materialList = newDynamicObject.getDynamicObjectCollection("yem_material");
        for (DynamicObject entry : entrydata) {
            if (name.equals("pm_purorderbill") || name.equals("sm_salorder")||name.equals("yem_pm_purorderbill_inh")||name.equals("yem_sm_salorder_inh")){
                DynamicObject  yem_material = entry.getDynamicObject("material");
                if(yem_material!=null) {
                    DynamicObject material = yem_material.getDynamicObject("masterid");
                    // Each new item is built from the collection's own item type and holds the
                    // material under fbasedataId.
                    DynamicObject newMaterial = new DynamicObject(materialList.getDynamicObjectType());
                    newMaterial.set("fbasedataId", material);
                    materialList.add(newMaterial);
                }
            }else{
                DynamicObject yem_material = entry.getDynamicObject("yem_material");
                if(yem_material!=null) {
                    DynamicObject newMaterial = new DynamicObject(materialList.getDynamicObjectType());
                    newMaterial.set("fbasedataId", yem_material);
                    materialList.add(newMaterial);
                    }

            }
        }
        return materialList;
    }
}
