/*
 * Looks up a device's type code by its number in bdm_equipment.
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 开票设备 bdm_equipment
 */
public class EquipmentHelper {

    /**
     * 设备类型编码，设备不存在时为null
     */
    public static String getEquipmentTypeByNo(String equipmentNo) {
        // Only the equipmenttype column is selected; a null row means no device has that number.
        DynamicObject equipment = QueryServiceHelper.queryOne("bdm_equipment", "equipmenttype",
                new QFilter("number", "=", equipmentNo).toArray());
        return equipment == null ? null : equipment.getString("equipmenttype");
    }
}
