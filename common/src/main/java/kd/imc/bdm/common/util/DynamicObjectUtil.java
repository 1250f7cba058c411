/*
 * Copies a DynamicObject into a plain bean by reflection, and converts loose values to long. Each
 * declared field is mapped to an entity property by case-insensitive name or by @EntityField
 * paths. convert turns the value into the field's type, recursing into entry collections to build
 * item beans.
 */
package kd.imc.bdm.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.imc.bdm.common.dto.EntityField;

public class DynamicObjectUtil {

    /**
     * 实体转Bean：属性取 @EntityField 标注的字段，未标注时取同名字段（不区分大小写）；
     * 实体上没有的字段跳过，分录转为明细Bean的列表
     */
    public static <T> T dynamicObject2Bean(Class<T> clazz, DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return null;
        }
        // Maps lower-case names to real names, so the lookup ignores case while get still receives
        // the exact name.
        Map<String, String> fieldNames = new HashMap<>();
        for (IDataEntityProperty property : dynamicObject.getDataEntityType().getProperties()) {
            fieldNames.put(property.getName().toLowerCase(), property.getName());
        }
        try {
            // Needs an accessible no-arg constructor; reflective failures are rethrown unchecked
            // as IllegalStateException.
            T bean = clazz.newInstance();
            // Only fields declared on the class itself are filled; inherited fields are not.
            for (Field field : clazz.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                EntityField mapping = field.getAnnotation(EntityField.class);
                // Paths are tried in order, and the first whose root property exists wins even if
                // its value is null. E.g. "org.number" looks up "org" and reads the real name plus
                // ".number"; a null result leaves the field at its default.
                for (String path : mapping == null ? new String[] {field.getName()} : mapping.value()) {
                    int dot = path.indexOf('.');
                    String name = fieldNames.get((dot < 0 ? path : path.substring(0, dot)).toLowerCase());
                    if (name == null) {
                        continue;
                    }
                    Object value = convert(dynamicObject.get(dot < 0 ? name : name + path.substring(dot)), field,
                            mapping != null && mapping.zeroAsBlank());
                    if (value != null) {
                        field.setAccessible(true);
                        field.set(bean, value);
                    }
                    break;
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object convert(Object value, Field field, boolean zeroAsBlank) {
        Class<?> type = field.getType();
        // Each entry row becomes a bean of the list's type argument, e.g. List<BaseInvoiceItem>.
        if (value instanceof DynamicObjectCollection && type == List.class) {
            Class<?> itemType = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
            List<Object> items = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                items.add(dynamicObject2Bean(itemType, row));
            }
            return items;
        }
        // Primitive field types never pass isInstance, so an Integer bound for an int field is
        // rebuilt from its text.
        if (value == null || type.isInstance(value)) {
            return value;
        }
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        // BigDecimal uses plain notation and a Date uses the yyyy-MM-dd form, so a Date put into a
        // String field loses its time.
        String text = value instanceof BigDecimal ? ((BigDecimal) value).toPlainString()
                : value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format(value) : String.valueOf(value);
        if (type == String.class) {
            // With zeroAsBlank, a numeric zero becomes "" instead of "0".
            return zeroAsBlank && value instanceof BigDecimal && ((BigDecimal) value).signum() == 0 ? "" : text;
        }
        if (text.trim().isEmpty()) {
            return null;
        }
        // Parsed through BigDecimal and truncated, e.g. "12.7" gives 12.
        if (type == int.class || type == Integer.class) {
            return new BigDecimal(text.trim()).intValue();
        }
        if (type == long.class || type == Long.class) {
            return new BigDecimal(text.trim()).longValue();
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(text.trim());
        }
        // Only "true" (in any case) or "1" counts as true.
        if (type == boolean.class || type == Boolean.class) {
            return "true".equalsIgnoreCase(text) || "1".equals(text);
        }
        // Unsupported target types stay unset.
        return null;
    }

    /**
     * 基础资料取主键，数值或数字文本取其值，空为0
     */
    public static long getDynamicObjectLongValue(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        // Null, blank text and a DynamicObject with a null key all give 0. " 42 " gives 42, "3.9"
        // gives 3, and non-numeric text throws NumberFormatException.
        if (value == null || value.toString().trim().isEmpty()) {
            return 0L;
        }
        return new BigDecimal(value.toString().trim()).longValue();
    }
}
