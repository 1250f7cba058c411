/*
 * Bridges the page and the custom item control: it pushes the init payload with item rows and
 * dispatches the events the control raises. The openinvoice event caches the posted rows and may
 * stop for a confirm when project-type goods lack a remark; otherwise it calls startIssueInvoice.
 * startIssueInvoice builds the invoice from the page, then saves or issues it depending on the
 * batchSave cache entry. This runs under a per-user distributed lock, which is released in finally
 * along with the cached rows.
 */
package kd.imc.sim.formplugin.issuing.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.formplugin.issuing.helper.ViewBuildInvoiceHelper;

/**
 * 单张开票：自定义控件（明细）的数据和事件
 */
public class CreateInvoiceCustomViewControl {

    private static final Log LOGGER = LogFactory.getLog(CreateInvoiceCustomViewControl.class);

    /** 需在备注注明项目信息的税收分类编码：建筑服务、不动产经营租赁、销售不动产 */
    private static final String[] REMARK_GOODS_CODE_PREFIXES = {"305", "3040502", "50502"};

    /** 上次开具的发票种类保留30天 */
    private static final int INVOICE_TYPE_CACHE_SECONDS = 30 * 24 * 3600;

    /**
     * 初始化自定义控件：含税标志、征税方式和明细行（为空时清空明细）
     */
    public static void initCustomViewData(AbstractFormPlugin plugin, String hsbz, String zsfs, JSONArray items) {
        Map<String, Object> data = new HashMap<>(8);
        data.put("eventkey", "init");
        data.put("hsbz", hsbz);
        data.put("zsfs", zsfs);
        // A null list becomes an empty array, so the control always gets an items key;
        // flushPageData relies on this to clear the rows.
        data.put("items", items == null ? new JSONArray() : items);
        // hsbz is also kept in the page cache, so later server-side steps can read the flag the
        // control was last given.
        plugin.getPageCache().put("hsbz", hsbz);
        ViewUtil.bindDataToHtml(plugin, data, CreateInvoiceBaseControl.CUSTOM_CONTROL_KEY);
    }

    public static void handleCustomViewEvent(AbstractFormPlugin plugin, String event, String eventArgs) {
        switch (event) {
            case "openinvoice":
                // 控件回传明细：开具或保存
                plugin.getView().showLoading("开票中...");
                // The raw rows are cached before the remark check so that a confirm answer can
                // resume issuing from the cache; startIssueInvoice removes them in its finally
                // block.
                plugin.getPageCache().put("issueItemData", eventArgs);
                // The remark confirm applies only to issuing; when batchSave is set, the rows go
                // straight to saving.
                if (StringUtils.isEmpty(plugin.getPageCache().get("batchSave")) && needRemark(plugin, eventArgs)) {
                    ViewUtil.openNormalConfirm(plugin, "明细含建筑服务、不动产等需在备注注明项目信息的商品，备注为空，是否继续开票？",
                            "pre_check_special_goodcode_remark");
                    // Returning here leaves the loading indicator shown until the confirm is
                    // answered.
                    return;
                }
                startIssueInvoice(plugin, eventArgs);
                break;
            case "setzsfs":
                // 控件确认切换征税方式会清空明细
                ViewUtil.openNormalConfirm(plugin, "切换征税方式将清空明细，是否继续？", "taxedtype");
                break;
            case "queryTitle":
                // The typed text becomes the buyer name, and the queryTitle client callback is
                // registered for the page.
                plugin.getModel().setValue("buyername", eventArgs);
                plugin.getView().addClientCallBack("queryTitle");
                break;
            default:
                break;
        }
    }

    private static boolean needRemark(AbstractFormPlugin plugin, String itemData) {
        // A non-blank remark or empty rows leave nothing to check.
        if (StringUtils.isNotBlank(plugin.getModel().getValue("remark")) || StringUtils.isBlank(itemData)) {
            return false;
        }
        JSONArray rows = JSON.parseArray(itemData);
        for (int i = 0; i < rows.size(); i++) {
            String goodsCode = rows.getJSONObject(i).getString("spbm");
            for (String prefix : REMARK_GOODS_CODE_PREFIXES) {
                // Matches by prefix: code 3050200000 needs a remark because it starts with 305,
                // while 3040501 matches none of 305, 3040502 or 50502; rows without spbm are
                // passed over.
                if (goodsCode != null && goodsCode.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 按页面和明细构造发票，校验后开具（保存标记时只保存）。同一用户同时只能开一张；
     * 失败时提示原因并恢复开票按钮
     */
    public static void startIssueInvoice(AbstractFormPlugin plugin, String itemData) {
        IFormView view = plugin.getView();
        // The lock name includes the user id, so two pages of the same user block each other while
        // different users can issue in parallel.
        String lockKey = "issueInvoiceLock" + RequestContext.get().getUserId();
        DLock lock = DLock.create(lockKey);
        // When the lock is taken, the button is re-enabled and loading hidden here, because the
        // finally block below is not reached.
        if (!lock.tryLock()) {
            view.hideLoading();
            view.setEnable(true, "openinvoice");
            view.showErrorNotification("正在开票，请勿重复提交");
            return;
        }
        // Marks in the page cache that this page holds the lock; the mark is removed in finally.
        plugin.getPageCache().put(lockKey, "1");
        try {
            // Built from the page fields and posted rows as sim_vatinvoice; a RuntimeException
            // from building, saving or issuing is caught below.
            DynamicObject invoice = new ViewBuildInvoiceHelper().buildInvoiceByView(plugin, view, itemData, "sim_vatinvoice");
            if (StringUtils.isNotEmpty(plugin.getPageCache().get("batchSave"))) {
                IssueInvoiceService.save(invoice);
                view.showSuccessNotification("保存成功");
            } else {
                IssueInvoiceService.issue(invoice);
                // Only a successful issue updates the per-user cached type, kept for 30 days;
                // saving leaves it untouched.
                CacheHelper.put(CreateInvoiceBaseControl.getSingleIssueCacheInvoiceTypeKey(), invoice.getString("invoicetype"),
                        INVOICE_TYPE_CACHE_SECONDS);
                // Code and number are read from the invoice object after the issue call, so they
                // show whatever IssueInvoiceService set on it.
                view.showSuccessNotification(String.format("开票成功，发票代码：%s，发票号码：%s",
                        invoice.getString("invoicecode"), invoice.getString("invoiceno")));
            }
        } catch (RuntimeException e) {
            LOGGER.error("单张开票失败", e);
            view.setEnable(true, "openinvoice");
            view.showErrorNotification(e.getMessage());
        } finally {
            // Unlock and cleanup run on both success and failure, but the openinvoice button is
            // re-enabled only on failure.
            lock.unlock();
            plugin.getPageCache().remove(lockKey);
            view.hideLoading();
            plugin.getPageCache().remove("issueItemData");
        }
    }
}
