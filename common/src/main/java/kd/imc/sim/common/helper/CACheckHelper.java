/*
 * Rejects an electronic normal or special invoice by throwing MsgException when the given tax
 * number has no CA record or its expiry date has passed; other invoice types return without a
 * lookup.
 */
package kd.imc.sim.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.BaseInvoice;

/**
 * 电子发票须由销方的CA证书（bdm_ca_info）签章
 */
public class CACheckHelper {

    public static void checkCaIsAvailable(BaseInvoice invoice, String taxNo) {
        if (!InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode().equals(invoice.getInvoicetype())
                && !InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(invoice.getInvoicetype())) {
            return;
        }
        // The check uses the tax number passed in, not one read from the invoice.
        DynamicObject ca = QueryServiceHelper.queryOne("bdm_ca_info", "taxno,expiredate",
                new QFilter("taxno", "=", taxNo).toArray());
        if (ca == null) {
            throw new MsgException(String.format("销方税号[%s]未配置CA证书，不能开具电子发票", taxNo));
        }
        Date expireDate = ca.getDate("expiredate");
        // A missing expiry date counts as valid, and expiry is compared with the current time, so
        // a certificate expiring later today still passes.
        if (expireDate != null && expireDate.before(new Date())) {
            throw new MsgException(String.format("销方税号[%s]的CA证书已过期", taxNo));
        }
    }
}
