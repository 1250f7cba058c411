/*
 * Carries one invoice line: goods identity, quantity and price as text, amounts as BigDecimal, tax
 * classification and preferential policy. Fields tagged with EntityField name the entity fields
 * they are filled from, and untagged ones match a same-named field. The second constructor builds
 * a discount line from a goods line's discount figures, forcing its amounts negative and balancing
 * net, tax and gross by the tax-inclusive flag.
 */
package kd.imc.bdm.common.dto;

import java.math.BigDecimal;

/**
 * 开票单据明细，对应 sim_original_bill_item；也用于承接商品信息 bdm_goods_info
 */
public class BillDetailVo {

    /**
     * Filled from goodsname when that field exists, otherwise from name, so both bill lines and
     * goods records map here.
     */
    @EntityField({"goodsname", "name"})
    private String goodsName;
    // 商品编码
    @EntityField("goodsid.number")
    private String goodsCode;
    /**
     * Untagged, so it is filled from a field named specification, ignoring case.
     */
    private String specification;
    @EntityField("unit")
    private String units;
    /**
     * Quantity and price are text; a zero read from num or unitprice becomes blank so an unfilled
     * value does not show as 0.
     */
    @EntityField(value = "num", zeroAsBlank = true)
    private String quantity;
    @EntityField(value = "unitprice", zeroAsBlank = true)
    private String price;
    private String oriUnitPrice;
    private BigDecimal amount;
    /**
     * The mapping is crossed: tax holds the tax amount, while taxamount holds the tax-inclusive
     * amount.
     */
    @EntityField("tax")
    private BigDecimal taxAmount;
    @EntityField("taxamount")
    private BigDecimal includeTaxAmount;
    private String taxRate;
    private BigDecimal discountAmount;
    private BigDecimal discountTaxAmount;
    private String discountRate;
    // 行性质：1 折扣行，2 商品行
    @EntityField("rowtype")
    private int lineProperty;
    private Boolean gift;
    @EntityField("remark")
    private String lineRemark;
    private String billSourceId;
    private int detailRowNo;
    // 税收分类编码及简称
    @EntityField("taxratecodeid.number")
    private String revenueCode;
    @EntityField("taxratecodeid.simplename")
    private String revenueName;
    private Long taxCodeId;
    // 优惠政策标识：0 不享受，1 享受
    @EntityField("policylogo")
    private int privilegeFlag;
    @EntityField("policycontants")
    private String privilegeContent;
    private String materialType;
    private BigDecimal remainValidAmount;
    private String remainValidNum;

    public BillDetailVo() {
    }

    /**
     * 由商品行的折扣金额、折扣税额生成折扣行，金额取负
     */
    public BillDetailVo(String goodsName, BigDecimal discountAmount, String taxRate, BigDecimal discountTaxAmount,
            String revenueCode, String revenueName, int privilegeFlag, String privilegeContent, int includeTaxFlag) {
        this.goodsName = goodsName;
        this.taxRate = taxRate;
        this.revenueCode = revenueCode;
        this.revenueName = revenueName;
        this.privilegeFlag = privilegeFlag;
        this.privilegeContent = privilegeContent;
        // Marks the new line as a discount line (rowtype 1).
        this.lineProperty = 1;
        // abs().negate() makes the discount negative whatever sign is passed, e.g. 113 and -113
        // both give -113; a null discountAmount throws.
        BigDecimal discount = discountAmount.abs().negate();
        // A null discount tax counts as zero, so the net and gross amounts then come out equal.
        this.taxAmount = discountTaxAmount == null ? BigDecimal.ZERO : discountTaxAmount.abs().negate();
        // With flag 1 the discount is gross: for discount 113 and tax 13, amount = -113 - (-13) =
        // -100.
        if (includeTaxFlag == 1) {
            this.includeTaxAmount = discount;
            this.amount = discount.subtract(taxAmount);
        } else {
            // Otherwise the discount is net: for discount 100 and tax 13, gross = -100 + (-13) =
            // -113.
            this.amount = discount;
            this.includeTaxAmount = discount.add(taxAmount);
        }
    }

    public String getGoodsName() { return goodsName; }
    public void setGoodsName(String goodsName) { this.goodsName = goodsName; }
    public String getGoodsCode() { return goodsCode; }
    public String getSpecification() { return specification; }
    public void setSpecification(String specification) { this.specification = specification; }
    public String getUnits() { return units; }
    public void setUnits(String units) { this.units = units; }
    public String getQuantity() { return quantity; }
    public void setQuantity(String quantity) { this.quantity = quantity; }
    public String getPrice() { return price; }
    public void setPrice(String price) { this.price = price; }
    public void setOriUnitPrice(String oriUnitPrice) { this.oriUnitPrice = oriUnitPrice; }
    public BigDecimal getAmount() { return amount; }
    public void setAmount(BigDecimal amount) { this.amount = amount; }
    public BigDecimal getTaxAmount() { return taxAmount; }
    public void setTaxAmount(BigDecimal taxAmount) { this.taxAmount = taxAmount; }
    public BigDecimal getIncludeTaxAmount() { return includeTaxAmount; }
    public void setIncludeTaxAmount(BigDecimal includeTaxAmount) { this.includeTaxAmount = includeTaxAmount; }
    public String getTaxRate() { return taxRate; }
    public void setTaxRate(String taxRate) { this.taxRate = taxRate; }
    public BigDecimal getDiscountAmount() { return discountAmount; }
    public void setDiscountAmount(BigDecimal discountAmount) { this.discountAmount = discountAmount; }
    public BigDecimal getDiscountTaxAmount() { return discountTaxAmount; }
    public void setDiscountTaxAmount(BigDecimal discountTaxAmount) { this.discountTaxAmount = discountTaxAmount; }
    public String getDiscountRate() { return discountRate; }
    public void setDiscountRate(String discountRate) { this.discountRate = discountRate; }
    public int getLineProperty() { return lineProperty; }
    public Boolean getGift() { return gift; }
    public String getLineRemark() { return lineRemark; }
    public void setLineRemark(String lineRemark) { this.lineRemark = lineRemark; }
    public String getBillSourceId() { return billSourceId; }
    public void setBillSourceId(String billSourceId) { this.billSourceId = billSourceId; }
    public void setDetailRowNo(int detailRowNo) { this.detailRowNo = detailRowNo; }
    public String getRevenueCode() { return revenueCode; }
    public void setRevenueCode(String revenueCode) { this.revenueCode = revenueCode; }
    public String getRevenueName() { return revenueName; }
    public void setRevenueName(String revenueName) { this.revenueName = revenueName; }
    public Long getTaxCodeId() { return taxCodeId; }
    public void setTaxCodeId(Long taxCodeId) { this.taxCodeId = taxCodeId; }
    public int getPrivilegeFlag() { return privilegeFlag; }
    public void setPrivilegeFlag(int privilegeFlag) { this.privilegeFlag = privilegeFlag; }
    public String getPrivilegeContent() { return privilegeContent; }
    public void setPrivilegeContent(String privilegeContent) { this.privilegeContent = privilegeContent; }
    public String getMaterialType() { return materialType; }
    public void setRemainValidAmount(BigDecimal remainValidAmount) { this.remainValidAmount = remainValidAmount; }
    public void setRemainValidNum(String remainValidNum) { this.remainValidNum = remainValidNum; }
}
