/*
 * Reacts to changes of the issuing organisation, the special type and the tobacco checkbox. An org
 * change refetches seller data with overwrite, reselects equipment, rebuilds the special types and
 * calls initDrawer, so the host plugin must be a CreateInvoicePlugin. A special-type change swaps
 * the buyer and seller blocks when entering or leaving the purchase type.
 */
package kd.imc.sim.formplugin.issuing.control;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.sim.formplugin.issuing.CreateInvoicePlugin;

/**
 * 单张开票：开票组织、特殊票种变化
 */
public class CreateInvoicePropertyChangeControl {

    /**
     * Field suffixes shared by the buyer and saler prefixes; phone and email are not part of the
     * swap.
     */
    private static final String[] BUYER_SELLER_FIELDS = {"name", "taxno", "addr", "bank"};

    /**
     * 切换开票组织：重取销方信息、设备、特殊票种和开票人
     */
    public static void changeOrg(AbstractFormPlugin plugin, PropertyChangedArgs e) {
        long orgId = CreateInvoiceBaseControl.getOrgIdByView(plugin);
        // 0 means no organisation, so clearing the field leaves the page as it is.
        if (orgId == 0L) {
            return;
        }
        SaleInfo saleInfo = CreateInvoiceBaseControl.initSaleInfo(orgId, plugin.getView());
        CreateInvoiceBaseControl.initSellerData(plugin, saleInfo, true);
        CreateInvoiceBaseControl.initSpecialTypeView(plugin, saleInfo.getSaleTaxNo());
        ((CreateInvoicePlugin) plugin).initDrawer();
    }

    /**
     * 收购发票（02）的开票方为购买方：切入、切出时购销双方互换，销方税号仅收购发票可填。
     * 取消卷烟发票时特殊票种恢复为普通
     */
    public static void changeSpecialType(AbstractFormPlugin plugin, PropertyChangedArgs e) {
        IDataModel model = plugin.getModel();
        if ("checkboxtobacco".equals(e.getProperty().getName())) {
            // Unticking tobacco resets specialtype "11" to "00"; other special types are left
            // alone.
            if (!"11".equals(String.valueOf(model.getValue("checkboxtobacco"))) && "11".equals(model.getValue("specialtype"))) {
                model.setValue("specialtype", "00");
            }
            return;
        }
        ChangeData change = e.getChangeSet()[0];
        // Only a move into or out of "02" swaps the blocks; e.g. "00" to "08" compares false with
        // false and returns.
        boolean toPurchase = "02".equals(change.getNewValue());
        if (toPurchase == "02".equals(change.getOldValue())) {
            return;
        }
        for (String field : BUYER_SELLER_FIELDS) {
            Object buyer = model.getValue("buyer" + field);
            // The buyer value is read before it is overwritten and held in a temp, so name, taxno,
            // addr and bank trade sides in one pass.
            model.setValue("buyer" + field, model.getValue("saler" + field));
            model.setValue("saler" + field, buyer);
        }
        plugin.getView().setEnable(toPurchase, "salertaxno");
    }
}
