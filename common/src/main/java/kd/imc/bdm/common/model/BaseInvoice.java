/*
 * Invoice header with its item list, used for issuing checks. Fields are named after
 * sim_vatinvoice properties, so DynamicObjectUtil.dynamicObject2Bean can fill them by
 * case-insensitive name match. Most fields have getters only, so apart from issuetype and the item
 * list they can be set only by reflection, as that converter does.
 */
package kd.imc.bdm.common.model;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 开票校验用的发票，属性与 sim_vatinvoice 字段同名
 */
public class BaseInvoice {

    private String billno;
    /**
     * Typed as DynamicObject so the converter keeps the organization object whole instead of
     * reducing it to its primary key.
     */
    private DynamicObject orgid;
    /**
     * Compared against the InvoiceUtils groups, e.g. by isSpecialInvoice.
     */
    private String invoicetype;
    // 开票类型：0 蓝票，1 红票
    private String issuetype;
    // 特殊票种：02 收购，08 成品油，11 卷烟
    private String specialtype;
    // 征税方式：0 普通征税，1 减按征收，2 差额征税
    private String taxedtype;
    // 设备编号
    private String jqbh;
    private String applicant;
    private String buyername;
    private String buyertaxno;
    private String buyeraddr;
    private String buyerbank;
    private String buyeremail;
    private String buyerphone;
    private String salername;
    private String salertaxno;
    private String saleraddr;
    private String salerbank;
    private String drawer;
    private String payee;
    private String reviewer;
    private String remark;
    private String originalinvoicecode;
    private String originalinvoiceno;
    /**
     * Amount fields stay null when the source value is blank, since the converter leaves blank
     * non-string values unset.
     */
    private BigDecimal invoiceamount;
    private BigDecimal totaltax;
    private BigDecimal totalamount;
    private BigDecimal deduction;
    /**
     * When filled by dynamicObject2Bean from an entry collection, each row becomes a
     * BaseInvoiceItem, the type being taken from this field's generic type.
     */
    private List<BaseInvoiceItem> invoiceItemList;

    public String getBillno() { return billno; }
    public DynamicObject getOrgid() { return orgid; }
    public String getInvoicetype() { return invoicetype; }
    public String getIssuetype() { return issuetype; }
    public void setIssuetype(String issuetype) { this.issuetype = issuetype; }
    public String getSpecialtype() { return specialtype; }
    public String getTaxedtype() { return taxedtype; }
    public String getJqbh() { return jqbh; }
    public String getApplicant() { return applicant; }
    public String getBuyername() { return buyername; }
    public String getBuyertaxno() { return buyertaxno; }
    public String getBuyeraddr() { return buyeraddr; }
    public String getBuyerbank() { return buyerbank; }
    public String getBuyeremail() { return buyeremail; }
    public String getBuyerphone() { return buyerphone; }
    public String getSalername() { return salername; }
    public String getSalertaxno() { return salertaxno; }
    public String getSaleraddr() { return saleraddr; }
    public String getSalerbank() { return salerbank; }
    public String getDrawer() { return drawer; }
    public String getPayee() { return payee; }
    public String getReviewer() { return reviewer; }
    public String getRemark() { return remark; }
    public String getOriginalinvoicecode() { return originalinvoicecode; }
    public String getOriginalinvoiceno() { return originalinvoiceno; }
    public BigDecimal getInvoiceamount() { return invoiceamount; }
    public BigDecimal getTotaltax() { return totaltax; }
    public BigDecimal getTotalamount() { return totalamount; }
    public BigDecimal getDeduction() { return deduction; }
    public List<BaseInvoiceItem> getInvoiceItemList() { return invoiceItemList; }
    public void setInvoiceItemList(List<BaseInvoiceItem> invoiceItemList) { this.invoiceItemList = invoiceItemList; }
}
