/*
 * Builds the column layout and the data for a grid that lists required bills and their attachment
 * rows for the related bill whose bill number or number equals nodeId. Each constructor reads the
 * configured column keys from JSON and resolves their display names. It then turns a relation
 * table of row conditions into QFilters whose values come from that related bill, and loads the
 * matching required bills with only the selected fields. The nine-argument constructor also forces
 * in the id, remark and attachment columns and builds an EntryAp whose columns follow the
 * selected-field order, recording each property given a column. The selection fields must be
 * filled before filtering, loading and layout, which all read them, and mainType must be set
 * before createFilters because FilterBuilder uses it.
 */
package com.prilemex.wm.sys.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prilemex.wm.utils.YEM;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.TextProp;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.entity.commonfield.PictureField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FileCollectBuildHelper {
    /**
     * Metadata of the required bill; assigned first in both constructors because createFilters and
     * the layout walk both read it.
     */
    private MainEntityType mainType;
    /**
     * Names of entries the metadata walk descends into; an entry not listed here contributes no
     * columns even when its fields are selected.
     */
    private Set<String> selectedEntity = new HashSet<>(); //选择的字段实体
    /**
     * Column keys in display order; header fields are plain names and entry fields are
     * "entry.field", which is the form the metadata walk matches against.
     */
    private List<String> selectedField = new ArrayList<>(); //选择的字段
    /**
     * Caption for each key in selectedField, passed to the column as its name.
     */
    private Map<String, String> selectedFieldName = new HashMap<>();
    /**
     * Properties that received a column, in the order the metadata walk met them rather than
     * column order; filled only through createDynamicEntryAp.
     */
    private List<IDataEntityProperty> selectedProp = new ArrayList<>();
    /**
     * The same properties grouped by the name of the entity that owns them.
     */
    private Map<String, List<IDataEntityProperty>> entityProp = new HashMap<>();
    private EntryAp entryAp;
    private String title;
    private String nodeId;
    private String uuid;
    private String requireBillKey;
    private String relationBillKey;
    /**
     * Stays null when createFilters returns no filter, so callers must check it before use.
     */
    private DynamicObject[] requireBills;

    public MainEntityType getMainType() {
        return mainType;
    }

    public Set<String> getSelectedEntity() {
        return selectedEntity;
    }

    /**
     * Returns the live list, so changes made by a caller are seen by this helper.
     */
    public List<String> getSelectedField() {
        return selectedField;
    }

    public Map<String, String> getSelectedFieldName() {
        return selectedFieldName;
    }

    public List<IDataEntityProperty> getSelectedProp() {
        return selectedProp;
    }

    public Map<String, List<IDataEntityProperty>> getEntityProp() {
        return entityProp;
    }

    public EntryAp getEntryAp() {
        return entryAp;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * nodeId, uuid and both bill keys are set only by the nine-argument constructor and stay null
     * after the six-argument one.
     */
    public String getNodeId() {
        return nodeId;
    }

    public String getUuid() {
        return uuid;
    }

    public String getRequireBillKey() {
        return requireBillKey;
    }

    public String getRelationBillKey() {
        return relationBillKey;
    }

    public DynamicObject[] getRequireBills() {
        return requireBills;
    }

    /**
     * Shorter form: collects columns and loads bills but builds no EntryAp, so entryAp stays null
     * and selectedProp and entityProp stay empty.
     */
    public FileCollectBuildHelper(String nodeId, String colMap, String relation, String filtergird, String reqBillKey, String relBillKey) {
        mainType = EntityMetadataCache.getDataEntityType(reqBillKey);
        JSONObject colsEntry = JSON.parseObject(colMap);
        if (colsEntry != null) {
            JSONArray colValues = colsEntry.getJSONArray("yem_billcolno");
            for (Object col : colValues) {
                String key = String.valueOf(col);
                String entityKeyWithLang = MultiLangUtils.getEntityKeyWithLang(reqBillKey, key);
                // A key is kept only when the looked-up name differs from the key itself; a key
                // that comes back unchanged is dropped from both the columns and the load.
                if (!key.equals(entityKeyWithLang)) {
                    selectedField.add(key);
                    selectedFieldName.put(key, entityKeyWithLang);
                }
            }
        }
        // Runs after the column loop, and after mainType is set, because the grid filter is built
        // against mainType.
        List<QFilter> reqFilters = createFilters(nodeId, relation, filtergird, reqBillKey, relBillKey);
        if (reqFilters.size() > 0) {
            String selectFields = String.join(",", selectedField);
            this.requireBills = BusinessDataServiceHelper.load(reqBillKey, selectFields, reqFilters.toArray(new QFilter[0]));
        }
    }

    public FileCollectBuildHelper(String title, String nodeId, String uuid, String yem_selectentity, String colMap, String relation, String filtergird, String reqBillKey, String relBillKey) {
        this.setTitle(title);
        this.nodeId = nodeId;
        this.uuid = uuid;
        this.requireBillKey = reqBillKey;
        this.relationBillKey = relBillKey;
        mainType = EntityMetadataCache.getDataEntityType(reqBillKey);
        // Lets the metadata walk descend into the attachment entry so the two attachment columns
        // added below get field controls.
        selectedEntity.add("yem_attachmentdetail");
        JSONObject colsEntry = JSON.parseObject(colMap);
        if (colsEntry != null) {
            JSONArray colValues = colsEntry.getJSONArray("yem_billcolno");
            // id is inserted at index 0 of the config array so it is the first configured column;
            // the loop gives it the fixed caption ID instead of a lookup.
            if (!colValues.contains("id")) {
                colValues.add(0, "id");
            }
            // The remark tag goes straight into selectedField before the loop, so when present it
            // precedes id and every configured column; it is added only if the required bill's
            // metadata has that property.
            if (!colValues.contains("yem_bizfileremark_tag") && mainType.getProperties().containsKey("yem_bizfileremark_tag")) {
                selectedField.add("yem_bizfileremark_tag");
                selectedFieldName.put("yem_bizfileremark_tag", "问题备注");
            }
            // The attachment columns are appended unless the config already lists them, so they
            // are shown only once.
            if (!colValues.contains("yem_attachmentdetail.yem_attachmentname")) {
                colValues.add("yem_attachmentdetail.yem_attachmentname");
            }
            if (!colValues.contains("yem_attachmentdetail.yem_attachmenttype")) {
                colValues.add("yem_attachmentdetail.yem_attachmenttype");
            }
            for (Object col : colValues) {
                String key = String.valueOf(col);
                String entityKeyWithLang = "id".equals(key) ? "ID" : MultiLangUtils.getEntityKeyWithLang(reqBillKey, key);
                if (!key.equals(entityKeyWithLang)) {
                    selectedField.add(key);
                    selectedFieldName.put(key, entityKeyWithLang);
                }
            }
        }
        List<QFilter> reqFilters = createFilters(nodeId, relation, filtergird, reqBillKey, relBillKey);
        if (reqFilters.size() > 0) {
            // The two attachment-content fields are loaded with the bills but get no grid column.
            String selectFields = String.join(",", selectedField) + ",yem_attachmentcon,yem_attachmentcon_tag";
            this.requireBills = BusinessDataServiceHelper.load(reqBillKey, selectFields, reqFilters.toArray(new QFilter[0]));
        }
        // Must run last because it reads the finished selectedField, selectedFieldName and
        // selectedEntity.
        createDynamicEntryAp();
    }

    /**
     * Builds the filters for loading required bills: when both keys name the same entity the
     * number filter alone is returned, otherwise each relation row becomes a condition comparing a
     * required-bill field with a value read from the related bill, and the optional grid filter is
     * appended. An empty list makes the constructors load nothing.
     */
    private List<QFilter> createFilters(String nodeId, String relation, String filtergird, String reqBillKey, String relBillKey) {
        String noKey = "billno";
        // Entities whose model type is BaseFormModel are matched on number rather than billno.
        DynamicObject bos_entity = BusinessDataServiceHelper.loadSingle("bos_entityobject", "id,number,modeltype", new QFilter[]{new QFilter("number", "=", relBillKey)});
        if (bos_entity != null && "BaseFormModel".equals(bos_entity.getString("modeltype"))) {
            noKey = "number";
        }
        QFilter billFilter = new QFilter(noKey, "=", nodeId);
        List<QFilter> filters = new ArrayList<>();
        if (reqBillKey.equals(relBillKey)) {
            filters.add(billFilter);
        } else {
            JSONArray relationData = JSON.parseArray(relation);
            if (relationData != null) {
                // This local list only names the related-bill fields to read; it shadows the field
                // of the same name and leaves the columns untouched.
                List<String> selectedField = new ArrayList<>();
                selectedField.add("id");
                Map<Integer, Map<String, String>> filterMaps = new HashMap<>();
                StringBuilder relationStr = new StringBuilder();
                // Each row i appends its opening brackets, its own index, its closing brackets and
                // its A/B joiner, so rows {left 1, andor A}, {right 1, andor B} and {} give
                // "(0A1)B2".
                for (int i = 0; i < relationData.size(); i++) {
                    JSONObject rowData = relationData.getJSONObject(i);
                    String yem_left = getBrackets(rowData.getString("yem_left"), '(');
                    String yem_right = getBrackets(rowData.getString("yem_right"), ')');
                    String yem_andor = rowData.getString("yem_andor");
                    if (yem_andor == null) {
                        yem_andor = "";
                    }
                    relationStr.append(yem_left).append(i).append(yem_right).append(yem_andor);
                    String yem_relcolno = rowData.getString("yem_relcolno");
                    Map<String, String> filterMap = new HashMap<>();
                    filterMap.put("key", rowData.getString("yem_thiscolno"));
                    filterMap.put("qcp", rowData.getString("yem_qcp"));
                    filterMap.put("value", yem_relcolno);
                    filterMaps.put(i, filterMap);
                    // Only non-empty value keys join the related-bill select list.
                    if (yem_relcolno != null && yem_relcolno.length() > 0) {
                        selectedField.add(yem_relcolno);
                    }
                }
                String selectFields = String.join(",", selectedField);
                DynamicObject relBill = BusinessDataServiceHelper.loadSingle(relBillKey, selectFields, new QFilter[]{billFilter});
                // If the related bill is not found the list stays empty; the grid filter is
                // likewise applied only on this path.
                if (relBill != null) {
                    QFilter filter = createFilter(relationStr.toString(), relBill, filterMaps);
                    if (filter != null) {
                        filters.add(filter);
                    }
                    if (!filtergird.isEmpty()) {
                        // filtergird holds a serialized FilterCondition, which FilterBuilder turns
                        // into QFilters against the required bill's metadata.
                        FilterCondition filterCondition = (FilterCondition)SerializationUtils.fromJsonString(filtergird, FilterCondition.class);
                        if (filterCondition != null) {
                            FilterBuilder fBuilder = new FilterBuilder(mainType, filterCondition);
                            fBuilder.buildFilter();
                            filters.addAll(fBuilder.getQFilters());
                        }
                    }
                }
            }
        }
        return filters;
    }

    // 解析关系表达式：数字为条件行号，A 表示 and，B 表示 or，括号内递归解析
    private QFilter createFilter(String relationStr, DynamicObject relBill, Map<Integer, Map<String, String>> filterMaps) {
        System.out.println(relationStr);
        // The stack holds the start offset of each open bracket above a base entry of 0; only a
        // bracket that closes back to depth one is parsed here, by recursing on its inner text,
        // while deeper ones are left to that recursive call.
        Stack<Integer> stack = new Stack<>();
        stack.add(0);
        QFilter qf = null;
        String andor = "";
        // For "(0A1)B2" the bracket closes at offset 4, so "0A1" is parsed recursively into row0
        // and row1; B then sets the joiner and row 2 is ORed, giving (row0 and row1) or row2.
        // Joining runs strictly left to right with no precedence between A and B.
        for (int i = 0; i < relationStr.length(); i++) {
            char c = relationStr.charAt(i);
            if (c == '(') {
                stack.add(i + 1);
            } else if (c == ')') {
                int index = stack.pop();
                if (stack.size() == 1) {
                    String relStr = relationStr;
                    relStr = relStr.substring(index, i);
                    QFilter qFilter = createFilter(relStr, relBill, filterMaps);
                    if (qf == null) {
                        qf = qFilter;
                    } else if ("A".equals(andor)) {
                        qf = qf.and(qFilter);
                    } else if ("B".equals(andor)) {
                        qf = qf.or(qFilter);
                    }
                } else if (index == 0) {
                    stack.add(0);
                }
            } else if (stack.size() <= 1) {
                if (c != 'A' && c != 'B') {
                    // Each run of digits is read as one row number.
                    int end = i + 1;
                    while (Character.isDigit(c) && end < relationStr.length() && Character.isDigit(relationStr.charAt(end))) {
                        end++;
                    }
                    // For "12A3" at offset 0, end becomes 2 and row 12 is read; i then moves to
                    // the last digit so the loop resumes at A.
                    int rowIndex = end - i > 1 ? Integer.parseInt(relationStr.substring(i, end)) : Character.getNumericValue(c);
                    i = end - 1;
                    Map<String, String> map = filterMaps.get(rowIndex);
                    // The value is read from the related bill by the row's value key; a referenced
                    // object is replaced by its primary key so the filter compares ids.
                    Object value = relBill.get(map.get("value"));
                    if (value instanceof DynamicObject) {
                        value = ((DynamicObject)value).getPkValue();
                    }
                    QFilter qFilter = new QFilter(map.get("key"), map.get("qcp"), value);
                    if (qf == null) {
                        qf = qFilter;
                    } else if ("A".equals(andor)) {
                        qf = qf.and(qFilter);
                    } else if ("B".equals(andor)) {
                        qf = qf.or(qFilter);
                    }
                } else {
                    // A joiner applies to the next condition or bracket group and stays in force
                    // until another joiner appears.
                    andor = String.valueOf(c);
                }
            }
        }
        return qf;
    }

    /**
     * Repeats c as many times as the integer in str, so "2" with '(' gives "(("; null or empty
     * gives "", and a non-numeric count throws NumberFormatException.
     */
    private String getBrackets(String str, char c) {
        String code = "";
        if (str != null && str.length() > 0) {
            for (int i = 0; i < Integer.valueOf(str); i++) {
                code = code + c;
            }
        }
        return code;
    }

    /**
     * Field controls are created for every selected property found in metadata and indexed by
     * property name, then added in selectedField order. The entry prefix is dropped from keys such
     * as "yem_attachmentdetail.yem_attachmentname" because controls are keyed by bare property
     * name; a selected key with no control is skipped.
     */
    private EntryAp createDynamicEntryAp() {
        this.entryAp = new EntryAp();
        this.entryAp.setKey("entryap");
        this.entryAp.setShowSeq(true);
        List<EntryFieldAp> fieldAps = createDynamicEntryFieldAps(this.mainType);
        Map<String, EntryFieldAp> fieldApMaps = new HashMap<>();
        for (EntryFieldAp fieldAp : fieldAps) {
            // If a header and an entry property share a name, the entry one is put later and
            // replaces it, since entry controls are appended after header controls.
            fieldApMaps.put(fieldAp.getId(), fieldAp);
        }
        for (String selectedFieldKey : this.selectedField) {
            String key = selectedFieldKey.contains(".") ? YEM.substringAfterLast(selectedFieldKey, ".") : selectedFieldKey;
            if (fieldApMaps.containsKey(key)) {
                this.entryAp.getItems().add(fieldApMaps.get(key));
            }
        }
        return entryAp;
    }

    /**
     * Header fields match on their plain name and entry fields on "entry.field"; entries listed in
     * selectedEntity are collected and walked recursively after this entity's own fields. An
     * entity type that is neither a bill nor an entry adds no controls of its own.
     */
    private List<EntryFieldAp> createDynamicEntryFieldAps(EntityType entityType) {
        List<EntryFieldAp> buildFields = new ArrayList<>(entityType.getProperties().size());
        ArrayList<Object> subEntityTypes = new ArrayList();
        for (IDataEntityProperty property : entityType.getProperties()) {
            if (property instanceof EntryProp) {
                DynamicObjectType subEntityType = ((EntryProp)property).getDynamicCollectionItemPropertyType();
                if (subEntityType instanceof EntityType && this.selectedEntity.contains(subEntityType.getName())) {
                    subEntityTypes.add(subEntityType);
                }
            } else if (entityType instanceof BillEntityType) {
                String entityName = entityType.getName();
                String key = property.getName();
                if (this.selectedField.contains(key)) {
                    buildFields.add(createDynamicEntryFieldAp(entityName, property, this.selectedFieldName.get(key)));
                }
            } else if (entityType instanceof EntryType) {
                String entityName = entityType.getName();
                String key = entityName + "." + property.getName();
                if (this.selectedField.contains(key)) {
                    buildFields.add(createDynamicEntryFieldAp(entityName, property, this.selectedFieldName.get(key)));
                }
            }
        }
        for (Iterator iterator = subEntityTypes.iterator(); iterator.hasNext(); ) {
            EntityType subEntityType = (EntityType) iterator.next();
            buildFields.addAll(this.createDynamicEntryFieldAps(subEntityType));
        }
        return buildFields;
    }

    /**
     * Records the property in selectedProp and entityProp before building its control, so those
     * collections list exactly the properties that get a column.
     */
    private EntryFieldAp createDynamicEntryFieldAp(String entityName, IDataEntityProperty prop, String propName) {
        this.selectedProp.add(prop);
        if (this.entityProp.containsKey(entityName)) {
            entityProp.get(entityName).add(prop);
        } else {
            List<IDataEntityProperty> props = new ArrayList<>();
            props.add(prop);
            entityProp.put(entityName, props);
        }
        String propKey = prop.getName();
        EntryFieldAp fieldAp = new EntryFieldAp();
        fieldAp.setId(propKey);
        fieldAp.setKey(propKey);
        fieldAp.setName(new LocaleString(propName));
        // Subtypes are tested inside their parent type's branch so the more specific control is
        // chosen; anything unmatched falls back to a text control.
        if (prop instanceof TextProp) {
            if (prop instanceof MuliLangTextProp) {
                fieldAp.setField(buildMuliLangTextField(prop));
                // Among multilingual text fields only the attachment name column is a hyperlink.
                if ("yem_attachmentname".equals(propKey)) {
                    fieldAp.setHyperlink(true);
                }
            } else {
                fieldAp.setField(buildTextField(prop));
                // Bill number, basedata number and remark tag columns are hyperlinks.
                if ("billno".equals(propKey) || "number".equals(propKey) || "yem_bizfileremark_tag".equals(propKey)) {
                    fieldAp.setHyperlink(true);
                }
            }
        } else if (prop instanceof DecimalProp) {
            if (prop instanceof PriceProp) {
                fieldAp.setField(this.buildDecimalField(prop));
            } else if (prop instanceof AmountProp) {
                fieldAp.setField(this.buildDecimalField(prop));
                // Only amount columns get a summary setting.
                fieldAp.setSummary(1);
            } else if (prop instanceof IntegerProp) {
                fieldAp.setField(this.buildIntegerField(prop));
            } else {
                fieldAp.setField(this.buildDecimalField(prop));
            }
        } else if (prop instanceof DateTimeProp) {
            if (prop instanceof DateProp) {
                fieldAp.setField(this.buildDateField(prop));
            } else {
                fieldAp.setField(this.buildDateTimeField(prop));
            }
        } else if (prop instanceof BooleanProp) {
            fieldAp.setField(this.buildCheckBoxField(prop));
        } else if (prop instanceof ComboProp) {
            fieldAp.setField(this.buildComboField(prop));
            // The combo's display style is copied from the property so the column shows options
            // the same way.
            fieldAp.setComboShowStyle(((ComboProp)prop).getShowStyle());
        } else if (prop instanceof PictureProp) {
            fieldAp.setField(this.buildPictureField(prop));
        } else if (prop instanceof BasedataProp) {
            fieldAp.setField(this.buildBasedataField(prop));
        } else {
            fieldAp.setField(buildTextField(prop));
        }
        return fieldAp;
    }

    private Field<?> buildTextField(IDataEntityProperty prop) {
        TextField field = new TextField();
        field.setId(prop.getName());
        field.setKey(prop.getName());
        return field;
    }

    private Field<?> buildMuliLangTextField(IDataEntityProperty prop) {
        MuliLangTextField field = new MuliLangTextField();
        field.setId(prop.getName());
        field.setKey(prop.getName());
        return field;
    }

    private Field<?> buildIntegerField(IDataEntityProperty prop) {
        IntegerField field = new IntegerField();
        field.setId(prop.getName());
        field.setKey(prop.getName());
        return field;
    }

    private Field<?> buildDecimalField(IDataEntityProperty prop) {
        DecimalField field = new DecimalField();
        field.setId(prop.getName());
        field.setKey(prop.getName());
        // Every decimal column, including price and amount, is shown with scale 4.
        field.setScale(4);
        return field;
    }

    private Field<?> buildDateTimeField(IDataEntityProperty prop) {
        DateTimeProp dateTimeProp = (DateTimeProp)prop;
        DateTimeField field = new DateTimeField();
        field.setId(prop.getName());
        field.setKey(prop.getName());
        // The region type is copied from the property to the new control.
        field.setRegionType(dateTimeProp.getRegionType());
        return field;
    }

    private Field<?> buildDateField(IDataEntityProperty prop) {
        DateField field = new DateField();
        field.setId(prop.getName());
        field.setKey(prop.getName());
        return field;
    }

    private Field<?> buildCheckBoxField(IDataEntityProperty prop) {
        CheckBoxField field = new CheckBoxField();
        field.setId(prop.getName());
        field.setKey(prop.getName());
        return field;
    }

    private Field<?> buildComboField(IDataEntityProperty prop) {
        ComboField field = new ComboField();
        field.setId(prop.getName());
        field.setKey(prop.getName());
        List<ComboItem> items = new ArrayList<>();
        // Each option's caption, value and image key are copied so the column offers the same
        // choices as the property.
        Iterator comboItemIterator = ((ComboProp)prop).getComboItems().iterator();
        while (comboItemIterator.hasNext()) {
            ValueMapItem valueMapItem = (ValueMapItem)comboItemIterator.next();
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(valueMapItem.getName());
            comboItem.setValue(valueMapItem.getValue());
            comboItem.setImageKey(valueMapItem.getImageKey());
            items.add(comboItem);
        }
        field.setItems(items);
        return field;
    }

    private Field<?> buildPictureField(IDataEntityProperty prop) {
        PictureField field = new PictureField();
        field.setId(prop.getName());
        field.setKey(prop.getName());
        return field;
    }

    private Field<?> buildBasedataField(IDataEntityProperty prop) {
        BasedataField field = new BasedataField();
        field.setId(prop.getName());
        field.setKey(prop.getName());
        // Detail viewing is turned off for basedata columns.
        field.setViewDetail(false);
        return field;
    }
}
