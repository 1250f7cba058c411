/*
 * Validates invoice data before issuing and throws MsgException with a Chinese message on the
 * first rule that fails. baseInvoiceCheck covers header, party, device and contact fields.
 * checkInvoice covers line items, totals, special invoice categories and red-invoice limits. The
 * three public String entry points turn a DynamicObject into a BaseInvoice, run these checks, and
 * return the error text, or an empty string when every check passes. Two of them also send an
 * error callback. checkInvoiceExists is a separate lookup by invoice code and number.
 */
package kd.imc.sim.common.service;

import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.CheckPhoneEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.OpenApiCallbackInterfaceCodeEnum;
import kd.imc.bdm.common.constant.TaxRate;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.helper.cache.MsgAuthSettingCacheHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.BaseInvoice;
import kd.imc.bdm.common.model.BaseInvoiceItem;
import kd.imc.bdm.common.util.BeanUtil;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.helper.CACheckHelper;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * All members are static and keep no state, so each check depends only on its arguments and on the
 * caches or tables it reads.
 */
public class InvoiceCheckService {

	/**
	 * Takes the field label and the maximum GBK length, in that order, for String.format.
	 */
	public static final String GBK_LEN_ERR_MSG_TEMPLATE = "%s长度不能超过%s（一个汉字2个字符长度）";

	/**
	 * Null and "" both fail; a string of spaces passes because isEmpty does not trim.
	 */
	private static void checkNull(String fieldValue, String msg) {
		if (StringUtils.isEmpty(fieldValue)) {
			throw new MsgException(msg);
		}
	}

	/**
	 * Null or empty values are skipped, so optional fields pass. The limit counts GBK length,
	 * where a Chinese character counts as 2, so a 12-character Chinese name measures 24.
	 */
	private static void checkGbkLen(String fieldValue, Integer maxLen, String msg) {
		if (StringUtils.isNotEmpty(fieldValue) && GBKUtils.getGBKLength(fieldValue) > maxLen)
			throw new MsgException(msg);
	}

	/**
	 * An empty email is optional and returns at once; the rules below apply only when one is
	 * given.
	 */
	private static void checkBuyerEmail(String email) {
		if (StringUtils.isEmpty(email)) {
			return;
		}
		// The 100 limit applies to the whole semicolon-joined string, not to each address.
		checkGbkLen(email, 100, String.format(GBK_LEN_ERR_MSG_TEMPLATE, "购买方邮箱", 100));
		String[] emailList = email.split(";");
		// Up to three addresses are allowed; a fourth makes the length 4 and fails.
		if (emailList.length > 3) {
			throw new MsgException("购买方邮箱不能超过3个");
		}
		for (String subEmail : emailList) {
			if (!RegexUtil.isEmail(subEmail)) {
				throw new MsgException("购买方邮箱格式不正确");
			}
		}
	}

	private static void checkMobile(String mobile) {
		if (StringUtils.isNotEmpty(mobile) && !RegexUtil.isMobile(mobile)) {
			throw new MsgException("购买方手机号格式不正确");
		}
	}

	/**
	 * Unlike checkNull, this has no empty guard, so callers test for emptiness first.
	 */
	private static void checkTaxNo(String taxNo, String name) {
		if (!RegexUtil.isNsrsbh(taxNo)) {
			throw new MsgException(String.format("%s格式不正确", name));
		}
	}

	/**
	 * Only the format is tested here, not uniqueness: 1 to 50 characters of digits, ASCII letters,
	 * underscore or hyphen. An empty bill number passes.
	 */
	private static void checkBillNoUnique(String billNo) {
		String partten = "[0-9a-zA-Z_-]{1,50}";
		if (StringUtils.isNotEmpty(billNo) && !Pattern.matches(partten, billNo)) {
			throw new MsgException("单据编号格式不正确(请输入长度为不超过50位的数字或字母)");
		}
	}

	/**
	 * Reads invoiceItemList, so a caller must fill the item list on the bean first, as checkParams
	 * does.
	 */
	public static void checkInvoice(BaseInvoice invoice) {
		String taxedType = invoice.getTaxedtype();
		String invoiceType = invoice.getInvoicetype();
		// Any non-empty value cached under this device's key blocks issuing.
		String blankInvalidCache = CacheHelper.get(String.format("imc_invalid_dev_cache%s", invoice.getJqbh()));
		if (!StringUtils.isEmpty(blankInvalidCache)) {
			throw new MsgException("当前设备正在进行空白作废操作，请稍候开票");
		}
		//签发类校验销售方，非签发在校验红信息中校验
		if (StringUtils.isBlank(invoice.getApplicant())
				||(StringUtils.isNotBlank(invoice.getApplicant()) && RedInfoConstant.ApplicantEnum.SALER.getCode().equals(invoice.getApplicant()))){
			// The enterprise qualification checks on the seller tax number run only when the
			// applicant is blank or is the seller code.
			if (!TaxUtils.isTobaccoEnterprise(invoice.getSalertaxno()) && "11".equals(invoice.getSpecialtype()))
				throw new MsgException("销售方不是卷烟企业，不能开具卷烟类明细发票");
			if (!TaxUtils.isOilEnterpriseByTaxNo(invoice.getSalertaxno()) && "08".equals(invoice.getSpecialtype()))
				throw new MsgException("销售方不是成品油企业，不能开具成品油类明细发票");
		}
		// For specialtype "11", more than 8 lines is rejected, and taxedtype "2" is not allowed.
		if ("11".equals(invoice.getSpecialtype())) {
			if (invoice.getInvoiceItemList().size() > 8)
				throw new MsgException("卷烟类明细发票不允许开具清单发票,明细不能超过8条");
			if ("2".equals(invoice.getTaxedtype())) {
				throw new MsgException("卷烟类明细发票不允许开具差额征税发票");
			}
		}
		// For specialtype "08", more than 8 lines is rejected, and only taxedtype "0" is allowed.
		if ("08".equals(invoice.getSpecialtype())) {
			if (invoice.getInvoiceItemList().size() > 8)
				throw new MsgException("成品油类明细发票不允许开具清单发票,明细不能超过8条");
			if (!"0".equals(invoice.getTaxedtype())) {
				throw new MsgException("成品油类明细发票只允许开具普通征税发票");
			}
		}
		// Does nothing unless issuetype is "1" and both original invoice code and number are
		// present.
		checkRedLimit(invoice);
		// With taxedtype "1", any non-zero deduction is rejected.
		if ("1".equals(invoice.getTaxedtype())
				&& invoice.getDeduction().compareTo(BigDecimal.ZERO) != 0) {
			throw new MsgException("享有按5%简易征收减按1.5%计征，不能有扣除额");
		}
		// When issuetype is "0" and taxedtype is "2", a null or zero deduction is rejected.
		if ("0".equals(invoice.getIssuetype())) {
			if ("2".equals(taxedType)) {
				if (invoice.getDeduction() == null || invoice.getDeduction().compareTo(BigDecimal.ZERO) == 0) {
					throw new MsgException("差额征税扣除金额不能为空");
				}
			}
		}
		// These counters feed the rule after the loop that allows at most one goods line and one
		// discount line.
		int goodLines = 0;
		int discountLines = 0;
		List<BaseInvoiceItem> invoiceItems = invoice.getInvoiceItemList();
		int i;
		if (invoiceItems == null) {
			throw new MsgException("发票明细不存在");
		}
		// Counts lines at InvoiceConstant.TAX_015; the check after the loop needs either none or
		// all of them.
		long count = 0;
		BigDecimal invoiceAmountSum = BigDecimal.ZERO;
		BigDecimal taxSum = BigDecimal.ZERO;
		BigDecimal totalAmountSum = BigDecimal.ZERO;
		// j is the 1-based row number used in every message.
		for (i = 0; i < invoiceItems.size(); i++) {
			int j = i + 1;
			BaseInvoiceItem item = invoiceItems.get(i);
			BigDecimal bhsAmount = item.getAmount();
			BigDecimal taxRate = item.getTaxrate();
			checkNull(item.getGoodsname(), String.format("发票明细第%s行,%s", j, "商品名称不能为空"));
			checkGbkLen(item.getGoodsname(), 92,
					String.format("发票明细第%s行,%s长度不能超过%s（一个汉字2个字符长度）", j, "商品名称", 92));
			checkGbkLen(item.getSpecification(), 40,
					String.format("发票明细第%s行,%s长度不能超过%s（一个汉字2个字符长度）", j, "规格型号", 40));
			checkGbkLen(item.getUnit(), 22, String.format("发票明细第%s行,%s长度不能超过%s（一个汉字2个字符长度）", j, "单位", 22));
			// A zero amount is rejected, so a discount line that gets past the next check is
			// strictly negative.
			if (MathUtils.isNullOrZero(bhsAmount)) {
				throw new MsgException(String.format("发票明细第%s行,金额不能为0", j));
			}
			// Rowtype "1" marks a discount line. It may not be the first line, and its amount must
			// not be positive.
			if ("1".equals(item.getRowtype())) {
				if (i == 0) {
					throw new MsgException(String.format("发票明细第%s行,第一行必须为商品行", j));
				}
				if (bhsAmount.compareTo(BigDecimal.ZERO) > 0) {
					throw new MsgException(String.format("发票明细第%s行,折扣金额不允许大于0", j));
				}
				discountLines++;
			} else {
				// Goods lines under specialtype "08" need a unit from
				// GoodsInfoConstant.getOilUnit() and a non-null, non-zero quantity.
				if ("08".equals(invoice.getSpecialtype())) {
					String xmdw = item.getUnit();
					BigDecimal xmsl = item.getNum();
					if (StringUtils.isEmpty(xmdw) || !Arrays.asList(GoodsInfoConstant.getOilUnit()).contains(xmdw)) {
						throw new MsgException("请按要求填写\"单位\"。成品油只能使用“吨”或“升”为单位！");
					}
					if (null == xmsl || 0 == BigDecimal.ZERO.compareTo(xmsl)) {
						throw new MsgException("请按要求填写\"数量\"。成品油明细的\"数量\"不能为空或者\"0\"");
					}
				}
				goodLines++;
			}

			// Under specialtype "02", every line, discount lines included, must have zzstsgl equal
			// to "免税".
			if (("02".equals(invoice.getSpecialtype()))
					&& !"免税".equals(item.getZzstsgl())) {
				throw new MsgException(String.format("收购类发票，发票明细第%s行,明细须为免税", j));
			}

			// Rebuilt on every iteration; it holds the codes of the two invoice types that reject
			// a zero tax rate.
			ImmutableSet<String> specialInvoiceSet = ImmutableSet.of(InvoiceType.getCodeByDesc("纸质专用发票"), InvoiceType.getCodeByDesc("电子专用发票"));
            if (taxRate != null && specialInvoiceSet
					.contains(invoiceType)
					&& BigDecimal.ZERO.compareTo(taxRate) == 0) {
                throw new MsgException(String.format("发票明细第%s行,0税率不允许开专票", j));
            }
            // With issuetype "0" and taxedtype "2", a TAX_015 rate is rejected.
            if (taxRate != null && "0".equals(invoice.getIssuetype())
                    && InvoiceConstant.TAX_015
                    .compareTo(taxRate) == 0 && "2".equals(taxedType)) {
                throw new MsgException(MessageFormat.format("发票明细第{0}行,差额征税税率不能为1.5%", j));
            }
			// A missing goods code is tolerated only for the placeholder goods name or when
			// InvoiceUtils.isRedInfo accepts the total and type.
			if (StringUtils.isEmpty(item.getGoodscode())
					&& !"详见对应正数发票及清单".equals(item.getGoodsname())) {
				if (!InvoiceUtils.isRedInfo(invoice.getTotalamount(), invoice.getInvoicetype())) {
					throw new MsgException(String.format("发票明细第%s行,未选择商品分类编码", j));
				}
			} else {
				// Goods codes starting with "1030402" are tied to specialtype "11" in both
				// directions, and to the seller passing isTobaccoEnterprise.
				if (("11".equals(invoice.getSpecialtype()))
						&& !StringUtils.startsWith(item.getGoodscode(), "1030402")) {
					throw new MsgException(
							String.format("发票明细第%s行,卷烟发票不能选择非卷烟税收分类编码", j));
				}
				if ((!TaxUtils.isTobaccoEnterprise(invoice.getSalertaxno()))
						&& StringUtils.startsWith(item.getGoodscode(), "1030402")) {
					throw new MsgException(
							String.format("发票明细第%s行,非卷烟企业不能选择卷烟税收分类编码", j));
				}
			}
			if (taxRate != null
					&& ("11".equals(invoice.getSpecialtype())) && TaxRate.ONE_POINT_FIVE_PERCENT
					.getNumValue().compareTo(taxRate) == 0) {
				throw new MsgException(MessageFormat.format("发票明细第{0}行,卷烟发票不能开1.5%税率的发票", j));
			}
			if (taxRate != null && InvoiceConstant.TAX_015
					.compareTo(taxRate) == 0) {
				count++;
			}
			// Applies when the line's tax is zero but its rate is not. Goods lines subtract the
			// invoice deduction and discount lines do not, then the result is rounded to 2 places.
			// Example: 0.10 × 0.13 = 0.013, which rounds to 0.01 and is rejected on a device whose
			// equipmenttype is "2"; 0.03 × 0.13 = 0.0039 rounds to 0.00 and passes.
			if (taxRate != null && taxRate.compareTo(BigDecimal.ZERO) != 0
					&& item.getTax().compareTo(BigDecimal.ZERO) == 0) {
				BigDecimal calcTax;
				boolean isDiscount = "1".equals(item.getRowtype());
				calcTax = bhsAmount.subtract(isDiscount ? BigDecimal.ZERO : invoice.getDeduction())
						.multiply(taxRate).setScale(2, BigDecimal.ROUND_HALF_UP);
				if (calcTax.compareTo(BigDecimal.ZERO) != 0 && StringUtils.isNotBlank(invoice.getJqbh())) {
					DynamicObject equipment = EquipmentUtil.getEquipmentDynamicObjectByDevNo(invoice.getJqbh(),invoice.getSalertaxno());
					if ("2".equals(equipment.getString("equipmenttype"))) {
						throw new MsgException(String.format("发票明细第%s行,不含税金额乘以税率不等于0，请调整数据后开票", j));
					}
				}
			}
			// Each line is rounded to 2 places before it is added, so the sum can differ from a
			// rounded sum of raw values.
			invoiceAmountSum = invoiceAmountSum.add(item.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP));
			taxSum = taxSum.add(item.getTax().setScale(2, BigDecimal.ROUND_HALF_UP));
			totalAmountSum = totalAmountSum.add(item.getTaxAmount().setScale(2, BigDecimal.ROUND_HALF_UP));
		}

		// A null or zero header total skips the comparison. For the price-plus-tax total, a zero
		// line sum also skips it.
		if (!MathUtils.isNullOrZero(invoice.getInvoiceamount())
				&& invoiceAmountSum
				.compareTo(invoice.getInvoiceamount().setScale(2, BigDecimal.ROUND_HALF_UP)) != 0) {
			throw new MsgException("明细不含税金额累计与发票不含税金额不一致");
		}
		if (!MathUtils.isNullOrZero(invoice.getTotaltax())
				&& taxSum
				.compareTo(invoice.getTotaltax().setScale(2, BigDecimal.ROUND_HALF_UP)) != 0) {
			throw new MsgException("明细税额累计与发票税额不一致");
		}
		if (!MathUtils.isNullOrZero(invoice.getTotalamount()) && !MathUtils.isNullOrZero(totalAmountSum)
				&& totalAmountSum
				.compareTo(invoice.getTotalamount().setScale(2, BigDecimal.ROUND_HALF_UP)) != 0) {
			throw new MsgException("明细价税合计累计与发票价税合计不一致");
		}
		// If any line uses TAX_015, every line must. Example: 3 lines with count 2 fail.
		if (count > 0L && count != invoiceItems.size()) {
			throw new MsgException("税率为减按1.5%的发票上不允许再有其他税率");
		}
		// Checked after the loop, so a second goods or discount line under taxedtype "2" is
		// reported only after every line has passed.
		if ("0".equals(invoice.getIssuetype()) && "2".equals(taxedType)
				&& (goodLines > 1 || discountLines > 1)) {
			throw new MsgException("差额征税最多只能1行商品行、1行折扣行");
		}
		// Runs last; when totalamount is null it depends on MathUtils.isZero.
		if (MathUtils.isZero(invoice.getTotalamount())) {
			throw new MsgException("开票金额不能为0");
		}
	}


	/**
	 * Any non-blank applicant forces issuetype to the red code on the bean itself, so later reads
	 * see the changed value.
	 */
	private static void checkIssueType(BaseInvoice invoice){
		if (StringUtils.isNotBlank(invoice.getApplicant())){
			invoice.setIssuetype(IssueType.RED_INVOICE.getTypeCode());
		}
		// Blue totals must be at least zero and red totals at most zero. Example: a red invoice
		// with an amount of 5.00 fails.
		if (IssueType.BLUE_INVOICE.getTypeCode().equals(invoice.getIssuetype())){
			//蓝票合计金额、合计税额、>=0
			BigDecimal invoiceAmount = invoice.getInvoiceamount();
			BigDecimal totalTax = invoice.getTotaltax();
			if (invoiceAmount.compareTo(BigDecimal.ZERO) < 0){
				throw new MsgException("蓝票合计金额不能小于0");
			}
			if (totalTax.compareTo(BigDecimal.ZERO) < 0){
				throw new MsgException("蓝票合计税额不能小于0");
			}
		}else if (IssueType.RED_INVOICE.getTypeCode().equals(invoice.getIssuetype())){
			//红票合计金额、合计税额、<=0
			BigDecimal invoiceAmount = invoice.getInvoiceamount();
			BigDecimal totalTax = invoice.getTotaltax();
			if (invoiceAmount.compareTo(BigDecimal.ZERO) > 0){
				throw new MsgException("红票合计金额不能大于0");
			}
			if (totalTax.compareTo(BigDecimal.ZERO) > 0){
				throw new MsgException("红票合计税额不能大于0");
			}
		}
	}

	/**
	 * Compares the red amounts with the remaining limits stored on the original blue invoice in
	 * sim_vatinvoice.
	 */
	public static void checkRedLimit(BaseInvoice invoice){
		String issueType = invoice.getIssuetype();
		if ("1".equals(issueType)){
			//红冲
			//校验开具红票金额是否超出可红冲限额
			if (StringUtils.isBlank(invoice.getOriginalinvoicecode()) || StringUtils.isBlank(invoice.getOriginalinvoiceno())){
				// Without both original identifiers there is nothing to look up, so the limit is
				// not enforced.
				return;
			}
			QFilter qFilter = new QFilter("invoicecode","=", invoice.getOriginalinvoicecode());
			qFilter.and("invoiceno","=",invoice.getOriginalinvoiceno());

			DynamicObject blueInvoiceDynamicObject = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
					String.format("%s,%s,%s","remainredamount","canredtaxamount","totaltax"),qFilter.toArray());
			//待开票金额和税额均为负数
			BigDecimal negate = invoice.getInvoiceamount().negate();
			// Red amounts are negative, so they are negated to compare with the positive remaining
			// limits.
			BigDecimal taxNegate = invoice.getTotaltax().negate();
			// If no blue invoice is found, the limits are skipped.
			if (blueInvoiceDynamicObject != null){
				BigDecimal limitRed = blueInvoiceDynamicObject.getBigDecimal("remainredamount");
				// Example: remainredamount 100.00 and an invoice amount of -120.00 give a negated
				// 120.00, and 100 < 120 throws.
				if (limitRed.compareTo(negate) < 0){
					throw new MsgException(String.format("%s%s", "超过可红冲限额，剩余可红冲金额（不含税）为:", limitRed.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()));
				}
				BigDecimal canRedTaxAmount = blueInvoiceDynamicObject.getBigDecimal("canredtaxamount");
				// Tax uses absolute values on both sides, so the sign stored in canredtaxamount
				// does not matter.
				if (canRedTaxAmount.abs().compareTo(taxNegate.abs()) < 0){
					throw new MsgException(String.format("%s%s", "超过可红冲限额，剩余可红冲税额为: ", canRedTaxAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()));
				}
			}
		}
	}

	/**
	 * The order matters: the device and CA checks use the tax number chosen below, and
	 * checkIssueType runs last because it may rewrite issuetype.
	 */
	public static void baseInvoiceCheck(BaseInvoice invoice, boolean isCheckDevice,boolean isRedInfoAdd) {
		checkBillNoUnique(invoice.getBillno());
		String saleTaxNo = invoice.getSalertaxno();
		// For a red-info entry whose applicant is not the seller, the buyer tax number stands in
		// for all qualification, device and CA checks.
		if (isRedInfoAdd && StringUtils.isNotEmpty(invoice.getApplicant())
				&& !RedInfoConstant.ApplicantEnum.SALER.getCode().equals(invoice.getApplicant())){
			saleTaxNo = invoice.getBuyertaxno();
		}
		if ("02".equals(invoice.getSpecialtype()) && !TaxUtils.isPurchaseEnterpriseByTaxNo(saleTaxNo))
			throw new MsgException("当前企业不是收购类企业，无法开具收购类发票。请前往'基础资料-企业管理'修改企业资质 ");
		// isCheckDevice is true when called from checkRedInfo, and as passed by callers of
		// checkBaseParams and checkParams.
		if (isCheckDevice) {
			checkNull(invoice.getJqbh(), "设备编号不能为空，请选择设备");
			EquipmentUtil.checkEquipment(invoice, saleTaxNo);
			CACheckHelper.checkCaIsAvailable(invoice, saleTaxNo);
		}

		// Buyer checks run before seller checks, so a buyer error is reported first.
		buyerCheck(invoice,isRedInfoAdd);
		saleCheck(invoice,isRedInfoAdd);
		ImmutableSet<String> electInvoiceTypeSet = ImmutableSet.of(InvoiceType.getCodeByDesc("电子普通发票"), InvoiceType.getCodeByDesc("电子专用发票"));

		// Only blue electronic invoices (issuetype "0") reach the contact checks.
		if (electInvoiceTypeSet.contains(invoice.getInvoicetype()) && "0".equals(invoice.getIssuetype())) {
			String checkPhone = MsgAuthSettingCacheHelper
					.getCacheCheckPhoneByOrgId(DynamicObjectUtil.getDynamicObjectLongValue(invoice.getOrgid()));
			// Under the DEFAULT setting, a phone or an email is required, and a phone that is
			// given must be valid.
			if (CheckPhoneEnum.DEFAULT.getCode().equals(checkPhone)) {
				if (StringUtils.isEmpty(invoice.getBuyerphone()) && StringUtils.isEmpty(invoice.getBuyeremail())) {
					throw new MsgException("请填写购买方邮箱或手机号");
				}
				checkMobile(invoice.getBuyerphone());
			}
			// The email format is checked whatever the phone setting is.
			checkBuyerEmail(invoice.getBuyeremail());
		}
		// A drawer is required only when there is no applicant.
		if (StringUtils.isBlank(invoice.getApplicant())){
			checkNull(invoice.getDrawer(), "开票人不能为空");
		}

		checkGbkLen(invoice.getRemark(), 230, String.format(GBK_LEN_ERR_MSG_TEMPLATE, "备注", 230));
		checkGbkLen(invoice.getPayee(), 16, String.format(GBK_LEN_ERR_MSG_TEMPLATE, "收款人", 16));
		checkGbkLen(invoice.getReviewer(), 16, String.format(GBK_LEN_ERR_MSG_TEMPLATE, "复核人", 16));

		checkIssueType(invoice);
	}

	private static void saleCheck(BaseInvoice invoice,boolean isRedInfoAdd) {
		String name = "销售方";
		// Specialtype "02" swaps the labels in messages, so seller fields are reported as the
		// buyer's; which fields are checked does not change.
		if ("02".equals(invoice.getSpecialtype())) {
			name = "购买方";
		}
		checkNull(invoice.getSalername(), name + "名称不能为空");
		checkGbkLen(invoice.getSalername(), 100, String.format(GBK_LEN_ERR_MSG_TEMPLATE, name + "名称", 100));

		checkNull(invoice.getSalertaxno(), name + "纳税人识别号不能为空");
		// Red-info entries may omit address and bank, but any that are given still face the length
		// limits.
		if (!isRedInfoAdd){
			checkNull(invoice.getSaleraddr(), name + "地址、电话不能为空");
			checkNull(invoice.getSalerbank(), name + "开户行及账号不能为空");
		}
		checkGbkLen(invoice.getSaleraddr(), 100,
				String.format(GBK_LEN_ERR_MSG_TEMPLATE, name + "地址、电话", 100));
		checkGbkLen(invoice.getSalerbank(), 100,
				String.format(GBK_LEN_ERR_MSG_TEMPLATE, name + "开户行及账号", 100));
	}

	private static void buyerCheck(BaseInvoice invoice,boolean isRedInfoAdd) {
		String name = "购买方";
		if ("02".equals(invoice.getSpecialtype())) {
			name = "销售方";
		}
		checkNull(invoice.getBuyername(), name + "名称不能为空");
		checkGbkLen(invoice.getBuyername(), 100, String.format(GBK_LEN_ERR_MSG_TEMPLATE, name + "名称", 100));
		// The tax number format is checked only when the invoice amount is positive, so red
		// amounts skip it; this reads invoiceamount whenever a buyer tax number is present.
		if (StringUtils.isNotEmpty(invoice.getBuyertaxno())) {
			if (invoice.getInvoiceamount().compareTo(BigDecimal.ZERO) > 0) {
				checkTaxNo(invoice.getBuyertaxno(), name + "纳税人识别号");
			}
		}
		ImmutableSet<String> specialInvoiceSet = ImmutableSet.of(InvoiceType.getCodeByDesc("纸质专用发票"), InvoiceType.getCodeByDesc("电子专用发票"));

		// For the two special invoice types, a buyer tax number is required even on red-info
		// entries.
		if (specialInvoiceSet.contains(invoice.getInvoicetype())) {
			checkNull(invoice.getBuyertaxno(), name + "纳税人识别号不能为空");
			if (!isRedInfoAdd){
				checkNull(invoice.getBuyeraddr(), name + "地址、电话不能为空");
				checkNull(invoice.getBuyerbank(), name + "开户行及账号不能为空");
			}

		}
		checkGbkLen(invoice.getBuyeraddr(), 100, String.format(GBK_LEN_ERR_MSG_TEMPLATE, name + "地址、电话", 100));
		checkGbkLen(invoice.getBuyerbank(), 100, String.format(GBK_LEN_ERR_MSG_TEMPLATE, name + "开户行及账号", 100));
	}


	/**
	 * 红字信息表补录提交验证销售方信息
	 */
	public static String checkRedInfo(DynamicObject dynamicObject) {
		// An empty string means every check passed; otherwise the first failure message is
		// returned.
		String errMsg = "";
		try {
			BaseInvoice baseInvoice = DynamicObjectUtil.dynamicObject2Bean(BaseInvoice.class, dynamicObject);
			// Runs device checks and red-info rules. The line-item checks in checkInvoice are not
			// run here.
			baseInvoiceCheck(baseInvoice, true,true);
		} catch (MsgException e) {
			errMsg = e.getErrorMsg();
		}
		return errMsg;
	}

	/**
	 *
	 * @param dynamicObject 发票/草稿实体
	 * @param isCheckDevice 是否校验设备
	 * @return 校验结果
	 */
	public static String checkBaseParams(DynamicObject dynamicObject, boolean isCheckDevice) {
		String errMsg = "";
		try {
			BaseInvoice baseInvoice = DynamicObjectUtil.dynamicObject2Bean(BaseInvoice.class, dynamicObject);
			baseInvoiceCheck(baseInvoice, isCheckDevice,false);
		} catch (MsgException e) {
			errMsg = e.getErrorMsg();
			// The error is also pushed as an INVOICE_OPEN callback for the same entity.
			CallbackHelperUtil.sendErrorCallbackMessage(errMsg, dynamicObject,
					OpenApiCallbackInterfaceCodeEnum.INVOICE_OPEN.getCode());
		}
		return errMsg;
	}

	public static String checkParams(DynamicObject dynamicObject, boolean isCheckDevice) {
		String errMsg = "";
		try {
			BaseInvoice baseInvoice = DynamicObjectUtil.dynamicObject2Bean(BaseInvoice.class, dynamicObject);
			// Items are copied only when the collection is non-empty; otherwise the bean keeps
			// whatever list the conversion set, and checkInvoice rejects a null list.
			DynamicObjectCollection items = dynamicObject.getDynamicObjectCollection("items");
			if (!items.isEmpty()) {
				List<BaseInvoiceItem> itemList = new ArrayList<>(items.size());
				items.forEach(item -> itemList.add(BeanUtil.dynamicObject2SimpleBean(item, BaseInvoiceItem.class)));
				baseInvoice.setInvoiceItemList(itemList);
			}
			baseInvoiceCheck(baseInvoice, isCheckDevice,false);
			// Runs after baseInvoiceCheck, which may already have switched issuetype to red, so
			// the later red rules see that value.
			checkInvoice(baseInvoice);
		} catch (MsgException e) {
			errMsg = e.getErrorMsg();
			CallbackHelperUtil.sendErrorCallbackMessage(errMsg, dynamicObject,
					OpenApiCallbackInterfaceCodeEnum.INVOICE_OPEN.getCode());
		}
		return errMsg;
	}

	/**
	 * Reports whether sim_vatinvoice holds a row matching the filter built from this code and
	 * number.
	 */
	public static Boolean checkInvoiceExists(String invoiceCode, String invoiceNo) {
		return QueryServiceHelper.exists("sim_vatinvoice",
				InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCode, invoiceNo).toArray());
	}

}
