/*
 * Fills a detail row from a selected goods record or tax classification code. updateRowGoodsId
 * writes the descriptive fields, then the goods' tax code with keepTaxRate true, then the goods'
 * own tax rate. updateRowTaxCode writes a code and, unless told to keep the rate, the code's rate.
 * Every rate write goes through updateTaxRate, which on a discount row also recalculates that row
 * through OriginalBillPluginZSFSControl.recalcZKRow.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 选择商品编码或税收分类编码后带出明细行的商品信息和税率
 */
public class OriginalBillPluginTaxCodeControl {

    /**
     * 商品带出名称、规格、单位、行类型、基准、优惠政策（仅商品行）、税收分类编码和税率
     */
    public static void updateRowGoodsId(IFormView view, int row, DynamicObject goods, String rowType,
            String benchmark) {
        IDataModel model = view.getModel();
        model.setValue("goodsname", goods.getString("name"), row);
        model.setValue("specification", goods.getString("specifications"), row);
        model.setValue("unit", goods.getString("unit"), row);
        model.setValue("rowtype", rowType, row);
        model.setValue("benchmark", benchmark, row);
        DynamicObject taxCode = goods.getDynamicObject("taxcode");
        // keepTaxRate is true because the goods' own rate is written on the next step; a goods
        // record without a tax code leaves the row's code unchanged.
        if (taxCode != null) {
            updateRowTaxCode(view, row, taxCode, true);
        }
        updateTaxRate(view, row, goods.getBigDecimal("taxrate"));
        // 折扣行的优惠政策随商品行一起修改
        if ("2".equals(rowType)) {
            model.setValue("policylogo", goods.getString("privilegeflag"), row);
            model.setValue("policycontants", goods.getString("privilegetype"), row);
        }
    }

    /**
     * 写入税收分类编码，keepTaxRate 为 false 时税率取编码的税率
     */
    public static void updateRowTaxCode(IFormView view, int row, DynamicObject taxCode, boolean keepTaxRate) {
        view.getModel().setValue("taxratecodeid", taxCode, row);
        if (!keepTaxRate) {
            updateTaxRate(view, row, taxCode.getBigDecimal("taxrate"));
        }
    }

    /**
     * 商品行的税率改变由税率的值改变处理重算；折扣行的值改变按当前编辑的商品行处理，所以写入时缓存商品行的不重算标记，再按新税率重算折扣行
     */
    private static void updateTaxRate(IFormView view, int row, BigDecimal taxRate) {
        IDataModel model = view.getModel();
        // The rate is written as plain text without trailing zeros, e.g. 0.1300 becomes "0.13".
        String rate = taxRate.stripTrailingZeros().toPlainString();
        // The row > 0 guard ensures a goods row exists above before row − 1 is used.
        if (row > 0 && "1".equals(model.getValue("rowtype", row))) {
            // The key carries the goods row's index, e.g. discount row 4 sets
            // do_not_change_tax_rate3.
            view.getPageCache().put("do_not_change_tax_rate" + (row - 1), "1");
            model.setValue("taxrate", rate, row);
            view.getPageCache().remove("do_not_change_tax_rate" + (row - 1));
            // The goods row's tax is passed as the cap for the discount tax, and hsbz "1" selects
            // the tax-inclusive calculation.
            OriginalBillPluginZSFSControl.recalcZKRow(view, row, taxRate, (BigDecimal) model.getValue("tax", row - 1),
                    "1".equals(model.getValue("hsbz")));
        } else {
            model.setValue("taxrate", rate, row);
        }
    }
}
