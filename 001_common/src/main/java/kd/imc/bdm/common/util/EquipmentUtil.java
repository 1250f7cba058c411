package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.BaseInvoice;

/**
 * 开票设备 bdm_equipment
 */
public class EquipmentUtil {

    /**
     * 销方税号下按设备编号查找，不存在时为null
     */
    public static DynamicObject getEquipmentDynamicObjectByDevNo(String devNo, String taxNo) {
        return BusinessDataServiceHelper.loadSingle("bdm_equipment", "id,number,name,taxno,equipmenttype,enable",
                new QFilter("number", "=", devNo).and("taxno", "=", taxNo).toArray());
    }

    /**
     * 发票的设备须属于该销方税号且已启用
     */
    public static void checkEquipment(BaseInvoice invoice, String taxNo) {
        DynamicObject equipment = getEquipmentDynamicObjectByDevNo(invoice.getJqbh(), taxNo);
        if (equipment == null) {
            throw new MsgException(String.format("设备编号[%s]不存在或不属于销方税号[%s]", invoice.getJqbh(), taxNo));
        }
        if (!"1".equals(equipment.getString("enable"))) {
            throw new MsgException(String.format("设备编号[%s]已禁用", invoice.getJqbh()));
        }
    }
}
