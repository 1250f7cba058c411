/*
 * Unchecked exception carrying an error code and a message for failed validation; the message also
 * goes to RuntimeException, so getMessage returns it.
 */
package kd.imc.bdm.common.message.exception;

import kd.imc.bdm.common.constant.ApiErrCodeEnum;

/**
 * 校验不通过时抛出，带错误码和提示信息
 */
public class MsgException extends RuntimeException {

    private final String errorCode;
    private final String errorMsg;

    public MsgException(String errorMsg) {
        // The code defaults to ApiErrCodeEnum.ERROR when only a message is given.
        this(ApiErrCodeEnum.ERROR.getCode(), errorMsg);
    }

    public MsgException(String errorCode, String errorMsg) {
        super(errorMsg);
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
