/*
 * Red information sheet codes; the seller as applicant is code "0".
 */
package kd.imc.bdm.common.constant.table;

/**
 * 红字信息表
 */
public class RedInfoConstant {

    /**
     * 申请方
     */
    public enum ApplicantEnum {
        SALER("0");

        private final String code;

        ApplicantEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
