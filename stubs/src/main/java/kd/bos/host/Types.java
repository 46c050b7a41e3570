// Stand-in for the host platform: entity types inferred from values, and grown as code sets new fields.
package kd.bos.host;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;

import java.math.BigDecimal;
import java.util.Date;

/** Which kind of property a value calls for; a type learns a field the first time it is set. */
public final class Types {

    /** The reference field of a multi-select base data row. */
    static final String MUL_REF = "fbasedataid";

    private Types() {
    }

    /** Registers on the type the property a value set under a new name calls for, and returns it. */
    public static DynamicProperty grow(DynamicObjectType type, String name, Object value) {
        DynamicProperty property = propertyFor(name, value);
        type.registerProperty(property);
        return property;
    }

    /**
     * A field of unknown kind (first set to null) takes the kind of the first value set in it, and a plain field
     * given an object or rows becomes a reference or an entry; other properties stay as they are.
     */
    public static DynamicProperty refine(DynamicObjectType type, DynamicProperty property, Object value) {
        boolean unknown = property.getClass() == FieldProp.class;
        boolean object = value instanceof DynamicObject && !(property instanceof DynamicComplexProperty);
        boolean rows = value instanceof DynamicObjectCollection && !(property instanceof EntryProp
                || property instanceof MulBasedataProp || property instanceof DynamicLocaleProperty);
        if (value == null || !(unknown || object || rows)) {
            return property;
        }
        return grow(type, property.getName(), value);
    }

    /** The property kind for a value: references, entries, multi-select base data, and plain fields as the value shows. */
    static DynamicProperty propertyFor(String name, Object value) {
        DynamicProperty property;
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectType itemType = ((DynamicObjectCollection) value).getDynamicObjectType();
            DynamicProperty ref = itemType == null ? null : itemType.getProperty(MUL_REF);
            if (ref instanceof BasedataProp) {
                property = mulBasedata(((BasedataProp) ref).getBaseEntityId(), itemType);
            } else {
                property = entry(itemType != null ? itemType : newEntryType(name));
            }
        } else if (value instanceof DynamicObject) {
            DynamicObjectType refType = ((DynamicObject) value).getDynamicObjectType();
            property = reference(refType.getName(), refType);
        } else if (value instanceof ILocaleString) {
            property = new MuliLangTextProp();
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            property = new IntegerProp();
        } else if (value instanceof Long) {
            property = new LongProp();
        } else if (value instanceof Number) {
            property = new DecimalProp();
        } else if (value instanceof Boolean) {
            property = new BooleanProp();
        } else if (value instanceof Date) {
            property = new DateTimeProp();
        } else if (value instanceof String) {
            property = new TextProp();
        } else {
            property = new FieldProp();
        }
        property.setName(name);
        return property;
    }

    static BasedataProp reference(String baseEntityId, DynamicObjectType refType) {
        // A reference to a bill type is a bill-type field.
        BasedataProp property = "bos_billtype".equals(baseEntityId) ? new BillTypeProp() : new BasedataProp();
        property.setBaseEntityId(baseEntityId);
        property.setComplexType(refType);
        return property;
    }

    static EntryProp entry(DynamicObjectType itemType) {
        EntryProp property = new EntryProp();
        property.setItemType(itemType);
        return property;
    }

    /** A new entry row type with its id. */
    static EntryType newEntryType(String name) {
        return newEntryType(name, null);
    }

    /** The same for an entry of the owner type: a sub-entry when the owner is itself an entry row. */
    static EntryType newEntryType(String name, DynamicObjectType owner) {
        EntryType type = owner instanceof EntryType ? new SubEntryType(name) : new EntryType(name);
        type.setDisplayName(new LocaleString(name));
        type.registerProperty(named(new LongProp(), "id"));
        return type;
    }

    /** A multi-select base data property: rows holding the reference and its id. */
    static MulBasedataProp mulBasedata(String baseEntityId, DynamicObjectType itemType) {
        MulBasedataProp property = new MulBasedataProp();
        property.setBaseEntityId(baseEntityId);
        property.setItemType(itemType);
        return property;
    }

    /** The row type of a multi-select base data field of the base entity. */
    static DynamicObjectType mulBasedataRowType(String name, String baseEntityId, DynamicObjectType baseType) {
        DynamicObjectType itemType = new DynamicObjectType(name);
        itemType.registerProperty(named(reference(baseEntityId, baseType), MUL_REF));
        itemType.registerProperty(named(new LongProp(), MUL_REF + "_id"));
        return itemType;
    }

    /** Whether the property holds plain text (so a text may turn out to be multi-language). */
    public static boolean isPlainText(DynamicProperty property) {
        return property.getClass() == TextProp.class || property.getClass() == FieldProp.class;
    }

    public static DynamicProperty named(DynamicProperty property, String name) {
        property.setName(name);
        return property;
    }

    /** A decimal for a number value (integers as well). */
    static BigDecimal decimal(Number number) {
        return number instanceof BigDecimal ? (BigDecimal) number : new BigDecimal(number.toString());
    }
}
