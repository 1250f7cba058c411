/*
 * Chooses the per-line tax difference allowed when merging bills, depending on whether the machine
 * number maps to a known equipment type.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.sim.common.constant.InvoiceConstant;

/**
 * 单据合并开票的规则
 */
public class BillMergeHelper {

    /**
     * 明细行税额允许的最大尾差：税控设备开具为 0.06，没有税控设备（数电票）为 0.01
     */
    public BigDecimal getItemsMaxTaxDiff(String jqbh) {
        // A blank number, or a number without a known equipment type, counts as no tax device.
        boolean isTaxDevice = StringUtils.isNotBlank(jqbh)
            && StringUtils.isNotBlank(EquipmentHelper.getEquipmentTypeByNo(jqbh));
        return isTaxDevice ? InvoiceConstant.DIFFF_06 : InvoiceConstant.DIFF_01;
    }
}
