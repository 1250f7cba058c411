/*
 * Carries a bill to be invoiced: header dates and sources, bill and tax flags, totals, buyer and
 * seller details, organizations, people, red-flush references and its detail lines. Fields with
 * EntityField are filled from the named sim_original_bill fields and the rest from same-named
 * fields; billDetail maps to the item entry and holds BillDetailVo lines. The six-argument
 * constructor sets only the seller, bill type and organization keys, converting each to text, for
 * matching issue settings.
 */
package kd.imc.bdm.common.dto;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

/**
 * 开票单据，对应 sim_original_bill
 */
public class BillVo {

    /**
     * Dates and times are kept as text and never parsed here.
     */
    private String billNo;
    private String billDate;
    private String contractDate;
    private String exchangeDate;
    private String originalIssueTime;
    private String billType;
    private String billTypeName;
    private String billSource;
    private String systemSource;
    /**
     * A Long, so it stays null when not filled, unlike the int flags below, which default to 0.
     */
    private Long orgId;
    private String invoiceType;
    // 单据性质：1 正数，-1 负数
    private int billProperty;
    // 是否自动开票：1 是
    private int autoInvoice;
    // 购方性质：0 企业，1 个人
    private int buyerProperty;
    // 含税标志：1 含税
    @EntityField("hsbz")
    private int includeTaxFlag;
    private int priority;
    // 征税方式：0 普通征税，1 减按征收，2 差额征税
    private int taxationStyle;
    private BigDecimal deduction;
    // 合计金额（不含税）
    @EntityField("invoiceamount")
    private BigDecimal totalAmount;
    @EntityField("totaltax")
    private BigDecimal totalTaxAmount;
    // 价税合计
    @EntityField("totalamount")
    private BigDecimal includeTaxAmount;
    @EntityField("oldtotalamount")
    private BigDecimal originalIncludeTaxAmount;
    private String buyerName;
    /**
     * The buyer block maps to buyer-prefixed entity fields, while the seller block below maps to
     * saler-prefixed ones.
     */
    @EntityField("buyertaxno")
    private String buyerTaxpayerId;
    @EntityField("buyeraddr")
    private String buyerAddressAndTel;
    @EntityField("buyerbank")
    private String buyerBankAndAccount;
    /**
     * Recipient email and phone come from buyeremail and buyerphone; ApiErrCodeEnum code 1201 is
     * the error for both being empty.
     */
    @EntityField("buyeremail")
    private String buyerRecipientMail;
    @EntityField("buyerphone")
    private String buyerRecipientPhone;
    /**
     * Has a getter but no setter, so only entity mapping or the matching constructor fills it.
     */
    @EntityField("salertaxno")
    private String sellerTaxpayerId;
    @EntityField("salername")
    private String sellerName;
    @EntityField("saleraddr")
    private String sellerAddressAndTel;
    @EntityField("salerbank")
    private String sellerBankAndAccount;
    /**
     * The three organization keys are text; closeOrg reads settlementorg while salesOrg and
     * capitalOrg match by name.
     */
    private String salesOrg;
    @EntityField("settlementorg")
    private String closeOrg;
    private String capitalOrg;
    private String customName;
    private String goodsType;
    private String drawer;
    private String payee;
    private String reviewer;
    /**
     * Filled from invoiceremark, separate from note.
     */
    @EntityField("invoiceremark")
    private String remark;
    private String contractNo;
    private String purchaserName;
    private String purchaserContact;
    private String purchaserPhone;
    private String note;
    /**
     * Blue invoice code, number and type refer to the invoice a red bill reverses; all are text.
     */
    private String blueinvoiceCode;
    private String blueinvoiceNo;
    private String blueInvoiceType;
    private String redReason;
    /**
     * Filled from the item entry sim_original_bill_item, each row becoming one BillDetailVo; there
     * is a getter but no setter.
     */
    @EntityField("sim_original_bill_item")
    private List<BillDetailVo> billDetail;

    public BillVo() {
    }

    /**
     * 按销方、单据类型和组织匹配开票设置时使用
     */
    public BillVo(Object sellerTaxpayerId, Object sellerName, Object billType, Object salesOrg, Object closeOrg,
            Object capitalOrg) {
        // Objects.toString with a null default keeps a missing value null instead of the text
        // "null"; other objects use their toString, e.g. a Long 100 becomes "100". All fields this
        // constructor does not set stay null or 0.
        this.sellerTaxpayerId = Objects.toString(sellerTaxpayerId, null);
        this.sellerName = Objects.toString(sellerName, null);
        this.billType = Objects.toString(billType, null);
        this.salesOrg = Objects.toString(salesOrg, null);
        this.closeOrg = Objects.toString(closeOrg, null);
        this.capitalOrg = Objects.toString(capitalOrg, null);
    }

    public String getBillNo() { return billNo; }
    public String getBillDate() { return billDate; }
    public void setBillDate(String billDate) { this.billDate = billDate; }
    public String getContractDate() { return contractDate; }
    public void setContractDate(String contractDate) { this.contractDate = contractDate; }
    public void setExchangeDate(String exchangeDate) { this.exchangeDate = exchangeDate; }
    public String getOriginalIssueTime() { return originalIssueTime; }
    public void setOriginalIssueTime(String originalIssueTime) { this.originalIssueTime = originalIssueTime; }
    public String getBillType() { return billType; }
    public String getBillTypeName() { return billTypeName; }
    public void setBillTypeName(String billTypeName) { this.billTypeName = billTypeName; }
    public String getBillSource() { return billSource; }
    public String getSystemSource() { return systemSource; }
    public Long getOrgId() { return orgId; }
    public String getInvoiceType() { return invoiceType; }
    public void setInvoiceType(String invoiceType) { this.invoiceType = invoiceType; }
    public int getBillProperty() { return billProperty; }
    public void setBillProperty(int billProperty) { this.billProperty = billProperty; }
    public int getAutoInvoice() { return autoInvoice; }
    public void setAutoInvoice(int autoInvoice) { this.autoInvoice = autoInvoice; }
    public int getBuyerProperty() { return buyerProperty; }
    public void setBuyerProperty(int buyerProperty) { this.buyerProperty = buyerProperty; }
    public int getIncludeTaxFlag() { return includeTaxFlag; }
    public void setIncludeTaxFlag(int includeTaxFlag) { this.includeTaxFlag = includeTaxFlag; }
    public int getPriority() { return priority; }
    public void setPriority(int priority) { this.priority = priority; }
    public int getTaxationStyle() { return taxationStyle; }
    public void setTaxationStyle(int taxationStyle) { this.taxationStyle = taxationStyle; }
    public BigDecimal getDeduction() { return deduction; }
    public BigDecimal getTotalAmount() { return totalAmount; }
    public void setTotalAmount(BigDecimal totalAmount) { this.totalAmount = totalAmount; }
    public BigDecimal getTotalTaxAmount() { return totalTaxAmount; }
    public void setTotalTaxAmount(BigDecimal totalTaxAmount) { this.totalTaxAmount = totalTaxAmount; }
    public BigDecimal getIncludeTaxAmount() { return includeTaxAmount; }
    public void setIncludeTaxAmount(BigDecimal includeTaxAmount) { this.includeTaxAmount = includeTaxAmount; }
    public BigDecimal getOriginalIncludeTaxAmount() { return originalIncludeTaxAmount; }
    public void setOriginalIncludeTaxAmount(BigDecimal amount) { this.originalIncludeTaxAmount = amount; }
    public String getBuyerName() { return buyerName; }
    public String getBuyerTaxpayerId() { return buyerTaxpayerId; }
    public String getBuyerAddressAndTel() { return buyerAddressAndTel; }
    public String getBuyerBankAndAccount() { return buyerBankAndAccount; }
    public String getBuyerRecipientMail() { return buyerRecipientMail; }
    public void setBuyerRecipientMail(String buyerRecipientMail) { this.buyerRecipientMail = buyerRecipientMail; }
    public String getBuyerRecipientPhone() { return buyerRecipientPhone; }
    public void setBuyerRecipientPhone(String buyerRecipientPhone) { this.buyerRecipientPhone = buyerRecipientPhone; }
    public String getSellerTaxpayerId() { return sellerTaxpayerId; }
    public String getSellerName() { return sellerName; }
    public void setSellerName(String sellerName) { this.sellerName = sellerName; }
    public String getSellerAddressAndTel() { return sellerAddressAndTel; }
    public void setSellerAddressAndTel(String sellerAddressAndTel) { this.sellerAddressAndTel = sellerAddressAndTel; }
    public String getSellerBankAndAccount() { return sellerBankAndAccount; }
    public void setSellerBankAndAccount(String sellerBankAndAccount) { this.sellerBankAndAccount = sellerBankAndAccount; }
    public String getSalesOrg() { return salesOrg; }
    public String getCloseOrg() { return closeOrg; }
    public String getCapitalOrg() { return capitalOrg; }
    public String getCustomName() { return customName; }
    public void setCustomName(String customName) { this.customName = customName; }
    public String getGoodsType() { return goodsType; }
    public void setGoodsType(String goodsType) { this.goodsType = goodsType; }
    public String getDrawer() { return drawer; }
    public String getPayee() { return payee; }
    public void setPayee(String payee) { this.payee = payee; }
    public String getReviewer() { return reviewer; }
    public void setReviewer(String reviewer) { this.reviewer = reviewer; }
    public String getRemark() { return remark; }
    public String getContractNo() { return contractNo; }
    public String getPurchaserName() { return purchaserName; }
    public String getPurchaserContact() { return purchaserContact; }
    public String getPurchaserPhone() { return purchaserPhone; }
    public String getNote() { return note; }
    public String getBlueinvoiceCode() { return blueinvoiceCode; }
    public String getBlueinvoiceNo() { return blueinvoiceNo; }
    public String getBlueInvoiceType() { return blueInvoiceType; }
    public void setBlueInvoiceType(String blueInvoiceType) { this.blueInvoiceType = blueInvoiceType; }
    public String getRedReason() { return redReason; }
    public void setRedReason(String redReason) { this.redReason = redReason; }
    /**
     * Returns the stored list itself, so edits through it change this bill; null if never filled.
     */
    public List<BillDetailVo> getBillDetail() { return billDetail; }
}
