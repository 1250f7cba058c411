/*
 * Verifies a comma-separated list of red information form codes against sim_red_info with one
 * query per code, throwing KDBizException at the first code that fails.
 */
package kd.imc.sim.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * 红字信息表 sim_red_info
 */
public class RedInfoHelper {

    /**
     * 逗号分隔的每个红字信息表须在单据组织下存在，销方申请的还须有原蓝票代码和号码
     */
    public static void checkRedInfoNotNull(String infoCodes, DynamicObject bill) {
        // Lookups are limited to the bill's organisation, so a code from another organisation
        // counts as missing.
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid"));
        // Codes are split without trimming, so a space after a comma becomes part of the code, and
        // an empty string gives one empty code.
        for (String infoCode : infoCodes.split(",")) {
            DynamicObject redInfo = QueryServiceHelper.queryOne("sim_red_info",
                "applicant,originalinvoicecode,originalinvoiceno",
                new QFilter("infocode", "=", infoCode).and("org", "=", orgId).toArray());
            if (redInfo == null) {
                throw new KDBizException(String.format("红字信息表编号[%s]不存在", infoCode));
            }
            // Only seller-applied forms need the original blue code and number; others pass once
            // found.
            if (RedInfoConstant.ApplicantEnum.SALER.getCode().equals(redInfo.getString("applicant"))
                && (StringUtils.isBlank(redInfo.getString("originalinvoicecode"))
                    || StringUtils.isBlank(redInfo.getString("originalinvoiceno")))) {
                throw new KDBizException(String.format("销方申请的红字信息表[%s]原蓝票代码号码为空", infoCode));
            }
        }
    }
}
