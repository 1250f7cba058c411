// Stand-in for the form platform: what a form is opened with: its id, the pk of the object it
// shows, its status, custom parameters, open style and close callback.
package kd.bos.form;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

/**
 * Holds what a form is opened with, defaulting to ADDNEW and a new-tab style; setCustomParams
 * merges into the kept map instead of replacing it, and toString shows array params as lists.
 */
public class FormShowParameter {
    private String formId;
    private Object pkId;
    private OperationStatus status = OperationStatus.ADDNEW;
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private String caption;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams.putAll(params);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    @Override
    public String toString() {
        Map<String, Object> params = new LinkedHashMap<>(customParams);
        params.replaceAll((key, value) -> value instanceof Object[] ? Arrays.asList((Object[]) value) : value);
        return formId + (caption == null ? "" : " \"" + caption + "\"") + (pkId == null ? "" : " pk " + pkId) + " " + status + " " + params
                + (closeCallBack == null ? "" : " -> " + closeCallBack.getActionId());
    }
}
