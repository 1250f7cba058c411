package kd.imc.bdm.common.constant;

/**
 * 权限项
 */
public enum ImcPermItemEnum {
    IMC_SIM_INVOICE("开票"),
    SIM_RED("红冲");

    private final String name;

    ImcPermItemEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
