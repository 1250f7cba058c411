/*
 * Shared helpers that the other single-invoice controls call to fill the issuing page. They
 * resolve the issuing organisation and its seller data, build the special-type dropdown, and load
 * a stored invoice into the form model and the custom item control. Header fields go into the data
 * model. Item rows, the invoice-type title and the special-invoice flag travel as maps pushed to
 * the custom control under CUSTOM_CONTROL_KEY, each tagged with an eventkey. bindInvoiceToView is
 * the common path for the copy, re-issue, batch-jump and red-invoice entries, and it ends by
 * re-initialising the custom control with rows built by toViewItems.
 */
package kd.imc.sim.formplugin.issuing.control;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.CustomControl;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.model.invoice.IssueTypeEnum;

/**
 * 单张开票：页面初始化的公共方法
 */
public class CreateInvoiceBaseControl {

    /**
     * Key of the custom control that receives every eventkey map; the other controls in this
     * package reuse it, so renaming the control on the form means changing only this value.
     */
    public static final String CUSTOM_CONTROL_KEY = "customcontrolap";

    /** 由已存发票带到页面时不带入的字段：主键、开票结果 */
    private static final List<String> NOT_BIND_FIELDS = Arrays.asList("id", "invoicecode", "invoiceno", "issuetime",
            "invoicestatus", "issuestatus", "remainredamount", "canredtaxamount", "createtime");

    /**
     * Reads the org field and converts it to a long id through DynamicObjectUtil; changeOrg treats
     * 0 as no organisation selected.
     */
    public static long getOrgIdByView(AbstractFormPlugin plugin) {
        return DynamicObjectUtil.getDynamicObjectLongValue(plugin.getModel().getValue("orgid"));
    }

    /**
     * 记住当前用户上次开具的发票种类
     */
    public static String getSingleIssueCacheInvoiceTypeKey() {
        // The key includes the user id, so each user's last-issued invoice type is cached
        // separately; startIssueInvoice writes under this key after a successful issue.
        return "sim_single_issue_invoicetype_" + RequestContext.get().getUserId();
    }

    public static SaleInfo initSaleInfo(Long orgId, IFormView view) {
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
        // A missing tax number only raises a tip, and the SaleInfo is still returned, so seller
        // fields and equipment are filled with whatever is available.
        if (StringUtils.isEmpty(saleInfo.getSaleTaxNo())) {
            view.showTipNotification("当前开票组织未维护企业税号，请先维护企业信息");
        }
        return saleInfo;
    }

    /**
     * 销方信息和设备。切换组织时覆盖页面已有的销方信息并重选设备，否则只补空值、保留已选设备。
     * 收购发票的开票方在购买方一栏
     */
    public static void initSellerData(AbstractFormPlugin plugin, SaleInfo saleInfo, boolean isChangeOrg) {
        IDataModel model = plugin.getModel();
        // For special type "02", which the dropdown labels as the purchase invoice, the issuing
        // party sits in the buyer block, so the seller data is written to buyer* fields instead of
        // saler* fields.
        String prefix = "02".equals(model.getValue("specialtype")) ? "buyer" : "saler";
        Map<String, String> values = new LinkedHashMap<>(4);
        values.put("name", saleInfo.getSaleName());
        values.put("taxno", saleInfo.getSaleTaxNo());
        values.put("addr", saleInfo.getSaleAddr());
        values.put("bank", saleInfo.getSaleBank());
        // Without an org change only empty fields are filled, so values the user typed or
        // changeSpecialType swapped in are kept; e.g. with salername set and salertaxno empty,
        // only salertaxno is written.
        values.forEach((field, value) -> {
            if (isChangeOrg || StringUtils.isEmpty(model.getValue(prefix + field))) {
                model.setValue(prefix + field, value);
            }
        });
        // Equipment selection is keyed by the seller tax number and receives isChangeOrg, so an
        // org switch also reselects the device and terminal.
        EquipmentUtil.initEquipmentAndTerminal(plugin, getOrgIdByView(plugin), saleInfo.getSaleTaxNo(), "jqbh", "terminalno", isChangeOrg);
    }

    /**
     * 按企业资质提供特殊票种：收购、成品油；卷烟企业可勾选卷烟发票
     */
    public static void initSpecialTypeView(AbstractFormPlugin plugin, String salerTaxNo) {
        // The LinkedHashMap's insertion order is the dropdown order; "00" is always present, and
        // the other entries depend on the tax-number checks.
        Map<String, String> specialTypes = new LinkedHashMap<>(4);
        specialTypes.put("00", "普通发票");
        if (TaxUtils.isPurchaseEnterpriseByTaxNo(salerTaxNo)) {
            specialTypes.put("02", "收购发票");
        }
        if (TaxUtils.isOilEnterpriseByTaxNo(salerTaxNo)) {
            specialTypes.put("08", "成品油发票");
        }
        ViewUtil.setDropDownViewData(plugin, "specialtype", specialTypes);
        plugin.getView().setVisible(TaxUtils.isTobaccoEnterprise(salerTaxNo), "checkboxtobacco");
    }

    /**
     * 专票的购方税号、地址电话、开户行及账号必填，显示必填提示；票面标题为发票种类名称
     */
    public static void updateInvoiceTypeView(boolean isSpecial, String invoiceDescription, IFormView view) {
        // The three required-field tips show only for special invoices; the same flag goes to the
        // custom control together with the title text.
        view.setVisible(isSpecial, "tipnsrsbh", "tipdzdh", "tipyhzh");
        Map<String, Object> data = new HashMap<>(4);
        data.put("eventkey", "setinvoicetype");
        data.put("invoicetype", invoiceDescription);
        data.put("isspecial", isSpecial);
        sendToCustomView(view, data);
    }

    static void sendToCustomView(IFormView view, Map<String, Object> data) {
        // Takes only a view, so callers that hold no plugin, such as setNextInvoiceCodeNo, can
        // push data to the control.
        CustomControl customControl = view.getControl(CUSTOM_CONTROL_KEY);
        customControl.setData(data);
    }

    /**
     * 已存发票带到页面：表头字段（不触发值改变）和明细（发给自定义控件）。
     * 蓝票显示开票按钮，红票显示红冲按钮；票面按发票种类显示
     */
    static void bindInvoiceToView(AbstractFormPlugin plugin, DynamicObject invoice, boolean negateItems) {
        IDataModel model = plugin.getModel();
        // The copy is wrapped in beginInit/endInit so that loading many fields does not run
        // value-change handling field by field.
        model.beginInit();
        for (IDataEntityProperty property : invoice.getDataEntityType().getProperties()) {
            String name = property.getName();
            // Only properties with a same-named control on the form are copied. The key and
            // issue-result fields are skipped, so the page does not carry the stored invoice's id,
            // code, number or status.
            if (!NOT_BIND_FIELDS.contains(name) && plugin.getControl(name) != null) {
                model.setValue(name, invoice.get(name));
            }
        }
        model.endInit();
        // The issue type is compared as a string with the red enum value. Callers relabel
        // issuetype on the loaded object beforehand (blue for copy, red for red invoices), and
        // that choice decides the buttons below.
        boolean red = String.valueOf(IssueTypeEnum.red.getValue()).equals(model.getValue("issuetype"));
        plugin.getView().setVisible(!red, "openinvoice");
        plugin.getView().setVisible(red, "btnred");
        plugin.getView().setVisible(false, "btnsave");
        String invoiceType = invoice.getString("invoicetype");
        updateInvoiceTypeView(InvoiceUtils.isSpecialInvoice(invoiceType), InvoiceType.getInvoiceDescription(invoiceType),
                plugin.getView());
        // On this path hsbz is fixed to "0" whatever the page held, and the tax method comes from
        // the stored invoice.
        CreateInvoiceCustomViewControl.initCustomViewData(plugin, "0", invoice.getString("taxedtype"),
                toViewItems(invoice, negateItems));
    }

    /**
     * 发票明细转为自定义控件的明细行，与 ViewBuildInvoiceHelper.buildItemData 的字段对应；红冲时金额、数量、税额取负
     */
    private static JSONArray toViewItems(DynamicObject invoice, boolean negate) {
        // Pairs of control key and invoice-item property; these string fields are copied as they
        // are, while the amounts below may be negated.
        String[][] fields = {{"xmmc", "goodsname"}, {"spbm", "goodscode"}, {"ggxh", "specification"}, {"xmdw", "unit"},
                {"xmdj", "unitprice"}, {"xmdjhs", "taxunitprice"}, {"sl", "taxrate"}, {"zzstsgl", "zzstsgl"},
                {"xmlx", "rowtype"}, {"spmc", "simplegoodsname"}};
        String[][] amounts = {{"xmsl", "num"}, {"xmje", "amount"}, {"xmjehs", "taxamount"}, {"se", "tax"}};
        JSONArray rows = new JSONArray();
        for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
            JSONObject row = new JSONObject();
            for (String[] field : fields) {
                row.put(field[0], item.getString(field[1]));
            }
            for (String[] amount : amounts) {
                // Negation flips only quantity, amount, tax-inclusive amount and tax; prices and
                // rate stay positive. For example, a row with num 2 and amount 200 becomes -2 and
                // -200 at the same unit price.
                row.put(amount[0], negate ? item.getBigDecimal(amount[1]).negate() : item.getBigDecimal(amount[1]));
            }
            if (negate) {
                // Red rows carry the source item's primary key, so each red line stays linked to
                // the blue line it reverses.
                row.put("originalinvoiceitemid", item.getPkValue());
            }
            rows.add(row);
        }
        return rows;
    }
}
