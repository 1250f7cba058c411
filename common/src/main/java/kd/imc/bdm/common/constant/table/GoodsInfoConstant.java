/*
 * Goods constants; the accepted refined-oil units come back in a new array on every call.
 */
package kd.imc.bdm.common.constant.table;

/**
 * 商品信息 bdm_goods_info
 */
public class GoodsInfoConstant {

    /**
     * 成品油允许的计量单位
     */
    public static String[] getOilUnit() {
        return new String[] {"吨", "升"};
    }
}
