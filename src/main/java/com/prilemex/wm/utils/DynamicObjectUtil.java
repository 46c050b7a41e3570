/*
 * Copies field values from one platform dynamic object to another and builds comma-separated
 * select-field strings from entity metadata for loading records. copyDynamicObject walks the
 * target's properties and copies those whose names also exist in the source, recursing into entry
 * rows and rebuilding multi-basedata and locale collections. getDifferDynamicProperties sorts an
 * entity's properties into named lists, and the select builders read its "allProList" and "bdList"
 * lists. getFiledDynamicObject joins the two: it builds a select string, loads matching records
 * and indexes them by one field's value.
 */
package com.prilemex.wm.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObjectUtil {

    /**
     * Default copy: entries are cleared and re-added, null source values are copied,
     * multi-basedata collections are rebuilt and primary keys are reset.
     */
    public static void copyDynamicObject(DynamicObject from, DynamicObject to) {
        copyDynamicObject(from, to, 2, false, true, true);
    }

    /**
     * entryCopyType: 1 skips entries, 2 clears and re-adds entries, 3 appends entries,
     * 4 updates entries matched by primary key.
     */
    public static void copyDynamicObject(DynamicObject from, DynamicObject to, int entryCopyType, boolean ignoreNull, boolean isMulReset, boolean clearPrimarykeyValue) {
        // Loops over the target's properties, so a source property with no same-named target
        // property is never copied.
        DynamicObjectType toType = to.getDynamicObjectType();
        DataEntityPropertyCollection toProperties = toType.getProperties();
        DynamicObjectType fromType = from.getDynamicObjectType();
        DataEntityPropertyCollection fromProperties = fromType.getProperties();

        for (IDataEntityProperty toProperty : toProperties) {
            String name = toProperty.getName();
            if (!fromProperties.containsKey(name)) {
                continue;
            }

            if (toProperty instanceof EntryProp) {
                if (entryCopyType == 1) {
                    continue;
                }
                DynamicObjectCollection toDynamicObjectCollection = to.getDynamicObjectCollection(name);
                if (entryCopyType == 2) {
                    toDynamicObjectCollection.clear();
                }

                DynamicObjectCollection fromDynamicObjectCollection = from.getDynamicObjectCollection(name);
                for (DynamicObject fromObj : fromDynamicObjectCollection) {
                    // A null primary key becomes "", so in mode 4 rows without a key never match
                    // and always go to a fresh object.
                    String fromEntryPk = fromObj.getPkValue() == null ? "" : fromObj.getPkValue().toString();
                    DynamicObject dynamicObject = null;
                    boolean isadd = false;
                    // Linear search of the target rows; the first row with an equal non-empty key
                    // string is reused and updated in place.
                    if (entryCopyType == 4 && fromEntryPk.length() > 0) {
                        for (DynamicObject toObj : toDynamicObjectCollection) {
                            String toEntryPk = toObj.getPkValue() == null ? "" : toObj.getPkValue().toString();
                            if (toEntryPk.length() != 0 && toEntryPk.equals(fromEntryPk)) {
                                dynamicObject = toObj;
                                break;
                            }
                        }
                    }

                    // A fresh row of the target collection's type is used when no match was found,
                    // and always in modes 2 and 3.
                    if (dynamicObject == null) {
                        dynamicObject = new DynamicObject(toDynamicObjectCollection.getDynamicObjectType());
                        isadd = true;
                    }

                    // Recursion passes the same settings down, so nested entries follow the same
                    // mode and each copied row's own key is reset when clearPrimarykeyValue is
                    // true.
                    copyDynamicObject(fromObj, dynamicObject, entryCopyType, ignoreNull, isMulReset, clearPrimarykeyValue);
                    // Only modes 2 and 3 append the fresh row to the target collection; in mode 2
                    // the collection was emptied first, in mode 3 rows pile up after the existing
                    // ones.
                    if ((entryCopyType == 2 || entryCopyType == 3) && isadd) {
                        toDynamicObjectCollection.add(dynamicObject);
                    }
                }
                continue;
            }

            // When isMulReset is false, a multi-basedata property skips this branch and reaches
            // the plain set below, which assigns the source's collection value directly.
            if (toProperty instanceof MulBasedataProp && isMulReset) {
                MulBasedataProp mulBasedataProp = (MulBasedataProp)toProperty;
                IDataEntityType itemType = mulBasedataProp.getItemType();
                ISimpleProperty primaryKey = itemType.getPrimaryKey();
                DynamicObjectCollection toColls = (DynamicObjectCollection)to.get(name);
                toColls.clear();
                DynamicObjectType toDynamicObjectType = toColls.getDynamicObjectType();
                DynamicObjectCollection fromColls = (DynamicObjectCollection)from.get(name);
                for (DynamicObject coll : fromColls) {
                    DynamicObject mulBaseData = new DynamicObject(toDynamicObjectType);
                    // Items are copied with mode 1 (no nested entries) and without key clearing;
                    // the item key is reset explicitly on the next line instead.
                    copyDynamicObject(coll, mulBaseData, 1, ignoreNull, false, false);
                    primaryKey.resetValue(mulBaseData);
                    toColls.add(mulBaseData);
                }
                continue;
            }

            // Locale collections are always rebuilt this way, whatever isMulReset says, using the
            // same per-item copy and key reset as multi-basedata.
            if (toProperty instanceof DynamicLocaleProperty) {
                DynamicLocaleProperty localeProperty = (DynamicLocaleProperty)toProperty;
                IDataEntityType itemType = localeProperty.getItemType();
                ISimpleProperty primaryKey = itemType.getPrimaryKey();
                DynamicObjectCollection toColls = (DynamicObjectCollection)to.get(name);
                toColls.clear();
                DynamicObjectType toDynamicObjectType = toColls.getDynamicObjectType();
                DynamicObjectCollection fromColls = (DynamicObjectCollection)from.get(name);
                for (DynamicObject coll : fromColls) {
                    DynamicObject mulBaseData = new DynamicObject(toDynamicObjectType);
                    copyDynamicObject(coll, mulBaseData, 1, ignoreNull, false, false);
                    primaryKey.resetValue(mulBaseData);
                    toColls.add(mulBaseData);
                }
                continue;
            }

            // With ignoreNull, a null source value leaves the target's current value unchanged
            // rather than overwriting it.
            if (ignoreNull && from.get(name) == null) {
                continue;
            }
            to.set(name, from.get(name));
        }

        // Runs after all properties are copied and at every recursion level where the flag is
        // true, so the copy gets a fresh key instead of the source's.
        if (clearPrimarykeyValue) {
            ISimpleProperty toPrimaryKey = toType.getPrimaryKey();
            toPrimaryKey.resetValue(to);
        }
    }

    /**
     * Header fields come first, then each entry's fields in the order given; each step reads
     * metadata from a new empty object.
     */
    public static String getSelectfieldsFast(String entityKey, String... entityKeys) {
        String srcSelect = getSelectfields(entityKey);
        String[] keys = entityKeys;
        int count = entityKeys.length;

        for(int i = 0; i < count; ++i) {
            String key = keys[i];
            srcSelect = getEntrySelectfields(srcSelect, entityKey, key);
        }

        return srcSelect;
    }

    public static String getSelectfieldsFast(String entityKey, boolean isNeedAlias, String... entityKeys) {
        String srcSelect = getSelectfields(entityKey, isNeedAlias);
        String[] keys = entityKeys;
        int count = entityKeys.length;

        for(int i = 0; i < count; ++i) {
            String key = keys[i];
            srcSelect = getEntrySelectfields(srcSelect, entityKey, key, isNeedAlias);
        }

        return srcSelect;
    }

    public static String getSelectfields(String entityKey) {
        return getSelectfields(entityKey, false);
    }

    /**
     * An empty object of the entity is created only to read its property metadata. Basedata fields
     * are selected by their id: with alias a property "org" yields "org.id org", without it
     * "org.id". The three fixed names are left out entirely.
     */
    public static String getSelectfields(String entityKey, boolean isNeedAlias) {
        DynamicObject obj = ORM.create().newDynamicObject(entityKey);
        Map<String, List<String>> allProsMap = getDifferDynamicProperties(obj);
        List<String> allProsList = (List)allProsMap.get("allProList");
        List<String> bdList = (List)allProsMap.get("bdList");
        StringBuilder sb = new StringBuilder();
        Iterator propIterator = allProsList.iterator();

        while(propIterator.hasNext()) {
            String key = (String)propIterator.next();
            if (bdList.contains(key)) {
                if (sb.length() > 0) {
                    sb.append(",");
                }

                if (isNeedAlias) {
                    sb.append(key).append(".id").append(" ").append(key);
                } else {
                    sb.append(key).append(".id");
                }
            } else if (!StringUtils.equals("materialentry", key) && !StringUtils.equals("billhead_lk", key) && !StringUtils.equals("multilanguagetext", key)) {
                if (sb.length() > 0) {
                    sb.append(",");
                }

                sb.append(key);
            }
        }

        return sb.toString();
    }

    public static String getEntrySelectfields(String srcSelect, String entityKey, String entryKey) {
        return getEntrySelectfields(srcSelect, entityKey, entryKey, false);
    }

    /**
     * Each entry field is prefixed with the entry key, for example srcSelect "billno", entry
     * "entryentity", property "qty" gives "billno,entryentity.qty". No comma is added when
     * srcSelect is empty, and basedata fields are not turned into ".id" here.
     */
    public static String getEntrySelectfields(String srcSelect, String entityKey, String entryKey, boolean isNeedAlias) {
        DynamicObject entry = ORM.create().newDynamicObject(entityKey + "." + entryKey);
        Map<String, List<String>> allProsMap = getDifferDynamicProperties(entry);
        List<String> allProsList = (List)allProsMap.get("allProList");
        StringBuilder sb = new StringBuilder();
        sb.append(srcSelect);
        Iterator propIterator = allProsList.iterator();

        while(propIterator.hasNext()) {
            String key = (String)propIterator.next();
            if (sb.length() > 0) {
                sb.append(",");
            }

            sb.append(entryKey).append(".").append(key);
            if (isNeedAlias) {
                sb.append(" ").append(key);
            }
        }

        return sb.toString();
    }

    public static String getEntrySelectfields(String srcSelect, String entityKey, String entryKey, String childentryKey) {
        return getEntrySelectfields(srcSelect, entityKey, entryKey, childentryKey, false);
    }

    /**
     * Fields are prefixed with childentryKey alone, not the full entry path; "entryentity_lk" is
     * skipped by the inner loop and "materialentry_lk" by the check below, and the method returns
     * once the iterator is exhausted.
     */
    public static String getEntrySelectfields(String srcSelect, String entityKey, String entryKey, String childentryKey, boolean isNeedAlias) {
        DynamicObject entry = ORM.create().newDynamicObject(entityKey + "." + entryKey + "." + childentryKey);
        String leftString = childentryKey;
        Map<String, List<String>> allProsMap = getDifferDynamicProperties(entry);
        List<String> allProsList = (List)allProsMap.get("allProList");
        StringBuilder sb = new StringBuilder();
        sb.append(srcSelect);
        Iterator propIterator = allProsList.iterator();

        while(true) {
            String key;
            do {
                if (!propIterator.hasNext()) {
                    return sb.toString();
                }

                key = (String)propIterator.next();
            } while("entryentity_lk".equals(key));

            if (!"materialentry_lk".equals(key)) {
                if (sb.length() > 0) {
                    sb.append(",");
                }

                sb.append(leftString).append(".").append(key);
                if (isNeedAlias) {
                    sb.append(" ").append(key);
                }
            }
        }
    }

    /**
     * Only properties with a non-empty alias are considered. LongProp properties are left out of
     * "allProList" but are still sorted into the type lists. Date and datetime go to "dateList",
     * otherwise basedata, decimal or boolean go to their own list. A null object yields all five
     * keys mapped to empty lists.
     */
    public static Map<String, List<String>> getDifferDynamicProperties(DynamicObject dynamicObject) {
        Map<String, List<String>> differProMap = new HashMap();
        List<String> allProList = new ArrayList();
        List<String> bdList = new ArrayList();
        List<String> dateList = new ArrayList();
        List<String> decimalList = new ArrayList();
        List<String> booleanList = new ArrayList();
        if (dynamicObject != null) {
            DataEntityPropertyCollection proptiesCol = dynamicObject.getDataEntityType().getProperties();
            Iterator propIterator = proptiesCol.iterator();

            while(propIterator.hasNext()) {
                IDataEntityProperty iDataEntityProperty = (IDataEntityProperty)propIterator.next();
                if (iDataEntityProperty.getAlias() != null && !iDataEntityProperty.getAlias().equals("")) {
                    if (!(iDataEntityProperty instanceof LongProp)) {
                        allProList.add(iDataEntityProperty.getName());
                    }

                    if (!(iDataEntityProperty instanceof DateProp) && !(iDataEntityProperty instanceof DateTimeProp)) {
                        if (iDataEntityProperty instanceof BasedataProp) {
                            bdList.add(iDataEntityProperty.getName());
                        } else if (iDataEntityProperty instanceof DecimalProp) {
                            decimalList.add(iDataEntityProperty.getName());
                        } else if (iDataEntityProperty instanceof BooleanProp) {
                            booleanList.add(iDataEntityProperty.getName());
                        }
                    } else {
                        dateList.add(iDataEntityProperty.getName());
                    }
                }
            }
        }

        differProMap.put("allProList", allProList);
        differProMap.put("bdList", bdList);
        differProMap.put("dateList", dateList);
        differProMap.put("decimalList", decimalList);
        differProMap.put("booleanList", booleanList);
        return differProMap;
    }

    public static Map<Object, DynamicObject> getFiledDynamicObject(String entityNumber, List<QFilter> qfilter, String filedNumber, String... entryNumbers) {
        Map<Object, DynamicObject> map = new HashMap();
        // The select string covers header fields plus every named entry, built the same way as
        // getSelectfieldsFast without alias.
        String selectfields = getSelectfields(entityNumber, false);
        String[] entries = entryNumbers;
        int entryCount = entryNumbers.length;

        for(int i = 0; i < entryCount; ++i) {
            String entryNumber = entries[i];
            selectfields = getEntrySelectfields(selectfields, entityNumber, entryNumber, false);
        }

        DynamicObject[] loads = null;
        if (qfilter != null) {
            // The filter list is turned into an array; when it is null, null is passed as the
            // filter argument.
            loads = BusinessDataServiceHelper.load(entityNumber,selectfields, qfilter.toArray(new QFilter[qfilter.size()]));
        } else {
            loads = BusinessDataServiceHelper.load(entityNumber, selectfields, null);
        }

        DynamicObject[] loaded = loads;
        int loadCount = loads.length;

        for(int i = 0; i < loadCount; ++i) {
            DynamicObject load = loaded[i];
            Object object = load.get(filedNumber);
            // Multilingual values are keyed by their current-locale string rather than by the
            // locale value object itself.
            if (object instanceof OrmLocaleValue) {
                OrmLocaleValue localeValue = (OrmLocaleValue)object;
                map.put(localeValue.getLocaleValue(), load);
            } else {
                // Keys go into a HashMap, so when two records share a field value the later one in
                // load order replaces the earlier.
                map.put(object, load);
            }
        }

        return map;
    }
}
