/*
 * Validates invoice bills and returns an ApiResult holding either the first failure found or
 * success, and it normalises and fills bill and line fields as it goes. billSavePluginCheck and
 * validBillInvoice convert a form DynamicObject to a BillVo, then run validBillCommon,
 * validBillBuyer, validBillSeller and validBillDetailEntrance in that order, stopping at the first
 * failed result. validBillDetail runs private line checks that throw MsgException, and that
 * exception is turned back into a failure result. Many steps differ by ValidTypeEnum: BILL fills
 * missing values from goods records and recomputes totals, while INVOICE only compares.
 * setSaleInfoByTaxNo loads sim_invoice_setting rows per seller tax number and fills blank seller
 * bank and address from the first row that is flagged ischeck '1' or whose filter rows hold
 * according to checkField.
 */
package kd.imc.sim.common.helper;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.CheckPhoneEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.BdmIssueInvSettingConstant;
import kd.imc.bdm.common.constant.table.InvoiceStockConstant;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.dto.SaleAddrAndPayeeDTO;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.IssueInvSettingHelper;
import kd.imc.bdm.common.helper.ReducedHelper;
import kd.imc.bdm.common.helper.cache.MsgAuthSettingCacheHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.ConditionModel;
import kd.imc.bdm.common.util.ConditionUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.constant.ValidTypeEnum;
import kd.imc.sim.common.service.CheckBillService;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.vo.openapi.ResponseVo;

/**
 * Every member is static and the only shared field is the logger, so calls share no mutable state;
 * each method that formats or parses dates creates its own SimpleDateFormat.
 */
public class BillValidaterHelper {

    // 日志对象
    private static final Log LOGGER = LogFactory.getLog(BillValidaterHelper.class);
    // 编号格式：数字、字母、下划线、中划线
    private static final String billNoReg = "^[0-9a-zA-Z_\\-]+$";

    /**
     * 单据提交插件校验
     *
     * @param confirmBill
     * @param needCheckRed 是否需要校验红票信息
     */
    public static ApiResult billSavePluginCheck(DynamicObject confirmBill, boolean needCheckRed) {
        // A null form object fails at once with the no-data code, before any conversion is tried.
        if (null == confirmBill) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_DATA.getCode(), "单据信息未传入");
        }

        // The bean copy is followed by fillDateType, which overwrites the date strings with
        // yyyy-MM-dd text from the form's date values, so checkBillDate later sees that format.
        BillVo bill = DynamicObjectUtil.dynamicObject2Bean(BillVo.class, confirmBill);
        fillDateType(bill, confirmBill);
        if (null == bill) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_DATA.getCode(), "单据信息未传入");
        }
        // 合法性等校验
        ApiResult validResult = validBillCommon(bill, null, ValidTypeEnum.INVOICE, needCheckRed);
        // Each stage returns a success or failure ApiResult and the first failure is returned as
        // is; later stages rely on fields that validBillCommon normalises, such as billProperty,
        // autoInvoice and buyerProperty.
        if (!validResult.getSuccess()) {
            return validResult;
        }
        // 校验购方信息
        validResult = validBillBuyer(bill, ValidTypeEnum.INVOICE);
        if (!validResult.getSuccess()) {
            return validResult;
        }
        // 校验销方信息
        validResult = validBillSeller(bill, null, null, ValidTypeEnum.INVOICE);
        // Passing null seller and setting means nothing is filled from master data; only the
        // fields already on the bill are checked.
        if (!validResult.getSuccess()) {
            return validResult;
        }
        // 非仅提交校验时才校验明细
        if (!BotpHelper.onlySubmitCheck(confirmBill)) {
            // When onlySubmitCheck is true the line checks are skipped and the seller stage's
            // success result is returned.
            validResult = validBillDetailEntrance(bill, ValidTypeEnum.INVOICE);
        }
        return validResult;
    }

    /**
     * 校验开票单据
     *
     * @param confirmBill
     */
    public static ApiResult validBillInvoice(DynamicObject confirmBill) {
        // Runs the same sequence as billSavePluginCheck, except that the red-invoice check is
        // always on and the line checks always run.
        if (null == confirmBill) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_DATA.getCode(), "单据信息未传入");
        }

        BillVo bill = DynamicObjectUtil.dynamicObject2Bean(BillVo.class, confirmBill);
        fillDateType(bill, confirmBill);
        if (null == bill) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_DATA.getCode(), "单据信息未传入");
        }
        // 合法性等校验
        ApiResult validResult = validBillCommon(bill, null, ValidTypeEnum.INVOICE, true);
        if (!validResult.getSuccess()) {
            return validResult;
        }
        // 校验购方信息
        validResult = validBillBuyer(bill, ValidTypeEnum.INVOICE);
        if (!validResult.getSuccess()) {
            return validResult;
        }
        // 校验销方信息
        validResult = validBillSeller(bill, null, null, ValidTypeEnum.INVOICE);
        if (!validResult.getSuccess()) {
            return validResult;
        }
        return validBillDetailEntrance(bill, ValidTypeEnum.INVOICE);
    }

    /**
     * 单据日期类型转字符串
     *
     * @param bill
     * @param confirmBill
     */
    private static void fillDateType(BillVo bill, DynamicObject confirmBill) {
        // A new formatter is made on each call because SimpleDateFormat holds mutable parsing
        // state and is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // billdate is tested through get and the other three fields through getDate; each date
        // present replaces the bean's string, and an absent date leaves the bean's value
        // unchanged.
        if (StringUtils.isNotBlank(confirmBill.get("billdate"))) {
            bill.setBillDate(format.format(confirmBill.getDate("billdate")));
        }
        if (StringUtils.isNotBlank(confirmBill.getDate("contractdate"))) {
            bill.setContractDate(format.format(confirmBill.getDate("contractdate")));
        }
        if (StringUtils.isNotBlank(confirmBill.getDate("exchangedate"))) {
            bill.setExchangeDate(format.format(confirmBill.getDate("exchangedate")));
        }
        if (StringUtils.isNotBlank(confirmBill.getDate("originalissuetime"))) {
            bill.setOriginalIssueTime(format.format(confirmBill.getDate("originalissuetime")));
        }
    }

    /**
     * 公共检测方法
     *
     * @param bill
     * @param validType 校验类型
     */
    public static ApiResult validBillCommon(BillVo bill, Set<String> billNos, ValidTypeEnum validType,
                                            boolean needCheckRed) {
        // 基本信息校验
        try {
            // Each chained check throws MsgException when it fails, and the exception's code and
            // message become the failure result, so later checks in the chain are not run.
            new CheckBillService(bill).checkBillNO().checkInvoiceType().checkTotalAmount().checkBuyerProperty();
        } catch (MsgException e) {
            return ResponseVo.fail(e.getErrorCode(), e.getErrorMsg());
        }
        // billProperty comes from the sign of totalAmount: zero or more gives 1 and below zero
        // gives -1, so -100.00 gives -1 and 0.00 gives 1. checkRedNormalInfo, checkPhoneAndEmail,
        // checkDeduction and the line checks read this value, so it must be set before they run.
        int billProperty = bill.getTotalAmount().compareTo(BigDecimal.ZERO);
        if (billProperty >= 0) {
            bill.setBillProperty(1);
        } else {
            bill.setBillProperty(-1);
        }
        // 自动开票：默认非自动开票
        if (bill.getAutoInvoice() != 1) {
            bill.setAutoInvoice(0);
        }
        // 购方性质：非0时统一为1
        if (bill.getBuyerProperty() != 0) {
            bill.setBuyerProperty(1);
        }
        // 含税标志：默认不含税
        if (bill.getIncludeTaxFlag() != 1) {
            bill.setIncludeTaxFlag(0);
        }
        // 优先级：默认0
        if (bill.getPriority() != 1) {
            bill.setPriority(0);
        }
        // 校验红字信息
        if (needCheckRed) {
            // checkRedNormalInfo returns null when the bill passes, and it may also write
            // blueInvoiceType, originalIssueTime and redReason onto the bill.
            ApiResult normalInfoResult = checkRedNormalInfo(bill);
            if (normalInfoResult != null) {
                return normalInfoResult;
            }
        }
        // 校验手机号邮箱
        ApiResult apiResult = checkPhoneAndEmail(bill, validType);
        if (apiResult != null) {
            return apiResult;
        }
        // 校验差额征税
        apiResult = checkDeduction(bill);
        // checkDeduction may set taxationStyle to 2, and that value later selects the deduction
        // formulas in checkZSFS and the one-line limit in validBillDetail.
        if (apiResult != null) {
            return apiResult;
        }
        // 日期验证
        apiResult = checkBillDate(bill);
        if (apiResult != null) {
            return apiResult;
        }
        //销方纳税人识别号
        if (StringUtils.isBlank(bill.getSellerTaxpayerId())) {
            // A blank seller tax number fails here, before the duplicate lookup below, which
            // filters on it.
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_TAXPAYERID_ERROR.getCode(),
                    String.format("单据编号[%s]销方纳税人识别号未传入", bill.getBillNo()));
        }
        // 检查单据明细
        if (null == bill.getBillDetail() || bill.getBillDetail().isEmpty()) {
            // An empty line list fails here; validBillDetailEntrance repeats the same test for
            // callers that do not go through this method.
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format("单据编号[%s]明细数据未传入", bill.getBillNo()));
        }

        // For BILL, a bill number already in the caller's billNos set, or already stored in
        // sim_original_bill for the same seller tax number, is rejected. INVOICE instead limits
        // the drift between the original and current tax-inclusive totals.
        if (validType == ValidTypeEnum.BILL) {
            // 判断单据是否已存在
            if (null != billNos && billNos.contains(bill.getBillNo())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format("单据编号[%s]重复推送", bill.getBillNo()));
            }
            QFilter qfilter = new QFilter("billno", "=", bill.getBillNo()).and("salertaxno", "=",
                    bill.getSellerTaxpayerId());
            // The key is the pair of bill number and seller tax number, so the same bill number
            // under another seller passes.
            if (QueryServiceHelper.exists("sim_original_bill", qfilter.toArray())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format("单据编号[%s]已存在", bill.getBillNo()));
            }
        } else if (validType == ValidTypeEnum.INVOICE) {
            // 只校验发票
            BigDecimal extra = bill.getOriginalIncludeTaxAmount().subtract(bill.getIncludeTaxAmount())
                    .setScale(2, BigDecimal.ROUND_HALF_UP).abs();
            // The absolute difference is rounded to 2 decimals before the comparison. For example,
            // an original of 1000.00 against 1010.01 gives 10.01 and fails, while 1010.00 gives
            // 10.00 and passes, because only values above 10 fail.
            if (extra.compareTo(new BigDecimal("10")) > 0) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format("单据编号[%s]原始价税合计与价税合计相差不能超过10", bill.getBillNo()));
            }
        }

        // 备注，开票人，收款人
        apiResult = drawerAndRemarkCheck(bill, validType);
        // The drawer, remark and length checks run last, after the duplicate and total checks
        // above have passed.
        if (apiResult != null) {
            return apiResult;
        }
        return ResponseVo.success("");
    }

    /**
     * Acts only on normal invoices with billProperty -1, so it must run after validBillCommon has
     * set billProperty; any other bill returns null unchanged. When both the blue code and the
     * blue number are given, it looks up the stored blue invoice to fill the type and issue date,
     * defaults the red reason, and checks which invoice types may offset each other.
     */
    public static ApiResult checkRedNormalInfo(BillVo bill) {
        /** 负数普票-待冲蓝票信息处理 */
        if (InvoiceUtils.isNormalInvoice(bill.getInvoiceType()) && -1 == bill.getBillProperty()) {
            // 待冲发票信息逻辑校验
            if (StringUtils.isNotBlank(bill.getBlueinvoiceCode()) && StringUtils.isNotBlank(bill.getBlueinvoiceNo())) {
                // Both formats are checked before the query, so a malformed code or number never
                // reaches the filter.
                if (!RegexUtil.isInvoiceCode(bill.getBlueinvoiceCode())) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                            String.format("单据编号[%s]的待冲蓝票代码[%s]格式不正确", bill.getBillNo(), bill.getBlueinvoiceCode()));
                }
                if (!RegexUtil.isInvoiceNo(bill.getBlueinvoiceNo())) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                            String.format("单据编号[%s]的待冲蓝票号码[%s]格式不正确", bill.getBillNo(), bill.getBlueinvoiceNo()));
                }
                // Matches rows with the same code and number whose issuestatus and issuetype are
                // both '0'. A volume-ticket bill looks only at volume tickets; any other bill
                // excludes the special-invoice types.
                QFilter filter = new QFilter("invoicecode", "=", bill.getBlueinvoiceCode())
                        .and("invoiceno", "=", bill.getBlueinvoiceNo()).and("issuestatus", "=", "0")
                        .and("issuetype", "=", "0");
                if (InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getInvoiceType())) {
                    // 查和本张一样的发票类型
                    filter.and("invoicetype", "=", InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode());
                } else {
                    // 查非专票类型(排除专票)
                    filter.and("invoicetype", "not in", InvoiceUtils.getSpecialInvoiceType().toArray());
                }
                // Every matching row is loaded with all properties, but only the first element is
                // read, so when several rows match, the order returned by the load decides which
                // one is used.
                DynamicObject[] blueInvoices = BusinessDataServiceHelper.load("sim_vatinvoice",
                        PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), filter.toArray());
                if (blueInvoices.length > 0) {
                    if ("6".equals(blueInvoices[0].getString("invoicestatus"))
                            || "3".equals(blueInvoices[0].getString("invoicestatus"))) {
                        // 待冲发票红冲状态和作废状态不能用
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                                String.format("单据编号[%s]待冲发票已红冲或已作废", bill.getBillNo()));
                    }
                    // A stored blue invoice overrides any type and issue date the bill carried,
                    // and its issue time is written back as yyyy-MM-dd text.
                    bill.setBlueInvoiceType(blueInvoices[0].getString("invoicetype"));
                    bill.setOriginalIssueTime(
                            new SimpleDateFormat("yyyy-MM-dd").format(blueInvoices[0].getDate("issuetime")));
                } else {
                    // 非自动开票 红票信息进行空校验
                    if (bill.getAutoInvoice() == 0) {
                        // When no stored invoice exists, a manual bill returns
                        // checkUnAutoInvoiceNormalRed's result directly, so the red-reason
                        // defaulting and type checks further down are not reached on that path.
                        return checkUnAutoInvoiceNormalRed(bill);
                    } else {//自动开票
                        // An automatic bill has no stored invoice to copy from, so it must supply
                        // both the blue type and the original issue date itself.
                        if (StringUtils.isBlank(bill.getBlueInvoiceType())
                                || StringUtils.isBlank(bill.getOriginalIssueTime())) {
                            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                                    String.format(
                                            "单据编号[%s]待冲发票种类 或 待冲蓝票开票日期请补充完整", bill.getBillNo()));
                        }
                    }
                }
                // 红冲原因为空或不合法时
                if (StringUtils.isBlank(bill.getRedReason())
                        || !RedReasonEnum.getAllTypeCode().contains(bill.getRedReason())) {
                    // 默认先赋值发票开具有误
                    bill.setRedReason(RedReasonEnum.INVOICE_ERR.getTypeCode());
                }
                // 待冲发票限定只能是普票或卷票
                if (!InvoiceUtils.isNormalInvoice(bill.getBlueInvoiceType()) && !InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getBlueInvoiceType())) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                            String.format("单据编号[%s]待冲发票种类只能是普票或卷票", bill.getBillNo()));
                }
                // A volume-ticket bill may offset only a volume-ticket blue invoice; a
                // normal-invoice blue type passes the check above but fails here.
                if (InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getInvoiceType()) && !InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getBlueInvoiceType())){
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                            String.format("单据编号[%s]卷票的待冲发票种类只能是卷票", bill.getBillNo()));

                }
            } else if ((StringUtils.isBlank(bill.getBlueinvoiceCode()) && StringUtils
                    .isNotBlank(bill.getBlueinvoiceNo()))
                    || (StringUtils.isNotBlank(bill.getBlueinvoiceCode()) && StringUtils
                    .isBlank(bill.getBlueinvoiceNo()))) {
                // Giving exactly one of code and number fails; giving neither goes to the else
                // branch, which clears the offset fields.
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format("单据编号[%s]的待冲蓝票代码和待冲蓝票号码需同时填或者不填", bill.getBillNo()));
            } else {
                // 不需要待冲，清空相关字段
                bill.setOriginalIssueTime(null);
                bill.setBlueInvoiceType("");
                bill.setRedReason("");
            }
        }
        // null is also the result for every bill that is not a negative normal invoice.
        return null;
    }

    /**
     * 非自动开票 普票红字逻辑校验
     *
     * @param bill
     * @return
     */
    private static ApiResult checkUnAutoInvoiceNormalRed(BillVo bill) {
        // 红冲原因不为空且不合法时，默认为发票开具有误
        if (StringUtils.isNotBlank(bill.getRedReason())
                && !RedReasonEnum.getAllTypeCode().contains(bill.getRedReason())) {
            // Unlike checkRedNormalInfo, a blank red reason is left blank here; only a non-blank
            // value not in RedReasonEnum is replaced.
            bill.setRedReason(RedReasonEnum.INVOICE_ERR.getTypeCode());
        }
        // A blank blue type passes with no check, so a manual bill may leave it empty.
        if (StringUtils.isNotBlank(bill.getBlueInvoiceType())) {
            if (!InvoiceUtils.isNormalInvoice(bill.getBlueInvoiceType()) && !InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getBlueInvoiceType())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format("单据编号[%s]待冲发票种类只能是普票或卷票", bill.getBillNo()));
            }
            if (InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getInvoiceType()) && !InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getBlueInvoiceType())){
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format("单据编号[%s]卷票的待冲发票种类只能是卷票", bill.getBillNo()));

            }
        }
        return null;
    }

    /**
     * Returns null on pass. For types where InvoiceUtils.isEtcInvoice is false it blanks the
     * recipient phone and mail, so the mail check below only acts on those invoice types; the
     * phone format check also depends on the org's isCheckPhone setting.
     */
    public static ApiResult checkPhoneAndEmail(BillVo bill, ValidTypeEnum validType) {
        // 收票人手机号验证
        if (InvoiceUtils.isEtcInvoice(bill.getInvoiceType())) {
            // A malformed phone fails only when isCheckPhone is on for the bill's org; otherwise
            // the phone is kept as given.
            if (StringUtils.isNotBlank(bill.getBuyerRecipientPhone())
                    && !RegexUtil.isMobile(bill.getBuyerRecipientPhone()) && MsgAuthSettingCacheHelper
                    .isCheckPhone(bill.getOrgId())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYERRPHONE_ERROR.getCode(),
                        String.format("单据编号[%s]收票人手机号[%s]格式不正确", bill.getBillNo(), bill.getBuyerRecipientPhone()));
            }
        } else {
            // 非数电票清空手机号邮箱
            bill.setBuyerRecipientMail("");
            bill.setBuyerRecipientPhone("");
        }
        // 收票人邮箱验证
        if (StringUtils.isNotBlank(bill.getBuyerRecipientMail())) {
            // 最多填3个
            String[] mail = bill.getBuyerRecipientMail().split(";");
            if (mail.length > 3) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYERREMAIL_ERROR.getCode(),
                        String.format("单据编号[%s]收票人邮箱[%s]最多支持传入3个邮箱", bill.getBillNo(), bill.getBuyerRecipientMail()));
            }
            for (String m : mail) {
                if (!RegexUtil.isEmail(m)) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYERREMAIL_ERROR.getCode(),
                            String.format("单据编号[%s]收票人邮箱[%s]格式不正确", bill.getBillNo(), m));
                }
            }
        }
        //数电票正数开票校验
        if ((validType == ValidTypeEnum.INVOICE || bill.getAutoInvoice() == 1) &&
                InvoiceUtils.isEtcInvoice(bill.getInvoiceType()) && bill.getBillProperty() == 1) {
            // Only positive bills of these types that are checked for invoicing or automatic issue
            // reach here. When the org's setting equals CheckPhoneEnum.DEFAULT, at least one
            // contact must be present; any other setting skips this requirement.
            String checkPhone = MsgAuthSettingCacheHelper.getCacheCheckPhoneByOrgId(bill.getOrgId());
            if (CheckPhoneEnum.DEFAULT.getCode().equals(checkPhone)) {
                // 手机号和邮箱必须填一项
                if (StringUtils.isBlank(bill.getBuyerRecipientMail()) && StringUtils
                        .isBlank(bill.getBuyerRecipientPhone())) {
                    return ResponseVo
                            .fail(ApiErrCodeEnum.INVOICE_OPEN_EMAIL_OR_PHONE_NEW.getCode(),
                                    ApiErrCodeEnum.INVOICE_OPEN_EMAIL_OR_PHONE_NEW.getMsg());
                }
            }
        }
        return null;
    }

    /**
     * Only the bill date and the contract date are parsed, and null values are skipped. The
     * formatter is lenient by default and parse reads only a leading prefix, so an out-of-range
     * month rolls over and trailing text is ignored; only text that does not begin with a parsable
     * date fails.
     */
    public static ApiResult checkBillDate(BillVo bill) {
        if (null != bill.getBillDate()) {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                sdf.parse(bill.getBillDate());
            } catch (ParseException e) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format("单据编号[%s]对应单据日期[%s]格式不正确(yyyy-MM-dd)", bill.getBillNo(), bill.getBillDate()));
            }
        }
        if (null != bill.getContractDate()) {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                sdf.parse(bill.getContractDate());
            } catch (ParseException e) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format("单据编号[%s]对应合同日期[%s]格式不正确(yyyy-MM-dd)", bill.getBillNo(), bill.getContractDate()));
            }
        }
        return null;
    }

    /**
     * Returns null on pass. A non-zero deduction must share the bill's sign and must not exceed
     * totalAmount in absolute value: a total of 100.00 with a deduction of 120.00 fails, while
     * 80.00 passes. A zero deduction on a bill whose taxationStyle is already 2 fails.
     */
    public static ApiResult checkDeduction(BillVo bill) {
        if (null != bill.getDeduction() && bill.getDeduction().compareTo(BigDecimal.ZERO) != 0) {
            // Setting style 2 here makes checkZSFS use the deduction formulas and makes
            // validBillDetail allow only one priced line.
            bill.setTaxationStyle(2);
            // 负数单据，差额大于0不行
            if (bill.getBillProperty() == -1) {
                if (bill.getDeduction().compareTo(BigDecimal.ZERO) > 0) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                            String.format("单据编号[%s]为负数单据，差额不允许大于0", bill.getBillNo()));
                }
            }
            // 正数单据，差额小于0不行
            else if (bill.getBillProperty() == 1) {
                if (bill.getDeduction().compareTo(BigDecimal.ZERO) < 0) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                            String.format("单据编号[%s]为正数单据，差额不允许小于0", bill.getBillNo()));
                }
            }
            // 差额大于单据总金额
            if (bill.getTotalAmount().abs().compareTo(bill.getDeduction().abs()) < 0) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format("单据编号[%s]差额大于发票金额", bill.getBillNo()));
            }
        }
        // Reached only for a deduction of exactly zero, because any non-zero value was handled
        // above.
        if (null != bill.getDeduction() && MathUtils.isZero(bill.getDeduction()) && bill
                .getTaxationStyle() == 2) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                    String.format("单据编号[%s]差额征税扣除额不能为0", bill.getBillNo()));
        }
        return null;
    }

    /**
     * Returns null on pass. Lengths come from GBKUtils.getGBKLength and are reported as bytes; in
     * GBK a Chinese character takes 2 bytes, so the 16-byte limit on drawer, payee and reviewer
     * allows 8 Chinese characters.
     */
    public static ApiResult drawerAndRemarkCheck(BillVo bill, ValidTypeEnum validType) {
        //开票人 收款人 复核人
        if (StringUtils.isNotBlank(bill.getDrawer())) {
            if (!GBKUtils.checkValidGbk(bill.getDrawer()) || GBKUtils.getGBKLength(bill.getDrawer()) > 16) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format("单据编号[%s]开票人[%s]不合法-包含非GBK编码或是超最大长度[%s]字节",
                                bill.getBillNo(), bill.getDrawer(), 16));
            }
        } else {
            // A blank drawer is allowed only for a BILL push without automatic issue.
            if (validType == ValidTypeEnum.INVOICE || bill.getAutoInvoice() == 1) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format("单据编号[%s]开票人必填", bill.getBillNo()));
            }
        }
        if (StringUtils.isNotBlank(bill.getPayee())) {
            if (!GBKUtils.checkValidGbk(bill.getPayee()) || GBKUtils.getGBKLength(bill.getPayee()) > 16) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format("单据编号[%s]收款人[%s]不合法-包含非GBK编码或是超最大长度[%s]字节", bill.getBillNo(), bill.getPayee(),
                                16));
            }
        }
        if (StringUtils.isNotBlank(bill.getReviewer())) {
            if (!GBKUtils.checkValidGbk(bill.getReviewer()) || GBKUtils.getGBKLength(bill.getReviewer()) > 16) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format("单据编号[%s]复核人[%s]不合法-包含非GBK编码或是超最大长度[%s]字节", bill.getBillNo(), bill.getReviewer(),
                                16));
            }
        }
        //发票备注
        if (StringUtils.isNotBlank(bill.getRemark())) {
            // The remark is tested for GBK validity and for length separately, so each has its own
            // message; the limit is 230 bytes.
            if (!GBKUtils.checkValidGbk(bill.getRemark())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format("单据编号[%s]发票备注包含非GBK编码字符", bill.getBillNo()));
            }
            if (GBKUtils.getGBKLength(bill.getRemark()) > 230) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format("单据编号[%s]发票备注超过发票可开具最大长度[%s]字节", bill.getBillNo(),
                                230));
            }
        }
        //合同编号
        if (StringUtils.isNotBlank(bill.getContractNo())) {
            // Contract number and the three purchaser fields are limited to 50 bytes and the note
            // to 90; these fields get a length check only, not a GBK validity check.
            if (GBKUtils.getGBKLength(bill.getContractNo()) > 50) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format("单据编号[%s]合同编号超过最大长度[%s]字节", bill.getBillNo(), 50));
            }
        }
        //采购商名称
        if (StringUtils.isNotBlank(bill.getPurchaserName())) {
            if (GBKUtils.getGBKLength(bill.getPurchaserName()) > 50) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format("单据编号[%s]采购商名称超过最大长度[%s]字节", bill.getBillNo(), 50));
            }
        }
        //采购商联系人
        if (StringUtils.isNotBlank(bill.getPurchaserContact())) {
            if (GBKUtils.getGBKLength(bill.getPurchaserContact()) > 50) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format("单据编号[%s]采购商联系人超过最大长度[%s]字节", bill.getBillNo(), 50));
            }
        }
        //采购商联系电话
        if (StringUtils.isNotBlank(bill.getPurchaserPhone())) {
            if (GBKUtils.getGBKLength(bill.getPurchaserPhone()) > 50) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format("单据编号[%s]采购商联系电话超过最大长度[%s]字节", bill.getBillNo(), 50));
            }
        }
        //开票说明
        if (StringUtils.isNotBlank(bill.getNote())) {
            if (GBKUtils.getGBKLength(bill.getNote()) > 90) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format("单据编号[%s]开票说明超过最大长度[%s]字节", bill.getBillNo(), 90));
            }
        }
        return null;
    }

    /**
     * 校验购方信息
     *
     * @param bill
     * @param validType
     */
    public static ApiResult validBillBuyer(BillVo bill, ValidTypeEnum validType) {
        // 购方名称
        if (StringUtils.isBlank(bill.getBuyerName()) && !"5".equals(bill.getBillSource())) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(),
                    String.format("单据编号[%s]购方名称未传入", bill.getBillNo()));
        }
        // Only bill source '5' may omit the buyer name; the GBK and length checks below still run
        // on whatever value is present.
        if (!GBKUtils.checkValidGbk(bill.getBuyerName())) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(),
                    String.format("单据编号[%s]购方名称[%s]包含非GBK编码字符", bill.getBillNo(), bill.getBuyerName()));
        }
        if (GBKUtils.getGBKLength(bill.getBuyerName()) > 100) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(),
                    String.format("单据编号[%s]购方名称[%s]超过发票可开具最大长度[%s]字节", bill.getBillNo(),
                            bill.getBuyerName(), 100));
        }
        // After validBillCommon, buyerProperty is 0 or 1. Value 0 checks buyerTaxpayerId as a tax
        // number and value 1 checks the same field as an ID card number.
        int buyerProperty = bill.getBuyerProperty();
        // 购方纳税人识别号
        if (bill.getBuyerProperty() == 0 && StringUtils.isNotBlank(bill.getBuyerTaxpayerId())) {
            if (!RegexUtil.isNsrsbh(bill.getBuyerTaxpayerId())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(),
                        String.format("单据编号[%s]购方税号[%s]不正确:字母或数字； 只能15、17、18、20位", bill.getBillNo(),
                                bill.getBuyerTaxpayerId()));
            }

        }
        if (bill.getBuyerProperty() == 1 && StringUtils.isNotBlank(bill.getBuyerTaxpayerId())) {
            if (!RegexUtil.isIDCard(bill.getBuyerTaxpayerId())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(),
                        String.format("单据编号[%s]身份证号码[%s]不正确:只能填写15或18位，且最后一位只能为数字或字母X", bill.getBillNo(),
                                bill.getBuyerTaxpayerId()));
            }
        }
        // 购方银行账号
        if (StringUtils.isNotBlank(bill.getBuyerBankAndAccount())) {
            if (!GBKUtils.checkValidGbk(bill.getBuyerBankAndAccount())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(),
                        String.format("单据编号[%s]购方银行账号[%s]包含非GBK编码字符", bill.getBillNo(), bill.getBuyerBankAndAccount()));
            }
            if (GBKUtils.getGBKLength(bill.getBuyerBankAndAccount()) > 100) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(),
                        String.format("单据编号[%s]购方银行账号[%s]超过发票可开具最大长度[%s]字节", bill.getBillNo(),
                                bill.getBuyerBankAndAccount(), 100));
            }
        } else if (validType == ValidTypeEnum.INVOICE || bill.getAutoInvoice() == 1) {
            //仅控制专票
            if (buyerProperty == 0 && (InvoiceStockConstant.InvoiceTypeEnum.PAPER_SPECIAL.getCode().equals(bill.getInvoiceType())
                    || InvoiceStockConstant.InvoiceTypeEnum.ELECTRONIC_SPECIAL.getCode().equals(bill.getInvoiceType()))) {
                // A blank bank account fails only for an enterprise buyer (property 0) on a paper
                // or electronic special invoice, checked for invoicing or automatic issue; other
                // invoice types may leave it blank.
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(),
                        String.format("单据编号[%s]开具专用发票购方银行账号不能为空", bill.getBillNo()));
            }
        }
        if (StringUtils.isNotBlank(bill.getBuyerAddressAndTel())) {
            if (!GBKUtils.checkValidGbk(bill.getBuyerAddressAndTel())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(),
                        String.format("单据编号[%s]购方地址电话[%s]包含非GBK编码字符", bill.getBillNo(), bill.getBuyerAddressAndTel()));
            }
            if (GBKUtils.getGBKLength(bill.getBuyerAddressAndTel()) > 100) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(),
                        String.format("单据编号[%s]购方地址电话[%s]超过发票可开具最大长度[%s]字节", bill.getBillNo(),
                                bill.getBuyerAddressAndTel(), 100));
            }
        } else if (validType == ValidTypeEnum.INVOICE || bill.getAutoInvoice() == 1) {
            //仅控制专票
            if (buyerProperty == 0 && (InvoiceStockConstant.InvoiceTypeEnum.PAPER_SPECIAL.getCode()
                    .equals(bill.getInvoiceType()) || InvoiceStockConstant.InvoiceTypeEnum.ELECTRONIC_SPECIAL.getCode()
                    .equals(bill.getInvoiceType()))) {
                // The same rule as for the bank account applies to the buyer address and phone.
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(),
                        String.format("单据编号[%s]开具专用发票购方地址电话不能为空", bill.getBillNo()));
            }
        }
        return ResponseVo.success("");
    }

    /**
     * Only the BILL path uses seller and sellerInvoiceSetting. It replaces the seller name with
     * the seller record's non-blank name and fills a blank address or bank from the setting's
     * invoiceaddr and openuserbank. Every field then present must be valid GBK and at most 100
     * bytes.
     */
    public static ApiResult validBillSeller(BillVo bill, DynamicObject seller,
                                            DynamicObject sellerInvoiceSetting, ValidTypeEnum validType) {
        // 销方纳税人识别号
        if (StringUtils.isBlank(bill.getSellerTaxpayerId())) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_TAXPAYERID_ERROR.getCode(),
                    String.format("单据编号[%s]销方纳税人识别号不能为空", bill.getBillNo()));
        }
        // 销方名称
        if (validType == ValidTypeEnum.BILL && null != seller && StringUtils.isNotBlank(seller.getString("name"))) {
            bill.setSellerName(seller.getString("name"));
        }
        if (StringUtils.isNotBlank(bill.getSellerName())) {
            if (!GBKUtils.checkValidGbk(bill.getSellerName())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),
                        String.format("单据编号[%s]销方名称[%s]包含非GBK编码字符", bill.getBillNo(), bill.getSellerName()));
            }
            if (GBKUtils.getGBKLength(bill.getSellerName()) > 100) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),
                        String.format("单据编号[%s]销方名称[%s]超过发票可开具最大长度[%s]字节", bill.getBillNo(),
                                bill.getSellerName(), 100));
            }

        } else if (validType == ValidTypeEnum.INVOICE || bill.getAutoInvoice() == 1) {
            // A blank seller name fails for invoicing or automatic issue; a BILL push without
            // automatic issue may leave it blank.
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),
                    String.format("单据编号[%s]销方名称不能为空", bill.getBillNo()));
        }
        // 销方地址电话
        if (validType == ValidTypeEnum.BILL && StringUtils.isBlank(bill.getSellerAddressAndTel())
                && null != sellerInvoiceSetting) {
            // A blank setting value is stored as '' rather than null, so the bill's field is never
            // left null by this fill.
            bill.setSellerAddressAndTel(StringUtils.isBlank(sellerInvoiceSetting.getString("invoiceaddr"))
                    ? ""
                    : sellerInvoiceSetting.getString("invoiceaddr"));
        }
        // 销方银行账号
        if (validType == ValidTypeEnum.BILL && StringUtils.isBlank(bill.getSellerBankAndAccount())
                && null != sellerInvoiceSetting) {
            bill.setSellerBankAndAccount(StringUtils.isBlank(sellerInvoiceSetting.getString("openuserbank"))
                    ? ""
                    : sellerInvoiceSetting.getString("openuserbank"));
        }
        // 销方银行账号
        if (StringUtils.isNotBlank(bill.getSellerBankAndAccount())) {
            if (!GBKUtils.checkValidGbk(bill.getSellerBankAndAccount())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),
                        String.format("单据编号[%s]销方银行账号[%s]包含非GBK编码字符", bill.getBillNo(), bill.getSellerBankAndAccount()));
            }
            if (GBKUtils.getGBKLength(bill.getSellerBankAndAccount()) > 100) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),
                        String.format("单据编号[%s]销方银行账号[%s]超过发票可开具最大长度[%s]字节", bill.getBillNo(),
                                bill.getSellerBankAndAccount(), 100));
            }
        } else if (bill.getAutoInvoice() == 1) {
            // Unlike the name and the address, a blank seller bank account fails only for
            // automatic issue, not for a plain INVOICE check.
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),
                    String.format("单据编号[%s]销方名称银行账号不能为空", bill.getBillNo()));
        }
        // 销方地址电话
        if (StringUtils.isNotBlank(bill.getSellerAddressAndTel())) {
            if (!GBKUtils.checkValidGbk(bill.getSellerAddressAndTel())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),
                        String.format("单据编号[%s]销方地址电话[%s]包含非GBK编码字符", bill.getBillNo(), bill.getSellerAddressAndTel()));
            }
            if (GBKUtils.getGBKLength(bill.getSellerAddressAndTel()) > 100) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),
                        String.format("单据编号[%s]销方地址电话[%s]超过发票可开具最大长度[%s]字节", bill.getBillNo(),
                                bill.getSellerAddressAndTel(), 100));
            }
        } else if (validType == ValidTypeEnum.INVOICE || bill.getAutoInvoice() == 1) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),
                    String.format("单据编号[%s]销方地址电话不能为空", bill.getBillNo()));
        }
        return ResponseVo.success("");

    }

    /**
     * 1、校验明细必填信息 2、折扣行处理， 3、校验商品信息
     *
     * @param bill
     * @param validType
     */
    public static ApiResult validBillDetailEntrance(BillVo bill, ValidTypeEnum validType) {
        // 检查单据明细
        if (null == bill.getBillDetail() || bill.getBillDetail().isEmpty()) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format("单据编号[%s]明细数据未传入", bill.getBillNo()));
        }
        // Running sums of each counted line's amounts rounded to cents; after the loop they are
        // compared with, or written to, the bill totals.
        BigDecimal totalAmount = BigDecimal.ZERO, totalTaxAmount = BigDecimal.ZERO,
                includeTaxAmount = BigDecimal.ZERO;
        // inx numbers the non-gift lines from 1 and is passed to validBillDetail as the displayed
        // row number, while i is the list position. Gift lines and inserted discount lines do not
        // advance inx.
        int inx = 1;
        // The setting is loaded once per bill and shared by every line for the fieldtolong
        // cut-or-reject rule.
        DynamicObject issueInvSetting = IssueInvSettingHelper.getIssueInvSetting(bill.getOrgId()); //开票设置
        // The list size is read again on each pass because discount lines can be inserted into the
        // list during the loop.
        for (int i = 0; i < bill.getBillDetail().size(); i++) {
            BillDetailVo detail = bill.getBillDetail().get(i);
            if (validType == ValidTypeEnum.BILL) {
                // For BILL, each original line's row number is its 0-based list position.
                detail.setDetailRowNo(i);
            }
            // validBillDetail may fill and round the line's amounts, so the sums below read the
            // values it left behind.
            ApiResult validResult = validBillDetail(bill, detail, i, inx, validType, issueInvSetting);
            if (!validResult.getSuccess()) {
                return validResult;
            }
            // A gift line is validated but left out of the totals, and a blank quantity on it
            // fails the bill.
            if (null != detail.getGift() && detail.getGift()) {
                if (StringUtils.isBlank(detail.getQuantity())) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(" 第%d行赠品行数量不能为0", (i + 1)));
                }
                continue;
            }
            // 处理折扣行
            if(validType == ValidTypeEnum.BILL && null != detail.getDiscountAmount()  && detail.getDiscountAmount().compareTo(BigDecimal.ZERO) != 0){
                // For BILL, a line with a non-zero discountAmount is split in two. A discount line
                // built from it is inserted at i+1, i is advanced so the loop does not validate
                // the inserted line, its amounts are added to the sums, and the original line's
                // discount fields are cleared.
                BillDetailVo discountLine = new BillDetailVo(
                        detail.getGoodsName(), detail.getDiscountAmount(), detail.getTaxRate(), detail.getDiscountTaxAmount(),
                        detail.getRevenueCode(), detail.getRevenueName(), detail.getPrivilegeFlag(), detail.getPrivilegeContent(),
                        bill.getIncludeTaxFlag());
                discountLine.setTaxCodeId(detail.getTaxCodeId());
                discountLine.setBillSourceId(detail.getBillSourceId());
                discountLine.setDetailRowNo(i+1);
                bill.getBillDetail().add(i+1, discountLine);
                i++;
                totalAmount = totalAmount.add(discountLine.getAmount());
                totalTaxAmount = totalTaxAmount.add(discountLine.getTaxAmount());
                includeTaxAmount = includeTaxAmount.add(discountLine.getIncludeTaxAmount());
                detail.setDiscountAmount(BigDecimal.ZERO);
                detail.setDiscountTaxAmount(BigDecimal.ZERO);
                detail.setDiscountRate("");
            }
            // Each amount is rounded to cents before it is added and the sums are rounded again
            // after the loop; lines of 33.333 and 33.335 add up as 33.33 + 33.34 = 66.67.
            totalAmount = totalAmount.add(detail.getAmount().setScale(2, RoundingMode.HALF_UP));
            totalTaxAmount =  totalTaxAmount.add(detail.getTaxAmount().setScale(2, RoundingMode.HALF_UP));
            includeTaxAmount =
                    includeTaxAmount.add(detail.getIncludeTaxAmount().setScale(2, RoundingMode.HALF_UP));
            detail.setGoodsName(detail.getGoodsName().trim());
            inx++;
        }
        totalTaxAmount = totalTaxAmount.setScale(2, RoundingMode.HALF_UP);
        includeTaxAmount = includeTaxAmount.setScale(2, RoundingMode.HALF_UP);
        totalAmount = totalAmount.setScale(2, RoundingMode.HALF_UP);
        LOGGER.info(String.format("单据下推明细合计计算 totalTaxAmount %s， includeTaxAmount %s，totalAmount %s，validType %d",
                totalTaxAmount, includeTaxAmount, totalAmount, validType.getValidType()));
        // 明细合计与单据合计比对
        if (validType == ValidTypeEnum.BILL) {
            // 含税保存在传入的金额里
            if (bill.getIncludeTaxFlag() == 1) {
                // For a tax-inclusive bill with no includeTaxAmount, the given totalAmount is
                // taken as tax-inclusive and the tax-exclusive total is derived from the line tax
                // sum. For example, totalAmount 113.00 with a tax sum of 13.00 gives
                // includeTaxAmount 113.00 and totalAmount 100.00.
                if (MathUtils.isZero(bill.getIncludeTaxAmount())) {
                    bill.setIncludeTaxAmount(bill.getTotalAmount());
                    bill.setTotalAmount(bill.getIncludeTaxAmount().subtract(totalTaxAmount));
                }
                if (!MathUtils.isZero(bill.getIncludeTaxAmount())
                        && bill.getIncludeTaxAmount().compareTo(includeTaxAmount) != 0) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format("单据编号[%s]明细合计含税金额与传入单据合计含税金额不一致", bill.getBillNo()));
                }
            }
            // A zero bill total is not compared, because the line sums replace it below; a
            // non-zero total must equal the sum exactly, and compareTo ignores scale, so 100
            // equals 100.00.
            if (bill.getIncludeTaxFlag() == 0 && !MathUtils.isZero(bill.getTotalAmount())
                    && bill.getTotalAmount().compareTo(totalAmount) != 0) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format("单据编号[%s]明细合计金额与传入单据合计金额不一致", bill.getBillNo()));
            }
            // The tax total is compared in the same way for both tax flags.
            if (!MathUtils.isZero(bill.getTotalTaxAmount())
                    && bill.getTotalTaxAmount().compareTo(totalTaxAmount) != 0) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format("单据编号[%s]明细合计税额与传入单据合计税额不一致", bill.getBillNo()));
            }
            // BILL bills always end with the line sums as their totals, and
            // originalIncludeTaxAmount is reset to the same tax-inclusive sum.
            bill.setTotalAmount(totalAmount);
            bill.setTotalTaxAmount(totalTaxAmount);
            bill.setIncludeTaxAmount(includeTaxAmount);
            bill.setOriginalIncludeTaxAmount(includeTaxAmount);
        } else {
            // INVOICE compares all three totals exactly with no tolerance, so 100.00 against a
            // line sum of 100.01 fails.
            if (bill.getTotalAmount().compareTo(totalAmount) != 0
                    || bill.getIncludeTaxAmount().compareTo(includeTaxAmount) != 0
                    || bill.getTotalTaxAmount().compareTo(totalTaxAmount) != 0) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format("单据编号[%s]明细合计金额与传入合计金额不一致", bill.getBillNo()));
            }
        }
        return ResponseVo.success("");

    }

    /**
     * Loads sim_invoice_setting rows for the given tax numbers with only the fields used for
     * matching and filling, and groups them by taxno. Each group is sorted by the ischeck text in
     * natural order, which sets the order in which getSaleAddrAndPayeeDTO tries them. A tax number
     * with no rows has no key in the map.
     */
    public static Map<Object, List<DynamicObject>> getSettingByTaxNo(Set<String> taxNoSet){
        QFilter qFilter = new QFilter("taxno", "in", taxNoSet);
        // 查出所有
        DynamicObject[] settings = BusinessDataServiceHelper.load("sim_invoice_setting", String.join(",",
                "taxno", "invoiceaddr", "openuserbank", "filter_tag", "ischeck"), qFilter.toArray());

        Map<Object, List<DynamicObject>> settingMap = Stream.of(settings).collect(Collectors.groupingBy(e -> e.get("taxno")));
        settingMap.forEach((k, v) -> v.sort(Comparator.comparing(o -> o.getString("ischeck"))));
        return settingMap;
    }

    /**
     * Walks one tax number's settings in order and fills the item's salerbank and saleraddr from
     * the first setting that has ischeck '1' or whose filter_tag rows hold for checkBillVo. A
     * setting that is neither is skipped, and null or empty settings leave the item unchanged.
     */
    private static void getSaleAddrAndPayeeDTO(Map<String, Object> item, BillVo checkBillVo, List<DynamicObject> settings) {
        if(CollectionUtils.isEmpty(settings))
            return;
        // One ConditionUtil is reused for every setting; its conditions are cleared after a
        // setting fails so that the next setting is evaluated on its own rows only.
        ConditionUtil util = new ConditionUtil();
        // 构建 FilterCondition 和 里面的 List<SimpleFilterRow>  然后每行放入 util里
        for (DynamicObject setting : settings) {
            String filterStr = setting.getString("filter_tag");
            // 始终优先级最低
            if ("1".equals(setting.get("ischeck"))) {
                fillSaleAddrAndPayee(item, setting);
                return;
            }
            if (StringUtils.isBlank(filterStr))
                continue;
            // 有setting设置的就优先匹配setting
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
            List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
            // Each filter row becomes one ConditionModel: checkField supplies its truth value, the
            // row supplies its brackets, and the logic code must parse as an int.
            // ConditionUtil.result then combines all rows of the setting.
            for (SimpleFilterRow row : filterRow) {
                ConditionModel condition = new ConditionModel(row.getLeftBracket(), checkField(checkBillVo, row),
                        row.getRightBracket(), Integer.parseInt(row.getLogic()));
                util.add(condition);
            }
            // The first setting whose combined conditions hold wins, and any later settings are
            // not tried.
            if (util.result()) {
                fillSaleAddrAndPayee(item, setting);
                return;
            }
            // Clearing here keeps a failed setting's rows out of the next evaluation.
            util.conditions.clear();
        }
    }

    /**
     * Only blank keys are filled, so values already on the item take priority over the setting.
     */
    private static void fillSaleAddrAndPayee(Map<String, Object> item, DynamicObject setting) {
        // 填充销方银行
        if (StringUtils.isBlank(item.get("salerbank"))) {
            item.put("salerbank", setting.getString("openuserbank"));
        }
        // 填充销方地址
        if (StringUtils.isBlank(item.get("saleraddr"))) {
            item.put("saleraddr", setting.getString("invoiceaddr"));
        }
    }

    /**
     * Only blank bill fields are filled, so values the bill already carries take priority over the
     * setting.
     */
    private static void fillSaleAddrAndPayee(BillVo bill, DynamicObject setting) {
        // 填充销方银行
        if (StringUtils.isBlank(bill.getSellerBankAndAccount())) {
            bill.setSellerBankAndAccount(setting.getString("openuserbank"));
        }
        // 填充销方地址
        if (StringUtils.isBlank(bill.getSellerAddressAndTel())) {
            bill.setSellerAddressAndTel(setting.getString("invoiceaddr"));
        }
    }

    /**
     * 业务系统 单据筛选条件
     * @param bill
     * @param checkBill
     * @param settings
     */
    private static void getSaleAddrAndPayeeDTO(BillVo bill, BillVo checkBill, List<DynamicObject> settings) {
        // Uses the same matching as the map version, but writes into the bill itself and reads
        // filter_tag only after the ischeck test.
        if(CollectionUtils.isEmpty(settings))
            return;
        ConditionUtil util = new ConditionUtil();
        // 构建 FilterCondition 和 里面的 List<SimpleFilterRow>  然后每行放入 util里
        for (DynamicObject setting : settings) {
            // 始终优先级最低
            if ("1".equals(setting.get("ischeck"))) {
                fillSaleAddrAndPayee(bill, setting);
                return;
            }
            String filterStr = setting.getString("filter_tag");
            if (StringUtils.isBlank(filterStr))
                continue;
            // 有setting设置的就优先匹配setting
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
            List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
            for (SimpleFilterRow row : filterRow) {
                ConditionModel condition = new ConditionModel(row.getLeftBracket(), checkField(checkBill, row),
                        row.getRightBracket(), Integer.parseInt(row.getLogic()));
                util.add(condition);
            }
            if (util.result()) {
                fillSaleAddrAndPayee(bill, setting);
                return;
            }
            util.conditions.clear();
        }
    }

    // 按销方税号匹配开票设置，填充销方银行和地址
    public static void setSaleInfoByTaxNo(Map<String, List<Map<String, Object>>> invoiceListMap, SaleAddrAndPayeeDTO saleAddrAndPayee) {
        // Keys of invoiceListMap are bill numbers. The first item of each list supplies the fields
        // used for matching, so every item of a bill is matched against the same BillVo.
        Map<String, BillVo> billVoMap = Maps.newHashMapWithExpectedSize(invoiceListMap.size());
        Set<String> taxNoSet = Sets.newHashSet();
        for (Map.Entry<String, List<Map<String, Object>>> entry : invoiceListMap.entrySet()) {
            List<Map<String, Object>> invoiceList = entry.getValue();
            Map<String, Object> invoice = invoiceList.get(0);
            BillVo bill = new BillVo(invoice.get("salertaxno"), invoice.get("salername"), invoice.get("billtype"), 
                invoice.get("salesorg"), invoice.get("settlementorg"), invoice.get("capitalorg"));
            bill.setInvoiceType(invoice.getOrDefault("invoicetype", "").toString());
            // hsbz is expected as integer text; a missing key gives 0, which is not tax-inclusive.
            bill.setIncludeTaxFlag(Integer.parseInt((String) invoice.getOrDefault("hsbz", "0")));
            bill.setPayee(invoice.getOrDefault("payee", "").toString());
            bill.setReviewer(invoice.getOrDefault("reviewer", "").toString());
            bill.setCustomName(invoice.getOrDefault("customname","").toString());
            bill.setGoodsType(invoice.getOrDefault("goodstype","").toString());
            billVoMap.put(entry.getKey(), bill);
            // A missing salertaxno falls back to saleAddrAndPayee's tax number, so those items are
            // matched against the fallback seller's settings.
            taxNoSet.add(Objects.isNull(invoice.get("salertaxno")) ? saleAddrAndPayee.getSaleTaxNo()
                    : invoice.get("salertaxno").toString());
        }
        // A single query covers the tax numbers of every bill in the batch.
        Map<Object, List<DynamicObject>> settingByTaxNo = getSettingByTaxNo(taxNoSet);
        for (Map.Entry<String, List<Map<String, Object>>> entry : invoiceListMap.entrySet()) {
            String billNo           = entry.getKey();
            List<Map<String, Object>> items = entry.getValue();
            BillVo billVo           = billVoMap.get(billNo);
            // Settings are chosen per item by its own salertaxno or by the fallback. After
            // matching, a blank salertaxno or salername on the item is filled from
            // saleAddrAndPayee.
            for (Map<String, Object> item : items) {
                // 给 salerbank 和 saleraddr 赋值
                getSaleAddrAndPayeeDTO(item, billVo, settingByTaxNo.get(Objects.nonNull(item.get("salertaxno"))?item.get("salertaxno") : saleAddrAndPayee.getSaleTaxNo()));
                if(StringUtils.isBlank(item.get("salertaxno"))){
                    item.put("salertaxno", saleAddrAndPayee.getSaleTaxNo());
                }
                if(StringUtils.isBlank(item.get("salername"))){
                    item.put("salername", saleAddrAndPayee.getSaleName());
                }
            }
        }
    }

    /** 按销方税号匹配开票设置，填充单据销方银行和地址 */
    public static void setSaleInfoByTaxNo(List<BillVo> bills) {
        // Any exception is caught and only logged, so bills processed before the failure keep
        // their filled values and the caller gets no error.
        try {
            Map<String, BillVo> billVoMap = Maps.newHashMapWithExpectedSize(bills.size());
            Set<String> taxNoSet = new HashSet<>(bills.size());
            for (BillVo bill : bills) {
                taxNoSet.add(bill.getSellerTaxpayerId());
                BillVo checkBill = new BillVo(bill.getSellerTaxpayerId(), bill.getSellerName(), bill.getBillType(), 
                        bill.getSalesOrg(), bill.getCloseOrg(), bill.getCapitalOrg());
                checkBill.setCustomName(bill.getCustomName());
                checkBill.setGoodsType(bill.getGoodsType());

                checkBill.setInvoiceType(bill.getInvoiceType());
                checkBill.setIncludeTaxFlag(bill.getIncludeTaxFlag());
                checkBill.setPayee(bill.getPayee());
                checkBill.setReviewer(bill.getReviewer());

                checkBill.setBillTypeName(bill.getBillTypeName());
                billVoMap.put(bill.getBillNo(), bill);
            }
            // A single query covers every seller tax number in the list.
            Map<Object, List<DynamicObject>> settingByTaxNo = getSettingByTaxNo(taxNoSet);

            LOGGER.info(String.format("BillValidaterHelper setSaleInfoByTaxNo settingByTaxNo:%s ,taxNoSet:%s" , SerializationUtils.toJsonString(settingByTaxNo),SerializationUtils.toJsonString(taxNoSet)));
            // Each bill is matched against its own seller's settings; a bill with no settings for
            // its tax number is left unchanged.
            for (BillVo bill : bills) {
                // 给 salerbank 和 saleraddr 赋值
                getSaleAddrAndPayeeDTO(bill, billVoMap.get(bill.getBillNo()), settingByTaxNo.get(bill.getSellerTaxpayerId()));
            }
        } catch (Exception e) {
            LOGGER.info(String.format("匹配销方抬头出错:%s", e));
        }
    }

    /**
     * Returns true when the filter row holds for the bill. Only the row's first value is compared,
     * as text. EQUAL and ORGEQUAL compare the same way and hold when any of the bill's values
     * (one per line for goods fields) matches; NOTEQUAL and 114 hold only when none does. A null
     * bill value fails EQUAL and NOTEQUAL, and counts as unequal for 114. An unrecognised compare
     * type gives false.
     */
    public static boolean checkField(BillVo bill, SimpleFilterRow row) {
        String type = row.getCompareType();
        // getValueByField never returns an empty set, because a field with no values yields {''},
        // so an EQUAL row whose value is '' matches it.
        Set<String> values = getValueByField(bill, row.getFieldName());
        String compareValue = row.getValue().get(0).getValue().toString();
        if (CompareTypeEnum.EQUAL.getId().equals(type)) {
            for (String val : values) {
                if (val != null && val.equals(compareValue)) {
                    return true;
                }
            }
        } else if (CompareTypeEnum.NOTEQUAL.getId().equals(type)) {
            for (String val : values) {
                if (val == null || val.equals(compareValue)) {
                    return false;
                }
            }
            return true;
        } else if (CompareTypeEnum.ORGEQUAL.getId().equals(type)) {
            for (String val : values) {
                if (val != null && val.equals(compareValue)) {
                    return true;
                }
            }

        } else if ("114".equals(type)) {
            for (String val : values) {
                if (compareValue.equals(val)) {
                    return false;
                }
            }
            return true;

        }
        // EQUAL and ORGEQUAL also end here when no value matched.
        return false;
    }

    /**
     * 同一个字段值可能在BillVo里有多个，比如 [billDetail] 字段，所以返回该字段所有值
     *
     * @param bill
     * @param field
     * @return
     */
    public static Set<String> getValueByField(BillVo bill, String field) {
        // The line count is used only as the set's initial capacity.
        List<BillDetailVo> billDetail = bill.getBillDetail();
        Set<String> value = null;
        if (billDetail != null && billDetail.size() > 0) {
            value = new HashSet<>(billDetail.size());
        } else {
            value = new HashSet<>(1);
        }
        // field is the filter row's field name and must not be null, since switching on a null
        // String throws. Unknown names add nothing and end as {''}.
        switch (field) {
            case "salername":
                // A null bill value is stored as null, giving {null} rather than {''}, which
                // checkField treats as no match for EQUAL.
                value.add(bill.getSellerName());
                break;
            case "salertaxno":
                value.add(bill.getSellerTaxpayerId());
                break;
            case "buyername":
                value.add(bill.getBuyerName());
                break;
            case "buyertaxno":
                value.add(bill.getBuyerTaxpayerId());
                break;
            case "salesorgbase.name":
                value.add(bill.getSalesOrg());
                break;
            case "settlementorgbase.name":
                value.add(bill.getCloseOrg());
                break;
            case "capitalorgbase.name":
                value.add(bill.getCapitalOrg());
                break;
            case "customnameid.name":
                LOGGER.info(String.format("BillValidaterHelper customName: %s buyerName: %s" ,bill.getCustomName(),bill.getBuyerName()));
                value.add(bill.getCustomName());
                break;
            case "billtype":
                value.add(bill.getBillType());
                break;
            case "billtypebase.name": //单据类型名称
                value.add(bill.getBillTypeName());
                break;
            // Blank goods codes are skipped and duplicates collapse in the set, so three lines
            // sharing one code give a single value.
            case "spbm":
                if (null != billDetail && !billDetail.isEmpty()) {
                    for (BillDetailVo detail : billDetail) {
                        if (StringUtils.isNotBlank(detail.getGoodsCode())) {
                            value.add(detail.getGoodsCode());
                        }
                    }
                }
                break;
            case "goodsname":
                if (null != billDetail && !billDetail.isEmpty()) {
                    for (BillDetailVo detail : billDetail) {
                        if (StringUtils.isNotBlank(detail.getGoodsName())) {
                            value.add(detail.getGoodsName());
                        }
                    }
                }
                break;
            case "invoicetype":
                value.add(bill.getInvoiceType());
                break;
            // The flag is compared as text, so includeTaxFlag 1 gives '1'.
            case "hsbz":
                // 单据价税处理情况
                value.add(bill.getIncludeTaxFlag() + "");
                break;
            case "payee":
                // 收款人
                value.add(bill.getPayee());
                break;
            case "reviewer":
                // 复核人
                value.add(bill.getReviewer());
                break;
            // Only the first line with a non-blank material type contributes, unlike spbm and
            // goodsname, which take every line.
            case "materialtype.name": //物料类型名称
                if (null != billDetail && !billDetail.isEmpty()) {
                    // 捞出来不是null或者空字符串的物料类型
                    List<BillDetailVo> withMaterialType = billDetail.stream().filter(detailVo -> StringUtils
                            .isNotBlank(detailVo.getMaterialType())).collect(Collectors.toList());
                    if (withMaterialType != null && withMaterialType.size() > 0) {
                        value.add(withMaterialType.get(0).getMaterialType());
                    }
                }
                break;
            case "customname":
                // 客户名称
                value.add(bill.getCustomName());
                break;
            default:
                break;
        }
        // Guarantees at least one element so that checkField's loops run; for example, spbm with
        // no coded lines gives {''}.
        if (value.isEmpty()) {
            value.add("");
        }
        return value;
    }

    /**
     * Copies the tax code number, privilege flag, privilege content and specification from a goods
     * record onto the bean converted from it. Each value is copied only when it is non-null;
     * otherwise the converted value stays.
     */
    private static void setDetailGoods(BillDetailVo detailGoods, DynamicObject goods) {
        if (null != goods.get("taxcode.number")) {
            detailGoods.setRevenueCode(goods.getString("taxcode.number"));
        }
        if (null != goods.get("privilegeflag")) {
            detailGoods.setPrivilegeFlag(goods.getInt("privilegeflag"));
        }
        if (null != goods.get("privilegetype")) {
            detailGoods.setPrivilegeContent(goods.getString("privilegetype"));
        }
        if (null != goods.get("specifications")) {
            detailGoods.setSpecification(goods.getString("specifications"));
        }
    }

    /**
     * 校验发票明细信息
     *
     * @param bill
     * @param validType     校验类型
     */
    public static ApiResult validBillDetail(BillVo bill, BillDetailVo detail, int i, int index,
                                            ValidTypeEnum validType, DynamicObject issueInvSetting) {
        // The private checks throw MsgException, which is caught at the end and turned into a
        // failure; discount-row checks throw KDBizException, which is caught where they are
        // called. Other exceptions propagate to the caller.
        try {
            if (detail == null) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format("单据编号[%s]第[%s]行明细不能为空", bill.getBillNo(), index));
            }
            // lineProperty 0 is rejected here, and step 8 below rejects any value other than 1 and
            // 2.
            if (detail.getLineProperty() == 0) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                        String.format("单据编号[%s]第[%s]行性质不支持", bill.getBillNo(), index));
            }
            // billSourceId is optional. When present it must be at most 50 characters and fully
            // match billNoReg, and a length failure is reported before a format failure.
            if (StringUtils.isNotBlank(detail.getBillSourceId())
                    && (detail.getBillSourceId().length() > 50
                    || !detail.getBillSourceId()
                    .matches(billNoReg))){
                if (detail.getBillSourceId().length() > 50) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_DETAILID_ERROR.getCode(),
                            String.format("单据编号[%s]第[%s]行明细编号超过最大长度[%s]", bill.getBillNo(), index,
                                    50));
                }
                // 长度未超限但格式不合法
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_DETAILID_ERROR.getCode(),
                        String.format("单据编号[%s]第[%s]行明细编号传入不合法，只能包含数字、字符及下划线", bill.getBillNo(),
                                index));
            }

            // A line remark must be valid GBK and at most 200 bytes; unlike the specification and
            // the unit, it is never cut.
            if (StringUtils.isNotBlank(detail.getLineRemark())
                    && (!GBKUtils.checkValidGbk(detail.getLineRemark())
                    || GBKUtils.getGBKLength(detail.getLineRemark()) > 200)){
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_DETAILID_ERROR.getCode(),
                        String.format("单据编号[%s]第[%s]行明细行备注[%s]包含非GBK编码或超过最大字节长度[%s]", bill.getBillNo(), index,
                                detail.getLineRemark(), 200));
            }
            // 商品行校验以及实体处理
            BillDetailVo detailGoods = matchGoods(bill, detail, validType);
            // 商品名称
            checkGoodsName(bill, detail, index, validType, detailGoods);
            // 规格型号
            // 单位
            checkSpecificationAndUnit(bill, detail, index, validType, issueInvSetting, detailGoods);
            // 税率
            checkTaxRate(bill, detail, index, validType, detailGoods);
            // 优惠政策标识
            checkPrivilegeFlag(bill, detail, index);

            // 金额保留两位小数
            if (validType == ValidTypeEnum.BILL) {
                // Only BILL pushes round here, and only non-zero values; every line's three
                // amounts are rounded again before checkZSFS.
                if (!MathUtils.isNullOrZero(detail.getAmount())) {
                    detail.setAmount(detail.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP));
                }
                if (!MathUtils.isNullOrZero(detail.getTaxAmount())) {
                    detail.setTaxAmount(detail.getTaxAmount().setScale(2, BigDecimal.ROUND_HALF_UP));
                }
                if (!MathUtils.isNullOrZero(detail.getDiscountAmount())) {
                    detail.setDiscountAmount(detail.getDiscountAmount().setScale(2, BigDecimal.ROUND_HALF_UP));
                }
            }

            // 1、校验折扣行
            if (detail.getLineProperty() == 1) {// 折扣行
                // Discount-row errors are mapped to the generic ERROR code, while MsgException
                // failures keep their own code.
                try {
                    checkDiscountRow(bill, detail, i, index, validType);
                } catch (KDBizException e) {
                    return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), e.getMessage());
                }
                // 2、折扣行final处理
                BillPushSetValueHelper.clearAndFillDiscountData(bill, detail, i);
            }

            // 3、校验金额、数量、单价
            checkAmountPriceQuanlity(bill, detail, index);

            // 4、校验折扣金额或者折扣率
            if (validType == ValidTypeEnum.BILL && (null != detail.getDiscountAmount()
                    && detail.getDiscountAmount().compareTo(BigDecimal.ZERO) != 0
                    || StringUtils.isNotBlank(detail.getDiscountRate()))) {
                // Reached for a BILL line that has a discount rate but no discount amount, where
                // the rate is not the text '0E-10'; the rate is turned into an amount and then
                // cleared.
                if ((null == detail.getDiscountAmount() || detail.getDiscountAmount().compareTo(BigDecimal.ZERO) == 0)
                        && !"0E-10".equals(detail.getDiscountRate())) {
                    if (!RegexUtil.isFloatLargeZero(detail.getDiscountRate().replaceAll("%", ""))) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                                String.format("单据编号[%s]第[%s]行明细折扣率[%s]不合法", bill.getBillNo(), index, detail.getDiscountRate()));
                    }
                    BigDecimal discountAmount;
                    // A rate with no % sign that is not an integer is a fraction, so amount 200.00
                    // at rate 0.1 gives 20.00. An integer or a % rate is a percentage, so 10 or
                    // 10% gives 200.00 × 10 / 100 = 20.00.
                    if (!detail.getDiscountRate().contains("%") && !RegexUtil.isInteger(detail.getDiscountRate())) {
                        discountAmount = detail.getAmount().multiply(new BigDecimal(detail.getDiscountRate()))
                                .setScale(2, BigDecimal.ROUND_HALF_UP);
                    } else {
                        discountAmount = detail.getAmount()
                                .multiply(new BigDecimal(detail.getDiscountRate().replaceAll("%", "")))
                                .divide(new BigDecimal("100"), 2, BigDecimal.ROUND_HALF_UP);
                    }
                    // After conversion the line carries only the amount form of the discount.
                    detail.setDiscountRate("");
                    detail.setDiscountAmount(discountAmount);
                }
                // The discount may not exceed the line amount in absolute value: amount 50.00 with
                // a discount of 60.00 fails, and any non-zero discount on a zero amount gets its
                // own message.
                if (detail.getAmount().compareTo(detail.getDiscountAmount().abs()) < 0) {
                    if (MathUtils.isZero(detail.getAmount())) {
                        throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                                String.format("单据编号[%s]第[%s]行明细金额为0时，不能填写折扣", bill.getBillNo(), index));
                    }
                    throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format("单据编号[%s]第[%s]行明细折扣金额大于商品金额", bill.getBillNo(), index));
                }
            }

            // 5、校验码表
            if (validType == ValidTypeEnum.BILL && StringUtils.isBlank(detail.getRevenueCode())
                    && null != detailGoods && StringUtils.isNotBlank(detailGoods.getRevenueCode())) {
                // The goods record supplies the tax classification code only when the line has
                // none.
                detail.setRevenueCode(detailGoods.getRevenueCode());
            }
            if (StringUtils.isNotBlank(detail.getRevenueCode())) {
                // Codes shorter than 19 characters are right-padded with '0', so '1010101' becomes
                // '1010101000000000000'; longer codes are kept as they are.
                if (detail.getRevenueCode().length() <= 19) {
                    // 不足19位自动补全
                    detail.setRevenueCode(paddingRevenueCode(detail.getRevenueCode()));
                }
                // An unknown code fails the line. A known code supplies revenueName and taxCodeId,
                // and the goods-name step below uses that revenueName as the name prefix.
                DynamicObject revenueCode = TaxClassCodeCheckHelper.geTaxCode(detail.getRevenueCode());
                if (null == revenueCode) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format("单据编号[%s]第[%s]行明细分类编码[%s]不正确", bill.getBillNo(), index,
                                    detail.getRevenueCode()));
                }
                detail.setRevenueName(revenueCode.getString("simplename"));
                detail.setTaxCodeId(DynamicObjectUtil.getDynamicObjectLongValue(revenueCode));
            } else {
                // A blank code is allowed only for BILL pushes.
                if (validType == ValidTypeEnum.INVOICE) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format("单据编号[%s]第[%s]行明细分类编码未传入或不正确", bill.getBillNo(), index));
                }
            }
            // 6、校验商品名称
            if (validType == ValidTypeEnum.INVOICE || bill.getIncludeTaxFlag() == 1) {
                // 包含*的也需要包含非GBK的校验
                if (!GBKUtils.checkValidGbk("*" + detail.getRevenueName() + "*" + detail.getGoodsName())) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format("单据编号[%s]第[%s]行明细商品名称[%s]包含非GBK编码字符", bill.getBillNo(), index,
                                    "*" + detail.getRevenueName() + "*" + detail.getGoodsName()));
                }
                // The printed name is '*' + revenue name + '*' + goods name. Over 92 bytes it is
                // cut to 92 for TO_LONG_SPLIT, rejected for TO_LONG_HINT, and passed through for
                // any other fieldtolong value; the cut text, prefix included, becomes goodsName.
                String gName = "*" + detail.getRevenueName() + "*" + detail.getGoodsName();
                if (GBKUtils.getGBKLength(gName) > 92
                        && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    detail.setGoodsName(GBKUtils.cutGBKString(gName, 92));
                } else if (GBKUtils.getGBKLength(gName) > 92 && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format("单据编号[%s]第[%s]行明细商品名称[%s]超过最大字节数[%s]", bill.getBillNo(), index, gName,
                                    92));
                }
            }
            // 7、差额征税明细行数校验
            if (bill.getTaxationStyle() == 2 && !"KINGDEE_FI".equals(bill.getSystemSource())) {
                // With taxationStyle 2 and a system source other than KINGDEE_FI, only one priced
                // line is allowed, optionally followed by one discount line: index 2 must be a
                // discount line and index 3 or higher fails.
                if (index > 2 || (index == 2 && detail.getLineProperty() != 1)) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format("单据编号[%s]差额发票明细只能有一行", bill.getBillNo()));
                }
            }
            // 8、校验折扣行对应的被折扣行
            if ((detail.getLineProperty() == 1 || detail.getLineProperty() == 2)) {
                if (validType == ValidTypeEnum.INVOICE && detail.getLineProperty() == 1) {
                    // index counts non-gift lines from 1, so index 1 is the first priced line.
                    if (index <= 1) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                                String.format("单据编号[%s]首行明细不能为折扣行", bill.getBillNo()));
                    }
                    // i - 1 is the list position of the line before this one, gift lines included.
                    if (bill.getBillDetail().get(i - 1).getLineProperty() != 2) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                                String.format("单据编号[%s]为折扣行对应的被折扣行行性质不正确", bill.getBillNo()));
                    }
                }
            } else {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format("单据编号[%s]第[%s]行明细行性质不合法[1-折扣行，2-正常商品行]", bill.getBillNo(), index));
            }
            // 9、填充明细金额
            if (validType == ValidTypeEnum.BILL) {
                // BILL keeps the given price as oriUnitPrice, then BillPushSetValueHelper fills
                // the line amounts from the tax-inclusive or tax-exclusive side according to
                // includeTaxFlag.
                detail.setOriUnitPrice(detail.getPrice());
                if (bill.getIncludeTaxFlag() == 1) {
                    BillPushSetValueHelper.setDetailHS(bill, detail, index);
                } else {
                    BillPushSetValueHelper.setDetailBHS(bill, detail, index);
                }
            } else {
                // INVOICE lines must already be consistent, with a missing tax taken as zero:
                // includeTaxAmount − taxAmount, rounded to cents, must equal amount, so 113.00 −
                // 13.00 passes against 100.00 but fails against 100.01.
                if (null == detail.getTaxAmount()) {
                    detail.setTaxAmount(BigDecimal.ZERO);
                }
                if (detail.getIncludeTaxAmount().subtract(detail.getTaxAmount()).setScale(2, RoundingMode.HALF_UP)
                        .compareTo(detail.getAmount()) != 0) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format("单据编号[%s]第[%s]行明细金额+税额与价税合计不一致", bill.getBillNo(), index));
                }
            }
            // On a negative bill every line must be a normal line with no discount and an amount
            // of zero or less; on a positive bill only the first priced line is kept from being
            // negative.
            if (bill.getBillProperty() == -1) {
                if ((null != detail.getDiscountAmount() && detail.getDiscountAmount().compareTo(BigDecimal.ZERO) != 0)
                        || detail.getLineProperty() == 0 || detail.getLineProperty() == 1) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format("单据编号[%s]为负数单据，不允许有折扣行", bill.getBillNo()));
                }

                if (detail.getAmount().compareTo(BigDecimal.ZERO) > 0) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format("单据编号[%s]为负数单据，不允许有正数行", bill.getBillNo()));
                }
            } else {
                if (bill.getBillProperty() == 1) {
                    if (index == 1 && detail.getAmount().compareTo(BigDecimal.ZERO) < 0) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                                String.format("单据编号[%s]为正数单据，首行明细不能为负", bill.getBillNo()));
                    }
                }
            }
            // All three amounts are rounded to cents before the tax check, so checkZSFS works on
            // cent values.
            detail.setAmount(detail.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP));
            detail.setTaxAmount(detail.getTaxAmount().setScale(2, BigDecimal.ROUND_HALF_UP));
            detail.setIncludeTaxAmount(detail.getIncludeTaxAmount().setScale(2, BigDecimal.ROUND_HALF_UP));
            // 10、检验金额税额
            checkZSFS(bill, detail, index);
            // 11、填充剩余数量、金额
            if (bill.getIncludeTaxFlag() == 1) {
                // The remaining amount is seeded from the side the bill is priced in: the
                // tax-inclusive amount for includeTaxFlag 1 and the tax-exclusive amount
                // otherwise.
                BillPushSetValueHelper.setRemainAmount(detail, detail.getIncludeTaxAmount());
            } else {
                BillPushSetValueHelper.setRemainAmount(detail, detail.getAmount());
            }
        } catch (MsgException e) {
            return ResponseVo.fail(e.getErrorCode(), e.getErrorMsg());
        }
        return ResponseVo.success("");
    }

    private static void checkAmountPriceQuanlity(BillVo bill, BillDetailVo detail, int index) {
        // Four cases. A missing amount, or a zero amount with quantity and price, is computed as
        // quantity × price to cents. An amount with both is checked against quantity × price
        // within DIFF_01 when isCheckAmountDiff001 allows. An amount with quantity only derives
        // the price. An amount with price only derives the quantity. Derived values keep 8
        // decimals; other combinations are left alone.
        // In the first case a blank or non-numeric quantity or price fails the line.
        if (null == detail.getAmount()
                || (detail.getAmount().compareTo(BigDecimal.ZERO) == 0 && StringUtils.isNotBlank(detail.getQuantity())
                && StringUtils.isNotBlank(detail.getPrice()))) {
            try {
                detail.setAmount(
                        new BigDecimal(detail.getQuantity()).multiply(new BigDecimal(detail.getPrice()))
                                .setScale(2, BigDecimal.ROUND_HALF_UP));
            } catch (Exception e) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format("单据编号[%s]第[%s]行明细商品数量[%s]或单价[%s]包含非法数字", bill.getBillNo(), index,
                                detail.getQuantity(), detail.getPrice()));
            }
        } else if (null != detail.getAmount() && detail.getAmount().compareTo(BigDecimal.ZERO) != 0
                && StringUtils.isNotBlank(detail.getQuantity()) && StringUtils.isNotBlank(detail.getPrice())) {
            BigDecimal amount =
                    new BigDecimal(detail.getQuantity()).multiply(new BigDecimal(detail.getPrice()))
                            .setScale(2, BigDecimal.ROUND_HALF_UP);
            // For example, quantity 3 at price 3.333 gives 10.00 (9.999 rounded), and against an
            // amount of 10.01 the difference of 0.01 is compared with InvoiceConstant.DIFF_01.
            BigDecimal diff = amount.subtract(detail.getAmount()).abs();
            if(isCheckAmountDiff001(bill)){
                if (diff.compareTo(InvoiceConstant.DIFF_01) > 0) {
                    throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format("单据编号[%s]第[%s]行明细商品单价*数量[%s]与金额[%s]误差大于0.01", bill.getBillNo(), index, amount, detail.getAmount()));
                }
            }
        } else if (null != detail.getAmount() && detail.getAmount().compareTo(BigDecimal.ZERO) != 0
                && StringUtils.isNotBlank(detail.getQuantity()) && StringUtils.isBlank(detail.getPrice())) {
            try {
                // For example, amount 100.00 and quantity 3 give a price of 33.33333333; a zero
                // quantity makes divide throw, which is reported as an illegal quantity.
                BigDecimal price = detail.getAmount().divide(new BigDecimal(detail.getQuantity()), 8,
                        BigDecimal.ROUND_HALF_UP);
                // 单价保留8位小数
                detail.setPrice(price.toPlainString());
            } catch (Exception e) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format("单据编号[%s]第[%s]行明细商品数量[%s]包含非法数字", bill.getBillNo(), index, detail.getQuantity()));
            }
        } else if (null != detail.getAmount() && detail.getAmount().compareTo(BigDecimal.ZERO) != 0
                && StringUtils.isBlank(detail.getQuantity()) && StringUtils.isNotBlank(detail.getPrice())) {
            try {
                // For example, amount 100.00 at price 7 gives a quantity of 14.28571429; a zero
                // price makes divide throw, which is reported as an illegal price.
                BigDecimal quantity = detail.getAmount().divide(new BigDecimal(detail.getPrice()), 8,
                        BigDecimal.ROUND_HALF_UP);
                // 数量保留8位小数
                detail.setQuantity(quantity.toPlainString());
            } catch (Exception e) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format("单据编号[%s]第[%s]行明细商品单价[%s]包含非法数字", bill.getBillNo(), index, detail.getPrice()));
            }

        }
    }

    /**
     * Throws KDBizException when the line at list position i cannot be a discount line. It may not
     * be first or follow another discount line, its amount must be negative and non-zero, for BILL
     * the previous line must have no discount amount, and its absolute amount must be below the
     * previous line's amount (the tax-inclusive amount for includeTaxFlag 1). For example, a
     * previous 100.00 allows −99.99 but not −100.00.
     */
    private static void checkDiscountRow(BillVo bill, BillDetailVo detail, int i, int index,
                                         ValidTypeEnum validType) {
        if (i == 0) {
            throw new KDBizException(String.format("单据编号[%s]第一行不允许为折扣行", bill.getBillNo()));
        }
        // Uses list position i − 1, so the previous element may be a gift line.
        BillDetailVo preDetail = bill.getBillDetail().get(i - 1);
        if (preDetail.getLineProperty() == 1) {
            throw new KDBizException(String.format("单据编号[%s]第[%s]行折扣行上一行不能为折扣行", bill.getBillNo(), index));
        }
        if (validType == ValidTypeEnum.BILL && !MathUtils.isNullOrZero(preDetail.getDiscountAmount())) {
            throw new KDBizException(String.format("单据编号[%s]第[%s]行折扣行上一行折扣金额不能有值", bill.getBillNo(), index));
        }

        if (MathUtils.isNullOrZero(detail.getAmount())) {
            throw new KDBizException(String.format("单据编号[%s]第[%s]行折扣行金额不能为0", bill.getBillNo(), index));
        }
        if (detail.getAmount().compareTo(BigDecimal.ZERO) > 0) {
            throw new KDBizException(String.format("单据编号[%s]第[%s]行折扣行金额不能大于0", bill.getBillNo(), index));
        }
        if (MathUtils.isNullOrZero(preDetail.getAmount())) {
            throw new KDBizException(String.format("单据编号[%s]第[%s]行折扣行上一行金额不能为0", bill.getBillNo(), index));
        }

        if (bill.getIncludeTaxFlag() == 1) {
            // 含税取含税金额
            if (detail.getAmount().abs().compareTo(preDetail.getIncludeTaxAmount().abs()) >= 0) {
                throw new KDBizException(String.format("单据编号[%s]第[%s]行折扣行金额不能大于上一行", bill.getBillNo(), index));
            }
        } else {
            if (detail.getAmount().abs().compareTo(preDetail.getAmount().abs()) >= 0) {
                throw new KDBizException(String.format("单据编号[%s]第[%s]行折扣行金额不能大于上一行", bill.getBillNo(), index));
            }
        }
    }

    /**
     * 匹配商品
     *
     * @param bill
     * @param detail
     * @param validType
     * @return
     */
    private static BillDetailVo matchGoods(BillVo bill, BillDetailVo detail, ValidTypeEnum validType) {
        // The lookup runs only for BILL pushes that have a goods code and a system source other
        // than BUSINESS_SYSTEM; otherwise null is returned and no value is filled from goods.
        BillDetailVo detailGoods = null;
        // 按商品编码查询商品信息
        if(validType == ValidTypeEnum.BILL && StringUtils.isNotBlank(detail.getGoodsCode())
                && !"BUSINESS_SYSTEM".equals(bill.getSystemSource())){
            // The goods number filter is combined with the org's base-data visibility filter and
            // enable = '1'.
            QFilter qFilter = new QFilter("number", "=", detail.getGoodsCode());
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bdm_goods_info", bill.getOrgId());
            // 仅查询启用的商品
            QFilter disFilter = new QFilter("enable", "=", "1");
            DynamicObject goods = BusinessDataServiceHelper.loadSingle("bdm_goods_info",
                    " id,name,number,taxcode,specifications,unit,taxrate,privilegeflag,privilegetype,price,isinclusive,bdm_goods_info_item.id,bdm_goods_info_item.seq,bdm_goods_info_item.material_name,bdm_goods_info_item.material_modelnum,bdm_goods_info_item.modelnum_unit,bdm_goods_info_item.modelnum_rate,bdm_goods_info_item.material_no,bdm_goods_info_item.sourcetype,bdm_goods_info_item.materialtype,bdm_goods_info_item.expenseitem,bdm_goods_info_item.basisuint,bdm_goods_info_item.baseunit,bdm_goods_info_item.material_no_id,bdm_goods_info_item.materialtype_id,bdm_goods_info_item.expenseitem_id,bdm_goods_info_item.basisuint_id,bdm_goods_info_item.baseunit_id,priority,createdate,modifydate,creater,modifier,source,created,prices,shareorgs,share,number,name,filter,filter_tag,shareorgstext,shareorgstext_tag,disen,org,goodsinfogroupid,ctrlstrategy,taxcode_id,creater_id,modifier_id,source_id,created_id,org_id,goodsinfogroupid_id",
                     new QFilter[]{qFilter, baseDataFilter, disFilter});
            if(null != goods){
                // The bean conversion is followed by setDetailGoods, which copies the tax code
                // number and the privilege and specification fields explicitly.
                detailGoods = DynamicObjectUtil.dynamicObject2Bean(BillDetailVo.class, goods);
                 setDetailGoods(detailGoods, goods);
            }
        }
        return detailGoods;
    }

    /**
     * 优惠政策校验
     *
     * @param bill
     * @param detail
     * @param index
     */
    private static void checkPrivilegeFlag(BillVo bill, BillDetailVo detail, int index) {
        // 优惠政策标识，不享受时不能填优惠政策内容
        if (detail.getPrivilegeFlag() == 0 && StringUtils.isNotBlank(detail.getPrivilegeContent()) && !"普通零税率"
                .equals(detail.getPrivilegeContent())) {
            // Only flag 0 with content other than the exact text '普通零税率' fails here; flag values
            // other than 0 and 1 pass both checks.
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                    String.format("单据编号[%s]第[%s]行明细不享受优惠不允许有享受优惠内容", bill.getBillNo(), index));
        }
        if (detail.getPrivilegeFlag() == 1 && StringUtils.isBlank(detail.getPrivilegeContent())) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                    String.format("单据编号[%s]第[%s]行明细享受优惠时享受优惠内容不能为空", bill.getBillNo(), index));
        }
    }

    /**
     * 校验税率
     * @param bill
     * @param detail
     * @param index
     * @param validType
     * @param detailGoods
     */
    private static void checkTaxRate(BillVo bill, BillDetailVo detail, int index, ValidTypeEnum validType, BillDetailVo detailGoods) {
        // A BILL line without a tax rate takes it from the goods record. A rate that is still
        // blank then fails, and a present rate is passed to setDetailTaxRate.
        if (validType == ValidTypeEnum.BILL && StringUtils.isBlank(detail.getTaxRate())
                && null != detailGoods && StringUtils.isNotBlank(detailGoods.getTaxRate())) {
            detail.setTaxRate(detailGoods.getTaxRate());
        }
        if (StringUtils.isBlank(detail.getTaxRate())) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                    String.format("单据编号[%s]第[%s]行明细税率未传入", bill.getBillNo(), index));
        }
        // 填充税率
        BillPushSetValueHelper.setDetailTaxRate(bill, detail, index);
    }

    /**
     * 按征税方式校验明细金额与税额
     *
     * @param bill
     * @param detail 明细行
     * @param index  行号
     */
    private static void checkZSFS(BillVo bill, BillDetailVo detail, int index) {
        // The rate is used as a fraction: amount × rate is the tax, so 0.13 on 100.00 gives 13.00.
        BigDecimal taxRate = new BigDecimal(detail.getTaxRate());
        String policyConstants = detail.getPrivilegeContent();
        // The diff ends as the gap between the recomputed and the given values. The line fails
        // when its absolute value exceeds InvoiceConstant.DIFFF_06, unless isCheckTaxDiff006
        // returns true.
        BigDecimal billDetailTaxDiff = BigDecimal.ZERO;
        // 差额征税的
        if (bill.getTaxationStyle() == 2) {
            // For deduction tax, afterTax is computed from the deduction by the tax-inclusive or
            // tax-exclusive formula, and the diff is afterTax minus the line's tax.
            BigDecimal deduction = BillPushSetValueHelper
                .getDeduction(bill, detail);
            LOGGER.info("BillPush 差额征税明细" + " 原税额： " + detail.getTaxAmount());
            LOGGER.info("BillPush 差额征税明细" + " 扣除额： " + deduction);

            BigDecimal afterTax;
            if (bill.getIncludeTaxFlag() == 1) {
                afterTax = BillPushSetValueHelper.getCETaxHS(detail, deduction, taxRate);
            } else {
                afterTax = BillPushSetValueHelper.getCETaxBHS(detail, deduction, taxRate);
            }
            billDetailTaxDiff = afterTax.subtract(detail.getTaxAmount());
        } else if (bill.getTaxationStyle() == 1 && ReducedHelper.isSpecialCalc(policyConstants)) {
            // 减免
            int hsbz = bill.getIncludeTaxFlag();
            String taxCode = detail.getRevenueCode();
            // 原税率
            ReducedHelper.getOriTaxRate(taxCode);
            detail.getTaxRate();
            if (0 == hsbz) {
                // Reduced-rate policies take the tax from ReducedHelper, and the diff is that tax
                // + amount − includeTaxAmount, comparing a recomputed total with the given one.
                BigDecimal calcTax = ReducedHelper.calcTaxWithoutTax(policyConstants, detail.getAmount());
                billDetailTaxDiff = calcTax.add(detail.getAmount()).subtract(detail.getIncludeTaxAmount());
            } else {
                BigDecimal calcTax = ReducedHelper.calcTaxWithTax(policyConstants, detail.getIncludeTaxAmount());
                billDetailTaxDiff = calcTax.add(detail.getAmount()).subtract(detail.getIncludeTaxAmount());
            }
        } else {
            // In the standard case the diff is amount + amount × rate − includeTaxAmount, so
            // 100.00 at 0.13 with includeTaxAmount 113.01 gives −0.01.
            BigDecimal tax = detail.getAmount().multiply(new BigDecimal(detail.getTaxRate()))
                    .setScale(8, BigDecimal.ROUND_HALF_UP);
            billDetailTaxDiff = detail.getAmount().add(tax).subtract(detail.getIncludeTaxAmount());
        }
        // When the seller's sim_bill_save_check_tax is '1', the tolerance check is skipped and the
        // diff is ignored.
        if(isCheckTaxDiff006(bill)){ // 不校验
            return;
        }
        // 误差超过允许范围
        if (billDetailTaxDiff.abs().compareTo(InvoiceConstant.DIFFF_06) > 0) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format("单据编号[%s]第[%s]行明细金额与税额计算有误，存在误差，请查正!", bill.getBillNo(), index));
        }
    }

    /**
     * 校验计量单位、规格型号
     *
     * @param bill
     * @param detail
     * @param index
     * @param validType
     * @param issueInvSetting
     * @param detailGoods
     */
    private static void checkSpecificationAndUnit(BillVo bill, BillDetailVo detail, int index, ValidTypeEnum validType, DynamicObject issueInvSetting, BillDetailVo detailGoods) {
        // BILL lines without a specification or unit take them from the goods record.
        // Specification is limited to 40 bytes and unit to 22; over the limit the text is cut for
        // TO_LONG_SPLIT, rejected for TO_LONG_HINT, and kept for other fieldtolong values. Non-GBK
        // text always fails.
        if (validType == ValidTypeEnum.BILL && StringUtils.isBlank(detail.getSpecification())
                && detailGoods != null && StringUtils.isNotBlank(detailGoods.getSpecification())) {
            detail.setSpecification(detailGoods.getSpecification());
        }
        if (StringUtils.isNotBlank(detail.getSpecification())) {
            if (!GBKUtils.checkValidGbk(detail.getSpecification())) {

                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format("单据编号[%s]第[%s]行明细规格型号[%s]包含非GBK编码字符", bill.getBillNo(), index, detail.getSpecification()));
            }
            if (GBKUtils.getGBKLength(detail.getSpecification()) > 40
                    && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                detail.setSpecification(GBKUtils.cutGBKString(detail.getSpecification(), 40));
            } else if (GBKUtils.getGBKLength(detail.getSpecification()) > 40
                    && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format("单据编号[%s]第[%s]行明细规格型号[%s]超过最大字节数[%s]", bill.getBillNo(), index, detail.getSpecification(), 40));
            }
        }
        if (validType == ValidTypeEnum.BILL && StringUtils.isBlank(detail.getUnits())
                && null != detailGoods && StringUtils.isNotBlank(detailGoods.getUnits())) {
            detail.setUnits(detailGoods.getUnits());
        }
        if (StringUtils.isNotBlank(detail.getUnits())) {
            if (!GBKUtils.checkValidGbk(detail.getUnits())) {

                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format("单据编号[%s]第[%s]行明细计量单位[%s]包含非GBK编码字符", bill.getBillNo(), index, detail.getUnits()));
            }
            if (GBKUtils.getGBKLength(detail.getUnits()) > 22
                    && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                detail.setUnits(GBKUtils.cutGBKString(detail.getUnits(), 22));
            } else if (GBKUtils.getGBKLength(detail.getUnits()) > 22
                    && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format("单据编号[%s]第[%s]行明细计量单位[%s]超过最大字节数[%s]", bill.getBillNo(), index, detail.getUnits(), 22));
            }
            
        }
    }
    
    /**
     * 校验计量单位、规格型号、行备注
     */
    public static void checkSpecificationAndUnitAndRemark(BillVo bill,int index,DynamicObject issueInvSetting,
    													   BillDetailVo detailVo) {
        // Applies the same rules as checkSpecificationAndUnit without any goods filling, and also
        // limits the line remark to 100 bytes under the same cut-or-reject rule.
        if (StringUtils.isNotBlank(detailVo.getSpecification())) {
            if (!GBKUtils.checkValidGbk(detailVo.getSpecification())) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format("单据编号[%s]第[%s]行明细规格型号[%s]包含非GBK编码字符", bill.getBillNo(), index, detailVo.getSpecification()));
            }
            if (GBKUtils.getGBKLength(detailVo.getSpecification()) > 40
                    && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                detailVo.setSpecification(GBKUtils.cutGBKString(detailVo.getSpecification(), 40));
            } else if (GBKUtils.getGBKLength(detailVo.getSpecification()) > 40
                    && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format("单据编号[%s]第[%s]行明细规格型号[%s]超过最大字节数[%s]", bill.getBillNo(), index, detailVo.getSpecification(), 40));
            }
        }
        if (StringUtils.isNotBlank(detailVo.getUnits())) {
            if (!GBKUtils.checkValidGbk(detailVo.getUnits())) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format("单据编号[%s]第[%s]行明细计量单位[%s]包含非GBK编码字符", bill.getBillNo(), index, detailVo.getUnits()));
            }
            if (GBKUtils.getGBKLength(detailVo.getUnits()) > 22
                    && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                detailVo.setUnits(GBKUtils.cutGBKString(detailVo.getUnits(), 22));
            } else if (GBKUtils.getGBKLength(detailVo.getUnits()) > 22
                    && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format("单据编号[%s]第[%s]行明细计量单位[%s]超过最大字节数[%s]", bill.getBillNo(), index, detailVo.getUnits(), 22));
            }
        }
        if (StringUtils.isNotBlank(detailVo.getLineRemark())) {
            if (!GBKUtils.checkValidGbk(detailVo.getLineRemark())) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format("单据编号[%s]第[%s]行明细行备注[%s]包含非GBK编码字符", bill.getBillNo(), index, detailVo.getLineRemark()));
            }
            if (GBKUtils.getGBKLength(detailVo.getLineRemark()) > 100
                    && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                detailVo.setLineRemark(GBKUtils.cutGBKString(detailVo.getLineRemark(), 100));
            } else if (GBKUtils.getGBKLength(detailVo.getLineRemark()) > 100
                    && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format("单据编号[%s]第[%s]行明细行备注[%s]超过最大字节数[%s]", bill.getBillNo(), index, detailVo.getLineRemark(), 100));
            }
        }
    }

    private static void checkGoodsName(BillVo bill, BillDetailVo detail, int index, ValidTypeEnum validType, BillDetailVo detailGoods) {
        // For BILL, a blank name with no matched goods record fails with the goods-code-not-found
        // message, whether or not a goods code was given.
        if (StringUtils.isBlank(detail.getGoodsName()) && null == detailGoods && validType == ValidTypeEnum.BILL) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format("单据编号[%s]第[%s]行明细商品对应的商品编码不存在", bill.getBillNo(), index));
        }
        if (validType == ValidTypeEnum.BILL && StringUtils.isBlank(detail.getGoodsName())
                && null != detailGoods && StringUtils.isNotBlank(detailGoods.getGoodsName())) {
            detail.setGoodsName(detailGoods.getGoodsName());
        }
        if (StringUtils.isNotBlank(detail.getGoodsName())) {
            if (!GBKUtils.checkValidGbk(detail.getGoodsName())) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format("单据编号[%s]第[%s]行明细商品名称[%s]包含非GBK编码字符", bill.getBillNo(), index, detail.getGoodsName()));
            }

            // Runs before validBillDetail resolves the revenue code, so it uses the revenue name
            // the line arrived with; over 92 bytes this always fails here, whatever the
            // fieldtolong setting.
            String tempGoodsName = '*' + detail.getRevenueName() + '*' + detail.getGoodsName();
            if (GBKUtils.getGBKLength(tempGoodsName) > 92) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format("单据编号[%s]第[%s]行明细简称+商品名称[%s]超过最大字节数[%s]", bill.getBillNo(), index, tempGoodsName, 92));
            }
        } else {
            // A name that is still blank after goods filling fails.
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format("单据编号[%s]第[%s]行明细商品名称不能为空", bill.getBillNo(), index));
        }
    }

    /**
     * Appends '0' once per call until the code reaches 19 characters; blank input gives '' and
     * input of 19 or more characters is returned unchanged.
     */
    private static String paddingRevenueCode(String revenueCode) {
        if (StringUtils.isBlank(revenueCode)) {
            return "";
        }
        if (revenueCode.length() >= 19) {
            return revenueCode;
        }
        return paddingRevenueCode(revenueCode + "0");
    }

    /**
     * 非指定来源系统且未配置跳过时，校验单价*数量与金额的误差
     * @param bill
     * @return
     */
    private static boolean isCheckAmountDiff001(BillVo bill){
        // Returns false for system sources KINGDEE_FI and YNZY_TOBACCO. Otherwise the check runs
        // only when sim_bill_save_check_amount has no value for the seller's tax number, so any
        // configured value turns it off.
        boolean isFi = "KINGDEE_FI".equals(bill.getSystemSource()) || "YNZY_TOBACCO".equals(bill.getSystemSource());
        if(isFi){
            return false;
        }
        String billSaveAmountCheck = ImcConfigUtil.getValue("sim_bill_save_check_amount", bill.getSellerTaxpayerId());
        return StringUtils.isBlank(billSaveAmountCheck);
    }

    /**
     * 是否跳过明细税额误差校验
     * @param bill
     * @return
     */
    private static boolean isCheckTaxDiff006(BillVo bill){
        // Returns true, which makes checkZSFS skip the tolerance check, only when
        // sim_bill_save_check_tax for the seller's tax number is exactly '1'.
        String billSaveTaxCheck = ImcConfigUtil.getValue("sim_bill_save_check_tax", bill.getSellerTaxpayerId());
        return StringUtils.isNotEmpty(billSaveTaxCheck) && "1".equals(billSaveTaxCheck);
    }
}
