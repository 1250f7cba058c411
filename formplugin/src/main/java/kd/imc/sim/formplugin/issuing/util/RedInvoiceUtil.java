/*
 * Copies an item collection into a new one with the same row type, forcing the sign of quantity
 * and money fields from the bill's nature and each row's type; the input rows are only read.
 */
package kd.imc.sim.formplugin.issuing.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 红字发票明细
 */
public class RedInvoiceUtil {

    private static final List<String> AMOUNT_FIELDS = Arrays.asList("num", "amount", "tax", "taxamount");

    /**
     * Extra remaining, source and combined amounts, converted only when the entity is
     * sim_original_bill.
     */
    private static final List<String> BILL_AMOUNT_FIELDS = Arrays.asList("remainvalidnum", "remainvalidamount",
        "remainvalidtax", "fromamount", "fromtax", "fromtaxamount", "combinenum", "combineamount",
        "combinelocalamount");

    /**
     * 按单据性质生成明细的副本：红字（"-1"）单据商品行数量金额为负、折扣行为正，蓝字单据相反。entity 为明细所属单据，原始单据还转换剩余可开、外币和合并金额
     */
    public static DynamicObjectCollection convertItemsBlueToRed(DynamicObject bill, DynamicObjectCollection items,
            String entity) {
        // billproperties "-1" gives sign -1; any other value, including null, gives +1.
        int sign = "-1".equals(bill.getString("billproperties")) ? -1 : 1;
        List<String> fields = new ArrayList<>(AMOUNT_FIELDS);
        if ("sim_original_bill".equals(entity)) {
            fields.addAll(BILL_AMOUNT_FIELDS);
        }
        DynamicObjectCollection converted = new DynamicObjectCollection(items.getRowType());
        for (DynamicObject item : items) {
            DynamicObject row = converted.addNew();
            for (IDataEntityProperty property : item.getDataEntityType().getProperties()) {
                // Every property is copied first, so fields outside the lists keep their values
                // and signs.
                row.set(property.getName(), item.get(property.getName()));
            }
            // Rows with rowtype "1" get the opposite sign: on a red bill, a product row amount of
            // 1000 becomes -1000, while a rowtype "1" row of 50 stays 50.
            BigDecimal rowSign = BigDecimal.valueOf("1".equals(item.getString("rowtype")) ? -sign : sign);
            for (String field : fields) {
                // Taking abs before multiplying makes the result independent of the stored sign,
                // so converting rows that are already red gives the same output.
                row.set(field, item.getBigDecimal(field).abs().multiply(rowSign));
            }
        }
        return converted;
    }
}
