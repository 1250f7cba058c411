/*
 * Mutable holder for seller details, with plain getters and setters and no validation. When no tax
 * number is given, EquipmentUtil takes it from the instance that TaxUtils.getSaleInfoByOrg
 * returns.
 */
package kd.imc.bdm.common.model;

/**
 * 销售方信息：名称、税号、地址电话、开户行及账号
 */
public class SaleInfo {
    private String saleName;
    private String saleTaxNo;
    private String saleAddr;
    private String saleBank;

    public String getSaleName() {
        return saleName;
    }

    public void setSaleName(String saleName) {
        this.saleName = saleName;
    }

    public String getSaleTaxNo() {
        return saleTaxNo;
    }

    public void setSaleTaxNo(String saleTaxNo) {
        this.saleTaxNo = saleTaxNo;
    }

    public String getSaleAddr() {
        return saleAddr;
    }

    public void setSaleAddr(String saleAddr) {
        this.saleAddr = saleAddr;
    }

    public String getSaleBank() {
        return saleBank;
    }

    public void setSaleBank(String saleBank) {
        this.saleBank = saleBank;
    }
}
