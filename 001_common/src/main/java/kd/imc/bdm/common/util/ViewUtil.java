package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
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
        List<ComboItem> items = new ArrayList<>(data.size());
        data.forEach((value, caption) -> items.add(new ComboItem(caption, value)));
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
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        if (params != null) {
            parameter.setCustomParams(params);
        }
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(parameter);
    }

    /**
     * 打开按条件过滤的列表供选择，选中行回到插件的 closedCallBack
     */
    public static void openListPage(AbstractFormPlugin plugin, QFilter filter, String billFormId, String actionId, String caption) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.setCaption(caption);
        parameter.getListFilterParameter().setFilter(filter);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(parameter);
    }
}
