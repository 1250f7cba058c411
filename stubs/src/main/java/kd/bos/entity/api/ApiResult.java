// Stand-in for the form platform: the result of an API call.
package kd.bos.entity.api;

/**
 * Unlike the platform's class, this one has no static success or fail factories.
 */
public class ApiResult {
    private boolean success;
    private String errorCode;
    private String message;
    private Object data;

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
