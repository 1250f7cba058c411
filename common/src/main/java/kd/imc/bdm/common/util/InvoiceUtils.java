/*
 * Groups invoice type codes into special, normal and fully digital sets and answers membership
 * questions. The groups overlap, since each fully digital type is also in the special or the
 * normal set.
 */
package kd.imc.bdm.common.util;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.imc.bdm.common.constant.InvoiceType;

/**
 * 发票种类分组
 */
public class InvoiceUtils {

    /**
     * The getters hand out these shared lists themselves; Arrays.asList lists reject add and
     * remove, but set would change them for every caller.
     */
    private static final List<String> SPECIAL_TYPES = Arrays.asList(InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode(),
            InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode(), InvoiceType.ALL_E_SPECIAL_INVOICE.getTypeCode());
    // 普票含卷票
    private static final List<String> NORMAL_TYPES = Arrays.asList(InvoiceType.PAPER_NORMAL_INVOICE.getTypeCode(),
            InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode(), InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode(),
            InvoiceType.ALL_E_NORMAL_INVOICE.getTypeCode());
    // 数电票
    private static final List<String> ETC_TYPES = Arrays.asList(InvoiceType.ALL_E_SPECIAL_INVOICE.getTypeCode(),
            InvoiceType.ALL_E_NORMAL_INVOICE.getTypeCode());

    public static List<String> getSpecialInvoiceType() {
        return SPECIAL_TYPES;
    }

    public static boolean isSpecialInvoice(String invoiceType) {
        return SPECIAL_TYPES.contains(invoiceType);
    }

    public static List<String> getNormalInvoiceType() {
        return NORMAL_TYPES;
    }

    public static boolean isNormalInvoice(String invoiceType) {
        return NORMAL_TYPES.contains(invoiceType);
    }

    public static boolean isEtcInvoice(String invoiceType) {
        return ETC_TYPES.contains(invoiceType);
    }

    /**
     * 负数专票按红字信息表开具
     */
    public static boolean isRedInfo(BigDecimal totalAmount, String invoiceType) {
        // Null or non-negative totals are never red-info; e.g. -100 on a special type is, and -100
        // on a normal type is not.
        return totalAmount != null && totalAmount.signum() < 0 && isSpecialInvoice(invoiceType);
    }

    /**
     * 全部发票种类：编码 -> 名称
     */
    public static Map<String, String> getAllInvoiceType() {
        // Follows the enum's declaration order, with names from InvoiceType.getInvoiceDescription.
        Map<String, String> types = new LinkedHashMap<>();
        for (InvoiceType type : InvoiceType.values()) {
            types.put(type.getTypeCode(), InvoiceType.getInvoiceDescription(type.getTypeCode()));
        }
        return types;
    }
}
