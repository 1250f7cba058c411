/*
 * Checks original bills before list operations such as manual split processing and one-click
 * issuing. The instance methods load bills by primary key and throw KDBizException naming the
 * first offending bill, which aborts the whole operation; openWorkBench runs
 * checkPartWorkbenchData before opening the split dialog. The static helpers group red special
 * bills by red-info problem, reject positive goods rows for selected bills, and map status codes
 * to names and to allowed operations.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.table.OriginalBillConstant;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.utils.MathUtils;

/**
 * 原始单据列表插件：单据处理、拆分工作台和一键开票前的校验
 */
public class InvoiceOriginalBillPlugin {

    /**
     * 手工处理（部分拆分）的单据须为可开票状态、正常、未关闭且有剩余可开金额
     */
    public void checkPartWorkbenchData(AbstractFormPlugin plugin, Object[] primaryKeyValues) {
        // The checks run in a fixed order (approval status, then void or closed, then remaining
        // amount), so a bill failing several of them reports only the first.
        for (DynamicObject bill : loadBills(primaryKeyValues)) {
            String billNo = bill.getString("billno");
            // Reuses the one-click-issue rule, so only audited or no-approval-required bills can
            // be processed.
            if (operationOriginalBill(bill.getString("billstatus"), "issuepush")) {
                throw new KDBizException(String.format("单据编号(%s)的单据审批状态为%s，不能处理", billNo,
                    getOriginalBillStatuNameByCode(bill.getString("billstatus"))));
            }
            // validstate must be exactly "0", so any other value, null included, is rejected; for
            // closestatus, only "1" is rejected.
            if (!"0".equals(bill.getString("validstate")) || "1".equals(bill.getString("closestatus"))) {
                throw new KDBizException(String.format("单据编号(%s)已作废或已关闭，不能处理", billNo));
            }
            if (MathUtils.isZero(bill.getBigDecimal("surplusamount"))) {
                throw new KDBizException(String.format("单据编号(%s)没有剩余可开票金额", billNo));
            }
        }
    }

    /**
     * 特殊来源类型的单据不支持 description 所述操作
     */
    public void checkSpecialBill(Object[] ids, String description) {
        for (DynamicObject bill : loadBills(ids)) {
            if (OriginalBillConstant.isSpecialSourcType(bill.getString("billsourcetype"))) {
                throw new KDBizException(String.format("单据编号(%s)为特殊来源类型的单据，不支持%s", bill.getString("billno"),
                    description));
            }
        }
    }

    /**
     * 校验后打开拆分工作台，拆分完成返回后刷新单据
     */
    public void openWorkBench(AbstractFormPlugin plugin, Object[] primaryKeyValues, Map<String, Object> param) {
        checkPartWorkbenchData(plugin, primaryKeyValues);
        // The caller's map is changed in place to carry all selected ids into the dialog.
        param.put("pks", primaryKeyValues);
        ViewUtil.openDialog(plugin, param, "sim_split_process", "sim_bill_split_call");
    }

    /**
     * 红字专票单据的红字信息表校验，按问题分组返回单据编号：isnull 未填红字信息表，isNotExsit 红字信息表不存在，
     * blueInvoice 销方申请的红字信息表原蓝票代码号码为空或格式错误
     */
    public static Map<String, List<String>> checkRedSpecial(DynamicObject[] bills) {
        // LinkedHashMap keeps the groups in the order their problems first appear.
        Map<String, List<String>> result = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            String infoCode = bill.getString("infocode");
            String problem = null;
            if (StringUtils.isBlank(infoCode)) {
                problem = "isnull";
            } else {
                // Codes are split on commas and loaded one at a time. A missing code records
                // isNotExsit but the loop continues; a later code with a bad blue invoice
                // overwrites it with blueInvoice and stops, while a later valid code leaves
                // isNotExsit in place. For "A,B", where A is missing and B is seller-applied with
                // an invalid code, the bill lands in blueInvoice, and each bill joins at most one
                // group.
                for (String code : infoCode.split(",")) {
                    DynamicObject redInfo = BusinessDataServiceHelper.loadSingle("sim_red_info",
                        "applicant,originalinvoicecode,originalinvoiceno", new QFilter("infocode", "=", code).toArray());
                    if (redInfo == null) {
                        problem = "isNotExsit";
                    } else if ("0".equals(redInfo.getString("applicant"))
                        && !(RegexUtil.isInvoiceCode(redInfo.getString("originalinvoicecode"))
                        && RegexUtil.isInvoiceNo(redInfo.getString("originalinvoiceno")))) {
                        problem = "blueInvoice";
                        break;
                    }
                }
            }
            if (problem != null) {
                result.computeIfAbsent(problem, key -> new ArrayList<>()).add(bill.getString("billno"));
            }
        }
        return result;
    }

    /**
     * An unmatched code is returned unchanged as its own display name.
     */
    public static String getOriginalBillStatuNameByCode(String code) {
        for (BillStatusEnum status : BillStatusEnum.values()) {
            if (status.getCode().equals(code)) {
                return status.getName();
            }
        }
        return code;
    }

    /**
     * 红字信息表无法校验的红字专票单据，明细中不能有正数商品行
     */
    public static void oneKeyNegInvoiceCheck(DynamicObject[] bills, List<String> billNos) {
        // Only bills whose number appears in billNos are checked, and the first positive goods row
        // ("2") throws; discount rows are not examined.
        for (DynamicObject bill : bills) {
            if (!billNos.contains(bill.getString("billno"))) {
                continue;
            }
            for (DynamicObject item : bill.getDynamicObjectCollection("sim_original_bill_item")) {
                if ("2".equals(item.getString("rowtype")) && item.getBigDecimal("amount").signum() > 0) {
                    throw new KDBizException(String.format("单据编号(%s)为红字专票单据，不能有正数商品行", bill.getString("billno")));
                }
            }
        }
    }

    /**
     * 当前审批状态是否不允许该操作；一键开票（issuepush）只允许审核通过和无需审批的单据
     */
    public static boolean operationOriginalBill(String billStatus, String operation) {
        // Every operation other than "issuepush" is allowed regardless of status.
        return "issuepush".equals(operation) && !BillStatusEnum.AUDIT_SUCCESS.getCode().equals(billStatus)
            && !BillStatusEnum.NO_APPROVAL_REQUIRED.getCode().equals(billStatus);
    }

    private static DynamicObject[] loadBills(Object[] ids) {
        return BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("sim_original_bill"));
    }
}
