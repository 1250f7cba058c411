/*
 * Drives a single-invoice issuing form. On creation it reads the opener's custom parameters and
 * picks one of six start-ups: batch red, blue-to-red, copy, reissue from an invalid invoice, scan,
 * or plain blue. It then fills seller, drawer and special-type data. Toolbar clicks and several
 * field changes are forwarded to the embedded "customcontrolap" control through
 * ViewUtil.bindDataToHtml, and its replies arrive in customEvent, confirmCallBack and
 * closedCallBack. Page-cache flags such as has_change_issue_type, has_change_zsfs, batchSave,
 * invOrg and invoiceBatchFid are shared across these handlers so that field changes made by the
 * code itself do not re-trigger the user prompts. The client callback setNextInvoiceCodeNo is
 * scheduled after binding and after each terminal change to fetch the next invoice number.
 */
package kd.imc.sim.formplugin.issuing;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.bdm.common.constant.EquipmentType;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.HiddenButtonHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.model.DrawerInfo;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.model.invoice.IssueTypeEnum;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceBaseControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceCopyControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceCustomViewControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceEditControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoicePropertyChangeControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceRedControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceScanControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceViewCloseCallBackControl;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Description: 单张开票
 */
public class CreateInvoicePlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener {

    private static final Log LOGGER = LogFactory.getLog(CreateInvoicePlugin.class);

    /**
     * Key of the toolbar whose item clicks are routed to itemClick once registerListener has added
     * the listener.
     */
    private static final String KEY_TOOL_BAR = "toolbarap";


    /**
     * Registered only on the orgid field: it limits the org picker to orgs the current user holds
     * permission on. When the user has permission on all orgs, no filter is set and the picker
     * keeps its default list.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        List<QFilter> list= new ArrayList<QFilter>(4);
        // The request's user id is a string and is parsed to a long here; a non-numeric id would
        // throw NumberFormatException.
        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId()));
        if(!userHasPermOrgs.hasAllOrgPerm()){
            list.add(new QFilter("id","in",userHasPermOrgs.getHasPermOrgs()));
            beforeF7SelectEvent.setCustomQFilters(list);
        }

    }

    /**
     * Wires the toolbar item clicks, the button on the saleraddr text field (handled in click) and
     * the F7 hook on orgid (handled in beforeF7Select).
     */
    @Override
    public void registerListener(EventObject e) {
        // 工具栏的事件监听对象
        this.addItemClickListeners(KEY_TOOL_BAR);

        // 注册控件点击事件
        TextEdit edit = getView().getControl("saleraddr");
        edit.addButtonClickListener(this);


        BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl("orgid");
        basedataEdit.addBeforeF7SelectListener(this);

    }


    /**
     * 异步请求，设置下一张待开发票号码
     * 页面正式渲染完成后执行
     * @param e
     */
    @Override
    public void afterBindData(EventObject e)
    {
        // The 100 ms callback comes back to clientCallBack under this name, which skips it on
        // batch pages and on pages opened with hasIssueInvoice.
        this.getView().addClientCallBack("setNextInvoiceCodeNo", 100);
    }


    /**
     * The if-chain below gives the custom parameters a fixed priority. A batch id wins over a red
     * id, which wins over a copy id, then an invalid-invoice key, then a scan key, and with none
     * of them the page starts as a plain blue invoice.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        HiddenButtonHelper.hideClose(this,"baritemap2");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // The opener's org id is cached as invOrg, and initDrawer prefers it over the org shown on
        // the form.
        JSONObject data = (JSONObject) formShowParameter.getCustomParam("data");
        if (Objects.nonNull(data)) {
            JSONObject org = (JSONObject) data.get("orgid");
            Object orgId = org.get("id");
            if (Objects.nonNull(orgId)) {
                getPageCache().put("invOrg", orgId.toString());
            }
        }

        Object invoiceBatchFid= formShowParameter.getCustomParam("invoiceBatchShowFid");
        Object redInvoiceFid = formShowParameter.getCustomParam("redInvoiceFid");
        Object copyIssueId=  formShowParameter.getCustomParam("copyissueid");
        Object singleInvalidFid= formShowParameter.getCustomParam("invalidPrimaryKey");
        Object scanPk = formShowParameter.getCustomParam("scan_pk");
        Object redReason = formShowParameter.getCustomParam("redreason");

        // 修改待开发关联入口
        String waitFromBill = (String) formShowParameter.getCustomParam("waitFromBill");
        // The waitFromBill marker is kept in the page cache only when it is non-empty.
        if (!StringUtils.isEmpty(waitFromBill)) {
            getPageCache().put("waitFromBill", waitFromBill);
        }


        // A fresh order number is generated on each new page and logged so that the issue request
        // can be traced back to this form.
        String orderNo = UUID.next();
        LOGGER.info("单张开票预制orderNo_"+orderNo);
        getModel().setValue("orderno",orderNo );
        getModel().setValue("issuetime", new Date());
        getModel().setValue("buyertype", "0");

        // The request's org is only a default; the red, reissue and scan start-ups may replace it
        // before orgId is read below.
        getModel().setValue("orgid",RequestContext.get().getOrgId()); 

        // 设置控件不可编辑
        getView().setEnable(false,"salertaxno");
        getView().setEnable(false,"specialtype");
        getView().setVisible(false,"taxdiffflex");
        getView().setVisible(false,"customsalername");

        getView().setVisible(false,"terminalno");

        getView().setEnable(false,"inventorymark");

        // 设置发票种类下拉框值
        ViewUtil.setDropDownViewData(this,"invoicetype", InvoiceUtils.getAllInvoiceType());

        // Batch, red and reissue start-ups clear this flag, and the org field is then disabled
        // because those invoices stay bound to their source org.
        boolean allowChangeOrg=true;
        // 不同场景的实现
        boolean newInitView = false;
        if (invoiceBatchFid != null){
            // 批量红字发票流入  红-红 &蓝-蓝
           allowChangeOrg=false;
           batchRedInit(invoiceBatchFid);
           getPageCache().put("invoiceBatchFid", String.valueOf(invoiceBatchFid)); //打印时用到
            // 跳转有数据先处理一次
           CreateInvoiceControl.batchJumpShowView(invoiceBatchFid,this);

        }else if (redInvoiceFid!=null){
            // 蓝票 --> 红票
            allowChangeOrg=false;
            // 红票初始化
            CreateInvoiceRedControl.initRedInvoice(this,redInvoiceFid);

        } else if (null != copyIssueId) {
            // A copied invoice returns right after the copy control has filled the view. It
            // therefore skips the seller, drawer, special-type and custom-view set-up and the
            // cached invoice type that follow.
            enableInventoryMark();
            CreateInvoiceCopyControl.initCopyIssueView(this, copyIssueId,getModel());
            return;
        }else if (null!=singleInvalidFid){
            // 1.初始化的作废 --》蓝冲 2. 初始化的蓝冲 -->作废
            allowChangeOrg=false;
            enableInventoryMark();
            CreateInvoiceControl.bindViewFromReIssue(orderNo,singleInvalidFid,this);

        } else if (null!=scanPk){
            // 扫码开票，按蓝票初始化
            newInitView =true;
            // 处理加塞扫码
            CreateInvoiceScanControl.initScanInvoice(scanPk.toString(),this,this.getView());


        } else {
             // The fromSingleIssue cache entry marks this plain blue path; the last invoice type
             // chosen is restored further down only when this entry is set.
             newInitView =true;
             // 蓝票初始化
             getPageCache().put("fromSingleIssue","yes");
            enableInventoryMark();
        }
        // The orgid value may be a loaded base-data object or a raw Long, depending on which
        // start-up set it, so both forms are handled.
        Long orgId;
        if (getModel().getValue("orgid")instanceof DynamicObject) {
            orgId = ((DynamicObject) getModel().getValue("orgid")).getLong("id");
        }else {
            orgId = (Long) getModel().getValue("orgid");
        }
        SaleInfo saleInfo = CreateInvoiceBaseControl.initSaleInfo(orgId,getView());

        // Only the scan and plain blue start-ups reset buttons, billno and issue type to blue
        // defaults.
        if (newInitView){
            // 所有初步的初始化逻辑
            normalBlueInvoiceInitData();

        }
        if (!allowChangeOrg){
            getView().setEnable(false,"orgid");
        }

        // Failures in seller, drawer or special-type set-up are logged and swallowed so that the
        // form still opens. The finally block makes sure new views still get their custom view
        // data.
        try {
            getModel().setValue("redreason", redReason);
            CreateInvoiceBaseControl.initSellerData(this,saleInfo,false);
            // Batch pages skip initDrawer, so the drawer, payee and reviewer are not re-derived
            // here for them.
            if (invoiceBatchFid == null) {
                initDrawer();
            }
            CreateInvoiceBaseControl.initSpecialTypeView(this,(String)getModel().getValue("salertaxno"));

            // Terminal values cached under these keys override the ones set by the start-up.
            if (getPageCache().get("waitInvoiceJQBH")!=null){
                getModel().setValue("jqbh",getPageCache().get("waitInvoiceJQBH"));
            }
            if (getPageCache().get("waitInvoiceTerminalNo")!=null) {
                getModel().setValue("terminalno",getPageCache().get("waitInvoiceTerminalNo"));
            }


        }catch (Exception ex){
            LOGGER.info("单张开票 error ",ex);
        }finally {
            if (newInitView){
                CreateInvoiceCustomViewControl.initCustomViewData(this,"0","0",null);
            }
        }
        if (getPageCache().get("fromSingleIssue")!=null ){
            // Restores the invoice type last used for single issue from the shared cache. The view
            // is then switched to special or normal layout to match that type.
            if(CacheHelper.get(CreateInvoiceBaseControl.getSingleIssueCacheInvoiceTypeKey())!=null) {
                String invoiceType = CacheHelper.get(CreateInvoiceBaseControl.getSingleIssueCacheInvoiceTypeKey());
                getModel().setValue("invoicetype", invoiceType);
                if (InvoiceUtils.isSpecialInvoice(invoiceType)) {
                    CreateInvoiceBaseControl.updateInvoiceTypeView(true, InvoiceType.getInvoiceDescription(invoiceType), this.getView());
                } else {
                    CreateInvoiceBaseControl.updateInvoiceTypeView(false, InvoiceType.getInvoiceDescription(invoiceType), this.getView());
                }
            }
        }
    }


    /**
     * Enables the inventory-mark field, which afterCreateNewData disables by default; it is called
     * by the copy, reissue and plain blue start-ups.
     */
    public void enableInventoryMark(){
        getView().setEnable(true,"inventorymark");
    }


    /**
     * Fills the drawer, payee and reviewer from the drawer strategy for the invoicing org and the
     * current device number. It runs again on each jqbh change so these fields follow the selected
     * device.
     */
    public void initDrawer(){
        // 按开票组织和设备设置开票人、收款人、复核人
        String invOrg = getPageCache().get("invOrg");
        long org;
        if (StringUtils.isEmpty(invOrg)) {
            org = CreateInvoiceBaseControl.getOrgIdByView(this);
        } else {
            org = Long.parseLong(invOrg);
        }
        DrawerInfo drawerInfo = DrawerStrategyHelper.getDrawerInfoNonOriginalBill(null,null,null,org,getModel().getValue("jqbh"));
        getModel().setValue("drawer",drawerInfo.getDrawer());
        getModel().setValue("payee",drawerInfo.getPayee());
        getModel().setValue("reviewer",drawerInfo.getReviewer());
    }


    /**
     * Copies the terminal fields from the stored sim_vatinvoice record of a batch and sets the
     * buyer type to "1".
     */
    public void batchRedInit( Object invoiceBatchShowFid){
        // 批量红字发票流入  红-红 &蓝-蓝
        getModel().setValue("buyertype", "1");

        DynamicObject invoiceBatchDynamicObject = BusinessDataServiceHelper.loadSingle(invoiceBatchShowFid,
                "sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", false));
        String issueType = invoiceBatchDynamicObject.getString("issuetype");
        // 处理终端号
        getModel().setValue("jqbh",invoiceBatchDynamicObject.getString("jqbh"));
        getModel().setValue("terminalno",invoiceBatchDynamicObject.getString("terminalno"));

        // The has_change_issue_type flag is set before issuetype changes, so propertyChanged
        // consumes the flag instead of opening the clear-data confirmation.
        if (IssueType.RED_INVOICE.getTypeCode().equals(issueType)){
            // 红票修改开票类型时，监听开票类型不进行处理
            getPageCache().put("has_change_issue_type","yes");
            getModel().setValue("issuetype",IssueTypeEnum.red.getValue());
            // Red special invoices from a batch also hide the edit button.
            if (InvoiceUtils.isSpecialInvoice(invoiceBatchDynamicObject.getString("invoicetype"))){
                // 修改按钮不可见
                getView().setVisible(false,"edit");
            }
        }
    }

    /**
     * Shows the custom buyer name, hides the red, save and tip controls, and re-enables
     * specialtype.
     */
    private void normalBlueInvoiceInitData(){

        getView().setVisible(true,"custombuyername");
        getView().setVisible(false,"flexbuyername");
        // 红冲按钮不可见
        getView().setVisible(false,"btnred");
        // 保存按钮不可见
        getView().setVisible(false,"btnsave");
        getView().setVisible(false,"tipnsrsbh");
        getView().setVisible(false,"tipdzdh");
        getView().setVisible(false,"tipyhzh");

        getView().setEnable(true,"specialtype");
        // The bill number has the form "200_" plus a batch number plus "_0001"; doIssueInvoice
        // looks up this billno to find an existing invoice.
        getModel().setValue("billno","200_"+ UUID.getBatchNumber()+"_0001");

        // 设置发票种类下拉框值
        ViewUtil.setDropDownViewData(this,"invoicetype", InvoiceUtils.getAllInvoiceType());

        // Issue type is set to blue as the last step, after the invoice-type options are loaded.
        getModel().setValue("issuetype", IssueTypeEnum.blue.getValue());
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        // The map is sent to the custom control as its event payload; "eventkey" names the action
        // it should run.
        String item = evt.getItemKey();
        Map<String, Object> showDataMap = new HashMap<>(4);
        switch (item) {
            case "openinvoice":
                // Blue issue and red issue check different permission entries for the view's org,
                // then share doIssueInvoice.
                PermissionHelper.checkPermission("sim","sim_create_invoice", CreateInvoiceBaseControl.getOrgIdByView(this),ImcPermItemEnum.IMC_SIM_INVOICE);
                doIssueInvoice(showDataMap);
                break;
            case "btnred":
                PermissionHelper.checkPermission("sim","sim_red_invoice_list", CreateInvoiceBaseControl.getOrgIdByView(this),ImcPermItemEnum.SIM_RED);
                doIssueInvoice(showDataMap);
                break;
            case "btnflush":
                CreateInvoiceControl.flushPageData(this);
                break;
            // Save sends the same openinvoice event as issuing but leaves batchSave set.
            // doIssueInvoice removes that flag, so it survives only on this path, and while it is
            // set the jqbh listener returns early.
            case "btnsave":
                getPageCache().put("batchSave", "1");
                showDataMap.put("eventkey", "openinvoice");
                ViewUtil.bindDataToHtml(this, showDataMap, "customcontrolap");
                break;
            case "edit":
                CreateInvoiceEditControl.clickEdit(this);
                break;
            // Cancel drops the click_edit flag that the edit mode relies on, restores the edit and
            // issue buttons, and reloads the page through the refresh operation.
            case "cancel":
                // 取消修改状态并刷新页面
                getView().getPageCache().remove("click_edit");
                getView().setVisible(true, "edit","openinvoice");
                getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    /**
     * 开票原子方法
     * @param showDataMap
     */
    private void doIssueInvoice(Map<String, Object> showDataMap) {
        Object issueType = getModel().getValue("issuetype");
        // For a red issue type, an invoice already stored under the current billno must also pass
        // the red permission check for its own org, on top of the button's check.
        if (IssueType.RED_INVOICE.getTypeCode().equals(issueType)){
            Object billNo = getModel().getValue("billno");
            QFilter qFilter = new QFilter("billno", "=", billNo);
            DynamicObject invoice = QueryServiceHelper.queryOne("sim_vatinvoice", "orgid", qFilter.toArray());
            if (null!=invoice){
                PermissionHelper.checkPermission("sim", "sim_vatinvoice",invoice.getLong("orgid"), ImcPermItemEnum.SIM_RED);

            }

        }
        // The issue button stays disabled while the request runs, which blocks repeat clicks. It
        // is re-enabled here on failure, or in confirmCallBack when the special goods-code check
        // is declined.
        getView().setEnable(false, "openinvoice");
        try {
            // 清除批量保存标记
            getPageCache().remove("batchSave");
            showDataMap.put("eventkey", "openinvoice");
            ViewUtil.bindDataToHtml(this, showDataMap, "customcontrolap");
        } catch (Exception e) {
            getView().setEnable(true, "openinvoice");
            getView().showErrorNotification(e.getMessage());
        }
    }


    /**
     * Opens the seller address and bank settings list filtered by the seller tax number, unless
     * specialtype is "02". The chosen row returns through closedCallBack under
     * close_call_back_seller_bank_addr.
     */
    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        if ("saleraddr".equals(source.getKey()) && !"02".equals(getModel().getValue("specialtype"))) {
            // 加载列表
            QFilter qFilter = new QFilter("taxno", "=", getModel().getValue("salertaxno"));
            ViewUtil.openListPage(this, qFilter, "sim_invoice_setting", "close_call_back_seller_bank_addr", "销方地址银行配置列表");
        }
    }

    /**
     * Several cases use a page-cache flag to tell a user change from one made by the code: when
     * the flag is set, the handler clears it and does not prompt again.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        Map<String, Object> showDataMap = new HashMap<>(4);
        switch (e.getProperty().getName()) {
            case "hsbz":
                // The new tax-inclusive flag is cached as a string and also pushed to the custom
                // control so that its line amounts follow.
                getPageCache().put("hsbz", String.valueOf(e.getChangeSet()[0].getNewValue()));
                showDataMap.put("eventkey", "sethsbz");
                showDataMap.put("hsbz", e.getChangeSet()[0].getNewValue());
                ViewUtil.bindDataToHtml(this, showDataMap, "customcontrolap");
                break;
            case "taxedtype":
                Object newValue = e.getChangeSet()[0].getNewValue();
                String invoiceType = (String) getModel().getValue("invoicetype");
                // 监听减按计征
                if (String.valueOf(TaxedTypeEnum.subtract.getValue()).equals(newValue) && InvoiceUtils.isSpecialInvoice(invoiceType)) {
                    getModel().setValue("taxedtype", null);
                    getView().showTipNotification("减按计征不能开专票，请重新选择",2000);
                    return;
                }
                // With no flag set, the custom control is asked to check the change, and both the
                // new and old values are cached for confirmCallBack. When the flag is set, the
                // change is a restore after a declined confirmation: the flag is cleared and
                // deduction is blanked.
                if (StringUtils.isEmpty(getPageCache().get("has_change_zsfs"))) {
                    showDataMap.put("eventkey", "setzsfs");
                    showDataMap.put("check", "1");
                    ViewUtil.bindDataToHtml(this, showDataMap, "customcontrolap");
                    getPageCache().put("taxedtype", String.valueOf(e.getChangeSet()[0].getNewValue()));
                    getPageCache().put("taxedtypeold", String.valueOf(e.getChangeSet()[0].getOldValue()));
                } else {
                    getPageCache().put("has_change_zsfs", "");
                    this.getView().getModel().setValue("deduction", "");
                }
                break;
            case "issuetype":
                // A user change opens a clear-data confirmation under callback id "issuetype" and
                // caches the new and old values for confirmCallBack. A change flagged by
                // batchRedInit or by a declined confirmation only resets the flag.
                if (StringUtils.isEmpty(getPageCache().get("has_change_issue_type"))) {
                    ViewUtil.openNormalConfirm(this, "需要清空数据,是否继续操作？", "issuetype");
                    getPageCache().put("issuetype", String.valueOf(e.getChangeSet()[0].getNewValue()));
                    getPageCache().put("issue_type_old_value", String.valueOf(e.getChangeSet()[0].getOldValue()));
                } else {
                    getPageCache().put("has_change_issue_type", "");
                }
                break;
            case "invoicetype":
                CreateInvoiceControl.changeInvoiceType(String.valueOf(e.getChangeSet()[0].getNewValue()),this);
                break;
            case "jqbh":
                if(!StringUtils.isEmpty(getPageCache().get("batchSave"))){
                    //在更换界面时，开票组织或设备号也会引起值变化，但是界面为空所以自动触发一遍，这里直接返回防止报错
                    return;
                }
                //切换终端号，重新生成发票号码
                String equipmentNo = ObjectUtils.defaultIfNull(e.getChangeSet()[0].getNewValue(),"").toString();
                if(StringUtils.isEmpty(equipmentNo)){
                    return;
                }
                String equipmentType = EquipmentHelper.getEquipmentTypeByNo(equipmentNo);
                if(StringUtils.isNotEmpty(equipmentType)){
                    getView().showSuccessNotification(String.format("当前设备切换为%s", EquipmentType.getNameByCode(equipmentType)));
                }
                // After a device switch, the terminal number, the drawer data and the next invoice
                // number are all refreshed, in that order.
                EquipmentUtil.showTerminalNo(this, equipmentNo,(String)getModel().getValue("salertaxno"), "terminalno",false);
                initDrawer();
                //重新生成发票代码号码
                getView().addClientCallBack("setNextInvoiceCodeNo", 100);
                break;
            case "checkboxtobacco":
                // The value "11" forces normal levying and special type "11" and locks taxedtype;
                // any other non-null value unlocks taxedtype.
                Object value = getModel().getValue("checkboxtobacco");
                if (null != value && "11".equals(String.valueOf(value))){
                    getModel().setValue("taxedtype",TaxedTypeEnum.normal.getValue());
                    getModel().setValue("specialtype","11");
                    getView().setEnable(false,"taxedtype");
                }
                if (null!=value && !"11".equals(String.valueOf(value))){
                    getView().setEnable(true,"taxedtype");
                }
            // The checkboxtobacco case has no break, so a tobacco change also runs
            // changeSpecialType.
            case "specialtype":
                CreateInvoicePropertyChangeControl.changeSpecialType(this, e);
                break;
            case "orgid":
                CreateInvoicePropertyChangeControl.changeOrg(this, e);
                break;
            default:
                break;
        }
    }

    // 确认与取消 的回调事件
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        switch (e.getCallBackId()) {
            case "taxedtype":
                // Accepting applies the cached new levying method. Declining sets has_change_zsfs
                // before restoring the old value, so the resulting change event skips the check.
                String oldValue = getPageCache().get("taxedtypeold");
                if (e.getResult() == MessageBoxResult.Yes) {
                    CreateInvoiceControl.changeZsff(getPageCache().get("taxedtype"), this, getView());
                } else {
                    getPageCache().put("has_change_zsfs", "yes");
                    //取消就会触发增值税计征方式的监听，监听不会进入按钮操作了
                    this.getModel().setValue("taxedtype", oldValue);
                }
                break;
            case "issuetype":
                String newValueIssueType = getPageCache().get("issuetype");
                String oldValueIssueType = getPageCache().get("issue_type_old_value");
                if (e.getResult() == MessageBoxResult.Yes) {
                    // A red issue type is resolved by a dialog whose result comes back through
                    // closedCallBack. Any other value clears the page and reselects a blue invoice
                    // of the current type.
                    if(IssueType.RED_INVOICE.getTypeCode().equals(newValueIssueType)){
                        // 打开对话框，获取数据
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("invoicetype", this.getModel().getValue("invoicetype"));
                        ViewUtil.openDialog(this, params,"sim_input_red_invoice",
                        "callback_sim_input_red_invoice");
                    }else {
                        // Clearing the flag means the next user change of issue type prompts
                        // again.
                        getPageCache().put("has_change_issue_type", "");
                        // 清除页面数据
                        CreateInvoiceControl.flushPageData(this);
                        CreateInvoiceControl.selectBlueInvoice(String.valueOf(getModel().getValue("invoicetype")), this, getView());
                    }

                } else {
                    // 恢复旧值时跳过开票类型监听
                    getPageCache().put("has_change_issue_type", "yes");
                    this.getModel().setValue("issuetype", oldValueIssueType);
                }
                break;
            // The goods-code remark pre-check resumes issuing with the item data cached before the
            // prompt, or undoes the loading state and drops that data.
            case "pre_check_special_goodcode_remark":
                if (e.getResult().equals(MessageBoxResult.Yes)) {
                    String issueItemData = getPageCache().get("issueItemData");
                    CreateInvoiceCustomViewControl.startIssueInvoice(this, issueItemData);
                } else {
                    this.getView().hideLoading();
                    this.getView().setEnable(true, "openinvoice");
                    this.getPageCache().remove("issueItemData");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Callbacks without an action id are ignored; all others, including the seller address list
     * and red invoice dialogs, go to the shared close handler.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        if (actionId == null) {
            return;
        }
        CreateInvoiceViewCloseCallBackControl.handleCloseCallBack(this, event);
    }


    /**
     * Events raised by the embedded custom control are passed on unchanged with their name and raw
     * argument string.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String event = e.getEventName();
        String eventArgs = e.getEventArgs();
        CreateInvoiceCustomViewControl.handleCustomViewEvent(this, event, eventArgs);
    }


    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // The buyer title lookup is handled before the hasIssueInvoice check, so it also works on
        // pages opened for an already issued invoice.
        if ("queryTitle".equals(e.getName())) {
            CreateInvoiceControl.queryBuyerTitle((String) getModel().getValue("buyername"),"querytitlediy",this,getView().getPageId());
            return;
        }
        Object hasIssueInvoice = getView().getFormShowParameter().getCustomParam("hasIssueInvoice");
        if (hasIssueInvoice != null) {
            return;
        }
        if ("setNextInvoiceCodeNo".equals(e.getName())) {
            //批量开票情况不需要
            if(StringUtils.isEmpty(getPageCache().get("invoiceBatchFid"))){
                CreateInvoiceControl.setNextInvoiceCodeNo(this.getView());
            }
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        String userId = RequestContext.get().getUserId();
        // The lock key is per user, not per page, so it is force-released only when this page
        // took it; a lock taken by another page of the same user stays.
        String key = "issueInvoiceLock" + userId;
        // The cache entry under this key is what shows that this page holds the user's issue lock.
        if (StringUtils.isNotEmpty(getPageCache().get(key))) {
            DLock.forceUnlock(new String[]{key});
        }
    }



}
