/*
 * Static handlers for edits on an original-bill form whose item rows live in the entry
 * "sim_original_bill_item". Each handler takes the edited row index and the new and old values,
 * then validates the edit. On failure it rolls the edit back with a tip; otherwise it recomputes
 * the linked row fields (quantity, unit prices, amounts, tax, remaining uninvoiced values) and, on
 * the foreign-currency paths, the header totals through countHeadAmount. Most handlers return at
 * once when a page-cache flag named "do_not_change_<field>" plus the row index is present, and
 * their own writes either go through setRowValueWithCache with such a prefix or set and remove the
 * flag around a plain setValue; the foreign-currency paths instead hold a "not_property_change"
 * key plus page id while they write. Other methods toggle row editability for the tax-inclusive
 * flag, policy fields, product type and gift rows.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.constant.invoice.DecimalPlaceEnum;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.CurrencyHelper;
import kd.imc.bdm.common.helper.OriginalBillHelper;
import kd.imc.bdm.common.helper.ReducedHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.TaxCalcUtil;
import kd.imc.sim.formplugin.bill.originalbill.InvoiceOriginalFormPlugin;

/**
 * Holds no instance state: every member is static and works on the form only through the plugin,
 * view or model passed in, using helpers inherited from OriginalBillPluginBaseControl.
 */
public class OriginalBillPluginControl extends OriginalBillPluginBaseControl {

	/**
	 * Callback id of the confirm dialog that changeProductType opens when item rows already exist.
	 */
	public static final String CLEAR_BILL_ITEM = "CLEAR_BILL_ITEM";
    /**
     * Page-cache key that rockBackGift holds only while it writes the old gift value back.
     */
    public static final String DOES_NOT_CHANGE="DOES_NOT_CHANGE";

	/**
	 * Applies a new tax-inclusive flag. "0" makes the tax-exclusive unit price and amount editable
	 * and the tax-inclusive ones read-only, and any other value does the reverse. On every row,
	 * remainvalidamount is reset to the row's amount or tax-inclusive amount to match the flag.
	 */
	public static void changeHSBZ(AbstractFormPlugin plugin, Object newValue) {

		DynamicObjectCollection goodsItems = plugin.getView().getModel().getEntryEntity("sim_original_bill_item");
		// The header flag is written before the loop; the per-row work below reads only the row
		// objects and the taxadjust switch.
		plugin.getView().getModel().setValue("hsbz", newValue);
		for (int i = 0; i < goodsItems.size(); i++) {
			DynamicObject itemDynamicObject = goodsItems.get(i);
			if ("0".equals(newValue)) {
				if ("2".equals(itemDynamicObject.get("rowtype"))) {// 商品行才设置可编辑性
					ViewUtil.setEntryRowEnable(plugin.getView(), "taxunitprice", false, i);
					ViewUtil.setEntryRowEnable(plugin.getView(), "unitprice", true, i);
				}
				ViewUtil.setEntryRowEnable(plugin.getView(), "taxamount", false, i);// 含税金额
				ViewUtil.setEntryRowEnable(plugin.getView(), "amount", true, i);// 不含税金额

				plugin.getView().getModel().setValue("remainvalidamount",
						itemDynamicObject.get("amount"), i);
			} else {
				if ("2".equals(itemDynamicObject.get("rowtype"))) {
					ViewUtil.setEntryRowEnable(plugin.getView(), "taxunitprice", true, i);
					ViewUtil.setEntryRowEnable(plugin.getView(), "unitprice", false, i);
				}
				ViewUtil.setEntryRowEnable(plugin.getView(), "taxamount", true, i);
				ViewUtil.setEntryRowEnable(plugin.getView(), "amount", false, i);

				plugin.getView().getModel().setValue("remainvalidamount",
						itemDynamicObject.get("taxamount"), i);
			}
			// Runs after the toggles above, which enable an amount column on every row, so that a
			// rowtype "1" row is locked again by OriginalBillPluginRowControl.disableZKItem.
			if ("1".equals(itemDynamicObject.get("rowtype"))) {
				OriginalBillPluginRowControl.disableZKItem(plugin.getView(), i);
			}
            // The tax column is editable on a row only while the header taxadjust switch is on;
            // changeTaxAdjust handles edits to it.
            ViewUtil.setEntryRowEnable(plugin.getView(), "tax", (Boolean) plugin.getView().getModel().getValue("taxadjust") , i);
        }

	}

	/**
	 * Handles a quantity edit on one row. It checks the sign against the bill property and the
	 * gift flag, records the new remaining quantity, then either rebuilds the row from
	 * foreign-currency prices or hands the tax-inclusive or tax-exclusive recalculation to
	 * OriginalBillPluginChangeNumControl.
	 */
	public static void changeNum(InvoiceOriginalFormPlugin formPlugin, IFormView view, Object newValue,
			Object oldValue, int index) {
		// A flag here means another handler wrote the quantity after deriving it (for example from
		// an amount and a price), so this write must not start a second recalculation.
		if (!StringUtils.isEmpty(formPlugin.getPageCache().get("do_not_change_num" + index))) {
			return;
		}

		BigDecimal num = (BigDecimal) newValue;
		Object gift = view.getModel().getValue("gift", index);
		// gift is cast to a primitive boolean, so the row must carry a non-null gift value; the
		// label only feeds the tip text.
		String rowTypeStr = ((boolean) gift) ? "赠品行" : "商品行";

		// Three rules, each restoring the old quantity under the quantity flag: billproperties "1"
		// forbids negatives, a gift row forbids zero, and "-1" forbids positives. For example, a
		// quantity of 2 on a "-1" bill is refused, while zero on a non-gift row passes.
		if (num.compareTo(BigDecimal.ZERO) < 0 && "1".equals(view.getModel().getValue("billproperties"))) {
			view.showTipNotification(String.format("正数发票第%d行" + rowTypeStr + "数量不能小于0", index + 1), 3000);
			setRowValueWithCache(formPlugin, view, oldValue, index, "do_not_change_num", "num");
			return;
		} else if (num.compareTo(BigDecimal.ZERO) == 0 && (boolean) gift) {
			view.showTipNotification(String.format("第%d行赠品行数量不能为0", index + 1), 3000);
			setRowValueWithCache(formPlugin, view, oldValue, index, "do_not_change_num", "num");
			return;
		} else if (num.compareTo(BigDecimal.ZERO) > 0 && "-1".equals(view.getModel().getValue("billproperties"))) {
			view.showTipNotification(String.format("负数发票第%d行商品行数量不能大于0", index + 1), 3000);
			setRowValueWithCache(formPlugin, view, oldValue, index, "do_not_change_num", "num");
			return;
		}
		// The row tax rate is kept as a decimal string and parsed here; an empty string would make
		// the BigDecimal constructor throw.
		BigDecimal taxRate = new BigDecimal((String) view.getModel().getValue("taxrate", index));
		// The remaining quantity follows the new quantity before any price work, on both the
		// foreign-currency path and the local one.
		view.getModel().setValue("remainvalidnum", newValue, index);

		BigDecimal taxUnitPrice = (BigDecimal) view.getModel().getValue("taxunitprice", index);
		BigDecimal unitPrice = (BigDecimal) view.getModel().getValue("unitprice", index);
		BigDecimal taxAmount = (BigDecimal) view.getModel().getValue("taxamount", index);
		BigDecimal amount = (BigDecimal) view.getModel().getValue("amount", index);

		// 是否含税标志
		Object taxFlag = view.getModel().getValue("hsbz");
		// 是否外币原币
		if (CurrencyHelper.isFrom(view.getModel().getValue("fromcurr"))) {
			// For a foreign source currency, the row is rebuilt from the stored foreign prices by
			// alterInfoByNum, and the local-currency helpers below are skipped.
			alterInfoByNum(view, num, taxRate, taxFlag, index);
			return;
		}
		// 含税
		if ("1".equals(taxFlag)) {
			// Only the price matching the flag is passed on: the tax-inclusive unit price here,
			// the tax-exclusive one in the other branch.
			OriginalBillPluginChangeNumControl.changeNumByHS(formPlugin, view, oldValue, index, num, taxRate,
					taxUnitPrice, taxAmount, amount);
		} else {// 不含税
			OriginalBillPluginChangeNumControl.changeNumByBHS(formPlugin, view, oldValue, index, num, taxRate,
					unitPrice, taxAmount, amount);
		}
	}

	/**
	 * 修改完数量后 外币不含税金额 不含税单价 本币不含税金额 税额也要修改
	 */
	private static void alterInfoByNum(IFormView view, BigDecimal num, BigDecimal taxRate, Object taxFlag,
			int editIndex) {
		// Rebuilds a foreign-currency row after a quantity change. The foreign totals come from
		// the stored foreign unit price times the quantity at the currency's precision. They are
		// converted to local currency with the header quotation and exchange rate, split into
		// amount and tax at two decimals, and divided back by the quantity to give local unit
		// prices.
		IDataModel model = view.getModel();
		// 原币币种
		DynamicObject fromCurr = (DynamicObject) model.getValue("fromcurr");
		// A missing source currency aborts the edit with a business exception before any field is
		// written.
		if (null == fromCurr) {
			throw new KDBizException("原币汇率必填");
		}
		// 币种精度
		int amtPrecision = fromCurr.getInt("amtprecision");
		// 汇率
		BigDecimal exRate = (BigDecimal) model.getValue("exrate");
		// 报价
		String quotation = (String) model.getValue("quotation");

		BigDecimal fromAmount;
		BigDecimal fromTaxAmount;
		BigDecimal fromTax;
		BigDecimal newAmount;
		BigDecimal newTaxAmount;
		BigDecimal newTax;
		BigDecimal newTaxUnitPrice;
		BigDecimal newPrice;

		boolean isIncludeTax = false;

		// Tax-inclusive case: fromtaxprice 10, quantity 3 and precision 2 give fromTaxAmount
		// 30.00. At rate 0.13, 30.00 × (1/1.13 at 20 places) ≈ 26.5487, which rounds to 26.55 and
		// leaves fromTax 3.45; here tax is the remainder, so amount plus tax equals the total
		// exactly.
		if ("1".equals(taxFlag)) {
			isIncludeTax = true;
			BigDecimal fromTaxUnitPrice = (BigDecimal) model.getValue("fromtaxprice", editIndex);
			fromTaxAmount = fromTaxUnitPrice.multiply(num).setScale(amtPrecision, RoundingMode.HALF_UP);
			fromAmount = fromTaxAmount
					.multiply(BigDecimal.ONE.divide(BigDecimal.ONE.add(taxRate), 20, RoundingMode.HALF_UP))
					.setScale(amtPrecision, RoundingMode.HALF_UP);
			fromTax = fromTaxAmount.subtract(fromAmount);

			// Only the local tax-inclusive total is converted from the foreign one; the local
			// amount and tax are then split again at two decimals rather than converted
			// separately.
			newTaxAmount = CurrencyHelper.calToAmount(quotation, exRate, fromTaxAmount);
			newAmount = newTaxAmount.multiply(BigDecimal.ONE.divide(BigDecimal.ONE.add(taxRate), 20, RoundingMode.HALF_UP))
					.setScale(2, RoundingMode.HALF_UP);
			newTax = newTaxAmount.subtract(newAmount);

			// Unit prices are kept at 8 decimal places. Example: 100.00 / 3 = 33.33333333. A zero
			// quantity keeps the row's prices.
			newTaxUnitPrice = MathUtils.isZero(num) ? (BigDecimal) model.getValue("taxunitprice", editIndex)
					: newTaxAmount.divide(num, 8, RoundingMode.HALF_UP);
			newPrice = MathUtils.isZero(num) ? (BigDecimal) model.getValue("unitprice", editIndex)
					: newAmount.divide(num, 8, RoundingMode.HALF_UP);
		} else {
			// Tax-exclusive case: fromprice 10 and quantity 3 give fromAmount 30.00, fromTax 30.00
			// × 0.13 = 3.90 and fromTaxAmount 33.90. Here tax is computed forward and added,
			// instead of split out of a total.
			BigDecimal fromPrice = (BigDecimal) model.getValue("fromprice", editIndex);
			fromAmount = fromPrice.multiply(num).setScale(amtPrecision, RoundingMode.HALF_UP);
			fromTax = fromAmount.multiply(taxRate).setScale(amtPrecision, RoundingMode.HALF_UP);
			fromTaxAmount = fromAmount.add(fromTax);

			newAmount = CurrencyHelper.calToAmount(quotation, exRate, fromAmount);
			newTax = newAmount.multiply(taxRate).setScale(2, RoundingMode.HALF_UP);
			newTaxAmount = newAmount.add(newTax);

			newTaxUnitPrice = MathUtils.isZero(num) ? (BigDecimal) model.getValue("taxunitprice", editIndex)
					: newTaxAmount.divide(num, 8, RoundingMode.HALF_UP);
			newPrice = MathUtils.isZero(num) ? (BigDecimal) model.getValue("unitprice", editIndex)
					: newAmount.divide(num, 8, RoundingMode.HALF_UP);
		}
		// The key is made unique per page by the page id, stays in the page cache for all the
		// writes below, and is removed only after countHeadAmount has refreshed the header.
		String cacheKey = "not_property_change" + view.getPageId();
		view.getPageCache().put(cacheKey, cacheKey);

		// 本位币不含税金额
		model.setValue("amount", newAmount, editIndex);
		// 本位币含税金额
		model.setValue("taxamount", newTaxAmount, editIndex);
		// 本位币单价
		model.setValue("unitprice", newPrice, editIndex);
		// 本位币含税单价
		model.setValue("taxunitprice", newTaxUnitPrice, editIndex);
		// 外币不含税金额
		model.setValue("fromamount", fromAmount, editIndex);
		// 外币含税金额
		model.setValue("fromtaxamount", fromTaxAmount, editIndex);
		// 外币税额
		model.setValue("fromtax", fromTax, editIndex);
		// 未开票税额
		model.setValue("remainvalidtax", newTax, editIndex);

		// 合并展示本币含税金额
		model.setValue("combinelocalamount", newTaxAmount, editIndex);
		// 合并展示外币含税金额
		model.setValue("combineamount", fromTaxAmount, editIndex);

		model.setValue("tax", newTax, editIndex);
		// The remaining amount follows the tax-inclusive flag, the same choice changeHSBZ makes
		// when the flag flips.
		BigDecimal remainVliadAmount = isIncludeTax ? newTaxAmount : newAmount;
		model.setValue("remainvalidamount", remainVliadAmount, editIndex);

		// Header totals are summed over all rows, so they are refreshed only after every row field
		// above has been written.
		countHeadAmount(model);
		view.getPageCache().remove(cacheKey);
	}

	/**
	 * Handles a tax-exclusive unit price edit. It derives either the quantity (when that is zero)
	 * or the amount, refuses a result that a discount row below would bring to zero or less, then
	 * lets updateRowValueByBHS rebuild the rest of the row.
	 */
	public static void changeUnitPrice(InvoiceOriginalFormPlugin formPlugin, IFormView view, Object newValue,
			Object oldValue, int index) {

		BigDecimal unitPrice = (BigDecimal) newValue;
		// checkUnitPriceGreaterZero runs before the re-entry flag test and is given the same flag
		// prefix and field; a false result ends the edit.
		if (!checkUnitPriceGreaterZero(formPlugin, view, oldValue, index, unitPrice, "do_not_change_unit_price",
				"unitprice")) {
			return;
		}
		if (!StringUtils.isEmpty(formPlugin.getPageCache().get("do_not_change_unit_price" + index))) {
			return;
		}
		BigDecimal num = (BigDecimal) view.getModel().getValue("num", index);
		BigDecimal amount = (BigDecimal) view.getModel().getValue("amount", index);
		BigDecimal taxRate = new BigDecimal((String) view.getModel().getValue("taxrate", index));
		// With no quantity but an amount and a price, the quantity is derived instead of the
		// amount: amount 100.00 at price 8 gives 12.5 at the NUMBER scale, written under the
		// quantity flag so changeNum does not react. Otherwise the amount becomes quantity × price
		// at two decimals, which is 0.00 when the quantity is zero.
		if(MathUtils.isZero(num) && !MathUtils.isZero(amount) && !MathUtils.isZero(unitPrice)){
			num = amount.divide(unitPrice, DecimalPlaceEnum.NUMBER.getCode(), RoundingMode.HALF_UP);
			setRowValueWithCache(formPlugin, view, num, index, "do_not_change_num", "num");
		}else{
			amount = num.multiply(unitPrice).setScale(2, RoundingMode.HALF_UP);
		}
		DynamicObjectCollection items = view.getModel().getEntryEntity("sim_original_bill_item");
		// A rowtype "1" row directly below is treated as this row's discount, and the two amounts
		// are summed. For example, a new amount of 50.00 with a discount amount of -50.00 sums to
		// 0 and is refused, restoring the old price.
		if (index + 1 < items.getRowCount()) {
			Object nextRowType = view.getModel().getValue("rowtype", index + 1);
			if ("1".equals(nextRowType)) {
				BigDecimal nextItemAmount = (BigDecimal) view.getModel().getValue("amount", index + 1);
				int showIndex = index + 1;
				if (amount.add(nextItemAmount).compareTo(BigDecimal.ZERO) <= 0) {
					view.showTipNotification("第" + showIndex + "行商品行金额不能小于折扣金额", 3000);
					view.getModel().setValue("unitprice", oldValue, index);
					return;
				}
			}
		}

		// num and amount here are the possibly derived values from above, not the ones currently
		// in the model.
		updateRowValueByBHS(formPlugin, view, index, num, taxRate, amount, oldValue,
				"unitprice");
	}

	/**
	 * Tax-inclusive counterpart of changeUnitPrice. It derives the quantity or the tax-inclusive
	 * amount, checks the discount row below, then checks the deduction before updateRowValueByHS
	 * rebuilds the row.
	 */
	public static void changeTaxUnitPrice(InvoiceOriginalFormPlugin formPlugin, IFormView view, Object newValue,
			Object oldValue, int index) {

		BigDecimal taxUnitPrice = (BigDecimal) newValue;
		if (!checkUnitPriceGreaterZero(formPlugin, view, oldValue, index, taxUnitPrice, "do_not_change_tax_unit_price",
				"taxunitprice")) {
			return;
		}
		if (!StringUtils.isEmpty(formPlugin.getPageCache().get("do_not_change_tax_unit_price" + index))) {
			return;
		}
		BigDecimal num = (BigDecimal) view.getModel().getValue("num", index);
		BigDecimal taxAmount = (BigDecimal) view.getModel().getValue("taxamount", index);
		BigDecimal taxRate = new BigDecimal((String) view.getModel().getValue("taxrate", index));
		// Example: a tax-inclusive amount of 113.00 at price 11.3 with zero quantity gives
		// quantity 10; otherwise the tax-inclusive amount becomes quantity × price at two
		// decimals.
		if(MathUtils.isZero(num) && !MathUtils.isZero(taxAmount) && !MathUtils.isZero(taxUnitPrice)){
			num = taxAmount.divide(taxUnitPrice, DecimalPlaceEnum.NUMBER.getCode(), RoundingMode.HALF_UP);
			setRowValueWithCache(formPlugin, view, num, index, "do_not_change_num", "num");
		}else{
			taxAmount = num.multiply(taxUnitPrice).setScale(2,RoundingMode.HALF_UP);
		}
		DynamicObjectCollection items = view.getModel().getEntryEntity("sim_original_bill_item");
		if (index + 1 < items.getRowCount()) {
			Object nextRowType = view.getModel().getValue("rowtype", index + 1);
			if ("1".equals(nextRowType)) {
				BigDecimal nextItemTaxAmount = (BigDecimal) view.getModel().getValue("taxamount", index + 1);
				int showIndex = index + 1;
				if (taxAmount.add(nextItemTaxAmount).compareTo(BigDecimal.ZERO) <= 0) {
					view.showTipNotification("第" + showIndex + "行商品行含税金额不能小于折扣含税金额", 3000);
					view.getModel().setValue("taxunitprice", oldValue, index);
					return;
				}
			}
		}

		// OriginalBillPluginZSFSControl.checkDeduction receives the new tax-inclusive amount; a
		// false result restores the old price, and nothing else on the row changes.
		if (!OriginalBillPluginZSFSControl.checkDeduction(view, taxAmount)) {
			view.getModel().setValue("taxunitprice", oldValue, index);
			return;
		}

		updateRowValueByHS(formPlugin, view, index, taxRate, num, taxAmount);

	}

	/**
	 * 修改稅率
	 * 
	 * @param formPlugin
	 * @param view
	 * @param newValue
	 * @param oldValue
	 * @param index
	 */
	public static void changeTaxRate(InvoiceOriginalFormPlugin formPlugin, IFormView view, Object newValue,
			Object oldValue, int index) {

		Object policyContants = view.getModel().getValue("policycontants");
		if (!StringUtils.isEmpty(formPlugin.getPageCache().get("do_not_change_tax_rate" + index))) {
			return;
		}
		// An empty rate is undone by writing the old value back under the tax-rate flag, so
		// nothing is recalculated.
		if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
			setRowValueWithCache(formPlugin, view, oldValue, index, "do_not_change_tax_rate", "taxrate");
		} else {
			String policycontants = (String) view.getModel().getValue("policycontants");
			// Exempt and non-taxable policy contents allow only a zero rate; any other rate is
			// replaced with "0" in the model, and this call ends.
			if ("免税".equals(policycontants) || "不征税".equals(policycontants)) {
				if (!"0".equals(newValue)) {
					view.showTipNotification("第" + (index + 1) + "行优惠政策是免税，税率只能为0", 3000);
					view.getModel().setValue("taxrate", "0", index);
					return;
				}
			}
			// A zero rate with no policy content and policylogo "0" gets the ordinary zero-rate
			// content. Any non-zero rate clears the content and, when the content read at entry
			// was blank, resets policylogo to "0".
			if ("0".equals(newValue) && StringUtils.isEmpty(policycontants)
					&& "0".equals(view.getModel().getValue("policylogo"))) {
				view.getModel().setValue("policycontants", "普通零税率", index);
			}
			if (!"0".equals(newValue) && StringUtils.isBlank(policyContants)) {
				view.getModel().setValue("policylogo", "0", index);
			}

			if (!"0".equals(newValue)) {
				view.getModel().setValue("policycontants", "", index);
			}

			if (StringUtils.isEmpty(newValue.toString())) {
				view.showTipNotification("第" + (index + 1) + "行税率不能为空", 3000);
				view.getModel().setValue("tax", BigDecimal.ZERO, index);
				return;
			}
			BigDecimal taxRate = new BigDecimal((String) newValue);
			BigDecimal taxAmount = (BigDecimal) view.getModel().getValue("taxamount", index);
			BigDecimal amount = (BigDecimal) view.getModel().getValue("amount", index);
			BigDecimal num = (BigDecimal) view.getModel().getValue("num", index);


			// 含税金额
			if ("1".equals(view.getModel().getValue("hsbz"))) {
				// The tax-inclusive flag decides which total stays fixed: with it, the
				// tax-inclusive amount is kept and split again; without it, the amount is kept and
				// tax is added on top.
				changeTaxRateHS(formPlugin, view, index, taxRate, taxAmount, num);
			} else {
				changeTaxRateBHS(formPlugin, view, index, taxRate, amount, num);
			}
		}
	}

	/**
	 * 不含税情况修改税率
	 * 
	 * @param taxRate
	 * @param amount
	 * @param num
	 */
	private static void changeTaxRateBHS(InvoiceOriginalFormPlugin formPlugin, IFormView view, int index,
			BigDecimal taxRate, BigDecimal amount, BigDecimal num) {

		// Works out the row tax for a new rate while keeping the tax-exclusive amount; the
		// products in this method are not rounded.
		BigDecimal tax;
		// Under differential taxation (isCETaxStyle) with a non-zero amount, a goods row is taxed
		// only on the amount minus the deduction, e.g. (100.00 − 20.00) × 0.13 = 10.40, and the
		// discount row's tax is synced through changeZKTaxBHS.
		if (isCETaxStyle(view) && BigDecimal.ZERO.compareTo(amount) != 0) {
			if (!"1".equals(view.getModel().getValue("rowtype", index))) {
				tax = amount.subtract((BigDecimal) view.getModel().getValue("deduction")).multiply(taxRate);
				OriginalBillPluginZSFSControl.changeZKTaxBHS(formPlugin, view, index, taxRate, tax);
			} else {// 修改折扣行税率
				// A discount row's tax is capped against the row above it. With 13.00 tax above
				// and −120.00 × 0.13 = −15.60 here, the sum is negative, so the tax becomes
				// −13.00.
				BigDecimal bzkTax = (BigDecimal) view.getModel().getValue("tax", index - 1);
				tax = amount.multiply(taxRate);

				// 折扣行税额不能超过被折扣行税额
				if (bzkTax.add(tax).compareTo(BigDecimal.ZERO) < 0) {
					tax = bzkTax.negate();
				}
			}
		} else {
			tax = amount.multiply(taxRate);
		}

		BigDecimal taxAmount = amount.add(tax);

		// Remaining values are updated from the figures computed here, before the tax and the
		// tax-inclusive amount are written.
		updateRowSurplusAndCanCommitAmountNumTax(view, num, amount, tax, index);
		// 税额
		setRowValueWithCache(formPlugin, view, tax, index, "do_not_change_tax", "tax");
		// 含税金额
		setRowValueWithCache(formPlugin, view, taxAmount, index, "do_not_change_tax_amount", "taxamount");
		// 不含税单价
		BigDecimal unitPrice = (BigDecimal) view.getModel().getValue("unitprice", index);
		// 含税单价
		BigDecimal taxUnitPrice = UnitPriceHelper.getTaxUnitPriceByBHS(taxRate, num, taxAmount, unitPrice);
		// The tax-inclusive price comes from UnitPriceHelper using the new total and the existing
		// tax-exclusive price. It is written under its flag so changeTaxUnitPrice does not
		// recompute the amount.
		setRowValueWithCache(formPlugin, view, taxUnitPrice, index, "do_not_change_tax_unit_price", "taxunitprice");

	}

	/**
	 * 含税情况下修改税率
	 * 
	 * @param taxRate
	 * @param taxAmount
	 */
	private static void changeTaxRateHS(InvoiceOriginalFormPlugin formPlugin, IFormView view, int index,
			BigDecimal taxRate, BigDecimal taxAmount, BigDecimal num) {
		// Tax-inclusive rate change: the tax-inclusive amount stays fixed and is split again. For
		// example, 113.00 at 0.13 gives amount 100.00 (113.00 / 1.13 at two decimals) and tax
		// 13.00; in the default branch, tax is the remainder.
		BigDecimal tax;
		BigDecimal amount;

		if (isCETaxStyle(view) && BigDecimal.ZERO.compareTo(taxAmount) != 0) {
			// Under differential taxation, the tax comes from updateDeductionTaxHS, the amount is
			// the remainder, and the discount row is synced through changeZKTaxHS.
			tax = updateDeductionTaxHS(view, index, taxAmount, taxRate);
			amount = taxAmount.subtract(tax);
			OriginalBillPluginZSFSControl.changeZKTaxHS(formPlugin, view, index, taxRate, tax);
		} else {
			amount = taxAmount.divide((BigDecimal.ONE).add(taxRate), 2, RoundingMode.HALF_UP);
			tax = taxAmount.subtract(amount);
		}

		// Amount and tax are written under their flags so changeAmount and changeTaxAdjust stay
		// out of this recalculation.
		setRowValueWithCache(formPlugin, view, amount, index, "do_not_change_amount", "amount");
		setRowValueWithCache(formPlugin, view, tax, index, "do_not_change_tax", "tax");

		// 剩余可用不含税金额
		updateRowSurplusAndCanCommitAmountNumTax(view, num, amount, tax, index);

		// 含税单价
		BigDecimal taxUnitPrice = (BigDecimal) view.getModel().getValue("taxunitprice", index);
		// 不含税单价
		BigDecimal unitPrice = UnitPriceHelper.getUnitPriceByHS(taxRate, num, amount, taxUnitPrice);
		// The tax-exclusive price is derived from the kept tax-inclusive price by UnitPriceHelper.
		setRowValueWithCache(formPlugin, view, unitPrice, index, "do_not_change_unit_price",
				"unitprice");

	}

	/**
	 * 金额（不含税）
	 * 
	 * @param formPlugin
	 * @param view
	 * @param newValue
	 * @param oldValue
	 * @param index
	 */
	public static void changeAmount(InvoiceOriginalFormPlugin formPlugin, IFormView view, Object newValue,
			Object oldValue, int index) {

		if (!StringUtils.isEmpty(formPlugin.getPageCache().get("do_not_change_amount" + index))) {
			return;
		}

		BigDecimal amount = (BigDecimal) newValue;
		// OriginalBillPluginZKItemControl.handleZKItemByChangeAmount sees the edit first; a false
		// result ends it here.
		if (!OriginalBillPluginZKItemControl.handleZKItemByChangeAmount(formPlugin, view, oldValue, index, amount)) {
			return;
		}

		BigDecimal taxRate = new BigDecimal((String) view.getModel().getValue("taxrate", index));

		// The default tax is amount × rate, unrounded; the branches below may replace it.
		BigDecimal tax = amount.multiply(taxRate);
        // Under differential taxation, a goods row whose amount falls below the deduction is
        // refused, and the old amount is restored under the amount flag.
        if (isCETaxStyle(view) && !"1".equals(view.getModel().getValue("rowtype", index)) && amount.compareTo((BigDecimal) view.getModel().getValue("deduction")) < 0) {
            view.showTipNotification("差额征税，不含税金额不能小于扣除额", 3000);
            setRowValueWithCache(formPlugin, view, oldValue, index, "do_not_change_amount", "amount");
            return;
        }
        if (isCETaxStyle(view)) {
            tax = updateDeductionTaxBHS(view, index, taxRate, amount);
            OriginalBillPluginZSFSControl.changeZKTaxBHS(formPlugin, view, index, taxRate, tax);
        }

		Object policyConstant = view.getModel().getValue("policycontants", index);
		// With a reduced taxation style and a policy content that needs special calculation,
		// ReducedHelper's tax replaces any tax set above, including the differential one.
		if (ReducedHelper.isReduced(view.getModel().getValue("taxationstyle"))
				&& ReducedHelper.isSpecialCalc(policyConstant)) {
			tax = ReducedHelper.calcTaxWithoutTax(policyConstant, amount);
		}
		// 含税金额
		BigDecimal taxAmount = amount.add(tax);
		// Tax and the tax-inclusive amount are written under their flags so changeTaxAdjust and
		// changeTaxAmount return at once.
		setRowValueWithCache(formPlugin, view, tax, index, "do_not_change_tax", "tax");
		setRowValueWithCache(formPlugin, view, taxAmount, index, "do_not_change_tax_amount", "taxamount");

		// 不含税单价
		BigDecimal unitPrice = (BigDecimal) view.getModel().getValue("unitprice", index);
		// 数量
		BigDecimal num = (BigDecimal) view.getModel().getValue("num", index);

		// With neither a quantity nor a price there is nothing to derive, so only the remaining
		// values are updated.
		if (MathUtils.isZero(num) && MathUtils.isZero(unitPrice)) {
			updateRowSurplusAndCanCommitAmountNumTax(view, num, amount, tax, index);
			return;
		}
		Object benchMark = view.getModel().getValue("benchmark");
		boolean isAmountMark = "1".equals(benchMark);

		// Benchmark "1" with a quantity, or a price and quantity on a bill not created by
		// push-down, keeps the quantity and recomputes the unit prices. A pushed-down bill keeps
		// the price and recomputes the quantity.
		if ((!MathUtils.isZero(unitPrice) && !MathUtils.isZero(num) && !BotpHelper.isBotpCreateBill(formPlugin))
				|| (isAmountMark && !MathUtils.isZero(num))) {
			// Example: amount 90.00 and tax-inclusive amount 101.70 with quantity 4 give prices
			// 22.50000000 and 25.42500000.
			numAndUnitPriceNotNull(formPlugin, view, index, taxAmount, amount, tax, num);
		} else if (!MathUtils.isZero(unitPrice) && !MathUtils.isZero(num) && BotpHelper.isBotpCreateBill(formPlugin)) {
			botpNumAndUnitPriceNotNull(formPlugin, view, index, taxAmount, amount, tax, false);
		} else {

			// Price zero, quantity known: both prices are derived, e.g. 90.00 / 4 = 22.50000000.
			// Both price flags are held meanwhile so changeUnitPrice and changeTaxUnitPrice do not
			// write back into the amounts.
			if (MathUtils.isZero(unitPrice) && !MathUtils.isZero(num)) {

				formPlugin.getPageCache().put("do_not_change_unit_price" + index, "1");
				formPlugin.getPageCache().put("do_not_change_tax_unit_price" + index, "1");
				unitPrice = amount.divide(num, 8, RoundingMode.HALF_UP);
				view.getModel().setValue("unitprice", unitPrice, index);

				//含税单可以不用处理  直接计算了
				BigDecimal taxUnitPrice = taxAmount.divide(num, 8, RoundingMode.HALF_UP);


				view.getModel().setValue("taxunitprice", taxUnitPrice, index);

				formPlugin.getPageCache().remove("do_not_change_unit_price" + index);
				formPlugin.getPageCache().remove("do_not_change_tax_unit_price" + index);
			}
			// Quantity zero, price known: the quantity is derived at the NUMBER scale (90.00 /
			// 22.5 = 4), and the tax-inclusive price is derived from it. The tax-exclusive price
			// is kept, and the quantity and tax-inclusive price flags are held meanwhile.
			if (!MathUtils.isZero(unitPrice) && MathUtils.isZero(num)) {
				formPlugin.getPageCache().put("do_not_change_num" + index, "1");
				formPlugin.getPageCache().put("do_not_change_tax_unit_price" + index, "1");
				num = amount.divide(unitPrice, DecimalPlaceEnum.NUMBER.getCode(), RoundingMode.HALF_UP);
				view.getModel().setValue("num", num, index);

				//含税单可以不用处理  直接计算了
				BigDecimal taxUnitPrice = taxAmount.divide(num, 8, RoundingMode.HALF_UP);


				view.getModel().setValue("taxunitprice", taxUnitPrice, index);

				formPlugin.getPageCache().remove("do_not_change_num" + index);
				formPlugin.getPageCache().remove("do_not_change_tax_unit_price" + index);
			}
			// Both fall-through cases end by updating remaining values with the possibly derived
			// quantity.
			updateRowSurplusAndCanCommitAmountNumTax(view, num, amount, tax, index);
		}

	}

	/**
	 * 含税额
	 * 
	 * @param formPlugin
	 * @param view
	 * @param newValue
	 * @param oldValue
	 * @param index
	 */
	public static void changeTaxAmount(InvoiceOriginalFormPlugin formPlugin, IFormView view, Object newValue,
			Object oldValue, int index) {
		if (!StringUtils.isEmpty(formPlugin.getPageCache().get("do_not_change_tax_amount" + index))) {
			return;
		}
		BigDecimal taxAmount = (BigDecimal) newValue;

		// OriginalBillPluginZKItemControl.handleZKItemByChangeTaxAmount sees the edit first; a
		// false result ends it here.
		if (!OriginalBillPluginZKItemControl.handleZKItemByChangeTaxAmount(formPlugin, view, oldValue, index,
				taxAmount)) {
			return;
		}
        // Under differential taxation, a goods row's tax-inclusive amount below the deduction is
        // refused and restored under its flag.
        if (isCETaxStyle(view) && !"1".equals(view.getModel().getValue("rowtype", index)) && taxAmount.compareTo((BigDecimal) view.getModel().getValue("deduction")) < 0) {
            view.showTipNotification("差额征税，含税金额不能小于扣除额", 3000);
            setRowValueWithCache(formPlugin, view, oldValue, index, "do_not_change_tax_amount", "taxamount");
            return;
        }
		// 税率
		BigDecimal taxRate = new BigDecimal((String) view.getModel().getValue("taxrate", index));
        Object policyContants = view.getModel().getValue("policycontants");
		BigDecimal amount;
		BigDecimal tax;
        // Tax is split out of the fixed tax-inclusive amount by one of three rules. Unlike
        // changeAmount, the reduced-rate rule applies only when differential taxation is off. By
        // default, 226.00 at 0.13 gives amount 200.00 and tax 26.00.
        if (isCETaxStyle(view)) {
            tax = updateDeductionTaxHS(view, index, taxAmount, taxRate);
            amount = taxAmount.subtract(tax);
			OriginalBillPluginZSFSControl.changeZKTaxHS(formPlugin, view, index, taxRate, tax);
        } else if (ReducedHelper.isReduced(view.getModel().getValue("taxationstyle"))
                && ReducedHelper.isSpecialCalc(policyContants)) {
            tax = ReducedHelper.calcTaxWithTax(policyContants, taxAmount);
            amount = taxAmount.subtract(tax);
        } else {
            amount = taxAmount.divide((BigDecimal.ONE).add(taxRate), 2, RoundingMode.HALF_UP);
			tax = taxAmount.subtract(amount);
		}
		// 设置不含税和税额
		setRowValueWithCache(formPlugin, view, amount, index, "do_not_change_amount", "amount");
		setRowValueWithCache(formPlugin, view, tax, index, "do_not_change_tax", "tax");

		// 含税单价
		BigDecimal taxUnitPrice = (BigDecimal) view.getModel().getValue("taxunitprice", index);
		// 数量
		BigDecimal num = (BigDecimal) view.getModel().getValue("num", index);

		// 数量和含税单价都为0，则更新剩余可开票数量,未开票含税额/不含税金额和税额
		if (MathUtils.isZero(num) && MathUtils.isZero(taxUnitPrice)) {
			updateRowSurplusAndCanCommitAmountNumTax(view, num, amount, tax, index);
			return;
		}
		Object benchMark = view.getModel().getValue("benchmark");
		boolean isAmountMark = "1".equals(benchMark);

		if ((!MathUtils.isZero(taxUnitPrice) && !MathUtils.isZero(num) && !BotpHelper.isBotpCreateBill(formPlugin))
				|| (isAmountMark && !MathUtils.isZero(num))) {
			numAndUnitPriceNotNull(formPlugin, view, index, taxAmount, amount, tax, num);

		} else if (!MathUtils.isZero(taxUnitPrice) && !MathUtils.isZero(num) && BotpHelper.isBotpCreateBill(formPlugin)) {
			// On a bill created by push-down, the quantity is recomputed from the tax-inclusive
			// amount and price, and the prices are left as they are.
			botpNumAndUnitPriceNotNull(formPlugin, view, index, taxAmount, amount, tax, true);

		} else {

			// Tax-inclusive price zero with a quantity: 113.00 over quantity 10 gives 11.30000000,
			// and the tax-exclusive price comes from UnitPriceHelper, both written while the price
			// flags are held.
			if (MathUtils.isZero(taxUnitPrice) && !MathUtils.isZero(num)) {

				formPlugin.getPageCache().put("do_not_change_unit_price" + index, "1");
				formPlugin.getPageCache().put("do_not_change_tax_unit_price" + index, "1");
				taxUnitPrice = taxAmount.divide(num, 8, RoundingMode.HALF_UP);
				view.getModel().setValue("taxunitprice", taxUnitPrice, index);
				BigDecimal unitPrice = UnitPriceHelper.getUnitPriceByHS(taxRate, num, amount, taxUnitPrice);
				view.getModel().setValue("unitprice", unitPrice, index);

				formPlugin.getPageCache().remove("do_not_change_unit_price" + index);
				formPlugin.getPageCache().remove("do_not_change_tax_unit_price" + index);

			}

			// Quantity zero with a tax-inclusive price: the quantity is 113.00 / 11.3 = 10 at the
			// NUMBER scale, then the tax-exclusive price is amount / quantity, e.g. 100.00 / 10 =
			// 10.00000000.
			if (!MathUtils.isZero(taxUnitPrice) && MathUtils.isZero(num)) {
				formPlugin.getPageCache().put("do_not_change_num" + index, "1");
				formPlugin.getPageCache().put("do_not_change_unit_price" + index, "1");
				num = taxAmount.divide(taxUnitPrice, DecimalPlaceEnum.NUMBER.getCode(), RoundingMode.HALF_UP);
				view.getModel().setValue("num", num, index);
				BigDecimal unitPrice = amount.divide(num, 8, RoundingMode.HALF_UP);
				view.getModel().setValue("unitprice", unitPrice, index);
				formPlugin.getPageCache().remove("do_not_change_num" + index);
				formPlugin.getPageCache().remove("do_not_change_unit_price" + index);

			}

			updateRowSurplusAndCanCommitAmountNumTax(view, num, amount, tax, index);

		}

	}

	/**
	 * 下推生成的单据修改金额后，按金额和单价重算数量
	 */
	private static void botpNumAndUnitPriceNotNull(InvoiceOriginalFormPlugin formPlugin, IFormView view, int index,
			BigDecimal taxAmount, BigDecimal amount, BigDecimal tax, boolean isContainTax) {

		// 不含税单价
		IDataModel model = formPlugin.getView().getModel();
		// Keeps the prices and moves the quantity at eight decimals. Tax-exclusive edits divide
		// the amount by the unit price; tax-inclusive edits replace that with tax-inclusive amount
		// over tax-inclusive price, e.g. 101.70 / 25.425 = 4.00000000. Both prices are read
		// without a row index.
		BigDecimal unitPrice = (BigDecimal) model.getValue("unitprice");
		// 含税单价
		BigDecimal taxUnitPrice = (BigDecimal) model.getValue("taxunitprice");
		BigDecimal num = amount.divide(unitPrice, 8, RoundingMode.HALF_UP);
		if (isContainTax) {
			num = taxAmount.divide(taxUnitPrice, 8, RoundingMode.HALF_UP);
			// The edited total is written back again under its own flag; the caller has already
			// written the other total.
			setRowValueWithCache(formPlugin, view, taxAmount, index, "do_not_change_tax_amount", "taxamount");
		} else {
			setRowValueWithCache(formPlugin, view, amount, index, "do_not_change_amount", "amount");
		}
		// combineamount is set to the tax-inclusive amount with a plain setValue.
		view.getModel().setValue("combineamount", taxAmount, index);
		setRowValueWithCache(formPlugin, view, num, index, "do_not_change_num", "num");
		updateRowSurplusAndCanCommitAmountNumTax(view, num, amount, tax, index);
	}

	/**
	 * 按金额和数量重算单价
	 * 
	 * @param formPlugin
	 * @param view
	 * @param index
	 * @param taxAmount
	 * @param amount
	 * @param tax
	 * @param num
	 */
	private static void numAndUnitPriceNotNull(InvoiceOriginalFormPlugin formPlugin, IFormView view, int index,
			BigDecimal taxAmount, BigDecimal amount, BigDecimal tax, BigDecimal num) {

		// Both prices keep eight decimals and are written under their flags so changeUnitPrice and
		// changeTaxUnitPrice do not derive the quantity or the amount again.
		BigDecimal unitPrice;
		BigDecimal taxUnitPriceNew;
		// Divides by num. The callers only reach this with a non-zero quantity.
		unitPrice = amount.divide(num, 8, RoundingMode.HALF_UP);
		taxUnitPriceNew = taxAmount.divide(num, 8, RoundingMode.HALF_UP);
		setRowValueWithCache(formPlugin, view, unitPrice, index, "do_not_change_unit_price",
				"unitprice");
		setRowValueWithCache(formPlugin, view, taxUnitPriceNew, index, "do_not_change_tax_unit_price", "taxunitprice");

		updateRowSurplusAndCanCommitAmountNumTax(view, num, amount, tax, index);
	}

	/**
	 * 优惠政策
	 * 
	 * @param formPlugin
	 * @param view
	 * @param newValue
	 * @param oldValue
	 * @param index
	 */
	public static void changeYHZC(InvoiceOriginalFormPlugin formPlugin, IFormView view, Object newValue, Object oldValue,
			int index) {
		if (!StringUtils.isEmpty(formPlugin.getPageCache().get("do_not_change_yhzc" + index))) {
			return;
		}

		// An empty policy flag is replaced with the old value, and nothing else changes.
		if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
			view.getModel().setValue("policylogo", oldValue, index);
		} else {
			// Policy flag "1" opens the content field for input and clears it. Any other value
			// locks the field and fills in ordinary zero-rate content when the rate read here,
			// without a row index, is "0".
			if ("1".equals(newValue)) {
				ViewUtil.setEntryRowEnable(view, "policycontants", true, index);
				view.getModel().setValue("policycontants", "", index);
			} else {
				ViewUtil.setEntryRowEnable(view, "policycontants", false, index);
				if ("0".equals(view.getModel().getValue("taxrate"))) {
					view.getModel().setValue("policycontants", "普通零税率", index);
				} else {
					view.getModel().setValue("policycontants", "", index);
				}
			}
			DynamicObjectCollection items = view.getModel().getEntryEntity("sim_original_bill_item");
			// The last row stops here. Otherwise, a discount row directly below copies the flag,
			// is locked on both policy fields, and gets the same content rule.
			if (index + 1 == items.getRowCount()) {
				return;
			}
			Object nextRowType = view.getModel().getValue("rowtype", index + 1);
			if ("1".equals(nextRowType)) {
				view.getModel().setValue("policylogo", newValue, index + 1);
				ViewUtil.setEntryRowEnable(view, "policycontants", false, index + 1);
				ViewUtil.setEntryRowEnable(view, "policylogo", false, index + 1);
				if (!"1".equals(newValue)) {
					if ("0".equals(view.getModel().getValue("taxrate"))) {
						view.getModel().setValue("policycontants", "普通零税率", index + 1);
					} else {
						view.getModel().setValue("policycontants", "", index + 1);
					}
				} else {
					view.getModel().setValue("policycontants", "", index + 1);
				}
			}
		}
	}

	/**
	 * 优惠政策内容
	 * 
	 * @param formPlugin
	 * @param view
	 * @param newValue
	 * @param oldValue
	 * @param index
	 */
	public static void changeYHZCNR(InvoiceOriginalFormPlugin formPlugin, IFormView view, Object newValue,
			Object oldValue, int index) {

		if (!StringUtils.isEmpty(formPlugin.getPageCache().get("do_not_change_yhzcnr" + index))) {
			return;
		}
		// With policy flag "1", the ordinary zero-rate content is refused and the old content
		// restored.
		if ("1".equals(view.getModel().getValue("policylogo")) && "普通零税率".equals(newValue)) {
			view.getModel().setValue("policycontants", oldValue, index);
			return;
		}
		if ("免税".equals(newValue) || "不征税".equals(newValue)) {// 将下面折扣行的优惠政策内容改为免税
			view.getModel().setValue("taxrate", "0", index);// 将税率改为0
			// A discount row below inherits the content, rate 0, tax 0 and remaining tax 0. Its
			// tax-inclusive amount is set equal to its amount, since it carries no tax.
			DynamicObjectCollection items = view.getModel().getEntryEntity("sim_original_bill_item");
			if (index + 1 < items.getRowCount()) {
				Object nextRowType = view.getModel().getValue("rowtype", index + 1);
				if ("1".equals(nextRowType)) {
					int nextIndex = index + 1;
					view.getModel().setValue("policycontants", newValue, nextIndex);
					view.getModel().setValue("taxrate", "0", nextIndex);
					view.getModel().setValue("tax", "0", nextIndex);
					view.getModel().setValue("remainvalidtax", "0", nextIndex);
					formPlugin.getPageCache().put("do_not_change_tax_amount" + index, "1");
					view.getModel().setValue("taxamount", view.getModel().getValue("amount", nextIndex), nextIndex);
					formPlugin.getPageCache().remove("do_not_change_tax_amount" + index);
				}
			}

		}

	}

	/**
	 * 修改特殊类型
	 * 
	 * @param formPlugin
	 */
	public static void changeSpecialType(AbstractFormPlugin formPlugin) {
		// Special type "02" locks taxationstyle and uses the purchase caption; any other type
		// unlocks it and uses the normal caption. Both cases reset taxationstyle to "0".
		IFormView view = formPlugin.getView();
		Object specialType = view.getModel().getValue("specialtype");
		if ("02".equals(specialType)) {
			view.setEnable(false, "taxationstyle");
			view.getModel().setValue("taxationstyle", "0");
			OriginalBillPluginAddControl.setPurchaseInvoiceCaption(formPlugin, formPlugin.getView());

		} else {
			view.setEnable(true, "taxationstyle");
			view.getModel().setValue("taxationstyle", "0");
			OriginalBillPluginAddControl.setNormalInvoiceCaption(formPlugin, formPlugin.getView());
		}
	}

	/**
	 * 开启税额微调时修改税额，同步修改金额
	 * 
	 * @param formPlugin
	 * @param view
	 * @param newValue
	 * @param oldValue
	 * @param index
	 */
	public static void changeTaxAdjust(InvoiceOriginalFormPlugin formPlugin, IFormView view, Object newValue,
			Object oldValue, int index) {
		// Works only when this row's tax flag is absent and the header taxadjust switch is on.
		// Otherwise the else branch drops the cached baseline, but only when the current request
		// differs from the one recorded below.
		if (StringUtils.isEmpty(formPlugin.getPageCache().get("do_not_change_tax" + index))
				&& (boolean) view.getModel().getValue("taxadjust")) {


			// The request id recorded here is what the else branch compares against before
			// clearing the baseline.
			String requestId = RequestContext.get().getRequestId();
			formPlugin.getPageCache().put("taxRequestId", requestId);




			String oldAmountCache = formPlugin.getPageCache().get("oldAmountCache");
			String oldTaxCache = formPlugin.getPageCache().get("oldTaxCache");
			BigDecimal taxNewValue = (BigDecimal) newValue;//当前输入修改本行税额
			BigDecimal taxOldValue = (BigDecimal) oldValue;//输入前原税额
			BigDecimal taxAmount = (BigDecimal) view.getModel().getValue("taxamount", index);
			String taxRate = view.getModel().getValue("taxrate", index).toString();

			// standardTax is the tax TaxCalcUtil derives from the row's tax-inclusive amount and
			// rate at two decimals; the entered tax may differ from it by at most the cached
			// itemsMaxTaxDiff.
			BigDecimal standardTax = TaxCalcUtil.calTax(taxAmount, BigDecimal.ZERO, taxRate, true, 2);
			BigDecimal oldAmount = (BigDecimal) formPlugin.getView().getModel().getValue("amount");

			// 缓存首次修改前的税额与不含税金额，已有缓存则沿用
			if (StringUtils.isBlank(oldTaxCache) || StringUtils.isBlank(oldAmountCache)) {
				formPlugin.getPageCache().put("oldTaxCache", taxOldValue.toPlainString());
				formPlugin.getPageCache().put("oldAmountCache", oldAmount.toPlainString());
			} else {
				taxOldValue = new BigDecimal(formPlugin.getPageCache().get("oldTaxCache"));
				oldAmount = new BigDecimal(formPlugin.getPageCache().get("oldAmountCache"));
			}

			String itemsMaxTaxDiff = formPlugin.getPageCache().get("itemsMaxTaxDiff");
			// itemsMaxTaxDiff must already be in the page cache as a decimal string; an absent
			// value makes the BigDecimal constructor throw.
			BigDecimal diff = new BigDecimal(itemsMaxTaxDiff);

			// Example: standard tax 13.00, entered 13.03 and an allowed difference of 0.02 give
			// |13.03 − 13.00| = 0.03, which exceeds the limit, so the old tax is restored and an
			// error shown.
			BigDecimal subtractABS = taxNewValue.subtract(standardTax).abs().setScale(2, RoundingMode.HALF_UP);

			if (subtractABS.compareTo(diff) > 0) {
				setRowValueWithCache(formPlugin, view, oldValue, index, "do_not_change_tax", "tax");
				view.showErrorNotification("开启税额微调时，税额调整后尾差不能超过±" + diff.abs() + "，原税额为"
						+ taxOldValue.setScale(2, RoundingMode.HALF_UP) + "，请重新修改!");
				return;
			}
			BigDecimal taxSub = standardTax.subtract(taxNewValue);

			BigDecimal num = (BigDecimal) formPlugin.getView().getModel().getValue("num");
			BigDecimal unitprice = (BigDecimal) formPlugin.getView().getModel().getValue("unitprice");
			// With a positive quantity and price, the adjusted amount oldAmount + (standard − new)
			// must stay within 0.01 of quantity × price. For example, 3 × 33.333 = 100.00 and
			// 100.00 + (13.00 − 13.01) = 99.99 differ by exactly 0.01, which passes.
			if (num.compareTo(BigDecimal.ZERO) > 0 && unitprice.compareTo(BigDecimal.ZERO) > 0) {
				BigDecimal unitAmount = num.multiply(unitprice).setScale(2, RoundingMode.HALF_UP);
				if (oldAmount.add(taxSub).subtract(unitAmount).abs().compareTo(new BigDecimal("0.01")) > 0) {
					BigDecimal oriTax = unitAmount
							.multiply(new BigDecimal(view.getModel().getValue("taxrate", index).toString()))
							.setScale(2, RoundingMode.HALF_UP);
					setRowValueWithCache(formPlugin, view, oldValue, index, "do_not_change_tax", "tax");
					view.showErrorNotification("开启税额微调时，明细不含税金额误差超过±0.01，数量和不含税单价所得的不含税金额为" + unitAmount + "，税额为"
							+ oriTax + "，请重新修改!");
					return;
				}
			}
			view.getModel().setValue("remainvalidtax", newValue, index);// 未开票税额

			// 按税额调整差值回算不含税金额
			BigDecimal newAmount = oldAmount.add(taxSub).add(taxOldValue.subtract(standardTax));
			// The amount computed just above reduces to oldAmount + oldTax − newTax, so amount
			// plus tax stays at the cached baseline total, e.g. 100.00 + 13.00 − 13.01 = 99.99.
			setRowValueWithCache(formPlugin, view, newAmount, index, "do_not_change_amount", "amount");// 不含税金额

			if (view.getModel().getValue("hsbz").equals("0")) {// 不含税时同步未开票金额
				view.getModel().setValue("remainvalidamount", newAmount, index);
			}
			// A "DIFF" key plus the bill number is set to "0", and a client callback named
			// updateBillTotalAmount is requested.
			formPlugin.getPageCache().put("DIFF" + view.getModel().getValue("billno"), "0");
			formPlugin.getView().addClientCallBack("updateBillTotalAmount", 100);
		} else {
			if (RequestContext.get().getRequestId() != null && !RequestContext.get().getRequestId()
					.equals(formPlugin.getPageCache().get("taxRequestId"))) {
				formPlugin.getPageCache().remove("oldAmountCache");
				formPlugin.getPageCache().remove("oldTaxCache");
			}
		}

	}

	public static void changeProductType(AbstractFormPlugin formPlugin) {
		DynamicObjectCollection entryEntity = formPlugin.getView().getModel().getEntryEntity("sim_original_bill_item");
		// With rows present and no "unChange" key in the page cache, the switch waits for the
		// CLEAR_BILL_ITEM confirmation instead of refreshing the selector columns now.
		if (entryEntity.size() > 0 && StringUtils.isBlank(formPlugin.getPageCache().get("unChange"))) {
			ViewUtil.openConfirm(CLEAR_BILL_ITEM, "商品明细切换，将清明细信息，是否确定切换", formPlugin, "取消", "确定");
			return;
		}
		changedRefreshItem(formPlugin);

	}

	/**
	 * Passes the three selector fields to ViewUtil.refreshItem with the one chosen by producttype:
	 * "1" goodsid, "2" materielfield, "3" expenseitem. Any other value refreshes nothing.
	 */
	public static void changedRefreshItem(AbstractFormPlugin formPlugin) {
		final ArrayList<String> fields = Lists.newArrayList("expenseitem", "materielfield", "goodsid");
		IFormView view = formPlugin.getView();
		final Object productType = view.getModel().getValue("producttype");
		if ("1".equals(productType)) {
			ViewUtil.refreshItem(fields, Lists.newArrayList("goodsid"), view);
		} else if ("2".equals(productType)) {
			ViewUtil.refreshItem(fields, Lists.newArrayList("materielfield"), view);
		} else if ("3".equals(productType)) {
			ViewUtil.refreshItem(fields, Lists.newArrayList("expenseitem"), view);
		}
	}

	/**
	 * 根据货物行性质初始化明细
	 * 
	 * @param productType
	 * @param view
	 */
	public static void initItemByProductType(Object productType, IFormView view) {
		// Unlike changedRefreshItem, an unknown or blank type falls back to goodsid through
		// getSelectField, and a blank producttype is then stored as "1" to match.
		final ArrayList<String> fields = Lists.newArrayList("expenseitem", "materielfield", "goodsid");
		String showField = getSelectField(productType);
		ViewUtil.refreshItem(fields, Lists.newArrayList(showField), view);
		if (StringUtils.isBlank(view.getModel().getValue("producttype"))) {
			view.getModel().setValue("producttype", "1");
		}

	}

	private static String getSelectField(Object productType) {
		if ("1".equals(productType)) {
			return "goodsid";
		} else if ("2".equals(productType)) {
			return "materielfield";
		} else if ("3".equals(productType)) {
			return "expenseitem";
		}
		return "goodsid";
	}

	/**
	 * Copies the picked material's name into goodsname; the row must hold a material, since
	 * getString is called on it directly.
	 */
	public static void afterF7Materiel(int selectRow, IFormView view) {

		DynamicObject material = (DynamicObject) view.getModel().getValue("materielfield", selectRow);
		view.getModel().setValue("goodsname", material.getString("name"), selectRow);

	}

	/**
	 * 选择费用项目后带出商品名称
	 * 
	 * @param selectRow
	 * @param view
	 */
	public static void afterF7ExpenseItem(int selectRow, IFormView view) {

		DynamicObject expenseItem = (DynamicObject) view.getModel().getValue("expenseitem", selectRow);
		view.getModel().setValue("goodsname", expenseItem.getString("name"), selectRow);
	}

	public static void changeFromAmount(InvoiceOriginalFormPlugin invoiceOriginalFormPlugin, IFormView view,
			Object newValue, Object oldValue, int editIndex) {

		// Rebuilds a row from an edited foreign tax-exclusive amount. Foreign tax is computed at
		// the currency precision (100.00 at 0.13 gives 13.00 and 113.00), while the local amount
		// comes from CurrencyHelper.calToAmount with tax at two decimals.
		BigDecimal taxRate = new BigDecimal((String) view.getModel().getValue("taxrate", editIndex));
		BigDecimal fromAmount = (BigDecimal) newValue;
		IDataModel model = view.getModel();
		// 原币币种
		DynamicObject fromCurr = (DynamicObject) model.getValue("fromcurr");
		if (null == fromCurr) {
			throw new KDBizException("原币汇率必填");
		}
		// 币种精度
		int amtPrecision = fromCurr.getInt("amtprecision");

		BigDecimal fromTax = fromAmount.multiply(taxRate).setScale(amtPrecision, RoundingMode.HALF_UP);
		BigDecimal fromTaxAmount = fromAmount.add(fromTax);

		// 汇率
		BigDecimal exRate = (BigDecimal) model.getValue("exrate");
		// 报价
		String quotation = (String) model.getValue("quotation");
		// 本位币不含税
		BigDecimal newAmount = CurrencyHelper.calToAmount(quotation, exRate, fromAmount);
		BigDecimal newTax = newAmount.multiply(taxRate).setScale(2, RoundingMode.HALF_UP);
		BigDecimal newTaxAmount = newAmount.add(newTax);

		BigDecimal num = (BigDecimal) model.getValue("num");
		BigDecimal newTaxUnitPrice = BigDecimal.ZERO;
		BigDecimal newPrice = BigDecimal.ZERO;

		BigDecimal fromPrice = (BigDecimal) model.getValue("fromprice", editIndex);

		// The sign check comes after the arithmetic but before any write; zero, or a sign against
		// billproperties, restores the old foreign amount and stops.
		if (!checkBillProperty(fromAmount, view, oldValue, "fromamount", editIndex)) {
			view.showTipNotification("修改值与单据性质不符");
			return;
		}

		Object benchMark = model.getValue("benchmark");
		String cacheKey = "not_property_change" + view.getPageId();
		view.getPageCache().put(cacheKey, cacheKey);

		// Unless benchmark is "1", a foreign price fixes the quantity, e.g. 100.00 / 8 =
		// 12.50000000, written to num, combinenum and remainvalidnum while the page key is held.
		if (MathUtils.isNotZero(fromPrice) && !"1".equals(benchMark)) {
			num = fromAmount.divide(fromPrice, 8, RoundingMode.HALF_UP);

			model.setValue("num", num, editIndex);
			model.setValue("combinenum", num, editIndex);
			model.setValue("remainvalidnum", num, editIndex);
		}

		// Local prices are each total over the quantity at eight decimals; a zero quantity leaves
		// both at zero.
		if (MathUtils.isNotZero(num)) {
			newTaxUnitPrice = newTaxAmount.divide(num, 8, RoundingMode.HALF_UP);
			newPrice = newAmount.divide(num, 8, RoundingMode.HALF_UP);
		}

		model.setValue("amount", newAmount, editIndex);
		model.setValue("taxamount", newTaxAmount, editIndex);
		model.setValue("unitprice", newPrice, editIndex);
		model.setValue("taxunitprice", newTaxUnitPrice, editIndex);
		model.setValue("fromtaxamount", fromTaxAmount, editIndex);
		model.setValue("fromtax", fromTax, editIndex);
		model.setValue("tax", newTax, editIndex);
		model.setValue("remainvalidtax", newTax, editIndex);
		model.setValue("remainvalidamount", newAmount, editIndex);
		model.setValue("combinelocalamount", newTaxAmount, editIndex);
		model.setValue("combineamount", fromTaxAmount, editIndex);
		// With benchmark "1", the foreign prices are set to the foreign totals, written without a
		// row index.
		if ("1".equals(benchMark)) {
			model.setValue("fromprice", fromAmount);
			model.setValue("fromtaxprice", fromTaxAmount);

		}
		countHeadAmount(model);
		view.getPageCache().remove(cacheKey);
	}

	/**
	 * 作用：检查修改值与单据性质是否相符，不符则还原旧值并返回false
	 * 
	 * @param fromAmount
	 * @param view
	 * @param oldValue
	 * @param key
	 * @param editIndex
	 * @return
	 */

	private static boolean checkBillProperty(BigDecimal fromAmount, IFormView view, Object oldValue, String key,
			int editIndex) {
		// Zero, a negative value on a "1" bill, or a positive value on a "-1" bill fail. The
		// exception is caught at once and only selects the rollback, which writes the old value
		// between OriginalBillHelper.noReact and react.
		Object billPropertie = view.getModel().getValue("billproperties");
		try {
			if (MathUtils.isZero(fromAmount)) {
				throw new KDBizException("修改值与单据性质不符");
			}

			if (BigDecimalUtil.lessZero(fromAmount) && "1".equals(billPropertie)) {
				throw new KDBizException("修改值与单据性质不符");
			}

			if (BigDecimalUtil.greaterZero(fromAmount) && "-1".equals(billPropertie)) {
				throw new KDBizException("修改值与单据性质不符");
			}
		} catch (KDBizException e) {
			OriginalBillHelper.noReact(view);
			view.getModel().setValue(key, oldValue, editIndex);
			OriginalBillHelper.react(view);
			return false;
		}
		return true;
	}

	public static void changeFromTaxAmount(IFormView view, Object newValue, Object oldValue, int editIndex) {
		// Tax-inclusive counterpart of changeFromAmount. The foreign total is split at the
		// currency precision (113.00 at 0.13 gives fromAmount 100.00 and fromTax 13.00), and the
		// local total is converted and split the same way at two decimals.
		BigDecimal taxRate = new BigDecimal((String) view.getModel().getValue("taxrate", editIndex));
		BigDecimal fromTaxAmount = (BigDecimal) newValue;
		IDataModel model = view.getModel();
		// 原币币种
		DynamicObject fromCurr = (DynamicObject) model.getValue("fromcurr");
		if (null == fromCurr) {
			throw new KDBizException("原币汇率必填");
		}

		// 币种精度
		int amtPrecision = fromCurr.getInt("amtprecision");

		BigDecimal fromAmount = fromTaxAmount
				.multiply(BigDecimal.ONE.divide(BigDecimal.ONE.add(taxRate), 20, RoundingMode.HALF_UP))
				.setScale(amtPrecision, RoundingMode.HALF_UP);
		BigDecimal fromTax = fromTaxAmount.subtract(fromAmount);

		// 汇率
		BigDecimal exRate = (BigDecimal) model.getValue("exrate");
		// 报价
		String quotation = (String) model.getValue("quotation");

		BigDecimal newTaxAmount = CurrencyHelper.calToAmount(quotation, exRate, fromTaxAmount);
		BigDecimal newAmount = newTaxAmount
				.multiply(BigDecimal.ONE.divide(BigDecimal.ONE.add(taxRate), 20, RoundingMode.HALF_UP))
				.setScale(2, RoundingMode.HALF_UP);
		BigDecimal newTax = newTaxAmount.subtract(newAmount);

		BigDecimal num = (BigDecimal) model.getValue("num", editIndex);
		BigDecimal fromTaxPrice = (BigDecimal) model.getValue("fromtaxprice", editIndex);
		BigDecimal newTaxUnitPrice = BigDecimal.ZERO;
		// The sign check is given the derived foreign amount, which has the input's sign whenever
		// 1 + rate is positive; on failure it restores the fromtaxamount field.
		if (!checkBillProperty(fromAmount, view, oldValue, "fromtaxamount", editIndex)) {
			view.showTipNotification("修改值与单据性质不符");
			return;
		}

		Object benchMark = model.getValue("benchmark");
		String cacheKey = "not_property_change" + view.getPageId();
		view.getPageCache().put(cacheKey, cacheKey);
		// Unless benchmark is "1", the quantity follows the foreign tax-inclusive price, e.g.
		// 113.00 / 11.3 = 10.00000000.
		if (MathUtils.isNotZero(fromTaxPrice) && !"1".equals(benchMark)) {
			num = fromTaxAmount.divide(fromTaxPrice, 8, RoundingMode.HALF_UP);

			model.setValue("num", num, editIndex);
			model.setValue("combinenum", num, editIndex);
			model.setValue("remainvalidnum", num, editIndex);
		}
		BigDecimal newPrice = BigDecimal.ZERO;
		if (MathUtils.isNotZero(num)) {
			newTaxUnitPrice = newTaxAmount.divide(num, 8, RoundingMode.HALF_UP);
			newPrice = newAmount.divide(num, 8, RoundingMode.HALF_UP);
		}

		view.getPageCache().put(cacheKey, cacheKey);
		model.setValue("amount", newAmount, editIndex);
		model.setValue("taxamount", newTaxAmount, editIndex);
		model.setValue("unitprice", newPrice, editIndex);
		model.setValue("taxunitprice", newTaxUnitPrice, editIndex);
		model.setValue("fromamount", fromAmount, editIndex);
		model.setValue("fromtax", fromTax, editIndex);
		model.setValue("remainvalidtax", newTax, editIndex);
		model.setValue("tax", newTax, editIndex);
		model.setValue("remainvalidamount", newTaxAmount, editIndex);
		model.setValue("combinelocalamount", newTaxAmount, editIndex);
		model.setValue("combineamount", fromTaxAmount, editIndex);
		if ("1".equals(benchMark)) {
			model.setValue("fromprice", fromAmount);
			model.setValue("fromtaxprice", fromTaxAmount);

		}
		countHeadAmount(model);
		view.getPageCache().remove(cacheKey);
	}

	/**
	 * 作用：统计修改校验原币后更新表头金额
	 * 
	 * @param model
	 */
	public static void countHeadAmount(IDataModel model) {
		// Sums local amount and tax and foreign amount and tax over every row. For example, rows
		// of 100.00 + 13.00 and 50.00 + 6.50 give invoiceamount 150.00, totaltax 19.50 and
		// totalamount 169.50; an empty entry sets every total to zero.
		DynamicObjectCollection itemList = model
				.getEntryEntity("sim_original_bill_item");
		BigDecimal totalFromAmount = BigDecimal.ZERO;
		BigDecimal totalFromTax = BigDecimal.ZERO;
		BigDecimal invoiceAmount = BigDecimal.ZERO;
		BigDecimal totalTax = BigDecimal.ZERO;
		for (final DynamicObject item : itemList) {
			final BigDecimal amount = item.getBigDecimal("amount");
			final BigDecimal tax = item.getBigDecimal("tax");
			final BigDecimal fromAmount = item.getBigDecimal("fromamount");
			final BigDecimal fromTax = item.getBigDecimal("fromtax");
			totalTax = totalTax.add(tax);
			invoiceAmount = invoiceAmount.add(amount);
			totalFromAmount = totalFromAmount.add(fromAmount);
			totalFromTax = totalFromTax.add(fromTax);
		}

		final BigDecimal totalAmount = totalTax.add(invoiceAmount);
		final BigDecimal totalFromTaxAmount = totalFromAmount.add(totalFromTax);
		model.setValue("foreigninvoiceamount", totalFromAmount);
		model.setValue("foreigntax", totalFromTax);
		model.setValue("foreigntotalamount", totalFromTaxAmount);
		model.setValue("totalamount", totalAmount);
		// oldtotalamount and the surplus fields are reset to the fresh totals as well.
		model.setValue("oldtotalamount", totalAmount);

		model.setValue("totaltax", totalTax);
		model.setValue("invoiceamount", invoiceAmount);

		model.setValue("surplustax", totalTax);
		model.setValue("surplusamount", invoiceAmount);

	}

	/**
	 * 校验是否受赠品行限制
	 * 
	 * @param invoiceOriginalFormPlugin
	 * @param view
	 * @param newValue
	 * @param editIndex
	 * @return
	 */
	public static boolean changeFromGift(InvoiceOriginalFormPlugin invoiceOriginalFormPlugin, IFormView view,
			Object newValue, Object oldValue, int editIndex) {

		// Clearing the gift flag is always accepted. Setting it is refused on a discount row and
		// on the row directly above a discount row, and accepted on the last row. A refusal writes
		// the old value back via rockBackGift, then the thrown message becomes a two-second tip
		// and the method returns false.
		try {
			DynamicObjectCollection items = view.getModel().getEntryEntity("sim_original_bill_item");
			DynamicObject editItem = items.get(editIndex);

			if (!(boolean) newValue) {
				return true;
			}

			if ("1".equals(editItem.getString("rowtype"))) {
				rockBackGift(view, oldValue);
				throw new KDBizException("折扣行不能是赠品行");
			}

			int nextIndex = editIndex + 1;
			if (items.getRowCount() == nextIndex) {
				return true;
			}

			DynamicObject nextItem = items.get(nextIndex);
			if ("1".equals(nextItem.getString("rowtype"))) {
				rockBackGift(view, oldValue);
				throw new KDBizException("折扣行上面一行不能是赠品行");
			}
		} catch (KDBizException e) {
			view.showTipNotification(e.getMessage(), 2000);
			return false;
		}



		return true;
	}

	private static void rockBackGift(IFormView view, Object oldValue) {
		// DOES_NOT_CHANGE is present only during this write, and the gift value is set without a
		// row index.
		view.getPageCache().put(DOES_NOT_CHANGE, DOES_NOT_CHANGE);
		view.getModel().setValue("gift", oldValue);
		view.getPageCache().remove(DOES_NOT_CHANGE);
	}
}
