/*
 * Fills a new original bill with defaults, either fully for a manual new bill or only into blank
 * fields for copied and pushed-down bills, and sets the buyer and seller panel captions. initBill
 * gathers the defaults in order, writes them between model.beginInit and model.endInit, and then
 * derives drawer, payee and reviewer from the drawer strategy using the values just written.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.model.DrawerInfo;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.formplugin.bill.originalbill.InvoiceOriginalFormPlugin;

/**
 * 新增单据的初始化，收购发票与普通发票的购销方标题
 */
public class OriginalBillPluginAddControl {

    /**
     * 手工新增的单据取全部默认值；复制的单据（afterCopyData 缓存 fromCopy）只补空白字段，另取新的单据编号和日期
     */
    public static void initNewBill(AbstractFormPlugin plugin, IFormView view) {
        // A copy is detected by a non-blank FROM_COPY entry in the page cache.
        boolean fromCopy = StringUtils.isNotBlank(plugin.getPageCache().get(InvoiceOriginalFormPlugin.FROM_COPY));
        if (fromCopy) {
            // Clearing the number and date first lets the fill-blank pass give a copied bill a
            // fresh number and today's date while keeping its other copied values.
            view.getModel().getDataEntity().set("billno", null);
            view.getModel().getDataEntity().set("billdate", null);
        }
        initBill(view, fromCopy);
    }

    /**
     * 下推生成的单据只补充下推没有带出的值
     */
    public static void initBotpBill(AbstractFormPlugin plugin) {
        initBill(plugin.getView(), true);
    }

    /**
     * 默认值：手工来源（"6"）、暂存、未申请、正常、未关闭、蓝字、含税、普通征税、电子普票，销方信息取组织的销售方信息，开票人、收款人、复核人取开票人策略
     */
    private static void initBill(IFormView view, boolean onlyBlank) {
        IDataModel model = view.getModel();
        Object org = model.getValue("orgid");
        // Without an org on the bill, the current request's org is used and then written back as
        // the default org.
        long orgId = org == null ? RequestContext.get().getOrgId() : DynamicObjectUtil.getDynamicObjectLongValue(org);
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
        Map<String, Object> defaults = new LinkedHashMap<>();
        defaults.put("orgid", orgId);
        // A fresh batch number is generated on every call, even when the existing one is kept.
        defaults.put("billno", UUID.getBatchNumber());
        defaults.put("billdate", new Date());
        defaults.put("billsource", "6");
        defaults.put("billsourcetype", "A");
        defaults.put("billstatus", BillStatusEnum.TEMP_SAVE.getCode());
        defaults.put("confirmstate", "0");
        defaults.put("validstate", "0");
        defaults.put("closestatus", "0");
        defaults.put("billproperties", "1");
        defaults.put("hsbz", "1");
        defaults.put("taxationstyle", "0");
        defaults.put("invoicetype", InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode());
        defaults.put("salername", saleInfo.getSaleName());
        defaults.put("salertaxno", saleInfo.getSaleTaxNo());
        defaults.put("saleraddr", saleInfo.getSaleAddr());
        defaults.put("salerbank", saleInfo.getSaleBank());
        model.beginInit();
        defaults.forEach((field, value) -> setDefault(model, field, value, onlyBlank));
        // The drawer strategy is queried after the defaults are written, so it sees the defaulted
        // org and seller fields of the data entity.
        DrawerInfo drawerInfo = DrawerStrategyHelper.getOriginalBillDrawerStrategy(model.getValue("jqbh"),
            model.getDataEntity(), false);
        setDefault(model, "drawer", drawerInfo.getDrawer(), onlyBlank);
        setDefault(model, "payee", drawerInfo.getPayee(), onlyBlank);
        setDefault(model, "reviewer", drawerInfo.getReviewer(), onlyBlank);
        model.endInit();
    }

    private static void setDefault(IDataModel model, String field, Object value, boolean onlyBlank) {
        // When onlyBlank is true, a value that is already filled wins; for example, a pushed-down
        // bill's invoice type is kept while its blank payee is filled.
        if (!onlyBlank || StringUtils.isBlank(model.getValue(field))) {
            model.setValue(field, value);
        }
    }

    /**
     * 收购发票由购买方开具：购方信息栏为销售方，销方信息栏为购买方
     */
    public static void setPurchaseInvoiceCaption(AbstractFormPlugin plugin, IFormView view) {
        // The buyer panel is captioned as seller and the seller panel as buyer, matching the
        // purchase-invoice role swap.
        setCaption(view, "销售方信息", "购买方信息");
    }

    public static void setNormalInvoiceCaption(AbstractFormPlugin plugin, IFormView view) {
        setCaption(view, "购买方信息", "销售方信息");
    }

    private static void setCaption(IFormView view, String buyerCaption, String salerCaption) {
        view.getControl("buyerinfo").setCaption(buyerCaption);
        view.getControl("salerinfo").setCaption(salerCaption);
    }
}
