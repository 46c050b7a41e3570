// Stand-in for the host platform: a data entity whose values are held by property name, typed by a DynamicObjectType.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.host.Types;

public class DynamicObject {

    private final DynamicObjectType type;
    /** Values keyed by the property's own name. */
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();
    /** The entity or collection this row belongs to, if any. */
    Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = Objects.requireNonNull(type, "type");
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /** Whether the type has a property with this name. */
    public boolean containsProperty(String name) {
        return type.getProperties().containsKey(name);
    }

    /**
     * The value of a property. A dotted name that is not itself a property is a path through
     * referenced entities, e.g. "creator.id"; it gives null when a reference on the way is null.
     * Entry, multi-select and per-language collections, and multi-language texts, are created
     * empty on first read; an unset decimal, integer or long field reads 0, a check box false and a text or combo "".
     * Types are inferred from data, so a property the type does not have (yet) reads null.
     */
    public Object get(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property != null) {
            return getValue(property);
        }
        int dot = name == null ? -1 : name.indexOf('.');
        if (dot > 0) {
            DynamicProperty head = type.getProperty(name.substring(0, dot));
            if (head != null) {
                Object ref = getValue(head);
                if (ref == null) {
                    return null;
                }
                if (ref instanceof DynamicObject) {
                    return ((DynamicObject) ref).get(name.substring(dot + 1));
                }
                throw new IllegalArgumentException("Property " + head.getName() + " of " + type.getName()
                        + " is not a reference, so path " + name + " cannot be followed");
            }
        }
        return null;
    }

    /** The value of the property at this position in the type's property list. */
    public Object get(int index) {
        return getValue((DynamicProperty) type.getProperties().get(index));
    }

    /**
     * Sets a property, or through a dotted path the property of a referenced entity (which must
     * not be null). A String set on a multi-language text replaces the current language's text.
     * A name the type does not have yet becomes a property of the kind the value calls for.
     */
    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property != null) {
            setValue(Types.refine(type, property, value), value);
            return;
        }
        int dot = name == null ? -1 : name.indexOf('.');
        if (dot > 0) {
            DynamicProperty head = type.getProperty(name.substring(0, dot));
            if (head != null) {
                Object ref = getValue(head);
                if (ref instanceof DynamicObject) {
                    ((DynamicObject) ref).set(name.substring(dot + 1), value);
                    return;
                }
                throw new IllegalArgumentException("Property " + head.getName() + " of " + type.getName()
                        + (ref == null ? " is null" : " is not a reference") + ", so path " + name + " cannot be set");
            }
        }
        setValue(Types.grow(type, name, value), value);
    }

    /** The value of the primary key ("id"), or null when the type has no primary key. */
    public Object getPkValue() {
        ISimpleProperty primaryKey = type.getPrimaryKey();
        return primaryKey == null ? null : get(primaryKey.getName());
    }

    /** Text of the value: null stays null, a multi-language text gives its current-language text. */
    public String getString(String name) {
        Object value = get(name);
        if (value == null || value instanceof String) {
            return (String) value;
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value.toString();
    }

    /** Unset gives BigDecimal.ZERO; numbers and numeric texts are converted. */
    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof BigInteger) {
            return new BigDecimal((BigInteger) value);
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
        }
        throw wrongType(name, value, "BigDecimal");
    }

    /** Unset gives false; numbers are true when not zero, texts when "true" or "1". */
    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return getBigDecimal(name).signum() != 0;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            return "true".equalsIgnoreCase(text) || "1".equals(text);
        }
        throw wrongType(name, value, "boolean");
    }

    /** Unset gives 0; numbers and numeric texts are converted. */
    public int getInt(String name) {
        Object value = get(name);
        if (value instanceof Integer) {
            return (Integer) value;
        }
        if (value == null || value instanceof Number || value instanceof String) {
            return getBigDecimal(name).intValue();
        }
        throw wrongType(name, value, "int");
    }

    /** Unset gives 0; numbers and numeric texts are converted. */
    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value == null || value instanceof Number || value instanceof String) {
            return getBigDecimal(name).longValue();
        }
        throw wrongType(name, value, "long");
    }

    public Date getDate(String name) {
        return as(name, get(name), Date.class);
    }

    /** The referenced entity, or null. */
    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        DynamicProperty property = type.getProperty(name);
        if (value instanceof Number && property instanceof BasedataProp && ((BasedataProp) property).getBaseEntityId() != null) {
            // A base data field set to a primary key reads as the object it names (0: none).
            String entity = ((BasedataProp) property).getBaseEntityId();
            DynamicObject ref = kd.bos.host.Store.get().find(entity, value);
            if (ref == null && ((Number) value).longValue() != 0L) {
                ref = new DynamicObject(kd.bos.host.Store.get().type(entity));
                ref.set("id", ((Number) value).longValue());
            }
            return ref;
        }
        return as(name, value, DynamicObject.class);
    }

    /** The rows of an entry or multi-select property; created empty on first read. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return as(name, get(name), DynamicObjectCollection.class);
    }

    /** The multi-language text of a property; a plain text field read this way turns out to be multi-language. */
    public ILocaleString getLocaleString(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property != null && Types.isPlainText(property) && values.get(property.getName()) instanceof String) {
            type.registerProperty(Types.named(new MuliLangTextProp(), property.getName()));
        }
        return as(name, get(name), ILocaleString.class);
    }

    private Object getValue(DynamicProperty property) {
        String key = property.getName();
        Object value = values.get(key);
        if (value == null) {
            value = newEmptyValue(property, !values.containsKey(key));
            if (value != null) {
                values.put(key, value);
            }
        } else if (value instanceof String && property instanceof MuliLangTextProp) {
            setValue(property, value);
            value = values.get(key);
        }
        return value;
    }

    private void setValue(DynamicProperty property, Object value) {
        if (property instanceof MuliLangTextProp && value != null && !(value instanceof OrmLocaleValue)) {
            OrmLocaleValue text = new OrmLocaleValue();
            if (value instanceof ILocaleString) {
                text.putAll((ILocaleString) value);
            } else {
                Object old = values.get(property.getName());
                if (old instanceof ILocaleString) {
                    text.putAll((ILocaleString) old);
                }
                text.setLocaleValue(value.toString());
            }
            value = text;
        }
        if (property instanceof BasedataProp && type.getProperty(property.getName() + "_id") != null) {
            // The field's id property follows the reference.
            values.put(type.getProperty(property.getName() + "_id").getName(),
                    value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value instanceof Number ? value : (Object) 0L);
        }
        if (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).parent == null) {
            ((DynamicObjectCollection) value).parent = this;
        }
        values.put(property.getName(), value);
    }

    /**
     * The value a collection-like property has before it is first set or after it is set to null;
     * the default of a number or check box never set; null for other properties.
     */
    private Object newEmptyValue(DynamicProperty property, boolean unset) {
        if (unset && property instanceof IntegerProp) {
            return 0;
        }
        if (unset && property instanceof DecimalProp) {
            return BigDecimal.ZERO;
        }
        if (unset && property instanceof LongProp) {
            return 0L;
        }
        if (unset && property instanceof BooleanProp) {
            return Boolean.FALSE;
        }
        if (unset && (property.getClass() == TextProp.class || property instanceof ComboProp)) {
            return "";
        }
        if (property instanceof EntryProp) {
            return new DynamicObjectCollection(((EntryProp) property).getItemType(), this);
        }
        if (property instanceof MulBasedataProp) {
            return new DynamicObjectCollection(((MulBasedataProp) property).getItemType(), this);
        }
        if (property instanceof DynamicLocaleProperty) {
            IDataEntityType itemType = ((DynamicLocaleProperty) property).getItemType();
            return new DynamicObjectCollection((DynamicObjectType) itemType, this);
        }
        if (property instanceof MuliLangTextProp) {
            return new OrmLocaleValue();
        }
        return null;
    }

    /** The value as the kind (null stays null); a value of another kind is an error. */
    private <T> T as(String name, Object value, Class<T> kind) {
        if (value == null || kind.isInstance(value)) {
            return kind.cast(value);
        }
        throw wrongType(name, value, kind.getSimpleName());
    }

    private ClassCastException wrongType(String name, Object value, String wanted) {
        return new ClassCastException("Property " + name + " of " + type.getName() + " holds a "
                + value.getClass().getName() + ", not a " + wanted);
    }

    @Override
    public String toString() {
        ISimpleProperty primaryKey = type.getPrimaryKey();
        return type.getName() + (primaryKey == null ? "" : "(" + values.get(primaryKey.getName()) + ")");
    }
}
