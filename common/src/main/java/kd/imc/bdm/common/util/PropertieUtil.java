/*
 * Builds a comma-separated list of an entity's field names by creating a blank object of that
 * entity through the business data service and walking its type's properties. Entry collections
 * are expanded into entry.field names only when withEntry is true, and the one-argument overload
 * always expands them.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PropertieUtil {

    public static String getAllPropertiesSplitByComma(String entityName) {
        return getAllPropertiesSplitByComma(entityName, true);
    }

    /**
     * 实体的全部字段，逗号分隔；withEntry 为真时带上分录字段（分录名.字段）
     */
    public static String getAllPropertiesSplitByComma(String entityName, boolean withEntry) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty property : dynamicObject.getDataEntityType().getProperties()) {
            Object value = dynamicObject.get(property.getName());
            if (!(value instanceof DynamicObjectCollection)) {
                names.add(property.getName());
            } else if (withEntry) {
                // addNew appends a row to the blank object's collection only to reach the entry
                // row's type; this method never saves the object.
                for (IDataEntityProperty entryProperty : ((DynamicObjectCollection) value).addNew()
                        .getDataEntityType().getProperties()) {
                    // Entry fields are prefixed with the entry name, e.g. items.amount, so they
                    // can be told apart from header fields with the same name.
                    names.add(property.getName() + "." + entryProperty.getName());
                }
            }
        }
        // An entity with no properties gives an empty string.
        return String.join(",", names);
    }
}
