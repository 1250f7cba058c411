/*
 * Builds ApiResult objects for open API replies. success carries data; fail carries an error code
 * and a message and leaves data unset.
 */
package kd.imc.sim.common.vo.openapi;

import kd.bos.entity.api.ApiResult;

/**
 * 开放接口的返回结果
 */
public class ResponseVo {

    public static ApiResult success(Object data) {
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        result.setData(data);
        return result;
    }

    public static ApiResult fail(String errorCode, String message) {
        ApiResult result = new ApiResult();
        result.setSuccess(false);
        result.setErrorCode(errorCode);
        result.setMessage(message);
        return result;
    }
}
