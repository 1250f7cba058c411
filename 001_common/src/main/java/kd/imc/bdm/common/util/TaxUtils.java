package kd.imc.bdm.common.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 企业资质，取自企业管理 bdm_enterprise_baseinfo
 */
public class TaxUtils {

    private static boolean hasQualification(String taxNo, String qualification) {
        return QueryServiceHelper.exists("bdm_enterprise_baseinfo",
                new QFilter("taxno", "=", taxNo).and(qualification, "=", Boolean.TRUE).toArray());
    }

    public static boolean isTobaccoEnterprise(String taxNo) {
        return hasQualification(taxNo, "istobacco");
    }

    public static boolean isOilEnterpriseByTaxNo(String taxNo) {
        return hasQualification(taxNo, "isoil");
    }

    public static boolean isPurchaseEnterpriseByTaxNo(String taxNo) {
        return hasQualification(taxNo, "ispurchase");
    }
}
