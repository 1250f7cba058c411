/*
 * Value codes of the fieldtolong setting, which IssueInvSettingHelper loads per organization;
 * callers compare the stored text with getValue.
 */
package kd.imc.bdm.common.constant.table;

/**
 * 开票设置 bdm_issueinv_setting
 */
public class BdmIssueInvSettingConstant {

    /**
     * 字段 fieldtolong：商品名称、规格型号、单位超长时的处理方式，其他值保留原文
     */
    public enum FieldToLongValueEnum {
        // 截断
        TO_LONG_SPLIT("1"),
        // 提示错误
        TO_LONG_HINT("2");

        private final String value;

        FieldToLongValueEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
