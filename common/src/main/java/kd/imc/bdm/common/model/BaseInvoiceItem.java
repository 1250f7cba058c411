/*
 * Invoice line used for issuing checks, with fields named after the item entry properties; like
 * BaseInvoice it has getters only, so it can be set only by reflection.
 */
package kd.imc.bdm.common.model;

import java.math.BigDecimal;

/**
 * 开票校验用的发票明细，属性与 sim_vatinvoice 的 items 字段同名
 */
public class BaseInvoiceItem {

    private String goodsname;
    // 税收分类编码
    private String goodscode;
    private String specification;
    private String unit;
    /**
     * Blank source values leave num and the other BigDecimal fields null.
     */
    private BigDecimal num;
    private BigDecimal amount;
    private BigDecimal taxrate;
    private BigDecimal tax;
    // 价税合计
    private BigDecimal taxAmount;
    // 行性质：1 折扣行，2 商品行
    private String rowtype;
    // 增值税特殊管理
    private String zzstsgl;

    public String getGoodsname() { return goodsname; }
    public String getGoodscode() { return goodscode; }
    public String getSpecification() { return specification; }
    public String getUnit() { return unit; }
    public BigDecimal getNum() { return num; }
    public BigDecimal getAmount() { return amount; }
    public BigDecimal getTaxrate() { return taxrate; }
    public BigDecimal getTax() { return tax; }
    public BigDecimal getTaxAmount() { return taxAmount; }
    public String getRowtype() { return rowtype; }
    public String getZzstsgl() { return zzstsgl; }
}
