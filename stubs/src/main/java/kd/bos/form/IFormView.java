// Stand-in for the form platform: the view of an open form: its model, controls, page cache, the
// state it shows (enabled and visible keys, notifications, message boxes, forms it opened) and the
// operations it runs.
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    String getPageId();

    /** The control of a field or of the form, or null when the form has none by that key. */
    <T extends Control> T getControl(String key);

    OperationStatus getStatus();

    void setStatus(OperationStatus status);

    void setEnable(Boolean enable, String... keys);

    /** Enables or locks the cells of an entry row. */
    void setEnable(Boolean enable, int row, String... keys);

    void setVisible(Boolean visible, String... keys);

    void updateView(String key);

    void showTipNotification(String message);

    void showTipNotification(String message, int duration);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, int duration);

    void showErrorNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener);

    /** A confirm whose buttons carry the given captions, by the answer each gives. */
    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<MessageBoxResult, String> buttonCaptions);

    void showLoading(String message);

    void hideLoading();

    void showForm(FormShowParameter parameter);

    /** Queues a client callback; the host raises it after the current user action. */
    void addClientCallBack(String name);

    void addClientCallBack(String name, int delay);

    OperationResult invokeOperation(String operateKey);
}
