// Stand-in for the form platform: a field of an entity schema, with its type, its default and
// the conversion of values set on it.
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * One class switches on a type string here, unlike the platform's separate subclasses such as
 * TextProp, DecimalProp and BasedataProp.
 */
public class FieldProp implements IDataEntityProperty {
    private final String name;
    private final String type;
    private final String refEntity;
    private final MainEntityType itemType;
    private final String defaultValue;

    /** type is as the schema writes it; "combo=0" gives the field the default value "0". */
    public FieldProp(String name, String type, MainEntityType itemType) {
        this.name = name;
        this.itemType = itemType;
        int equals = type == null ? -1 : type.indexOf('=');
        this.defaultValue = equals < 0 ? null : type.substring(equals + 1);
        type = equals < 0 ? type : type.substring(0, equals);
        if (type != null && type.startsWith("basedata:")) {
            this.type = "basedata";
            this.refEntity = type.substring("basedata:".length());
        } else {
            this.type = itemType != null ? "entry" : type;
            this.refEntity = null;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public MainEntityType getItemType() {
        return itemType;
    }

    public Object newValue() {
        if (defaultValue != null) {
            return convert(defaultValue);
        }
        switch (type) {
            case "entry":
                return new DynamicObjectCollection(itemType);
            case "text":
            case "combo":
                return "";
            case "decimal":
                return BigDecimal.ZERO;
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    public Object convert(Object value) {
        if (value instanceof DynamicObject && !"basedata".equals(type)) {
            value = ((DynamicObject) value).getPkValue();
        }
        String text = value == null ? "" : value.toString().trim();
        switch (type) {
            case "text":
            case "combo":
                return value == null ? "" : value.toString();
            case "decimal":
                return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
            case "integer":
                return text.isEmpty() ? 0 : new BigDecimal(text).intValue();
            case "long":
                return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
            case "boolean":
                return "true".equalsIgnoreCase(text) || "1".equals(text);
            case "date":
                return toDate(value, text);
            case "basedata":
                if (value instanceof DynamicObject || text.isEmpty() || "0".equals(text)) {
                    return text.isEmpty() || "0".equals(text) ? null : value;
                }
                return BusinessDataServiceHelper.loadSingle(Long.valueOf(text), refEntity);
            default:
                return value;
        }
    }

    private static Object toDate(Object value, String text) {
        if (value == null || value instanceof Date || text.isEmpty()) {
            return value instanceof Date ? value : null;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }
}
