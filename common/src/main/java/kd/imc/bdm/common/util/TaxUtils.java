/*
 * Looks up enterprise qualifications and seller details in the enterprise base-info entity by tax
 * number or organisation. The three qualification checks share hasQualification, which runs an
 * existence query on the tax number plus one boolean flag field. getSaleInfoByOrg makes two
 * dependent queries, the second keyed on the tax number the first one found.
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.model.SaleInfo;

/**
 * 企业资质，取自企业管理 bdm_enterprise_baseinfo
 */
public class TaxUtils {

    /**
     * The qualification argument is used as a field name in the filter, so it must be a boolean
     * field of the base-info entity; when no row has that tax number the result is false.
     */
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

    /**
     * 组织的销方信息：名称、税号取企业管理，地址电话、开户行及账号取该税号的默认开票配置（ischeck 为 1）；
     * 组织未关联企业时各项为空
     */
    public static SaleInfo getSaleInfoByOrg(Long orgId) {
        SaleInfo saleInfo = new SaleInfo();
        // Only name and taxno are selected, so only those two can be read from the row.
        DynamicObject enterprise = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo", "name,taxno",
                new QFilter("org", "=", orgId).toArray());
        if (enterprise == null) {
            return saleInfo;
        }
        saleInfo.setSaleName(enterprise.getString("name"));
        saleInfo.setSaleTaxNo(enterprise.getString("taxno"));
        // The setting lookup uses the tax number just read, and ischeck is compared with the
        // string 1 to pick the default invoicing setting.
        DynamicObject setting = QueryServiceHelper.queryOne("sim_invoice_setting", "invoiceaddr,openuserbank",
                new QFilter("taxno", "=", saleInfo.getSaleTaxNo()).and("ischeck", "=", "1").toArray());
        // Without a default setting, address and bank stay unset while name and tax number are
        // filled.
        if (setting != null) {
            saleInfo.setSaleAddr(setting.getString("invoiceaddr"));
            saleInfo.setSaleBank(setting.getString("openuserbank"));
        }
        return saleInfo;
    }
}
