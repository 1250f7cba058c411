/*
 * Looks up invoicing devices by number and seller tax number, validates a device for an invoice,
 * and fills two linked dropdowns. initEquipmentAndTerminal lists the enabled devices and settles
 * on a selection. It then always calls showTerminalNo, so the terminal list matches the chosen
 * device.
 */
package kd.imc.bdm.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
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
        // Only the listed properties, including the terminals entry, are loaded, so callers can
        // read no others from the result.
        return BusinessDataServiceHelper.loadSingle("bdm_equipment",
                "id,number,name,taxno,equipmenttype,enable,quotasynctime,usedquota,terminals.terminalno",
                new QFilter("number", "=", devNo).and("taxno", "=", taxNo).toArray());
    }

    /**
     * 发票的设备须属于该销方税号且已启用
     */
    public static void checkEquipment(BaseInvoice invoice, String taxNo) {
        DynamicObject equipment = getEquipmentDynamicObjectByDevNo(invoice.getJqbh(), taxNo);
        if (equipment == null) {
            // Thrown as a MsgException with the default error code; checkEquipment returns
            // normally only for an existing device whose enable is "1".
            throw new MsgException(String.format("设备编号[%s]不存在或不属于销方税号[%s]", invoice.getJqbh(), taxNo));
        }
        if (!"1".equals(equipment.getString("enable"))) {
            throw new MsgException(String.format("设备编号[%s]已禁用", invoice.getJqbh()));
        }
    }

    /**
     * 设备下拉框列出销方税号（为空时取组织的税号）下已启用的设备；页面无设备，或 reset 时当前设备不在其中，选第一台，再带出终端
     */
    public static void initEquipmentAndTerminal(AbstractFormPlugin plugin, long orgId, String taxNo, String equipmentKey,
            String terminalKey, boolean reset) {
        if (StringUtils.isEmpty(taxNo)) {
            // The organization's seller tax number is used when none is passed.
            taxNo = TaxUtils.getSaleInfoByOrg(orgId).getSaleTaxNo();
        }
        // Insertion order follows the load order, so "first" below means the first device
        // returned.
        Map<String, String> equipments = new LinkedHashMap<>();
        for (DynamicObject equipment : BusinessDataServiceHelper.load("bdm_equipment", "number,name",
                new QFilter("taxno", "=", taxNo).and("enable", "=", "1").toArray())) {
            equipments.put(equipment.getString("number"), equipment.getString("name"));
        }
        ViewUtil.setDropDownViewData(plugin, equipmentKey, equipments);
        String devNo = (String) plugin.getModel().getValue(equipmentKey);
        // Parsed as empty OR (reset AND missing). E.g. a current "A01" absent from the list is
        // kept when reset is false and replaced by the first device when true; an empty list sets
        // null.
        if (StringUtils.isEmpty(devNo) || reset && !equipments.containsKey(devNo)) {
            devNo = equipments.isEmpty() ? null : equipments.keySet().iterator().next();
            plugin.getModel().setValue(equipmentKey, devNo);
        }
        // keep is true here, so a terminal that still belongs to the device survives a device
        // refresh.
        showTerminalNo(plugin, devNo, taxNo, terminalKey, true);
    }

    /**
     * 终端号下拉框列出设备的终端，设备有终端时才显示；keep 时保留仍属于该设备的当前终端，否则选第一个
     */
    public static void showTerminalNo(AbstractFormPlugin plugin, String devNo, String taxNo, String terminalKey, boolean keep) {
        // With no device number the list stays empty, which hides and clears the terminal field.
        DynamicObject equipment = StringUtils.isEmpty(devNo) ? null : getEquipmentDynamicObjectByDevNo(devNo, taxNo);
        Map<String, String> terminals = new LinkedHashMap<>();
        if (equipment != null) {
            for (DynamicObject terminal : equipment.getDynamicObjectCollection("terminals")) {
                // The terminal number serves as both key and label.
                terminals.put(terminal.getString("terminalno"), terminal.getString("terminalno"));
            }
        }
        ViewUtil.setDropDownViewData(plugin, terminalKey, terminals);
        plugin.getView().setVisible(!terminals.isEmpty(), terminalKey);
        // Without keep, the first terminal is always selected, replacing the current one.
        if (!keep || !terminals.containsKey(plugin.getModel().getValue(terminalKey))) {
            plugin.getModel().setValue(terminalKey, terminals.isEmpty() ? null : terminals.keySet().iterator().next());
        }
    }
}
