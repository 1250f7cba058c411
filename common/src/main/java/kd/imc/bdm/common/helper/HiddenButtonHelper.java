/*
 * Hides the given close control when the current form was opened as a main new tab; other open
 * styles leave it visible.
 */
package kd.imc.bdm.common.helper;

import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 按打开方式隐藏按钮
 */
public class HiddenButtonHelper {

    /**
     * 页面在主页签中打开时由页签关闭，隐藏页面上的关闭按钮
     */
    public static void hideClose(AbstractFormPlugin plugin, String closeKey) {
        if (ShowType.MainNewTabPage == plugin.getView().getFormShowParameter().getOpenStyle().getShowType()) {
            plugin.getView().setVisible(false, closeKey);
        }
    }
}
