/*
 * Builds a QFilter for one invoice by code and number; callers may chain further and-conditions
 * onto it.
 */
package kd.imc.sim.common.utils;

import kd.bos.orm.query.QFilter;

public class InvoiceQFilterUtil {

    public static QFilter getInvoiceByCodeAndNo(String invoiceCode, String invoiceNo) {
        return new QFilter("invoicecode", "=", invoiceCode).and("invoiceno", "=", invoiceNo);
    }
}
