/*
 * Invoice kinds, each with a three-digit type code and a Chinese description; the two static
 * lookups translate either way by scanning all seven constants.
 */
package kd.imc.bdm.common.constant;

/**
 * 发票种类
 */
public enum InvoiceType {
    PAPER_SPECIAL_INVOICE("004", "纸质专用发票"),
    PAPER_NORMAL_INVOICE("007", "纸质普通发票"),
    PAPER_VOLUME_INVOICE("025", "纸质卷式发票"),
    ELECTRICAL_NORMAL_INVOICE("026", "电子普通发票"),
    ELECTRICAL_SPECIAL_INVOICE("028", "电子专用发票"),
    ALL_E_SPECIAL_INVOICE("081", "数电专用发票"),
    ALL_E_NORMAL_INVOICE("082", "数电普通发票");

    private final String typeCode;
    private final String description;

    InvoiceType(String typeCode, String description) {
        this.typeCode = typeCode;
        this.description = description;
    }

    public String getTypeCode() {
        return typeCode;
    }

    /**
     * Matches the description exactly, e.g. "电子普通发票" gives "026"; no match or null gives null.
     */
    public static String getCodeByDesc(String description) {
        for (InvoiceType type : values()) {
            if (type.description.equals(description)) {
                return type.typeCode;
            }
        }
        return null;
    }

    /**
     * Reverse lookup, e.g. "004" gives "纸质专用发票"; an unknown or null code gives null.
     */
    public static String getInvoiceDescription(String typeCode) {
        for (InvoiceType type : values()) {
            if (type.typeCode.equals(typeCode)) {
                return type.description;
            }
        }
        return null;
    }
}
