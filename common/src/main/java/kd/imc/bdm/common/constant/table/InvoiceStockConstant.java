/*
 * Invoice types tracked in stock, reusing InvoiceType codes so the two stay aligned.
 */
package kd.imc.bdm.common.constant.table;

import kd.imc.bdm.common.constant.InvoiceType;

/**
 * 发票库存
 */
public class InvoiceStockConstant {

    public enum InvoiceTypeEnum {
        /**
         * Resolve to "004" and "028" through InvoiceType, so changing a code there changes it
         * here.
         */
        PAPER_SPECIAL(InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode()),
        ELECTRONIC_SPECIAL(InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode());

        private final String code;

        InvoiceTypeEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
