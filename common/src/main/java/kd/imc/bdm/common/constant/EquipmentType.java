/*
 * Invoicing device types keyed by a one-character code with a Chinese name.
 */
package kd.imc.bdm.common.constant;

/**
 * 开票设备类型
 */
public enum EquipmentType {
    GOLDEN_TAX_DISK("0", "金税盘"),
    TAX_CONTROL_DISK("1", "税控盘"),
    TAX_UKEY("2", "税务UKey");

    private final String code;
    private final String name;

    EquipmentType(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public static String getNameByCode(String code) {
        for (EquipmentType type : values()) {
            // Linear scan of the three constants; an unknown or null code returns null, and null
            // does not throw because the constant's code is the receiver of equals.
            if (type.code.equals(code)) {
                return type.name;
            }
        }
        return null;
    }
}
