/*
 * Plain holder of a seller tax number and name, with a getter and setter each and no checks.
 */
package kd.imc.bdm.common.dto;

/**
 * 销方默认信息：开票数据未带销方税号、名称时使用
 */
public class SaleAddrAndPayeeDTO {

    private String saleTaxNo;
    private String saleName;

    public String getSaleTaxNo() { return saleTaxNo; }
    public void setSaleTaxNo(String saleTaxNo) { this.saleTaxNo = saleTaxNo; }
    public String getSaleName() { return saleName; }
    public void setSaleName(String saleName) { this.saleName = saleName; }
}
