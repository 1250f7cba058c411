// Stand-in for the form platform: a data entity (a record of an entity, an entry row or a form's
// data), its values held by field name and converted to the field's type.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Holds field values in one map by field name, seeded from the type's fields; set and get reject
 * names the type lacks, set converts through the field, get follows dotted paths and yields null
 * past a non-object, number getters read null or empty as zero, getLong reads a reference as its
 * pk, and copy deep-copies entry rows only.
 */
public class DynamicObject {
    private final MainEntityType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(IDataEntityType type) {
        this.type = (MainEntityType) type;
        for (IDataEntityProperty prop : type.getProperties()) {
            values.put(prop.getName(), ((FieldProp) prop).newValue());
        }
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    private FieldProp prop(String name) {
        FieldProp prop = type.getProperty(name);
        if (prop == null) {
            throw new IllegalArgumentException(type.getName() + " has no field " + name);
        }
        return prop;
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot < 0) {
            prop(name);
            return values.get(name);
        }
        Object ref = get(name.substring(0, dot));
        return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
    }

    public void set(String name, Object value) {
        values.put(name, prop(name).convert(value));
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue())
                : value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value)
                : value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null || "".equals(value) ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null || "".equals(value) ? 0L : new BigDecimal(value.toString()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** A copy of this object and its entries; referenced base data is shared. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> value : values.entrySet()) {
            if (value.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(value.getKey());
                for (DynamicObject row : (DynamicObjectCollection) value.getValue()) {
                    rows.add(row.copy());
                }
            } else {
                copy.values.put(value.getKey(), value.getValue());
            }
        }
        return copy;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
