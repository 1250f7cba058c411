/*
 * Sets and clears a page-cache flag keyed by the page ID, so each open page suppresses its own
 * change reactions between noReact and react.
 */
package kd.imc.bdm.common.helper;

import kd.bos.form.IFormView;

/**
 * 原始单据页面：代码回写字段时暂停值改变的联动
 */
public class OriginalBillHelper {

    private static String key(IFormView view) {
        return "not_property_change" + view.getPageId();
    }

    public static void noReact(IFormView view) {
        view.getPageCache().put(key(view), key(view));
    }

    public static void react(IFormView view) {
        view.getPageCache().remove(key(view));
    }
}
