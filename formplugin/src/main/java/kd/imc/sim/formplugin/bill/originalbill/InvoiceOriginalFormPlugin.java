/*
 * Drives the edit form of an original bill (sim_original_bill) and its item entry
 * sim_original_bill_item. When the bill is bound it sets which fields are visible and editable. It
 * then reacts to field edits and toolbar items, opens list and dialog pages, and applies what they
 * return. Most item arithmetic is delegated to the OriginalBillPlugin*Control helpers; this class
 * decides when they run and for which row. Events share state mainly through page-cache flags such
 * as BILL_EDIT, FROM_COPY, newdiscountrow and not_property_change plus the page id, which make
 * propertyChanged return early or change later checks. Dialog results come back through
 * closedCallBack and confirmCallBack keyed by the action ids used when opening, and header totals
 * are recomputed through a queued client callback handled in clientCallBack.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.CurrencyConstant;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.table.OriginalBillConstant;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.CurrencyHelper;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.OriginalBillHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.helper.QueryTitleHelper;
import kd.imc.bdm.common.helper.ReducedHelper;
import kd.imc.bdm.common.helper.SplitRuleHelper;
import kd.imc.bdm.common.helper.SynchronizationQuotaHelper;
import kd.imc.bdm.common.model.DrawerInfo;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.MaterialToGoodsInfoHelp;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.helper.SimCallBackHelper;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.bill.originalbill.control.InvoiceOriginalFormControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginAddControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginBaseControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginCopyRedInfoControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginPreviewIssueControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginRowControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginTaxCodeControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginZSFSControl;
import kd.imc.sim.formplugin.bill.originalbill.util.Dto.CheckResult;
import kd.imc.sim.formplugin.bill.originalbill.util.OriginalBillFormEditUtil;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceViewCloseCallBackControl;
import kd.imc.sim.formplugin.issuing.util.RedInvoiceUtil;

import org.apache.commons.lang.time.StopWatch;

/**
 * Implements both F7 listener interfaces; registerListener passes this instance to the helper that
 * attaches F7 listeners to item and header fields, so filter building and post-selection handling
 * for those fields both live in this class.
 */
public class InvoiceOriginalFormPlugin extends AbstractFormPlugin implements AfterF7SelectListener,
    BeforeF7SelectListener {
    public static final String BILL_PURCHASE = "BILL_PURCHASE";
    /**
     * Page cache key set to "1" by every propertyChanged call and removed on save and at bind, so
     * its presence means the form was edited since the last load or save; openInvoice refuses to
     * issue while it is set and the bill status is NO_APPROVAL_REQUIRED.
     */
    public static final String BILL_EDIT = "billEdit";
    /**
     * Page cache key and value put by afterCopyData; afterBindData then runs fromCopy, formEdit
     * skips the needCheckTotalAmount marker while it is present, and afterBindData removes it at
     * its end.
     */
    public static final String FROM_COPY = "fromCopy";
    private static Log LOGGER = LogFactory.getLog(InvoiceOriginalFormPlugin.class);
    public static final String OPEN_INVOICE = "openinvoice";
    /**
     * Name of the client callback queued after row and amount changes; clientCallBack answers it
     * by recomputing the header totals, so the totals follow the row edits.
     */
    public static final String UPDATE_BILL_TOTAL_AMOUNT = "updateBillTotalAmount";
    /**
     * Key of the custom HTML control that replaces the buyername field while the bill can be
     * edited, as decided in setBuyerNameFlex.
     */
    private static final String CUSTOM_CONTROL_KEY = "epnamequery";
    /**
     * Bill sources for which tax adjustment is disabled
     */
    private static final Set<String> disableTaxAdjust = new ImmutableSet.Builder<String>().add("3")
        .add("4").add("5")
        .add("7").build();

    @Override
    public void registerListener(EventObject e) {
        // Items from both toolbars reach itemClick, after beforeItemClick has had the chance to
        // refuse them for closed bills.
        addItemClickListeners("toolbarap", "advcontoolbarap");
        addClickListeners("saleraddr","buyername");
        // Clicks on these three text fields reach click, which opens the red info or blue invoice
        // pickers.
        InvoiceOriginalFormControl.addTextEditClickListener(this, "infocode", "blueinvoiceno", "blueinvoicecode");
        // These fields get their F7 filters in beforeF7Select and post-selection handling in
        // afterF7Select; only some of the keys have cases there.
        InvoiceOriginalFormControl.addF7SelectListener(this, "goodsid", "materialtype", "taxratecodeid",
            "expenseitem", "materielfield", "mergerule");
    }

    @Override
    public void click(EventObject evt) {
        // Dispatches on the control key; keys without a case are ignored here.
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        switch (key){
            case "blueinvoiceno":
            case "blueinvoicecode":
                openVatInvoiceListView();
                break;
            case "infocode" :
                openRedInvoiceListView();
                break;
            case "saleraddr" :
                // The seller setting list is filtered by the current seller tax number; the chosen
                // row comes back in closedCallBack under close_call_back_seller_bank_addr.
                QFilter qFilter = new QFilter("taxno", "=", getModel().getValue("salertaxno"));
                ViewUtil.openListPage(this,qFilter, "sim_invoice_setting", "close_call_back_seller_bank_addr");
                break;
            default:
                break;
        }
    }

    /**
     * Opens the buyer title list limited to status "1" titles of the current org (getOrgId falls
     * back to the request org); it is triggered by the chooseTitle custom event, and the selection
     * is applied by setBuyerTitleData through closedCallBack.
     */
    private void chooseBuyerTitle() {
        QFilter filter = new QFilter("status", "=", "1");
        filter.and("org", "=", getOrgId());
        ViewUtil.openListPage(this,filter, "bdm_inv_issue_title_pc", "close_call_back_buyer_name");
    }

    /**
     * Opens the red info check dialog, pre-filled with the serial numbers of the red infos already
     * entered in infocode; its result returns under action id infocode to setInfoCode.
     */
    private void openRedInvoiceListView() {
        String infocode = getModel().getValue("infocode").toString();
        String[] codeArr = null;
        Object orgId = getOrgId();
        // infocode holds comma-separated codes, and each is looked up within the current org; e.g.
        // "A,B" loads at most two red infos and passes their infoserialno values. With a blank
        // infocode the array stays null.
        if (StringUtils.isNotBlank(infocode)) {
            String[] infos = infocode.split(",");
            QFilter filter = new QFilter("infocode", "in", infos).and("org", "=", orgId);
            DynamicObject[] redInfos = BusinessDataServiceHelper.load("sim_red_info", "infoserialno", filter.toArray());
            codeArr = new String[redInfos.length];
            for (int i = 0; i < redInfos.length; i++) {
                codeArr[i] = redInfos[i].getString("infoserialno");
            }
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("infoserialnos", codeArr);
        params.put("orgPk", orgId);
        // The dialog needs an applicant; without one a tip is shown and nothing opens, although
        // the red infos were already loaded above.
        if(StringUtils.isBlank(getModel().getValue("applicant"))){
            getView().showTipNotification("\u8bf7\u5148\u9009\u62e9\u7ea2\u5b57\u4fe1\u606f\u8868\u7533\u8bf7\u65b9", 3000);
            return;
        } else {
            params.put("applicant", getModel().getValue("applicant"));
        }
        params.put("buyertaxno", getModel().getValue("buyertaxno"));
        params.put("salertaxno", getModel().getValue("salertaxno"));
        ViewUtil.openDialog(this,null,params,"sim_redinfo_approve_check","infocode", false);
    }

    /**
     * Opens the blue invoice picker; the selection returns to setBlueInvoiceInfo under action id
     * blueinvoicecode.
     */
    private void openVatInvoiceListView() {
        // Candidates must have invoicestatus "0", belong to the current org, match the buyer tax
        // number, be blue invoices and not have buyertype 8, 9 or 10.
        QFilter qFilter = new QFilter("invoicestatus", "=", "0").and("orgid", "=", getOrgId());
        String invoiceType = (String) getModel().getValue("invoicetype");
        // The invoice type group follows the bill: a normal bill type lists normal types, and any
        // other type lists special types.
        if (InvoiceUtils.isNormalInvoice(invoiceType)){
            qFilter.and("invoicetype", "in", InvoiceUtils.getNormalInvoiceType());
        } else {
            qFilter.and("invoicetype", "in",  InvoiceUtils.getSpecialInvoiceType());
        }
        qFilter.and("buyertaxno", "=", getModel().getValue("buyertaxno"));
        ImmutableSet<String> buyerTypeSet = ImmutableSet.of(  "8","9","10");
        qFilter.and("buyertype", "not in", buyerTypeSet);
        qFilter.and("issuetype", "=", IssueType.BLUE_INVOICE.getTypeCode());
        ViewUtil.openListPage(this,qFilter, "sim_choose_vatinvoice", "blueinvoicecode");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Each toolbar key runs its own action; the permission checks throw before the action when
        // they fail.
        String key = evt.getItemKey();
        switch (key) {
            case "save":
                // Saving clears the edited flag so openInvoice no longer blocks for unsaved
                // changes; the save itself runs as the form operation.
                getPageCache().remove(BILL_EDIT);
                break;
            case "itemdel":
                goodsItemDel();
                break;
            case "nextquery":
                PermissionHelper.checkPermission("sim", "sim_original_bill", ImcPermItemEnum.IMC_NEXT_QUERY);
                BillHelper.nextQuery(this, new Object[]{getModel().getDataEntity().getPkValue()});
                break;
            case "refresh":
                getView().invokeOperation("refresh");
                getView().showSuccessNotification("\u5237\u65b0\u6210\u529f", 2500);
                break;
            case "addrow":
                // The grid's current rowcount is passed to the helper as the position base for the
                // new row; totals are then recomputed through the queued client callback.
                EntryGrid grid = this.getControl("sim_original_bill_item");
                Object rowcount = grid.getEntryData().getData().get("rowcount");
                OriginalBillPluginRowControl.addRow(getView(), (Integer)rowcount);
                getView().addClientCallBack(UPDATE_BILL_TOTAL_AMOUNT, 100);
                break;
            case "delrow":
                deleteRow();
                getView().addClientCallBack(UPDATE_BILL_TOTAL_AMOUNT, 100);
                break;
            case "newdiscountrow":
                // The flag makes propertyChanged return early while the row is built, so the
                // helper's field writes do not run the per-field handlers; it is removed right
                // after the helper returns.
                this.getPageCache().put("newdiscountrow", "1");
                OriginalBillPluginRowControl.addDiscountRow(this, getView());
                getView().addClientCallBack(UPDATE_BILL_TOTAL_AMOUNT, 100);
                this.getPageCache().remove("newdiscountrow");
                break;
            case "copyrow":
                OriginalBillPluginRowControl.copyRow(this, getView());
                getView().addClientCallBack(UPDATE_BILL_TOTAL_AMOUNT, 100);
                break;
            case OPEN_INVOICE:
                // Issuing needs the issue permission on the bill's org; after openInvoice the form
                // is refreshed whether or not issuing went ahead.
                PermissionHelper.checkPermission("sim", "sim_original_bill", DynamicObjectUtil.getDynamicObjectLongValue(getModel().getValue("orgid")), ImcPermItemEnum.IMC_SIM_OPEN_INVOICE);
                openInvoice();
                getView().invokeOperation("refresh");
                break;
            case "close":
                try {
                    String billno = (String) getModel().getValue("billno");
                    // The key is set by formEdit for editable bills of sources 3, 2 or 5; when it
                    // is present the cached totals for this bill number are cleared on close, and
                    // any error while doing so is swallowed.
                    if (StringUtils.isNotBlank(CacheHelper.get(billno + "needCheckTotalAmount"))) {
                        OriginalBillFormEditUtil.removeCacheHelperEditAmount(billno);
                    }
                } catch (Exception e) {
                    // errors while clearing the edit cache are ignored on close
                }
                break;
            case "bill_process_preview":
                DynamicObject bill = getModel().getDataEntity(true);
                OriginalBillPluginPreviewIssueControl.openProcessPreview(bill, this);
                break;
            case "importitems":
                Object org = getModel().getValue("orgid");
                long orgId = DynamicObjectUtil.getDynamicObjectLongValue(org);
                PermissionHelper.checkPermission("sim", "sim_original_bill", orgId, ImcPermItemEnum.ITEMS_IMPORT);
                // For a bill with no org, or one not yet saved, only orgId is sent; otherwise the
                // map also carries the bill id and each item pk keyed by its row index, e.g.
                // {"id":pk,"0":pk0,"1":pk1,"orgId":org}.
                Map<String, Object> seqPkMap = new HashMap<>(8);
                Object billNoStr = getModel().getValue("billno");
                if (null != org) {
                    QFilter filters = new QFilter("billno", "=", billNoStr).and("orgid", "=", ((DynamicObject)org).getPkValue());
                    // The bill is reloaded from the database by number and org, so the item pks
                    // come from the saved rows and not from unsaved grid rows.
                    DynamicObject[] array = BusinessDataServiceHelper.load("sim_original_bill", PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true), filters.toArray());
                    if (array.length > 0) {
                        Object pkValue = array[0].getPkValue();
                        // relation between the bill and issued invoices
                        QFilter filter = new QFilter("sbillid", "=", pkValue);
                        seqPkMap = new HashMap<>();
                        seqPkMap.put("id", array[0].getPkValue());
                        DynamicObjectCollection items = array[0].getDynamicObjectCollection("sim_original_bill_item");
                        // row index -> item pk
                        for (int i = 0; i < items.size(); i++) {
                            DynamicObject item = items.get(i);
                            seqPkMap.put(String.valueOf(i), item.getPkValue());
                        }
                        // UPDATE_ITEM is added only when the bill already has a row in
                        // sim_bill_inv_relation.
                        boolean exists = QueryServiceHelper.exists("sim_bill_inv_relation", filter.toArray());
                        if (exists) {
                            seqPkMap.put("UPDATE_ITEM", "UPDATE_ITEM");
                        }
                    }
                }
                seqPkMap.put("orgId", orgId);
                // The dialog's rows come back under action id importitems and are applied in
                // closedCallBack.
                ViewUtil.openDialog(this,seqPkMap,"sim_bill_items_import", "importitems");
                break;
            case "bill_pratiques_part":
                // checkSpecialBill may throw, which stops the action before the workbench opens;
                // the description text is passed for its message.
                checkSpecialBill("\u624b\u5de5\u5904\u7406");
                Map<String, Object> partMap = new HashMap<>(1);
                partMap.put("step", "process");
                partMap.put("pageSource", "pratiques");
                openPartWorkBench(partMap);
                break;
            case "bill_process":
                // Same guard as above, then the process workbench opens for this single bill.
                checkSpecialBill("\u5355\u636e\u5904\u7406");
                billProcess();
                break;
            default:
                break;
        }
    }

    /**
     * Opens sim_split_process for the current bill id once checkPartWorkbenchData accepts it; a
     * failure only shows its message as a tip and returns. The pks entry is added to the caller's
     * map, so the map passed in must be mutable.
     */
    public void openPartWorkBench(Map<String, Object> param){
        Object[] primaryKeyValues = new Object[] {this.getView().getModel().getDataEntity().get("id")};
        try {
            InvoiceOriginalBillPlugin originalBillPlugin = new InvoiceOriginalBillPlugin();
            originalBillPlugin.checkPartWorkbenchData(this, primaryKeyValues);
        }catch (Exception e){
            this.getView().showTipNotification(e.getMessage());
            return;
        }
        param.put("pks", primaryKeyValues);
        ViewUtil.openDialog(this,param,"sim_split_process", "sim_split_process");
    }

    /**
     * Delegates to InvoiceOriginalBillPlugin.openWorkBench with step process for this bill alone.
     */
    protected void billProcess(){
        Object billId = this.getView().getModel().getDataEntity().get("id");
        Map<String, Object> map = new HashMap<>(1);
        map.put("step","process");
        InvoiceOriginalBillPlugin originalBillPlugin = new InvoiceOriginalBillPlugin();
        originalBillPlugin.openWorkBench(this, new Object[]{billId}, map);
    }

    /**
     * Runs the list plugin's special-bill check on this bill's id; any exception it throws
     * propagates and ends the calling click.
     */
    private void checkSpecialBill(String description) {
        Object id = this.getView().getModel().getDataEntity().get("id");
        InvoiceOriginalBillPlugin invoiceOriginalBillPlugin = new InvoiceOriginalBillPlugin();
        invoiceOriginalBillPlugin.checkSpecialBill(new Object[]{id}, description);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // New rows take the current hsbz and producttype settings, so a row added later is set up
        // like the existing rows.
        Object newValue = getModel().getValue("hsbz");
        OriginalBillPluginControl.changeHSBZ(this, newValue);

        Object productType = getModel().getValue("producttype");
        OriginalBillPluginControl.initItemByProductType(productType, getView());
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Items in keySet stay available on closed bills; any other item throws when closestatus
        // is "1", refusing the action.
        String itemKey = evt.getItemKey();
        ImmutableSet<String> keySet = ImmutableSet.of("billcopy", "nextquery", "trackup",
            "queryinvoices", "btn_import", "addbill", "refresh", "workout", "viewflowchart","close");
        if (!keySet.contains(itemKey)) {
            Object closeStatus = getModel().getValue("closestatus");
            if ("1".equals(closeStatus)) {
                throw new KDBizException("\u5355\u636e\u5df2\u5173\u95ed\u4e0d\u80fd\u6267\u884c\u8be5\u64cd\u4f5c");
            }
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        // A copy becomes a manual draft: systemsource cleared, billsource "6", billsourcetype "A",
        // confirmstate "0", temp-save status and no editable mark, with the seller and org fields
        // re-enabled.
        getView().setEnable(Boolean.TRUE,
                "salertaxno","salername","buyerproperty","salesorg","settlementorg","capitalorg");
        getModel().setValue("systemsource", "");
        getModel().setValue("billsource", "6");
        getModel().setValue("billsourcetype", "A");
        getModel().setValue("confirmstate", "0");
        getModel().setValue("billstatus", BillStatusEnum.TEMP_SAVE.getCode());
        getModel().setValue("editable", "");
        this.getPageCache().put(FROM_COPY, FROM_COPY);
    }

    @Override
    public void beforeBindData(EventObject e) {

        // Bills whose systemsource is AR_FINARBILL or the second literal in the check are made
        // non-editable by botpNotEdit before any data is bound.
        DynamicObject dataEntity = getModel().getDataEntity();
        String systemSource = dataEntity.getString("systemsource");
        if ("AR_FINARBILL".equals(systemSource) ||
                "\u8d22\u52a1\u5e94\u6536\u5355".equals(systemSource)) {
            InvoiceOriginalFormControl.botpNotEdit(this);
        }
        getView().setVisible(Boolean.FALSE, "newdiscountrow", "terminalno");
        Object productType = getModel().getValue("producttype");
        // unChange is present only during the initItemByProductType call and is removed right
        // after it.
        getPageCache().put("unChange", "1");
        OriginalBillPluginControl.initItemByProductType(productType, getView());
        getPageCache().remove("unChange");

        // Any non-blank source custom parameter hides the whole toolbar.
        String customParam = (String)getView().getFormShowParameter().getCustomParam("source");
        if (StringUtils.isNotBlank(customParam)) {
            getView().setVisible(Boolean.FALSE, "toolbarap");
        }
    }

    /**
     * Shows either the plain buyername field or the custom HTML control, and binds the current
     * buyer name into the latter with eventkey enable_title; it is called at bind and after each
     * successful operation.
     */
    private void initCustomControl() {
        setBuyerNameFlex();
        Map<String, Object> showDataMap = new HashMap<>(4);
        showDataMap.put("inputStyle","border: none; border-bottom: 1px solid #999;padding-bottom: 10px; font-size: 16px");
        showDataMap.put("eventkey","enable_title");
        showDataMap.put("buyername", getModel().getValue("buyername"));
        ViewUtil.bindDataToHtml(this, showDataMap, CUSTOM_CONTROL_KEY);
    }

    private void setBuyerNameFlex() {
        Object billStatus = getModel().getValue("billstatus");
        // bill is in an editable status
        boolean isEditStatus =  BillStatusEnum.TEMP_SAVE.getCode().equals(billStatus) || BillStatusEnum.NO_APPROVAL_REQUIRED.getCode().equals(billStatus);
        // bill is not of a special source type
        boolean isNormalBill = !OriginalBillConstant.isSpecialSourcType(getModel().getValue("billsourcetype"));
        // bill is valid
        boolean isValidNormal = "0".equals(getModel().getValue("validstate"));
        // The custom control replaces buyername only when all four conditions hold: temp-save or
        // no-approval status, a source type that is not special, validstate "0" and confirmstate
        // "0"; otherwise the plain field is shown.
        if (isEditStatus && isNormalBill && isValidNormal && "0".equals(getModel().getValue("confirmstate"))) {
            getView().setVisible(Boolean.TRUE, CUSTOM_CONTROL_KEY);
            getView().setVisible(Boolean.FALSE, "buyername");
        } else {
            getView().setVisible(Boolean.TRUE, "buyername");
            getView().setVisible(Boolean.FALSE, CUSTOM_CONTROL_KEY);
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // Events come from the custom HTML control; args is raw text for queryTitle and JSON for
        // updateBuyerTaxNo.
        String eventName = e.getEventName();
        String args = e.getEventArgs();
        switch (eventName) {
            case "queryTitle":
                getModel().setValue("buyername", args);
                // Writes the typed name first, so the queryTitle client callback can run the title
                // lookup in clientCallBack with the stored name.
                getView().addClientCallBack("queryTitle");
                break;
            case "updateBuyerTaxNo":
                confirmEnterprise(args);
                break;
            case "chooseTitle":
                chooseBuyerTitle();
                break;
            default:
                break;
        }
    }

    private void confirmEnterprise(String args) {
        // Expects a JSON object with tax and name keys; e.g. {"tax":"X","name":"Y"} sets
        // buyertaxno to X and buyername to Y, and a missing key sets null.
        JSONObject jsonObject = JSONObject.parseObject(args);
        getView().getModel().setValue("buyertaxno", jsonObject.get("tax"));
        getView().getModel().setValue("buyername", jsonObject.get("name"));
    }

    @Override
    public void afterBindData(EventObject e) {
        // Sets up the bound form in a fixed order in which later steps can override the visibility
        // and enablement set by earlier ones; any exception is logged and rethrown.
        try {
            InvoiceOriginalFormControl.buyerNameEdit(this);

            DynamicObject dataEntity = getModel().getDataEntity(true);
            // taxadjust always starts off and BILL_EDIT is cleared, so a freshly bound bill counts
            // as unedited; the data-changed mark is also reset at the end.
            getModel().setValue("taxadjust", false);
            getPageCache().remove(BILL_EDIT);
            long orgId = Long.parseLong(getOrgId().toString());
            String taxno = (String) getModel().getValue("salertaxno");
            EquipmentUtil.initEquipmentAndTerminal(this, orgId, taxno, "jqbh", "terminalno", true);
            SplitRuleHelper.bindSplitRuleByOrg(this, "splitrule", orgId, true);
            // The maximum item tax difference for the machine in jqbh is stored as plain decimal
            // text, without exponent notation.
            getPageCache().put("itemsMaxTaxDiff", new BillMergeHelper().getItemsMaxTaxDiff(dataEntity.getString("jqbh")).toPlainString());
            boolean isFromFiBotp = false;
            OperationStatus operationStatus = getView().getFormShowParameter().getStatus();
            // New bills that are in audit or audited skip this setup; otherwise there are three
            // paths: AR FI pushed bills, billsource "3" bills and all other bills.
            if (OperationStatus.ADDNEW.equals(operationStatus)) {
                Object billstatus = getModel().getValue("billstatus");
                getPageCache().put("isAddNew", "true");
                // bills in audit or audited skip the new-bill initialisation
                if (!(BillStatusEnum.IN_AUDIT.getCode().equals(billstatus)
                    || (BillStatusEnum.AUDIT_SUCCESS.getCode().equals(billstatus)))) {
                    String systemSource = dataEntity.getString("systemsource");
                    OpenStyle openStyle = getView().getFormShowParameter().getOpenStyle();
                    // For AR FI bills shown in a container the toolbar is hidden; when opened any
                    // other way, the submit-style items are hidden once per page, with refreshKey
                    // recording that it was done.
                    if (BotpHelper.isFromArFi(systemSource)) {
                        if (ShowType.InContainer.equals(openStyle.getShowType())) {
                            getView().setVisible(Boolean.FALSE, "toolbarap", "shelve", "refresh", "nextquery",
                                "addrow", "copyrow");
                        } else {
                            String refreshKey = this.getPageCache().get("refreshKey");
                            if (StringUtils.isBlank(refreshKey)) {
                                getView().setVisible(Boolean.FALSE, "submit", "shelve", "refresh", "nextquery", "audit",
                                    "viewflowchart", "addrow", "copyrow");
                                this.getPageCache().put("refreshKey", "refreshKey");
                            }
                        }
                        // isFromFiBotp drives the per-row locking further down.
                        isFromFiBotp = true;
                    } else if ("3".equals(getModel().getValue("billsource"))) {
                        OriginalBillPluginAddControl.initBotpBill(this);
                        getView().setVisible(Boolean.TRUE, "save");
                        getView().setVisible(Boolean.FALSE, "shelve", "refresh", "nextquery");
                    } else {
                        OriginalBillPluginAddControl.initNewBill(this, getView());
                        getView().setVisible(Boolean.TRUE, "save");
                        getView().setVisible(Boolean.FALSE, "shelve", "refresh", "nextquery");
                    }
                }
            } else if (OperationStatus.VIEW.equals(operationStatus)) {
                // View mode hides save, shows shelve and disables attachments.
                getView().setStatus(OperationStatus.VIEW);
                getView().setVisible(Boolean.FALSE, "save");
                getView().setVisible(Boolean.TRUE, "shelve");
                getView().setEnable(Boolean.FALSE, "attachmentpanelap");
            } else if (OperationStatus.EDIT.equals(operationStatus)) {
                Object confirmState = getModel().getValue("confirmstate");
                Object billStatus = getModel().getValue("billstatus");
                Object validState = getModel().getValue("validstate");
                // Edit mode unlocks through formEdit only when confirmstate is not "2", validstate
                // is "0" and the status is an edit status.
                if (!("2".equals(confirmState))
                    && "0".equals(validState)
                    && BillStatusEnum.isEditStatus(billStatus)) {
                    formEdit();
                }
            }
            String confirmState = dataEntity.getString("confirmstate");
            // hsbz is locked for confirmstate "1" or "2" and unlocked for "0"; any other value
            // leaves it as it was.
            if ("2".equals(confirmState)
                || "1".equals(confirmState)) {
                getView().setEnable(Boolean.FALSE, "hsbz");
            } else if ("0".equals(confirmState)) {
                getView().setEnable(Boolean.TRUE, "hsbz");
            }
            // deduction is editable only when taxationstyle is "2".
            getView().setEnable(Boolean.valueOf("2".equals(dataEntity.getString("taxationstyle"))), "deduction");

            // billproperties "-1" shows the red section: special invoice types show applicant,
            // infocode and originalissuetime and hide blueinvoicetype and redreason, while other
            // types hide applicant and infocode.
            if ("-1".equals(dataEntity.getString("billproperties"))) {
                getView().setVisible(Boolean.TRUE, "redinfo");
                String invoiceType = dataEntity.getString("invoicetype");
                if (invoiceType.equals(InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode())
                    || invoiceType.equals(InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode())) {
                    getView().setVisible(Boolean.TRUE, "applicant", "infocode", "originalissuetime");
                    getView().setVisible(Boolean.FALSE, "blueinvoicetype", "redreason");
                } else {
                    getView().setVisible(Boolean.FALSE, "applicant", "infocode");
                }
            } else {
                getView().setVisible(Boolean.FALSE, "redinfo");
            }
            // Copied bills have their issue data reset here, after the visibility settings above.
            if (StringUtils.isNotBlank(this.getPageCache().get(FROM_COPY))) {
                fromCopy(dataEntity);
            }

            SynchronizationQuotaHelper.checkAndOpenSyncQuota(this, getModel().getValue("salertaxno") + "", getModel().getValue("jqbh") + "");

            ImmutableSet<String> billSourceSet = ImmutableSet.of("3", "2", "5");
            // Sources 3, 2 and 5 hide the row-editing buttons; later steps may show them again.
            if (billSourceSet.contains(dataEntity.getString("billsource"))) {
                showEditItem(Boolean.FALSE);
            }

            String complete = dataEntity.getString("billcomplete");

            // itemdel is shown here and may be hidden again by the editable or linked-invoice
            // checks below, which run later.
            getView().setVisible(Boolean.TRUE, "itemdel");

            DynamicObjectCollection itemList = getModel().getEntryEntity("sim_original_bill_item");

            // For complete FI pushed bills, only rows with benchmark "0" keep num editable, most
            // row fields are locked, and exactly one of amount or taxamount stays editable: amount
            // when hsbz is "0", taxamount otherwise.
            if (isFromFiBotp && !BotpHelper.isNotComplete(getModel().getValue("billcomplete"))) {
                getView().setEnable(Boolean.FALSE, "hsbz");
                getView().setEnable(Boolean.TRUE, "sim_original_bill_item");
                for (int i = 0; i < itemList.size(); i++) {
                    if ("0".equals(itemList.get(i).get("benchmark"))) {
                        ViewUtil.setEntryRowEnable(getView(), "num", true , i);
                    } else {
                        ViewUtil.setEntryRowEnable(getView(), "num", false , i);
                    }
                    LOGGER.info("isFromFiBotpDealEnable");
                    getView().setEnable(Boolean.FALSE, i, "taxrate", "goodsid", "unitprice", "extrafield",
                        "extrafield2", "extrafield3", "extrafield4", "extrafield5", "orinum", "origoodsname",
                        "oriunitprice", "oriunit", "policycontants", "policylogo", "tax", "taxunitprice", "remark",
                        "orispecification", "expenseitem", "materielfield");
                    if ("0".equals(getModel().getValue("hsbz"))) {
                        getView().setEnable(Boolean.TRUE, i, "amount");
                        getView().setEnable(Boolean.FALSE, i, "taxamount");
                    } else {
                        getView().setEnable(Boolean.FALSE, i, "amount");
                        getView().setEnable(Boolean.TRUE, i, "taxamount");
                    }
                }
            }

            Object bllComplete = getModel().getValue("billcomplete");
            // An AR FI bill that is being edited and is complete also loses hsbz.
            if (BotpHelper.isArFiEdit(getView().getModel().getValue("systemsource"),
                getView().getFormShowParameter().getStatus()) && !BotpHelper.isNotComplete(bllComplete)) {
                getView().setEnable(Boolean.FALSE, "hsbz");
            }

            initCustomControl();

            Object editable = getModel().getValue("editable");
            String systemSource = (String)getModel().getValue("systemsource");
            // This block runs when editable is set, or for a BOTP-sourced complete bill that is
            // not new, or for any incomplete bill. editable "1" locks the core row fields and
            // hides itemdel; any other value unlocks them (taxunitprice excluded) and shows
            // itemdel.
            if (StringUtils.isNotBlank(editable) || (!OperationStatus.ADDNEW.equals(operationStatus)
                && BotpHelper.isBotpSystemSource(String.valueOf(systemSource))
                && !BotpHelper.isNotComplete(bllComplete)) || BotpHelper.isNotComplete(bllComplete)) {

                if ("1".equals(editable)) {
                    for (int i = 0; i < itemList.size(); i++) {
                        getView().setEnable(Boolean.FALSE, i, "num", "amount", "taxamount", "unitprice", "taxrate",
                            "taxratecodeid", "materielfield", "expenseitem", "goodsid", "taxunitprice");
                    }
                    getView().setVisible(Boolean.FALSE, "itemdel");
                } else {
                    for (int i = 0; i < itemList.size(); i++) {
                        getView().setEnable(Boolean.TRUE, i, "num", "amount", "taxamount", "unitprice", "taxrate",
                            "taxratecodeid", "materielfield", "expenseitem", "goodsid");
                    }
                    getView().setVisible(Boolean.TRUE, "itemdel");
                }
            }

            // Incomplete bills always get all four row buttons, overriding earlier hiding; only
            // the linked-invoice check below can hide them again.
            if (BotpHelper.isNotComplete(complete)) {
                getView().setVisible(Boolean.TRUE, "itemdel", "addrow", "newdiscountrow", "copyrow");
            }

            Object fromCurr = this.getModel().getValue("fromcurr");
            // For a foreign currency bill only one source-currency amount stays editable per row:
            // fromamount when hsbz is "0", fromtaxamount otherwise, with the derived fields
            // locked.
            if (CurrencyHelper.isFrom(fromCurr)) {
                for (int i = 0; i < itemList.size(); i++) {
                    if ("0".equals(getModel().getValue("hsbz"))) {
                        getView().setEnable(Boolean.TRUE, i, "fromamount");
                        getView().setEnable(Boolean.FALSE, i, "fromtaxamount", "amount", "fromprice", "fromtaxprice", "fromtax");
                    } else {
                        getView().setEnable(Boolean.FALSE, i, "fromamount", "taxamount", "fromprice", "fromtaxprice", "fromtax");
                        getView().setEnable(Boolean.TRUE, i, "fromtaxamount");
                    }
                }
            }

            // For complete AR FI bills a rowtype "1" row and the row above it are both locked;
            // e.g. with a goods row 0 and a type "1" row 1, both rows lock when i is 1.
            if (BotpHelper.isFromArFi(systemSource) && !BotpHelper.isNotComplete(bllComplete)) {
                boolean isNotForceGoodsMatch = !BotpHelper.isForceGoodsMatch();
                for (int i = 0; i < itemList.size(); i++) {
                    DynamicObject item = itemList.get(i);
                    String rowType = item.getString("rowtype");
                    // discount row and the row it belongs to
                    if ("1".equals(rowType)) {
                        getView().setEnable(Boolean.FALSE, i, "fromamount", "fromtaxamount", "num", "amount",
                            "taxamount", "unitprice", "taxrate", "taxratecodeid", "materielfield", "expenseitem",
                            "goodsid", "taxunitprice", "goodsname", "specification", "unit");
                        getView().setEnable(Boolean.FALSE, i - 1, "fromamount", "fromtaxamount", "num", "amount",
                            "taxamount", "unitprice", "taxrate", "taxratecodeid", "materielfield", "expenseitem",
                            "goodsid", "taxunitprice", "goodsname", "specification", "unit");
                    }

                    // Rows with a non-zero source discount amount cannot change their quantity or
                    // source amounts.
                    if (MathUtils.isNotZero(item.getBigDecimal("fromdiscountamount"))) {
                        getView().setEnable(Boolean.FALSE, i, "fromamount","fromtaxamount","num");
                    }

                    // When goods matching is not forced, taxratecodeid on the row above a type "1"
                    // row is re-enabled after the lock just applied, so its tax code can still be
                    // chosen.
                    if (isNotForceGoodsMatch && "1".equals(rowType)) {
                        getView().setEnable(Boolean.TRUE, i - 1, "taxratecodeid");
                    }

                    // When amounts need no recalculation, num and all amount fields are locked on
                    // every row.
                    if (!BotpHelper.needReCalAmount()) {
                        getView().setEnable(Boolean.FALSE, i, "fromamount","fromtaxamount","num","amount","taxamount");
                    }

                }
            }

            DynamicObject entity = getModel().getDataEntity();
            Object pkValue = entity.getPkValue();
            // A bill already linked in sim_bill_inv_relation cannot add, copy or delete rows, nor
            // change billno or billdate; this runs after the other visibility steps, so it wins.
            // New bills with no pk skip the query.
            QFilter filter = new QFilter("sbillid", "=", pkValue);
            // bill already linked to issued invoices
            if (null != pkValue && QueryServiceHelper.exists("sim_bill_inv_relation", filter.toArray())) {
                getView().setVisible(Boolean.FALSE, "itemdel", "addrow", "newdiscountrow", "copyrow");
                getView().setEnable(Boolean.FALSE, "billno", "billdate");
            }
            InvoiceOriginalFormControl.notEdit(this);
            this.getPageCache().remove(FROM_COPY);
            // The writes made while binding, such as taxadjust and the copy resets, are not
            // treated as user changes.
            getModel().setDataChanged(false);

            // Snapshot of each row's original quantities and amounts, taken after all binding
            // writes.
            cacheInitItemInfo();
        } catch (Exception ex) {
            LOGGER.error("OriginalBillPluginInitError" + ex.getMessage(), ex);
            throw ex;
        }
    }

    /**
     * Enables or disables editing of the item rows
     *
     * @param enable
     */
    private void lockItemEdit(boolean enable) {
        // Applies the same enable flag to the ten quantity, price, tax and coding fields of every
        // row; it is used with false after saving a complete billsource "3" bill.
        DynamicObjectCollection itemList = getModel().getEntryEntity("sim_original_bill_item");
        for (int i = 0; i < itemList.size(); i++) {
            ViewUtil.setEntryRowEnable(getView(), "num", enable , i);
            ViewUtil.setEntryRowEnable(getView(), "amount", enable , i);
            ViewUtil.setEntryRowEnable(getView(), "taxamount", enable , i);
            ViewUtil.setEntryRowEnable(getView(), "unitprice", enable , i);
            ViewUtil.setEntryRowEnable(getView(), "taxunitprice", enable , i);
            ViewUtil.setEntryRowEnable(getView(), "taxrate", enable , i);
            ViewUtil.setEntryRowEnable(getView(), "taxratecodeid", enable , i);
            ViewUtil.setEntryRowEnable(getView(), "expenseitem", enable , i);
            ViewUtil.setEntryRowEnable(getView(), "materielfield", enable , i);
            ViewUtil.setEntryRowEnable(getView(), "goodsid", enable , i);
        }
    }

    /**
     * Shows or hides the four row-editing buttons together.
     */
    private void showEditItem(Boolean visible) {
        getView().setVisible(visible, "addrow", "itemdel", "newdiscountrow", "copyrow");
    }

    /**
     * Resets issue related values of a copied bill
     *
     * @param dataEntity
     */
    private void fromCopy(DynamicObject dataEntity) {
        // Row editing is reopened for the copy, while taxationstyle is locked and deduction
        // follows the taxationstyle "2" rule.
        showEditItem(Boolean.TRUE);
        getView().setEnable(Boolean.TRUE, "sim_original_bill_item");
        getView().setEnable(Boolean.FALSE, "taxationstyle");
        getView().setEnable(Boolean.valueOf("2".equals(dataEntity.get("taxationstyle"))), "deduction");
        OriginalBillPluginControl.changeHSBZ(this, dataEntity.getString("hsbz"));
        getModel().setValue("billproperties", dataEntity.get("billproperties"));
        // Issued amounts reset to zero and the surplus equals the whole bill; e.g. invoiceamount
        // 100 and totaltax 13 give surplusamount 100 and surplustax 13.
        getModel().setValue("mainissuedamount", 0);
        getModel().setValue("mainissuedtax", 0);
        getModel().setValue("confirmamount", 0);
        getModel().setValue("maintaxdeviation", 0);
        getModel().setValue("surplusamount", dataEntity.get("invoiceamount"));
        getModel().setValue("surplustax", dataEntity.get("totaltax"));
        getModel().setValue("invoicecode", null);
        getModel().setValue("invoiceno", null);
        getModel().setValue("issuetime", null);
        getModel().setValue("invoicestatus", null);
        getModel().setValue("invoicedtotalamount", null);
        getModel().setValue("invoicedtax", null);
        getModel().setValue("invoicedamount", null);
        getModel().setValue("applicant", "");
        getModel().setValue("infocode", "");
        getModel().setValue("blueinvoicecode", "");
        getModel().setValue("blueinvoiceno", "");
        getModel().setValue("originalissuetime", null);
        DynamicObjectCollection items = dataEntity.getDynamicObjectCollection("sim_original_bill_item");
        // Each row's remaining values restart from its full values. remainvalidamount takes amount
        // when hsbz is "0" and taxamount otherwise, so amount 100 and taxamount 113 give 113 under
        // hsbz "1". Deviations and issued values reset to zero, and tax is locked.
        for (int i = 0; i < items.size(); i++) {
            getModel().setValue("remainvalidnum", items.get(i).get("num"), i);
            getModel().setValue("remainvalidtax", items.get(i).get("tax"), i);
            if ("0".equals(dataEntity.get("hsbz"))) {
                getModel().setValue("remainvalidamount", items.get(i).get("amount"), i);
            } else {
                getModel().setValue("remainvalidamount", items.get(i).get("taxamount"), i);
            }

            getModel().setValue("taxdeviation", 0, i);
            getModel().setValue("amountdeviation", 0, i);
            getModel().setValue("numdeviation", 0, i);
            getModel().setValue("issuedamount", 0, i);
            getModel().setValue("issuedtax", 0, i);
            getModel().setValue("issuedtotaltaxamount", 0, i);
            getModel().setValue("zeropushflag", null, i);
            ViewUtil.setEntryRowEnable(getView(), "tax", false, i);
        }
    }

    /**
     * Deletes the selected goods rows together with their discount rows
     *
     */
    private void goodsItemDel() {
        // Refuses when nothing is selected or when confirmstate is not "0".
        EntryGrid entry = this.getControl("sim_original_bill_item");
        if (entry.getSelectRows().length == 0) {
            getView().showTipNotification("\u8bf7\u9009\u62e9\u8981\u5220\u9664\u7684\u5546\u54c1\u884c");
            return;
        }
        if (!"0".equals(getModel().getValue("confirmstate"))) {
            getView().showTipNotification("\u8be5\u5546\u54c1\u5df2\u62c6\u5206\u6216\u786e\u8ba4\uff0c\u8bf7\u56de\u9000\u5355\u636e\u6216\u79fb\u6b65\u81f3\u5df2\u786e\u8ba4\u5355\u636e\u4fee\u6539\u76f8\u5173\u5546\u54c1\u4fe1\u606f\u3002");
            return;
        }
        int[] rows = entry.getSelectRows();

        DynamicObjectCollection items = getModel().getEntryEntity("sim_original_bill_item");

        // Selections are widened so that a rowtype "1" row and the row it follows are deleted
        // together. E.g. with rows 0 (goods), 1 (type "1") and 2 (goods), selecting 1 deletes
        // {0,1}, selecting 0 also deletes {0,1}, and selecting 2 deletes only {2}. The set drops
        // duplicates when both rows were selected.
        Set<Integer> rowsSet = new HashSet<Integer>(items.size());
        for (int rowNum : rows) {
            DynamicObject item = items.get(rowNum);
            String rowType = item.getString("rowtype");
            rowsSet.add(rowNum);
            // a discount row is deleted together with the row before it
            if ("1".equals(rowType)) {
                rowsSet.add(rowNum - 1);
            } else {
                // a goods row is deleted together with the discount row after it
                if (rowNum + 1 < items.size()) {
                    DynamicObject itemNext = items.get(rowNum + 1);
                    String nextRowType = itemNext.getString("rowtype");
                    if ("1".equals(nextRowType)) {
                        rowsSet.add(rowNum + 1);
                    }
                }
            }
        }
        // The set is copied into an int array for deleteEntryRows, in the set's iteration order.
        Integer[] rowsInteger = rowsSet.toArray(new Integer[0]);

        int rowsNew[] = new int[rowsSet.size()];
        for (int i = 0; i < rowsInteger.length; i++) {
            rowsNew[i] = rowsInteger[i];
        }
        getModel().deleteEntryRows("sim_original_bill_item", rowsNew);
        // Header totals are recomputed directly rather than through the client callback.
        OriginalBillPluginControl.countHeadAmount(getModel());
        getView().showSuccessNotification("\u5220\u9664\u6210\u529f", 2500);
    }

    private void formEdit() {
        // Unlocks the form for editing, then locks fields per row and per header state; the blocks
        // overwrite each other, so their order decides the final state.
        getView().setStatus(OperationStatus.EDIT);
        getView().setVisible(Boolean.TRUE, "save");
        getView().setEnable(Boolean.TRUE, "attachmentpanelap");

        DynamicObjectCollection itemList = getModel().getEntryEntity("sim_original_bill_item");
        boolean arFiEdit = BotpHelper.isArFiEdit(getModel().getValue("systemsource"),
            getView().getFormShowParameter().getStatus());
        // Type "1" rows are locked by disableZKItem; other rows keep one side of the price pair
        // editable. Under hsbz "1", unitprice and amount are locked; otherwise taxamount and
        // taxunitprice are locked; tax is always locked. AR FI edits also lock amount, taxamount
        // and num on every row.
        for (int i = 0; i < itemList.size(); i++) {
            if ("1".equals(itemList.get(i).get("rowtype"))) {
                OriginalBillPluginRowControl.disableZKItem(getView(), i);
            } else {
                if ("1".equals(getView().getModel().getValue("hsbz"))) {
                    ViewUtil.setEntryRowEnable(getView(), "unitprice", false, i);
                    ViewUtil.setEntryRowEnable(getView(), "amount", false, i);
                } else {
                    ViewUtil.setEntryRowEnable(getView(), "taxamount", false, i);
                    ViewUtil.setEntryRowEnable(getView(), "taxunitprice", false, i);
                }
                ViewUtil.setEntryRowEnable(getView(), "tax", false, i);

            }
            if (arFiEdit) {
                getView().setEnable(Boolean.FALSE, i, "amount");
                getView().setEnable(Boolean.FALSE, i, "taxamount");
                getView().setEnable(Boolean.FALSE, i, "num");
            }
        }

        String billSource = (String) getModel().getValue("billsource");
        // Because && binds tighter than ||, taxadjust is disabled when confirmstate is not "0",
        // when billsource is 3, 4, 5 or 7, or when billsource is "2" together with the listed
        // systemsource (case ignored); e.g. billsource "2" with another systemsource stays
        // enabled.
        if (!"0".equals(getModel().getValue("confirmstate"))
            || disableTaxAdjust.contains(billSource)
            || "2".equals(billSource)
            && StringUtils.equalsIgnoreCase("KINGDEE_FI", (String)getModel().getValue("systemsource"))) {
            getView().setEnable(Boolean.FALSE, "taxadjust");
        }

        Object complete = getModel().getValue("billcomplete");

        // Incomplete bills get taxadjust back even if it was just disabled; the tax-style check
        // further down can still disable it again.
        if (BotpHelper.isNotComplete(complete)) {
            getView().setEnable(Boolean.TRUE, "taxadjust");
        }

        ImmutableSet<String> billSourceSet = ImmutableSet.of("3", "2", "5");
        // Sources 3, 2 and 5 hide the row buttons when complete; billsource "3" then shows itemdel
        // again.
        if (billSourceSet.contains(billSource) && !BotpHelper.isNotComplete(complete)) {
            showEditItem(Boolean.FALSE);
        } else {
            showEditItem(Boolean.TRUE);
        }
        if ("3".equals(billSource)) {
            getView().setVisible(Boolean.TRUE, "itemdel");
        }

        ViewUtil.setAllViewDisable(getView(), true, "sim_original_bill");

        // This runs after the incomplete-bill re-enable, so for that tax style taxadjust ends up
        // disabled.
        if (OriginalBillPluginBaseControl.isCETaxStyle(getView())) {
            getView().setEnable(Boolean.FALSE, "taxadjust");
        }

        // taxationstyle is editable only for billproperties "1", and billproperties itself is
        // always locked here.
        getView().setEnable(
            Boolean.valueOf("1".equals(getModel().getValue("billproperties"))), "taxationstyle");

        getView().setEnable(Boolean.FALSE, "billproperties");

        getView().setEnable(Boolean.valueOf("2".equals(getModel().getValue("taxationstyle"))), "deduction");

        if (arFiEdit) {
            getView().setEnable(Boolean.FALSE, "hsbz");
        }

        // cache the original totals so later edits can be checked against them
        DynamicObject dataEntity = getModel().getDataEntity(true);
        // For sources 3, 2 and 5 the current totals are cached under billno-prefixed keys with the
        // expiry argument 3600. The needCheckTotalAmount marker is added only for non-FI sources
        // outside a copy, and the close item clears these entries.
        if (billSourceSet.contains(dataEntity.getString("billsource"))) {
            if (!CallbackHelperUtil.isSystemSourceFi(dataEntity.getString("systemsource"))
                && StringUtils.isEmpty(this.getPageCache().get(FROM_COPY))) {
                CacheHelper.put(dataEntity.getString("billno") + "needCheckTotalAmount", "1", 3600);
            }
            CacheHelper.put(dataEntity.getString("billno") + "invoiceamount",
                dataEntity.getString("invoiceamount"), 3600);
            CacheHelper.put(dataEntity.getString("billno") + "totalamount",
                dataEntity.getString("totalamount"), 3600);
            CacheHelper.put(dataEntity.getString("billno") + "totaltax",
                dataEntity.getString("totaltax"), 3600);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // isNotExsit answers the confirm opened by passesRedSpecialCheck: Yes reloads the bill
        // from the database and continues issuing it as "-1", and other answers do nothing. All
        // other callbacks go to the branch below, which also forwards them to the quota helper and
        // the shared callback helper.
        if (event.getCallBackId().equals("isNotExsit")) {
            if (event.getResult() == MessageBoxResult.Yes) {
                ArrayList<Object> objects = Lists.newArrayListWithCapacity(1);
                objects.add(getModel().getDataEntity().getPkValue());
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(objects.toArray(),
                    EntityMetadataCache.getDataEntityType("sim_original_bill"));
                HashSet<Object> typeSet = Sets.newHashSet();
                typeSet.add("-1");
                BillHelper.checkIssuePushSpecialCodeRemark(this, dynamicObjects, typeSet);
            }
        } else {
            String callBackId = event.getCallBackId();
            if ("TAXATIONSTYLE_CHANGE".equals(callBackId) && event.getResult() == MessageBoxResult.Cancel) {
                // restore the previous taxation style
                getPageCache().put("NO_CHANGE_ZSFS", "NO_CHANGE_ZSFS");
                getModel().setValue("taxationstyle", getPageCache().get("oldZSFS"));
                getPageCache().remove("oldZSFS");
            } else if ("TAXATIONSTYLE_CHANGE".equals(callBackId) && event.getResult() == MessageBoxResult.Yes
                && "1".equals(getPageCache().get("newZSFS"))) {
                // Yes with newZSFS "1" clears a special invoice type, removes the deduction text
                // from the remark, clears and hides deduction, and deletes all item rows.
                IFormView view = getView();
                if (InvoiceUtils.isSpecialInvoice(String.valueOf(getModel().getValue("invoicetype")))) {
                    view.getModel().setValue("invoicetype", null);
                }
                Object deduction = view.getModel().getValue("deduction");
                // Only the formatted text for the current deduction is cut out of the remark; e.g.
                // deduction 50 removes that text with 50 inserted, and the rest of the remark
                // stays.
                if (BigDecimal.ZERO.compareTo((BigDecimal) deduction) != 0) {
                    // drop the deduction note from the invoice remark
                    String deductionRemark = String.format("\u5dee\u989d\u5f81\u7a0e\uff1a%s\u3002", deduction);
                    String invoiceRemark = String.valueOf(view.getModel().getValue("invoiceremark"));
                    if (invoiceRemark.contains(deductionRemark)) {
                        view.getModel().setValue("invoiceremark", invoiceRemark.replace(deductionRemark, ""));
                    }
                }
                view.getModel().setValue("deduction", null);
                view.setVisible(Boolean.FALSE, "deduction");
                view.getModel().deleteEntryData("sim_original_bill_item");
            }
            // Every callback result reaching this branch also goes to the quota helper and
            // SimCallBackHelper.
            SynchronizationQuotaHelper.closedCallBack(event, this, getModel().getValue("salertaxno") + "",
                getModel().getValue("jqbh") + "");
            SimCallBackHelper.callBack(this, event);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Handles dialog and list results by action id; every event, handled or not, also goes to
        // SimCallBackHelper afterwards.
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        switch (actionId) {
            case "infocode":
                setInfoCode(returnData);
                break;
            case "blueinvoicecode":
                setBlueInvoiceInfo(returnData);
                break;
            case "sim_bill_split_call":
                // A null result means the split dialog returned no data, so nothing is refreshed.
                if (returnData != null) {
                    getView().invokeOperation("refresh");
                    getView().showSuccessNotification("\u62c6\u5206\u6210\u529f");
                }
                break;
            case "close_call_back_seller_bank_addr":
                CreateInvoiceViewCloseCallBackControl.handleChooseSaleAddress(event, getView());
                break;
            case "close_call_back_buyer_name":
                setBuyerTitleData(returnData);
                break;
            case "importitems":
                try {
                    // Rows are written inside beginInit/endInit with the not_property_change flag
                    // set, so propertyChanged ignores each write; the updateView calls then push
                    // the entry and the totals set by createItems to the client. The finally block
                    // always clears the flag, and a failure only shows an error notification.
                    if (null != returnData) {
                        StopWatch stopWatch = new StopWatch();
                        stopWatch.start();
                        // suppress property change handling while rows are imported
                        getPageCache().put("not_property_change" + getView().getPageId(), "id");
                        getModel().beginInit();
                        createItems(returnData);
                        getModel().endInit();
                        getView().updateView("sim_original_bill_item");
                        getView().updateView("totaltax");
                        getView().updateView("totalamount");
                        getView().updateView("invoiceamount");
                        getView().updateView("oldtotalamount");
                        getView().updateView("surplusamount");
                        getView().updateView("surplustax");
                        getView().updateView("billproperties");
                        stopWatch.stop();
                        getView().showSuccessNotification("\u5bfc\u5165\u6210\u529f");
                    }
                } catch (Exception e) {
                    LOGGER.error("OriginalBillItemsImportFail:" + e.getMessage(), e);
                    getView().showErrorNotification("\u5bfc\u5165\u5931\u8d25" + e.getMessage());
                } finally {
                    getPageCache().remove("not_property_change" + getView().getPageId());
                }
                break;
            default:
                break;
        }
        SimCallBackHelper.callBack(this, event);
    }

    @SuppressWarnings("unchecked")
    private void createItems(Object returnData) {
        // returnData must be a list of row maps keyed by field name.
        List<Map<String, Object>> list = (List<Map<String, Object>>) returnData;
        Map<String, Object> firstRow = list.get(0);
        // rows carrying an item pk only update existing items
        if (StringUtils.isNotBlank(firstRow.get("itempk"))) {
            updateRow(list);
            return;
        }
        // Otherwise all rows are replaced: the existing rows are deleted and one new row is
        // created per map.
        getModel().deleteEntryData("sim_original_bill_item");
        // flag, row and itempk are control keys rather than fields, so they are skipped.
        Set<Object> otherKey = new HashSet<>(8);
        otherKey.add("flag");
        otherKey.add("row");
        otherKey.add("itempk");
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        BigDecimal invoiceAmount = BigDecimal.ZERO;
        try {
            StopWatch stopWatch = new StopWatch();
            stopWatch.start();
            getModel().batchCreateNewEntryRow("sim_original_bill_item", list.size());
            int rowIndex = 0;
            for (Map<String, Object> rowMap : list) {
                for (Map.Entry<String, Object> entry : rowMap.entrySet()) {
                    if (otherKey.contains(entry.getKey())) {
                        continue;
                    }
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    // Each remaining key is set as a field on the row with the same index; tax,
                    // taxamount and amount are also summed, each converted through its text form.
                    getModel().setValue(key, value, rowIndex);
                    if ("tax".equals(key)) {
                        totalTax = totalTax.add(new BigDecimal(String.valueOf(value)));
                    } else if ("taxamount".equals(key)) {
                        totalAmount = totalAmount.add(new BigDecimal(String.valueOf(value)));
                    } else if ("amount".equals(key)) {
                        invoiceAmount = invoiceAmount.add(new BigDecimal(String.valueOf(value)));
                    }
                }
                rowIndex++;
            }
            stopWatch.stop();
            // Header totals follow the sums: totaltax and surplustax from tax, totalamount and
            // oldtotalamount from taxamount, and invoiceamount and surplusamount from amount.
            getModel().setValue("totaltax", totalTax);
            getModel().setValue("totalamount", totalAmount);
            getModel().setValue("invoiceamount", invoiceAmount);
            getModel().setValue("oldtotalamount", totalAmount);
            getModel().setValue("surplusamount", invoiceAmount);
            getModel().setValue("surplustax", totalTax);
            // A negative taxamount sum makes the bill "-1", and zero or more makes it "1"; e.g.
            // 113 and -200 sum to -87 and give "-1".
            String billProperties = BigDecimal.ZERO.compareTo(totalAmount) > 0 ? "-1" : "1";
            getModel().setValue("billproperties", billProperties);
        } catch (Exception e) {
            LOGGER.error("itemImportError:" + e.getMessage(), e);
            throw new KDBizException("\u660e\u7ec6\u5bfc\u5165\u5f02\u5e38");
        }
    }

    private void updateRow(List<Map<String, Object>> list) {
        // Map i updates entry row i. Rows of type "1" are skipped but still use up their map, so
        // the list must line up with the grid row by row; only specification, unit and remark
        // change.
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> row = list.get(i);
            if (!"1".equals(getModel().getValue("rowtype", i))) {
                getModel().setValue("specification", row.get("specification"), i);
                getModel().setValue("unit", row.get("unit"), i);
                getModel().setValue("remark", row.get("remark"), i);
            }
        }
    }

    private void setBuyerTitleData(Object returnData) {
        // Only the first selected title is used; a null or empty result changes nothing.
        if (null == returnData || ((ListSelectedRowCollection) returnData).size() == 0) {
            return;
        }
        Object buyerTitlePk = ((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue();
        String fields = "taxno,epname,telephone,addr,openingbank,bankaccount,mobilephone,email,buyertype,idcode";
        DynamicObject buyerTitle = BusinessDataServiceHelper.loadSingle(buyerTitlePk, "bdm_inv_issue_title", fields);
        getModel().setValue("buyername", buyerTitle.get("epname"));
        Object epname = buyerTitle.get("epname");
        // The custom control is re-bound with the new name and eventkey updateTitle.
        updateBuyerName(epname);
        getModel().setValue("buyeraddr", buyerTitle.get("addr"));
        getModel().setValue("buyerbank", buyerTitle.get("openingbank"));
        // buyertype "2" gives buyerproperty "1" and takes the tax number from idcode; any other
        // buyertype gives "0" and uses taxno.
        String buyerProperty = "2".equals(buyerTitle.get("buyertype")) ? "1" : "0";
        getModel().setValue("buyerproperty", buyerProperty);
        String taxNo = buyerProperty.equals("0") ? buyerTitle.getString("taxno") : buyerTitle.getString("idcode");
        getModel().setValue("buyertaxno", taxNo);
    }

    private void updateBuyerName(Object epname) {
        // Same style as initCustomControl, but with eventkey updateTitle.
        Map<String, Object> showDataMap = new HashMap<>(4);
        showDataMap.put("buyername", epname);
        showDataMap.put("inputStyle","border: none; border-bottom: 1px solid #999;padding-bottom: 10px; font-size: 16px");
        showDataMap.put("eventkey","updateTitle");
        ViewUtil.bindDataToHtml(this, showDataMap, CUSTOM_CONTROL_KEY);
    }

    private void setInfoCode(Object returnData) {
        // A null result leaves infocode as it is, while an empty selection clears it.
        if (null == returnData) {
            return;
        }
        ListSelectedRowCollection list = (ListSelectedRowCollection) returnData;
        if (list.size() == 0) {
            getModel().setValue("infocode", "");
            return;
        }
        // At most 10 red infos may be chosen; 11 or more shows a tip and keeps the old value.
        if (list.size() > 10) {
            getView().showTipNotification("\u6240\u9009'\u7ea2\u5b57\u4fe1\u606f\u8868\u7f16\u53f7'\u6570\u91cf\u6700\u591a\u4e0d\u80fd\u8d85\u8fc710\u6761\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9");
            return;
        }
        QFilter redInfoFilter = new QFilter("id", "in", list.getPrimaryKeyValues());
        DynamicObject[] redInfoArray = BusinessDataServiceHelper.load("sim_red_info",
            PropertieUtil.getAllPropertiesSplitByComma("sim_red_info", true), redInfoFilter.toArray());
        if (null == redInfoArray || redInfoArray.length == 0) {
            return;
        }
        ArrayList<DynamicObject> redInfoObjs = new ArrayList<>(Arrays.asList(redInfoArray));
        // Codes are joined with commas in load order; e.g. two infos give "A,B", the format
        // openRedInvoiceListView splits again.
        String infoCodes = redInfoObjs.stream().map(redInfo -> redInfo.getString("infocode"))
            .collect(Collectors.joining(","));
        // Only bills whose billsource is not "6" get the red info check, which may throw.
        boolean addNew = "6".equals(getModel().getValue("billsource"));
        if (!addNew) {
            RedInfoHelper.checkRedInfoNotNull(infoCodes, getView().getModel().getDataEntity());
        }
        // callBackRedInfo is set to "0" before infocode is written, so it is already in the page
        // cache when the infocode property change runs.
        getPageCache().put("callBackRedInfo", "0");
        getModel().setValue("infocode", infoCodes);
        // fill empty buyer fields from the first red info
        if (StringUtils.isBlank(getModel().getValue("buyername"))) {
            Object buyerName = redInfoObjs.get(0).get("buyername");
            updateBuyerName(buyerName);
            getModel().setValue("buyername", buyerName);
        }
        if (StringUtils.isBlank(getModel().getValue("buyertaxno"))) {
            getModel().setValue("buyertaxno", redInfoObjs.get(0).getString("buyertaxno"));
        }
        // Unlike name and tax number, which are filled only when blank, address and bank overwrite
        // the current values whenever the first red info has non-blank ones.
        String buyerAddr = redInfoObjs.get(0).getString("buyeraddr");
        if (StringUtils.isNotBlank(buyerAddr)) {
            getModel().setValue("buyeraddr", redInfoObjs.get(0).getString("buyeraddr"));
        }
        String buyerBank = redInfoObjs.get(0).getString("buyerbank");
        if (StringUtils.isNotBlank(buyerBank)) {
            getModel().setValue("buyerbank", redInfoObjs.get(0).getString("buyerbank"));
        }
    }

    private void setBlueInvoiceInfo(Object returnData) {
        // Null or empty selections change nothing, and only the first selected invoice is used.
        if (null == returnData) {
            return;
        }
        ListSelectedRowCollection list = (ListSelectedRowCollection) returnData;
        if (list.size() == 0) {
            return;
        }
        Object vatInvoiceId = list.get(0).getPrimaryKeyValue();
        QFilter filter = new QFilter("id", "=", vatInvoiceId);
        DynamicObject vatObj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
            PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), filter.toArray());
        // Blue invoice data, buyer fields and the INVOICE_ERR red reason are copied;
        // originalissuetime and blueinvoicetype are then locked.
        getModel().setValue("blueinvoicecode", vatObj.getString("invoicecode"));
        getModel().setValue("blueinvoiceno", vatObj.getString("invoiceno"));
        getModel().setValue("originalissuetime", vatObj.getString("issuetime"));
        getModel().setValue("blueinvoicetype", vatObj.getString("invoicetype"));
        getModel().setValue("redreason", RedReasonEnum.INVOICE_ERR.getTypeCode());
        getView().setEnable(Boolean.FALSE, "originalissuetime");
        getView().setEnable(Boolean.FALSE, "blueinvoicetype");
        String buyerName = vatObj.getString("buyername");
        updateBuyerName(buyerName);
        getModel().setValue("buyername", buyerName);
        getModel().setValue("buyertaxno", vatObj.getString("buyertaxno"));
        getModel().setValue("buyeraddr", vatObj.getString("buyeraddr"));
        getModel().setValue("buyerbank", vatObj.getString("buyerbank"));
        boolean addNew = "6".equals(getView().getModel().getValue("billsource"));
        // manually created bills take the items of the blue invoice
        if (addNew && !OriginalBillPluginCopyRedInfoControl.isFromRedInfo(this)) {
            // The blue invoice's items are copied into the bill, and itemType fromInvoice is put
            // in the page cache.
            OriginalBillPluginCopyRedInfoControl.disableControl(this, vatObj);
            OriginalBillPluginCopyRedInfoControl.copyVatInvoiceDetail(this, new DynamicObject[]{vatObj});
            getPageCache().put("itemType", "fromInvoice");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Every change first marks BILL_EDIT; then any of four page-cache flags makes the handler
        // return: fillCopyInfo, DOES_NOT_CHANGE, newdiscountrow, and not_property_change with the
        // page id. Only the first change set entry is read.
        getPageCache().put(BILL_EDIT, "1");
        if (StringUtils.isNotBlank(this.getPageCache().get("fillCopyInfo"))) {
            return;
        }
        if (StringUtils.isNotBlank(this.getPageCache().get("DOES_NOT_CHANGE"))) {
            return;
        }

        if (StringUtils.isNotBlank(this.getPageCache().get("newdiscountrow"))) {
            return;
        }

        if (StringUtils.isNotBlank(this.getPageCache().get("not_property_change" + this.getView().getPageId()))) {
            return;
        }

        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();

        // The row index comes from the grid's first selected row, defaulting to 0, and not from
        // the change data.
        EntryGrid entryGrid = getView().getControl("sim_original_bill_item");
        int[] rows = entryGrid.getSelectRows();
        int editIndex = 0;
        if (rows.length > 0) {
            editIndex = rows[0];
        }

        switch (name) {
            case "hsbz":
                OriginalBillPluginControl.changeHSBZ(this, newValue);
                getView().addClientCallBack(UPDATE_BILL_TOTAL_AMOUNT, 100);
                break;
            case "invoicetype":
                // A change of invoicetype may also change which red-bill fields are shown.
                OriginalBillFormEditUtil.editINVOICETYPE(this,newValue,oldValue);
                showRedInfoView(getModel().getValue("billproperties"));
                break;
            case "buyerphone":
                OriginalBillFormEditUtil.editBUYERPHONE(this,newValue);
                break;
            case "buyeremail":
                OriginalBillFormEditUtil.editBUYEREMAIL(this,newValue);
                break;
            case "buyerbank":
                OriginalBillFormEditUtil.editBUYERBANK(this,newValue);
                break;
            case "applicant":
                OriginalBillFormEditUtil.editAPPLICANT(this,newValue);
                break;
            case "infocode":
                OriginalBillFormEditUtil.editINFOCODE(this,getModel().getValue("billno"),newValue,oldValue);
                break;
            case "blueinvoicecode":
                OriginalBillFormEditUtil.editBLUEINVOICECODE(this,newValue);
                break;
            case "blueinvoiceno":
                OriginalBillFormEditUtil.editBLUEINVOICECONO(this,newValue);
                break;
            case "buyeraddr":
                OriginalBillFormEditUtil.editBUYERADDR(this,newValue);
                break;
            case "originalissuetime":
                OriginalBillFormEditUtil.editORIGINALISSUETIME(this,newValue);
                break;
            case "deduction":
                // The total callback is queued only when the deduction helper reports a change.
                boolean needChange = OriginalBillPluginZSFSControl.editDeduction(this, getView(),
                    (BigDecimal)newValue, (BigDecimal)oldValue);
                if (needChange) {
                    getView().addClientCallBack(UPDATE_BILL_TOTAL_AMOUNT, 100);
                }
                break;
            case "rowtype":
                checkSelectRow();
                break;
            case "num":
                // Complete pushed bills cap the quantity. The limit is orinum, or orinum times
                // modelnumrate when compareZero is false; e.g. orinum 10 with rate 2 allows up to
                // 20 by absolute value, so 25 or -25 is reverted. A change from a non-zero value
                // to zero is also reverted.
                boolean botpCreateBill = BotpHelper.isBotpCreateBill(this);
                // pushed-down bills may not exceed the pushed quantity
                if (botpCreateBill && !BotpHelper.isNotComplete(this.getModel().getValue("billcomplete"))) {
                    // The row's amounts are saved before its first quantity edit, giving the
                    // amount and taxamount cases the same baseline.
                    putAmountCache(editIndex);
                    BigDecimal oriNum = (BigDecimal)getModel().getValue("orinum", editIndex);
                    BigDecimal modelnumrate = (BigDecimal)getModel().getValue("modelnumrate", editIndex);
                    // noReact and react bracket the checks, and each early return calls react
                    // before leaving.
                    OriginalBillHelper.noReact(this.getView());
                    BigDecimal newNumber;
                    if (BigDecimalUtil.compareZero(modelnumrate)) {
                        newNumber = oriNum;
                    } else {
                        newNumber = oriNum.multiply(modelnumrate);
                    }
                    if (greater((BigDecimal)newValue, newNumber)) {
                        getModel().setValue("num", oldValue, editIndex);
                        getView().showTipNotification("\u6570\u91cf\u4e0d\u80fd\u5927\u4e8e\u4e0b\u63a8\u6570\u91cf");
                        OriginalBillHelper.react(this.getView());
                        return;
                    }
                    if (BigDecimal.ZERO.compareTo((BigDecimal)oldValue) != 0
                        && BigDecimal.ZERO.compareTo((BigDecimal)newValue) == 0) {
                        getModel().setValue("num", oldValue, editIndex);
                        getView().showTipNotification("\u6570\u91cf\u4e0d\u80fd\u4fee\u6539\u4e3a0");
                        OriginalBillHelper.react(this.getView());
                        return;
                    }
                    OriginalBillHelper.react(this.getView());
                }
                OriginalBillPluginControl.changeNum(this, getView(), newValue, oldValue, editIndex);
                // The combined amount is refreshed for the edited row after the helper has updated
                // its amounts.
                calculateCombineAmount(editIndex);
                break;
            case "unitprice":
                OriginalBillPluginControl.changeUnitPrice(this, getView(), newValue, oldValue, editIndex);
                break;
            case "taxunitprice":
                OriginalBillPluginControl.changeTaxUnitPrice(this, getView(), newValue, oldValue, editIndex);
                break;
            case "taxrate":
                OriginalBillPluginControl.changeTaxRate(this, getView(), newValue, oldValue, editIndex);
                break;
            case "amount":
                // For complete pushed bills, the first edit of a row stores its old amount and
                // current taxamount under amount or taxamount plus the row index. Later edits are
                // checked against that first value by absolute size; e.g. with 100 cached, 120
                // reverts, 90 passes, and a later 100 still passes.
                if (BotpHelper.isBotpCreateBill(this) && !BotpHelper.isNotComplete(this.getModel().getValue("billcomplete"))) {
                    String amountCacheKey = "amount" + editIndex;
                    String taxAmountCacheKey = "taxamount" + editIndex;
                    IPageCache pageCache = this.getPageCache();
                    if (StringUtils.isBlank(pageCache.get(amountCacheKey))) {
                        // remember the amounts before the first edit
                        pageCache.put(amountCacheKey, String.valueOf(oldValue));
                        pageCache.put(taxAmountCacheKey, String.valueOf(getModel().getValue("taxamount", editIndex)));
                    }

                    if (greater((BigDecimal)newValue, new BigDecimal(pageCache.get(amountCacheKey)))) {
                        getModel().setValue("amount", oldValue, editIndex);
                        getView().showTipNotification("\u91d1\u989d\u4e0d\u80fd\u5927\u4e8e\u4e0b\u63a8\u91d1\u989d");
                        return;
                    }
                }
                OriginalBillPluginControl.changeAmount(this, getView(), newValue, oldValue, editIndex);
                calculateCombineAmount(editIndex);
                break;
            case "taxamount":
                // Same cap for taxamount, using the cached taxamount; the revert goes through
                // setRowValueWithCache with do_not_change_tax_amount instead of a plain setValue.
                if (BotpHelper.isBotpCreateBill(this) && !BotpHelper.isNotComplete(this.getModel().getValue("billcomplete"))) {
                    String amountCacheKey = "amount" + editIndex;
                    String taxAmountCacheKey = "taxamount" + editIndex;
                    IPageCache pageCache = this.getPageCache();
                    if (StringUtils.isBlank(pageCache.get(amountCacheKey))) {
                        // remember the amounts before the first edit
                        pageCache.put(taxAmountCacheKey, String.valueOf(oldValue));
                        pageCache.put(amountCacheKey, String.valueOf(getModel().getValue("amount", editIndex)));
                    }

                    if (greater((BigDecimal)newValue, new BigDecimal(pageCache.get(taxAmountCacheKey)))) {
                        OriginalBillPluginControl.setRowValueWithCache(this, getView(), oldValue, editIndex,
                            "do_not_change_tax_amount", "taxamount");
                        String pageId = this.getView().getPageId();
                        // show the tip only once within a short period
                        if (StringUtils.isBlank(CacheHelper.get(pageId + "taxamount"))) {
                            // The page-scoped CacheHelper key with the expiry argument 2
                            // suppresses repeated tips while it lives.
                            CacheHelper.put(pageId + "taxamount", "id", 2);
                            getView().showTipNotification("\u542b\u7a0e\u91d1\u989d\u4e0d\u80fd\u5927\u4e8e\u4e0b\u63a8\u542b\u7a0e\u91d1\u989d");
                        }

                        return;
                    }
                }
                OriginalBillPluginControl.changeTaxAmount(this, getView(), newValue, oldValue, editIndex);

                calculateCombineAmount(editIndex);

                getView().addClientCallBack(UPDATE_BILL_TOTAL_AMOUNT, 100);
                break;
            case "policylogo":
                OriginalBillPluginControl.changeYHZC(this, getView(), newValue, oldValue, editIndex);
                break;
            case "policycontants":
                OriginalBillPluginControl.changeYHZCNR(this, getView(), newValue, oldValue, editIndex);
                break;
            case "taxationstyle":
                OriginalBillPluginZSFSControl.changeZSFS(this, getView(), newValue, oldValue);
                break;
            case "billproperties":
                changeRedOrBlue(newValue, oldValue);
                break;
            case "taxadjust":
                Object systemSource = this.getModel().getValue("systemsource");
                // bills generated by FI do not support tax adjustment
                if (systemSource != null && CallbackHelperUtil.isSystemSourceFi((String)systemSource)) {
                    // Resetting to false raises a taxadjust change again; that second pass finds
                    // false and only breaks, so there is no loop.
                    if ((boolean) this.getView().getModel().getValue("taxadjust")) {
                        this.getView().getModel().setValue("taxadjust", false);
                        this.getView().showTipNotification("\u7533\u8bf7\u72b6\u6001\u4e3a\u2018\u5df2\u7533\u8bf7\u2019\u2018\u90e8\u5206\u7533\u8bf7\u2019\u3001\u6570\u636e\u6765\u6e90\u4e3a\u2018\u626b\u7801\u5f00\u7968\u2019\u2018\u5355\u636e\u4e0b\u63a8\u2019\u2018\u5176\u4ed6\u2019\u7c7b\u578b\u7684\u4e0d\u652f\u6301\u7a0e\u989d\u5fae\u8c03");
                    }
                    break;
                }
                // Other sources toggle the tax field through taxAdjustChange.
                taxAdjustChange();
                break;
            case "tax":
                OriginalBillPluginControl.changeTaxAdjust(this, getView(), newValue, oldValue, editIndex);

                getView().addClientCallBack(UPDATE_BILL_TOTAL_AMOUNT, 100);
                break;
            case "specialtype":
                OriginalBillPluginControl.changeSpecialType(this);
                break;
            case "producttype":
                OriginalBillPluginControl.changeProductType(this);
                break;
            case "jqbh":
                // Without a seller tax number, the org's sale info supplies one before terminal
                // numbers are shown; drawer, payee and reviewer are then taken from the drawer
                // strategy for the chosen jqbh.
                String taxno = (String) getModel().getValue("salertaxno");
                if (StringUtils.isEmpty(taxno)) {
                    SaleInfo saleinfo = TaxUtils.getSaleInfoByOrg(Long.parseLong(getOrgId().toString()));
                    taxno = saleinfo.getSaleTaxNo();
                }
                EquipmentUtil.showTerminalNo(this, (String) newValue, taxno, "terminalno", false);
                DynamicObject bill = getModel().getDataEntity();
                DrawerInfo info = DrawerStrategyHelper.getOriginalBillDrawerStrategy(newValue, bill,true);
                getModel().setValue("drawer", info.getDrawer());
                getModel().setValue("payee", info.getPayee());
                getModel().setValue("reviewer", info.getReviewer());
                break;
            case "fromamount":
                OriginalBillPluginControl.changeFromAmount(this, getView(), newValue, oldValue, editIndex);
                break;
            case "fromtaxamount":
                OriginalBillPluginControl.changeFromTaxAmount(getView(), newValue, oldValue, editIndex);
                break;
            case "gift":
                if (OriginalBillPluginControl.changeFromGift(this, getView(), newValue, oldValue, editIndex)) {
                    getView().addClientCallBack(UPDATE_BILL_TOTAL_AMOUNT, 100);
                }
                break;
            case "combinenum":
            // These fields are written by calculateCombineAmount; their changes do nothing here,
            // as default would.
            case "modelnumrate":
                break;
           default:
                break;
        }
    }
    /**
     * Sets the row's combined amounts: its taxamount plus that of the next row when that row is
     * type "1", e.g. 113 and -13 give 100 for combinelocalamount. With a fromcurr other than CHW,
     * combineamount takes the row's fromtaxamount instead. combinenum comes from modelnumrate and
     * num through gerOriNum, read and set without a row index.
     */
    private void calculateCombineAmount(int rowIndex) {
        IDataModel model = getModel();
        DynamicObjectCollection itemList = model.getEntryEntity("sim_original_bill_item");
        int size = itemList.size();
        BigDecimal nextRowCombineAmount = BigDecimal.ZERO;
        // foreign currency bills use the source currency amount
        Object curr = this.getModel().getValue("fromcurr");
        boolean isFrom = false;
        if (null != curr) {
            String currNumber = ((DynamicObject) curr).getString("number");
            isFrom = !CurrencyConstant.CHW.equalsIgnoreCase(currNumber);
        }
        BigDecimal modelNumRate = (BigDecimal) this.getModel().getValue("modelnumrate");
        BigDecimal currentRowTaxAmount = (BigDecimal) model.getValue("taxamount", rowIndex);
        BigDecimal fromCombineAmt = BigDecimal.ZERO;
        if (rowIndex + 1 < size) {
            // add the tax amount of a following discount row
            Object nextRowType = model.getValue("rowtype", rowIndex + 1);
            if ("1".equals(nextRowType)) {
                nextRowCombineAmount = nextRowCombineAmount.add((BigDecimal) model.getValue("taxamount", rowIndex + 1));
            }
        }
        if (isFrom) {
            fromCombineAmt = (BigDecimal) model.getValue("fromtaxamount", rowIndex);
        }
        BigDecimal num = (BigDecimal) this.getModel().getValue("num");
        BigDecimal oriNum = MaterialToGoodsInfoHelp.gerOriNum(modelNumRate, num);
        BigDecimal combineAmount = currentRowTaxAmount.add(nextRowCombineAmount);
        if (isFrom) {
            model.setValue("combineamount", fromCombineAmt, rowIndex);
            model.setValue("combinelocalamount", combineAmount, rowIndex);
        } else {
            model.setValue("combineamount", combineAmount, rowIndex);
            model.setValue("combinelocalamount", combineAmount, rowIndex);
        }
        model.setValue("combinenum", oriNum);
    }

    /**
     * Stores the row's amount and taxamount as text only when no amount entry exists for that row
     * yet, so the caps always use the values from before the row's first edit on this page.
     */
    private void putAmountCache(int editIndex) {
        String amountCacheKey = "amount" + editIndex;
        String taxAmountCacheKey = "taxamount" + editIndex;
        IPageCache pageCache = this.getPageCache();
        // only the values before the first edit are kept
        if (StringUtils.isBlank(pageCache.get(amountCacheKey))) {
            pageCache.put(amountCacheKey, String.valueOf(getModel().getValue("amount", editIndex)));
            pageCache.put(taxAmountCacheKey, String.valueOf(getModel().getValue("taxamount", editIndex)));
        }
    }

    /**
     * @param biggerOne
     * @param lessOne
     * @return true if the absolute value of biggerOne exceeds that of lessOne
     */
    private boolean greater(BigDecimal biggerOne, BigDecimal lessOne) {
        // E.g. greater(-120, 100) is true and greater(90, -100) is false.
        return biggerOne.abs().compareTo(lessOne.abs()) > 0;
    }

    private void changeRedOrBlue(Object newValue, Object oldValue) {
        // Existing rows are converted by RedInvoiceUtil and re-added through warpRow; the old rows
        // are deleted only when oldValue is non-blank, and totals are then recomputed by callback.
        showRedInfoView(newValue);
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection items = getModel().getEntryEntity("sim_original_bill_item");
        if (items.size() > 0) {
            DynamicObjectCollection dynamicObjectCollection =
                RedInvoiceUtil.convertItemsBlueToRed(dataEntity, items, "sim_original_bill");
            if (StringUtils.isNotBlank(oldValue)) {
                getView().getModel().deleteEntryData("sim_original_bill_item");
            }
            OriginalBillPluginRowControl.warpRow(dynamicObjectCollection, this, getView());
            getView().addClientCallBack(UPDATE_BILL_TOTAL_AMOUNT, 100);
        }
        BigDecimal deduction = dataEntity.getBigDecimal("deduction");
        // A deduction whose sign conflicts with the bill is zeroed: "-1" with a positive deduction
        // or "1" with a negative one; e.g. "-1" with 50 gives 0.
        if ("-1".equals(newValue) && BigDecimalUtil.greaterZero(deduction)
            || "1".equals(newValue) && BigDecimalUtil.lessZero(deduction)) {
            getModel().setValue("deduction", BigDecimal.ZERO);
        }
    }

    /**
     * Shows the red invoice fields for red bills
     *
     * @param newValue
     */
    private void showRedInfoView(Object newValue) {
        // Values other than "-1" only hide redinfo and leave applicant and the other red fields as
        // they were.
        boolean isShow = "-1".equals(newValue);
        getView().setVisible(isShow, "redinfo");
        if ("-1".equals(newValue)) {
            boolean isSpecialInvoice = InvoiceUtils.isSpecialInvoice((String) this.getModel().getValue("invoicetype"));
            // For red bills, special types show applicant and infocode, and other types show
            // blueinvoicetype and redreason instead.
            getView().setVisible(isSpecialInvoice, "applicant", "infocode");
            getView().setVisible(!isSpecialInvoice, "blueinvoicetype", "redreason");
        }
    }

    /**
     * Enables the tax field of normal rows when tax adjustment is on
     */
    private void taxAdjustChange() {
        // When switched on, only rowtype "2" rows get an editable tax field; when switched off,
        // every row's tax is locked.
        Boolean taxadjust = (Boolean)getModel().getValue("taxadjust");
        DynamicObjectCollection itemList = getModel().getEntryEntity("sim_original_bill_item");
        if (taxadjust) {
            for (int i = 0; i < itemList.size(); i++) {
                if (itemList.get(i).getString("rowtype").equals("2")) {
                    ViewUtil.setEntryRowEnable(getView(), "tax", true, i);
                }
            }
        } else {
            for (int i = 0; i < itemList.size(); i++) {
                ViewUtil.setEntryRowEnable(getView(), "tax", false, i);
            }
        }

    }

    private void deleteRow() {
        EntryGrid grid = this.getControl("sim_original_bill_item");
        int[] selectRows = grid.getSelectRows();
        if (selectRows.length == 0) {
            getView().showTipNotification("\u8bf7\u9009\u62e9\u4e00\u884c\u8bb0\u5f55\u518d\u8fdb\u884c\u64cd\u4f5c!", 2000);
            return;
        }
        // Unlike goodsItemDel, exactly the selected rows are deleted, with no pairing and no
        // confirmstate check.
        getModel().deleteEntryRows("sim_original_bill_item", selectRows);

    }

    @Override
    public void afterF7Select(AfterF7SelectEvent event) {
        // Uses the first selected grid row; with no selection nothing happens.
        String key = ((Control)event.getSource()).getKey();
        EntryGrid grid = this.getControl("sim_original_bill_item");
        int[] rows = grid.getSelectRows();
        if (rows.length < 1) {
            return;
        }
        int selectRow = grid.getSelectRows()[0];
        switch (key) {
            case "goodsid":
                // Picking more than one goods item throws.
                if (event.getListSelectedRowCollection().size() > 1) {
                    throw new KDBizException("\u8bf7\u9009\u62e9\u4e00\u6761\u5185\u5bb9");
                }
                DynamicObject goodsInfo = (DynamicObject)getModel().getValue("goodsid", selectRow);
                if (goodsInfo == null) {
                    return;
                }
                Object privilegeType = goodsInfo.get("privilegetype");
                Object zsfs = this.getModel().getValue("taxationstyle");
                // Under reduced taxation, goods whose privilege type is not reduced are cleared
                // with an error.
                if (ReducedHelper.isReduced(zsfs)) {
                    if (ReducedHelper.isPrivilegeTypeNotReduced(privilegeType)) {
                        getModel().setValue("goodsid", null, selectRow);
                        getView().showErrorNotification("\u51cf\u6309\u8ba1\u5f81\u53ea\u80fd\u9009\u62e9\u4f18\u60e0\u653f\u7b56\u5185\u5bb9\u4e3a\u7b80\u6613\u5f81\u6536\u7684\u5f00\u7968\u9879");
                        return;
                    }
                    // reduced taxation does not allow several tax rates in one bill
                    DynamicObjectCollection itemList = getModel().getEntryEntity("sim_original_bill_item");
                    if (itemList.size() > 1) {
                        String goodsInfoTaxRate =  goodsInfo.getString("taxrate");

                        // Other rows are compared by their taxrate text: a row whose text contains
                        // "0." and differs from the goods rate rejects the goods; e.g. another row
                        // at 0.03 with goods at 0.01 clears goodsid. The selected row is skipped
                        // by position.
                        int rowIndex = 0;
                        for (final DynamicObject item : itemList) {
                            if (selectRow == rowIndex) {
                                rowIndex += 1;
                                continue;
                            }
                            String taxRate = item.getString("taxrate");

                            if (String.valueOf(taxRate).contains("0.") && !taxRate.equals(goodsInfoTaxRate)) {
                                getModel().setValue("goodsid", null, selectRow);
                                getView().showErrorNotification("\u51cf\u6309\u8ba1\u5f81\u4e0d\u652f\u6301\u5f00\u5177\u591a\u7a0e\u7387\u53d1\u7968,\u8bf7\u91cd\u65b0\u9009\u62e9\u5f00\u7968\u9879");
                                return;
                            }
                            rowIndex += 1;
                        }
                    }
                }

                // The selected row is updated as rowtype "2"; when the next row exists and is type
                // "1", it gets the same goods as rowtype "1". Errors on that next row are only
                // logged.
                OriginalBillPluginTaxCodeControl.updateRowGoodsId(getView(), selectRow, goodsInfo, "2", "0");
                try {
                    // a following discount row takes the same goods
                    if (getModel().getValue("amount", selectRow + 1) != null) {
                        Object nextRowType = getModel().getValue("rowtype", selectRow + 1);
                        if ("1".equals(nextRowType)) {
                            getModel().setValue("goodsid", goodsInfo.get("id"), selectRow + 1);
                            OriginalBillPluginTaxCodeControl.updateRowGoodsId(getView(), selectRow + 1, goodsInfo, "1", "0");
                        }
                    }
                } catch (Exception e) {
                    LOGGER.error("\u66f4\u65b0\u7a0e\u6536\u5206\u7c7b\u7f16\u7801\u5931\u8d25", e);
                }

                break;
            case "taxratecodeid":
                afterF7TaxCode(selectRow);
                break;
            case "materielfield":
                OriginalBillPluginControl.afterF7Materiel(selectRow, getView());
                break;
            case "expenseitem":
                OriginalBillPluginControl.afterF7ExpenseItem(selectRow, getView());
                break;
            default:
                break;
        }
    }

    private void afterF7TaxCode(int selectRow) {
        // Same flow for tax codes: reduced taxation requires a reduced tax code, and a following
        // type "1" row copies the selected code. Failures on that next row are only logged.
        DynamicObject taxRateCode = (DynamicObject)getModel().getValue("taxratecodeid", selectRow);
        if (taxRateCode != null) {
            Object zsfs = this.getModel().getValue("taxationstyle");
            if (ReducedHelper.isReduced(zsfs)) {
                if (!ReducedHelper.isTaxRateCodeisReduced(taxRateCode)) {
                    getModel().setValue("taxratecodeid", null, selectRow);
                    getView().showErrorNotification("\u51cf\u6309\u8ba1\u5f81\u53ea\u80fd\u9009\u62e9\u4f18\u60e0\u653f\u7b56\u5185\u5bb9\u4e3a\u7b80\u6613\u5f81\u6536\u7684\u7a0e\u6536\u5206\u7c7b\u7f16\u7801\uff01");
                    return;
                }
            }
            OriginalBillPluginTaxCodeControl.updateRowTaxCode(getView(), selectRow, taxRateCode, false);
            try {
                // a following discount row takes the same tax code
                if (getModel().getValue("amount", selectRow + 1) != null) {
                    Object nextRowType = getModel().getValue("rowtype", selectRow + 1);
                    if ("1".equals(nextRowType)) {
                        getModel().setValue("taxratecodeid", taxRateCode.get("id"), selectRow + 1);
                        OriginalBillPluginTaxCodeControl.updateRowTaxCode(getView(), selectRow + 1, taxRateCode, false);
                    }
                }
            } catch (Exception e) {
                LOGGER.error("\u66f4\u65b0\u7a0e\u6536\u5206\u7c7b\u7f16\u7801\u5931\u8d25", e);
            }

        }
    }

    /**
     * Checks that a discount row directly follows a normal goods row
     */
    private void checkSelectRow() {

        // Skipped while original_bill_add_row is set. It only shows a tip and leaves the rowtype
        // value in place: row 0 cannot be type "1", and a later type "1" row must follow a type
        // "2" row.
        if (!StringUtils.isEmpty(this.getPageCache().get("original_bill_add_row"))) {
            return;
        }

        EntryGrid grid = this.getControl("sim_original_bill_item");
        int[] selectRows = grid.getSelectRows();
        int index = 0;
        if (selectRows.length > 0) {
            index = selectRows[0];
        }
        if (index == 0 && "1".equals(getModel().getValue("rowtype", index))) {
            getView().showTipNotification("\u6298\u6263\u884c\u5fc5\u987b\u8ddf\u5728\u666e\u901a\u5546\u54c1\u884c\u540e\u9762\u4e14\u6bcf\u4e00\u884c\u666e\u901a\u884c\u540e\u9762\u53ea\u80fd\u8ddf\u4e00\u884c\u6298\u6263\u884c\u3002",
                3000);
            return;
        }
        if ((index > 0) && ("1".equals(getModel().getValue("rowtype", index)))
            && (!"2".equals(getModel().getValue("rowtype", index - 1)))) {
            getView().showTipNotification("\u6298\u6263\u884c\u5fc5\u987b\u8ddf\u5728\u666e\u901a\u5546\u54c1\u884c\u540e\u9762\u4e14\u6bcf\u4e00\u884c\u666e\u901a\u884c\u540e\u9762\u53ea\u80fd\u8ddf\u4e00\u884c\u6298\u6263\u884c\u3002",
                3000);
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // A filter list is always set, empty for goodsid and other keys; taxratecodeid lists only
        // sumitem "0" codes, and mergerule lists only the current org's rules.
        List<QFilter> list = Lists.newArrayList();
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "goodsid":
                break;
            case "taxratecodeid":
                QFilter taxClassQilter = new QFilter("sumitem", "=", "0");
                list.add(taxClassQilter);
                break;
            case "mergerule":
                list.add(new QFilter("org", "=", getOrgId()));
                break;
            default:
                break;
        }
        evt.setCustomQFilters(list);
    }

    private void openInvoice() {
        // Checks run in order and the first failure stops: unsaved edits on a no-approval bill, a
        // missing pk (which throws), a status that forbids issuepush, confirmstate "2", validstate
        // other than "0", and a closed bill.
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        String billEdit = getPageCache().get(BILL_EDIT);
        if (StringUtils.isNotBlank(billEdit)
            && BillStatusEnum.NO_APPROVAL_REQUIRED.getCode().equals(getModel().getValue("billstatus"))) {
            getView().showTipNotification("\u6570\u636e\u5df2\u88ab\u4fee\u6539\uff0c\u8bf7\u4fdd\u5b58\u540e\u518d\u5f00\u7968", 3000);
            return;
        }
        if (Objects.isNull(pkValue)) {
            throw new KDBizException("\u83b7\u53d6\u6570\u636e\u5f02\u5e38");
        }
        if (InvoiceOriginalBillPlugin.operationOriginalBill((String)getModel().getValue("billstatus"), "issuepush")) {
            getView().showTipNotification(
                String.format("\u5355\u636e\u7f16\u53f7(%s)\u7684\u5355\u636e\u5ba1\u6279\u72b6\u6001\u4e3a%s,\u4e0d\u5141\u8bb8\u4e00\u952e\u5f00\u7968", this.getModel().getValue("billno"),
                    InvoiceOriginalBillPlugin.getOriginalBillStatuNameByCode((String)getModel().getValue("billstatus"))),
                2000);
            return;
        }
        if ("2".equals(getModel().getValue("confirmstate"))) {
            getView().showTipNotification("\u53ea\u652f\u6301\u975e\u201c\u5df2\u7533\u8bf7\u201d\u72b6\u6001\u7684\u5355\u636e\u624d\u80fd\u8fdb\u884c\u5904\u7406\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002");
            return;
        }

        if (!"0".equals(getModel().getValue("validstate"))) {
            getView().showTipNotification("\u53ea\u652f\u6301\u201c\u6b63\u5e38\u201d\u72b6\u6001\u7684\u5355\u636e\u624d\u80fd\u8fdb\u884c\u5904\u7406\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9");
            return;
        }
        if ("1".equals(getModel().getValue("closestatus"))) {
            getView().showTipNotification("\u5355\u636e\u5173\u95ed\u72b6\u6001\u4e3a\u201c\u5df2\u5173\u95ed\u201d\uff0c\u4e0d\u80fd\u5f00\u7968");
            return;
        }

        HashSet<Object> typeSet = Sets.<Object>newHashSetWithExpectedSize(1);
        BigDecimal totalamount = (BigDecimal)getModel().getValue("totalamount");
        String invoiceType = (String)getModel().getValue("invoicetype");
        // negative special invoice bills are issued as red invoices
        boolean isRedInfo =
            totalamount.compareTo(BigDecimal.ZERO) < 0 && InvoiceUtils.isSpecialInvoice(invoiceType);
        // The bill goes as "-1" only when totalamount is negative and the type is special, e.g.
        // -113 on a special invoice; a negative normal invoice still goes as "1".
        if (isRedInfo) {
            typeSet.add("-1");
        } else {
            typeSet.add("1");
        }

        // Red special bills are reloaded and checked; a failed check ends issuing here, and for
        // isNotExsit issuing can resume from confirmCallBack.
        if (typeSet.iterator().next().equals("-1")) {
            ArrayList<Object> objects = Lists.<Object>newArrayListWithCapacity(1);
            objects.add(pkValue);
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(objects.toArray(),
                EntityMetadataCache.getDataEntityType("sim_original_bill"));
            if (!passesRedSpecialCheck(dynamicObjects)) {
                return;
            }
        }

        DynamicObject bill = getModel().getDataEntity(true);
        // Red reason problems open a confirm that lists them; corrected values in the update list
        // are saved before issuing continues with checkIssuePushSpecialCodeRemark.
        CheckResult result = OriginalBillFormEditUtil.checkNormalRedReasonInfo(new DynamicObject[] {bill}, Boolean.TRUE, Boolean.FALSE);
        ArrayList<String> errMsgList = result.getErrMsgList();

        if (!errMsgList.isEmpty()) {
            String errMsg = String.join("\r\n", errMsgList);
            ViewUtil.openConfirm("normal_red_invoice","\u4ee5\u4e0b\u7ea2\u5b57\u666e\u7968\u6570\u636e\u5b58\u5728\u95ee\u9898\uff0c\u8bf7\u4fee\u6b63", this, "\u53d6\u6d88", "\u786e\u8ba4", errMsg);
            return;
        }

        ArrayList<DynamicObject> updateList = result.getUpdateList();
        if (!updateList.isEmpty()) {
            ImcSaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
        }
        BillHelper.checkIssuePushSpecialCodeRemark(this, new DynamicObject[]{bill}, typeSet);
    }

    /**
     * Checks the red info of red special invoice bills
     *
     * @return true if issuing can go on
     */
    private boolean passesRedSpecialCheck(DynamicObject[] dynamicObjects) {
        // Only the first key of the returned map is examined, so one problem type is reported per
        // call. isnull and blueInvoice end with a plain message, isNotExsit asks whether to
        // continue, and any other key lets issuing go on.
        Map<String, List<String>> problemBillNos = InvoiceOriginalBillPlugin.checkRedSpecial(dynamicObjects);
        if (!problemBillNos.isEmpty()) {
            switch (problemBillNos.keySet().iterator().next()) {
                case "isnull":
                    List<String> isnull = problemBillNos.get("isnull");
                    getView().showConfirm("\u4ee5\u4e0b\u5355\u636e\u7684\u7ea2\u5b57\u4fe1\u606f\u8868\u4e3a\u7a7a\uff0c\u8bf7\u8865\u5145\u7ea2\u5b57\u4fe1\u606f\u8868\u540e\u518d\u5f00\u7968", String.join(",", isnull),
                        MessageBoxOptions.OK, ConfirmTypes.Default, null);
                    this.getPageCache().remove("select_bill_issyetype");
                    return false;
                case "blueInvoice":
                    List<String> blueInvoice = problemBillNos.get("blueInvoice");
                    getView().showConfirm("\u4ee5\u4e0b\u5355\u636e\u7684\u9500\u65b9\u7533\u8bf7\u7684\u7ea2\u5b57\u4fe1\u606f\u8868\u539f\u84dd\u7968\u4ee3\u7801\u53f7\u7801\u4e3a\u7a7a\u6216\u683c\u5f0f\u9519\u8bef\uff0c\u8bf7\u8865\u5145\u6216\u4fee\u6b63\u540e\u518d\u5f00\u7968",
                        String.join(",", blueInvoice), MessageBoxOptions.OK, ConfirmTypes.Default, null);
                    this.getPageCache().remove("select_bill_issyetype");
                    return false;
                case "isNotExsit":
                    List<String> isNotExsit = problemBillNos.get("isNotExsit");
                    InvoiceOriginalBillPlugin.oneKeyNegInvoiceCheck(dynamicObjects, isNotExsit);
                    ViewUtil.openConfirm("isNotExsit","\u4ee5\u4e0b\u5355\u636e\u5bf9\u5e94\u7684\u7ea2\u5b57\u4fe1\u606f\u8868\u5728\u53d1\u7968\u4e91\u4e0d\u5b58\u5728\uff0c\u65e0\u6cd5\u6821\u9a8c\u53ef\u7ea2\u51b2\u91d1\u989d\uff0c\u662f\u5426\u7ee7\u7eed\u5f00\u7968\uff1f", this, "\u53d6\u6d88", "\u7ee7\u7eed\u5f00\u7968", "\u5355\u636e\u7f16\u53f7\uff1a" + String.join(",", isNotExsit));
                    return false;
                default:
                    break;
            }
        }
        return true;
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        switch (e.getName()) {
            case UPDATE_BILL_TOTAL_AMOUNT:
                // Runs after the callbacks queued by row and amount edits, so the header totals
                // match the rows.
                OriginalBillPluginBaseControl.updateBillTotalAmount(this);
                break;
            case "queryTitle":
                // Uses the name stored by the queryTitle custom event.
                String name = (String)getModel().getValue("buyername");
                QueryTitleHelper.queryBuyerTitle(name, CUSTOM_CONTROL_KEY, this);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // After any successful operation an editable bill returns to edit status, the buyer
        // control is rebuilt and the operation buttons are shown.
        super.afterDoOperation(args);
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            Object confirmState = getModel().getValue("confirmstate");
            Object billStatus = getModel().getValue("billstatus");

            if (!"2".equals(confirmState)
                && BillStatusEnum.isEditStatus(billStatus)) {
                getView().setStatus(OperationStatus.EDIT);
            }
            initCustomControl();
            getView().setVisible(Boolean.TRUE, "shelve", "refresh", "submit", "audit", "nextquery", "viewflowchart", "refresh");
        }

        if ("save".equals(args.getOperateKey())
                && args.getOperationResult().isSuccess()) {
            String billComplete = String.valueOf(this.getModel().getValue("billcomplete"));
            String billSource = String.valueOf(this.getModel().getValue("billsource"));
            // A successful save of a complete billsource "3" bill locks row editing and hides
            // itemdel.
            if (!BotpHelper.isNotComplete(billComplete) && "3".equals(billSource)) {
                // lock item editing and hide the delete button
                lockItemEdit(false);
                getView().setVisible(Boolean.FALSE, "itemdel");
            }
        }
    }

    /**
     * Returns the orgid field's id as a long, or the request context org id when the field is
     * empty.
     */
    private Object getOrgId() {
        Object orgId = getModel().getValue("orgid");
        return orgId == null ? RequestContext.get().getOrgId() : DynamicObjectUtil.getDynamicObjectLongValue(orgId);
    }

    /**
     * Stores the num, amount, taxamount and tax of each row as strings in a JSON map under the
     * page cache key oriInfo followed by the row index.
     */
    public void cacheInitItemInfo() {
        DynamicObjectCollection items = getModel().getEntryEntity("sim_original_bill_item");
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            String num = item.getString("num");
            String amount = item.getString("amount");
            String taxAmount = item.getString("taxamount");
            String tax = item.getString("tax");
            HashMap<String, String> oriInfo = new HashMap<>(8);
            oriInfo.put("oriNum", num);
            oriInfo.put("oriAmount", amount);
            oriInfo.put("oriTaxAmount", taxAmount);
            oriInfo.put("oriTax", tax);
            // Entries follow row positions at the time of the call; e.g. row 2 is stored under
            // oriInfo2.
            this.getPageCache().put("oriInfo" + i, SerializationUtils.toJsonString(oriInfo));
        }

    }
}
