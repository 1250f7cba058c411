/*
 * Permission items; PermissionHelper passes the constant name as the permission key and shows the
 * Chinese name in its denial message.
 */
package kd.imc.bdm.common.constant;

/**
 * 权限项
 */
public enum ImcPermItemEnum {
    IMC_SIM_INVOICE("开票"),
    SIM_RED("红冲"),
    IMC_SIM_OPEN_INVOICE("一键开票"),
    IMC_NEXT_QUERY("下查"),
    ITEMS_IMPORT("明细引入");

    private final String name;

    ImcPermItemEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
