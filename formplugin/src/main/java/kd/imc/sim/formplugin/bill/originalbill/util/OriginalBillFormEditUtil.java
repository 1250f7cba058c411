/*
 * Handles header-field edits on the original bill and checks red ordinary-invoice bills before
 * issuing. Each edit method validates one field and, when the value is invalid, writes a corrected
 * or previous value back through restore. restore sets DOES_NOT_CHANGE in the page cache around
 * the write. checkNormalRedReasonInfo checks a batch of bills and gathers messages and corrected
 * bills into a CheckResult instead of stopping at the first failure.
 */
package kd.imc.sim.formplugin.bill.originalbill.util;

import java.util.Date;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.bdm.common.helper.ReducedHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginControl;
import kd.imc.sim.formplugin.bill.originalbill.util.Dto.CheckResult;

/**
 * 原始单据表头字段修改的校验，以及开票前红字普票的红冲信息校验
 */
public class OriginalBillFormEditUtil {

    /**
     * Suffixes that removeCacheHelperEditAmount appends to the bill number to form cache keys.
     */
    private static final String[] EDIT_AMOUNT_KEYS = {"needCheckTotalAmount", "invoiceamount", "totalamount", "totaltax"};

    /**
     * Special-invoice red fields, cleared when a red bill switches to a normal invoice type.
     */
    private static final String[] SPECIAL_RED_FIELDS = {"applicant", "infocode"};

    /**
     * Normal-invoice red fields, cleared when a red bill switches to a special invoice type.
     */
    private static final String[] NORMAL_RED_FIELDS = {"blueinvoicecode", "blueinvoiceno", "blueinvoicetype", "redreason"};

    /**
     * 红字普票单据：待冲蓝票代码和号码须同时填或不填；填写时待冲发票种类只能是普票或卷票，自动开票且系统中没有该蓝票时须有发票种类和开票日期；
     * fillDefaultReason 时红冲原因为空或不合法的默认为开票有误，放入待保存列表
     */
    public static CheckResult checkNormalRedReasonInfo(DynamicObject[] bills, Boolean fillDefaultReason,
            Boolean autoIssue) {
        CheckResult result = new CheckResult();
        for (DynamicObject bill : bills) {
            // Only red bills ("-1") with a normal invoice type are checked; all other bills are
            // skipped.
            if (!"-1".equals(bill.getString("billproperties"))
                || !InvoiceUtils.isNormalInvoice(bill.getString("invoicetype"))) {
                continue;
            }
            String billNo = bill.getString("billno");
            String blueCode = bill.getString("blueinvoicecode");
            String blueNo = bill.getString("blueinvoiceno");
            // Comparing the two blank tests with != flags the case where exactly one of the two is
            // filled. Because of continue, each bill gets at most one message.
            if (StringUtils.isBlank(blueCode) != StringUtils.isBlank(blueNo)) {
                result.getErrMsgList().add(String.format("单据编号[%s]的待冲蓝票代码和待冲蓝票号码需同时填或者不填", billNo));
                continue;
            }
            // With both fields blank there is nothing more to check, and the red reason is not
            // defaulted either.
            if (StringUtils.isBlank(blueCode)) {
                continue;
            }
            String blueType = bill.getString("blueinvoicetype");
            // Thanks to short-circuiting, the existence lookup runs only when issuing
            // automatically and the type or issue date is missing.
            if (autoIssue && (StringUtils.isBlank(blueType) || bill.get("originalissuetime") == null)
                && !InvoiceCheckService.checkInvoiceExists(blueCode, blueNo)) {
                result.getErrMsgList().add(String.format("单据编号[%s]待冲发票种类或待冲蓝票开票日期请补充完整", billNo));
                continue;
            }
            // A blank type passes here; only a filled type that is not a normal invoice is
            // rejected.
            if (StringUtils.isNotBlank(blueType) && !InvoiceUtils.isNormalInvoice(blueType)) {
                result.getErrMsgList().add(String.format("单据编号[%s]待冲发票种类只能是普票或卷票", billNo));
                continue;
            }
            // The bill object itself is changed, and adding it to the update list tells the caller
            // to save it.
            if (fillDefaultReason && !RedReasonEnum.getAllTypeCode().contains(bill.getString("redreason"))) {
                bill.set("redreason", RedReasonEnum.INVOICE_ERR.getTypeCode());
                result.getUpdateList().add(bill);
            }
        }
        return result;
    }

    /**
     * 减按计征不能开具专票；红字单据在专票与普票之间切换时清空原票种的红冲信息（专票用红字信息表，普票用待冲蓝票）
     */
    public static void editINVOICETYPE(AbstractFormPlugin plugin, Object newValue, Object oldValue) {
        IDataModel model = plugin.getModel();
        // newValue and oldValue are cast to String, so the invoice type values must be strings or
        // null.
        boolean isSpecial = InvoiceUtils.isSpecialInvoice((String) newValue);
        // A special type under the reduced taxation style is rejected, and the previous type is
        // restored.
        if (isSpecial && ReducedHelper.isReduced(model.getValue("taxationstyle"))) {
            plugin.getView().showTipNotification("减按计征不能开具专用发票");
            restore(plugin, "invoicetype", oldValue);
            return;
        }
        // Clearing happens only on red bills, and only when the type moves between special and
        // non-special. Switching between two normal types keeps the data.
        if ("-1".equals(model.getValue("billproperties")) && isSpecial != InvoiceUtils.isSpecialInvoice((String) oldValue)) {
            for (String field : isSpecial ? NORMAL_RED_FIELDS : SPECIAL_RED_FIELDS) {
                model.setValue(field, "");
            }
            if (isSpecial) {
                // The blue invoice issue date belongs to the normal-invoice data, so it is cleared
                // along with those fields.
                model.setValue("originalissuetime", null);
            }
        }
    }

    public static void editBUYERPHONE(AbstractFormPlugin plugin, Object newValue) {
        clearIfInvalid(plugin, "buyerphone", newValue, RegexUtil::isMobile, "购方手机号格式不正确");
    }

    public static void editBUYEREMAIL(AbstractFormPlugin plugin, Object newValue) {
        clearIfInvalid(plugin, "buyeremail", newValue, RegexUtil::isEmail, "购方邮箱格式不正确");
    }

    private static void clearIfInvalid(AbstractFormPlugin plugin, String field, Object newValue,
            Predicate<String> valid, String message) {
        // Blank values pass. An invalid value is replaced by an empty string, not by the previous
        // value.
        if (StringUtils.isNotBlank(newValue) && !valid.test(newValue.toString())) {
            plugin.getView().showTipNotification(message);
            restore(plugin, field, "");
        }
    }

    public static void editBUYERBANK(AbstractFormPlugin plugin, Object newValue) {
        cutTo100Bytes(plugin, "buyerbank", newValue, "购方开户行及账号");
    }

    public static void editBUYERADDR(AbstractFormPlugin plugin, Object newValue) {
        cutTo100Bytes(plugin, "buyeraddr", newValue, "购方地址电话");
    }

    /**
     * 发票上的地址电话、开户行及账号最多100个GBK字节，超出部分截去
     */
    private static void cutTo100Bytes(AbstractFormPlugin plugin, String field, Object newValue, String caption) {
        // Length is counted in GBK bytes, where a Chinese character takes 2 bytes, so at most 50
        // such characters fit.
        if (newValue != null && GBKUtils.getGBKLength(newValue.toString()) > 100) {
            plugin.getView().showTipNotification(caption + "不能超过100个字节，超出部分已截去");
            restore(plugin, field, GBKUtils.cutGBKString(newValue.toString(), 100));
        }
    }

    /**
     * 红字信息表按申请方选择，申请方改变后清空红字信息表编号
     */
    public static void editAPPLICANT(AbstractFormPlugin plugin, Object newValue) {
        // This write does not go through restore, so DOES_NOT_CHANGE is not set around it.
        plugin.getModel().setValue("infocode", "");
    }

    /**
     * 手工录入的红字信息表编号须已存在，且未被其他单据使用；从列表选择的（callBackRedInfo）只校验是否被其他单据使用
     */
    public static void editINFOCODE(AbstractFormPlugin plugin, Object billNo, Object newValue, Object oldValue) {
        // The flag is read and removed before the blank check, so it applies only to this one
        // edit.
        boolean fromList = StringUtils.isNotBlank(plugin.getPageCache().get("callBackRedInfo"));
        plugin.getPageCache().remove("callBackRedInfo");
        if (StringUtils.isBlank(newValue)) {
            return;
        }
        // Several codes may be entered separated by commas. The first one that fails stops the
        // loop and restores the whole field to oldValue.
        for (String code : newValue.toString().split(",")) {
            String error = null;
            // The existence query is run only for codes that were typed in by hand.
            if (!fromList && !QueryServiceHelper.exists("sim_red_info", new QFilter("infocode", "=", code).toArray())) {
                error = String.format("红字信息表编号%s不存在", code);
            } else if (QueryServiceHelper.exists("sim_original_bill",
                new QFilter("infocode", "like", "%" + code + "%").and("billno", "!=", billNo).toArray())) {
                error = String.format("红字信息表编号%s已被其他单据使用", code);
            }
            if (error != null) {
                plugin.getView().showTipNotification(error);
                restore(plugin, "infocode", oldValue);
                return;
            }
        }
    }

    public static void editBLUEINVOICECODE(AbstractFormPlugin plugin, Object newValue) {
        clearIfInvalid(plugin, "blueinvoicecode", newValue, RegexUtil::isInvoiceCode, "待冲蓝票代码格式不正确");
    }

    public static void editBLUEINVOICECONO(AbstractFormPlugin plugin, Object newValue) {
        clearIfInvalid(plugin, "blueinvoiceno", newValue, RegexUtil::isInvoiceNo, "待冲蓝票号码格式不正确");
    }

    public static void editORIGINALISSUETIME(AbstractFormPlugin plugin, Object newValue) {
        // Non-Date values are ignored, and a date later than now is cleared to null.
        if (newValue instanceof Date && ((Date) newValue).after(new Date())) {
            plugin.getView().showTipNotification("待冲蓝票开票日期不能晚于当前时间");
            restore(plugin, "originalissuetime", null);
        }
    }

    /**
     * 清除编辑时缓存的单据原合计
     */
    public static void removeCacheHelperEditAmount(String billNo) {
        // Removes one cache entry per suffix, e.g. billNo + "totaltax".
        for (String key : EDIT_AMOUNT_KEYS) {
            CacheHelper.remove(billNo + key);
        }
    }

    /**
     * 写回字段，写入期间值改变不处理
     */
    private static void restore(AbstractFormPlugin plugin, String field, Object value) {
        // The flag is set for the duration of the single setValue call.
        plugin.getPageCache().put(OriginalBillPluginControl.DOES_NOT_CHANGE, OriginalBillPluginControl.DOES_NOT_CHANGE);
        plugin.getModel().setValue(field, value);
        plugin.getPageCache().remove(OriginalBillPluginControl.DOES_NOT_CHANGE);
    }
}
