/*
 * Wraps common form-view calls for form plugins: filling combo items, sending data to a custom
 * control, showing confirm boxes, opening forms and filtered lists, and switching enable and
 * visible states. Each opener attaches a callback bound to the passed plugin and an action or
 * callback id, so results return through that plugin's close or confirm handlers, where the id
 * tells the calls apart. The methods hold no state and act only on the view they are given.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.common.collect.ImmutableMap;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.CustomControl;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 页面操作：下拉项、自定义控件数据、确认框、弹窗和列表
 */
public class ViewUtil {

    /**
     * 设置下拉框选项，data 为 值 -> 名称
     */
    public static void setDropDownViewData(AbstractFormPlugin plugin, String key, Map<String, String> data) {
        // Items follow the map's iteration order, so pass an ordered map such as LinkedHashMap
        // when display order matters.
        List<ComboItem> items = new ArrayList<>(data.size());
        // ComboItem takes the caption first and the value second, the reverse of the map's
        // key-value order.
        data.forEach((value, caption) -> items.add(new ComboItem(caption, value)));
        // The key must name a combo field on this plugin's view.
        ComboEdit comboEdit = plugin.getView().getControl(key);
        comboEdit.setComboItems(items);
    }

    /**
     * 向自定义控件发送数据
     */
    public static void bindDataToHtml(AbstractFormPlugin plugin, Map<String, Object> data, String key) {
        CustomControl customControl = plugin.getView().getControl(key);
        customControl.setData(data);
    }

    /**
     * 是/否确认框，结果回到插件的 confirmCallBack
     */
    public static void openNormalConfirm(AbstractFormPlugin plugin, String message, String callBackId) {
        plugin.getView().showConfirm(message, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, plugin));
    }

    /**
     * 以模态方式打开表单，关闭后回到插件的 closedCallBack
     */
    public static void openDialog(AbstractFormPlugin plugin, Map<String, Object> params, String formId, String actionId) {
        // Opens with no caption and as a modal dialog rather than a new tab.
        openDialog(plugin, null, params, formId, actionId, false);
    }

    /**
     * 带标题打开表单，newTab 时在新页签打开，否则模态打开；关闭后回到插件的 closedCallBack
     */
    public static void openDialog(AbstractFormPlugin plugin, String caption, Map<String, Object> params, String formId,
            String actionId, boolean newTab) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCaption(caption);
        // A null params map leaves the parameter's custom params as they are.
        if (params != null) {
            parameter.setCustomParams(params);
        }
        // newTab opens the form in a new tab of the main window; otherwise it opens as a modal
        // dialog.
        parameter.getOpenStyle().setShowType(newTab ? ShowType.MainNewTabPage : ShowType.Modal);
        // actionId comes back on the close event so the plugin can tell which dialog closed.
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(parameter);
    }

    /**
     * 打开按条件过滤的列表供选择，选中行回到插件的 closedCallBack
     */
    public static void openListPage(AbstractFormPlugin plugin, QFilter filter, String billFormId, String actionId) {
        // Opens the list with no caption.
        openListPage(plugin, filter, billFormId, actionId, null);
    }

    public static void openListPage(AbstractFormPlugin plugin, QFilter filter, String billFormId, String actionId, String caption) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.setCaption(caption);
        // The filter limits the rows offered for selection, and the list always opens modally.
        parameter.getListFilterParameter().setFilter(filter);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(parameter);
    }

    /**
     * 取消、确定两个按钮的确认框：确定为 Yes，取消为 Cancel，结果回到插件的 confirmCallBack
     */
    public static void openConfirm(String callBackId, String title, AbstractFormPlugin plugin, String cancelText,
            String okText) {
        openConfirm(callBackId, title, plugin, cancelText, okText, null);
    }

    public static void openConfirm(String callBackId, String title, AbstractFormPlugin plugin, String cancelText,
            String okText, String message) {
        // The button map relabels Yes with okText and Cancel with cancelText, and the listener
        // hands callBackId to the plugin's confirm handler.
        plugin.getView().showConfirm(title, message, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener(callBackId, plugin),
                ImmutableMap.of(MessageBoxResult.Yes, okText, MessageBoxResult.Cancel, cancelText));
    }

    public static void setEntryRowEnable(IFormView view, String key, boolean enable, int row) {
        // row is the entry row index passed straight to the view, and only the field named by key
        // on that row is changed.
        view.setEnable(enable, row, key);
    }

    /**
     * 设置整个页面（以表单标识为键）的可编辑性
     */
    public static void setAllViewDisable(IFormView view, boolean enable, String formId) {
        // With the form id as the key the flag applies to the whole form; true makes it editable,
        // false read-only.
        view.setEnable(enable, formId);
    }

    /**
     * 明细只显示 showFields 中的字段
     */
    public static void refreshItem(List<String> fields, List<String> showFields, IFormView view) {
        // Each field in fields is shown if showFields contains it and hidden otherwise; fields not
        // listed in fields keep their current visibility.
        for (String field : fields) {
            view.setVisible(showFields.contains(field), field);
        }
    }
}
