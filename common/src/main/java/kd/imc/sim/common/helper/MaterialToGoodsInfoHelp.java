/*
 * Converts an invoice quantity back to the material quantity by dividing by the conversion rate.
 */
package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.imc.bdm.common.constant.invoice.DecimalPlaceEnum;
import kd.imc.bdm.common.util.BigDecimalUtil;

/**
 * 物料与开票项的数量换算：开票数量 = 物料数量 × 换算率
 */
public class MaterialToGoodsInfoHelp {

    /**
     * 开票数量折回物料数量；换算率为空或0时不换算
     */
    public static BigDecimal gerOriNum(BigDecimal modelNumRate, BigDecimal num) {
        if (num == null || BigDecimalUtil.compareZero(modelNumRate)) {
            return num;
        }
        // Rounded half-up to the quantity decimal places, e.g. invoice quantity 10 at rate 4 gives
        // 2.5.
        return num.divide(modelNumRate, DecimalPlaceEnum.NUMBER.getCode(), RoundingMode.HALF_UP);
    }
}
