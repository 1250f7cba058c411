/*
 * Builds an invoice entity from a form view's model values and a JSON array of detail rows, checks
 * it, and returns it. buildInvoiceByView copies the header, runs the base check, turns each row
 * into an item through buildItemData, sets the totals and list mark, fills more header fields in
 * buildInvoiceMainData, and runs the full check. After that check passes, rows carrying an
 * adjustedData value are passed to taxAdjustAndEditOriginal. That method pushes each adjustment
 * onto linked original bill items and bill–invoice relations and saves them. The class has no
 * fields, so calls share no state.
 */
package kd.imc.sim.formplugin.issuing.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.model.invoice.IssueTypeEnum;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.utils.MathUtils;

import org.apache.commons.lang3.tuple.Pair;

public class ViewBuildInvoiceHelper {
	/**
	 * 页面构造发票
	 *
	 * @param view
	 * @param itemJsonArray 明细数据
	 */
	public DynamicObject buildInvoiceByView(AbstractFormPlugin plugin, IFormView view, String itemJsonArray, String entityName) {
		if (StringUtils.isEmpty(itemJsonArray)) {
			throw new MsgException("请填写明细行信息");
		}
		// The new object is of the given entity type. Only properties whose name matches a control
		// on the plugin's form are copied from the view model; the rest keep their defaults.
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
		IDataEntityType dataEntityType = dynamicObject.getDataEntityType();
		DataEntityPropertyCollection sumbitProps = dataEntityType.getProperties();
		for (IDataEntityProperty pro : sumbitProps) {
			String name = pro.getName();
			Control control = plugin.getControl(name);
			if (control == null) {
				continue;
			}
			Object value = view.getModel().getValue(name);
			dynamicObject.set(name, value);
		}

		// A cached invoiceBatchFid makes the object reuse that id. The same test below sets
		// isCheckDevice to false when the value is present, so both checks then skip device
		// checking.
		if(!StringUtils.isEmpty(plugin.getPageCache().get("invoiceBatchFid"))){
			dynamicObject.set("id", Long.parseLong(plugin.getPageCache().get("invoiceBatchFid")));
		}

		// The four original-invoice fields are copied only when the view holds a non-empty
		// original invoice code.
		if (!StringUtils.isEmpty(view.getModel().getValue("originalinvoicecode").toString())) {
			dynamicObject.set("originalinvoicecode", view.getModel().getValue("originalinvoicecode"));
			dynamicObject.set("originalinvoiceno", view.getModel().getValue("originalinvoiceno"));
			dynamicObject.set("originalinvoicetype", view.getModel().getValue("originalinvoicetype"));
			dynamicObject.set("redreason", view.getModel().getValue("redreason"));
		}
		IssueInvoiceService.reverseBuyerSellerByPurchase(dynamicObject);
		boolean isCheckDevice = StringUtils.isEmpty(plugin.getPageCache().get("invoiceBatchFid"));
		dynamicObject.set("orgid", view.getModel().getValue("orgid"));
		// orgid is set just before checkBaseParams. A non-empty returned string is an error
		// message and stops the build before any row is read.
		String str = InvoiceCheckService.checkBaseParams(dynamicObject, isCheckDevice);
		if (!StringUtils.isEmpty(str)) {
			throw new MsgException(str);
		}
		// Each JSON row adds one entry to items. Rows are checked and summed, then mapped by
		// buildItemData with their 0-based index as seq.
		JSONArray array = JSON.parseArray(itemJsonArray);
		BigDecimal amountSum = BigDecimal.ZERO;
		BigDecimal taxSum = BigDecimal.ZERO;
		Long id = dynamicObject.getLong("id");
		DynamicObjectCollection items = dynamicObject.getDynamicObjectCollection("items");
		Map<Long, BigDecimal> itemIdMap = new HashMap<>();
		for (int i = 0; i < array.size(); i++) {
			DynamicObject rowDynamicObject = items.addNew();
			JSONObject row = array.getJSONObject(i);
			String xmje = row.getString("xmje");
			String se = row.getString("se");
			String num = row.getString("xmsl");
			String price = row.getString("xmdj");
			// Price and quantity must be both present or both blank, and amount and tax strings
			// must be non-empty. A non-numeric amount or tax makes the BigDecimal constructor
			// throw NumberFormatException.
			if (StringUtils.isBlank(num) && StringUtils.isNotBlank(price)) {
				throw new MsgException(String.format("第%d行明细单价不为空，数量为空", i + 1));
			}
			if (StringUtils.isBlank(price) && StringUtils.isNotBlank(num)) {
				throw new MsgException(String.format("第%d行明细单价为空，数量不为空", i + 1));
			}
			if (StringUtils.isEmpty(xmje)) {
				throw new MsgException(String.format("第%d行明细金额不能为0", i + 1));
			}
			if (StringUtils.isEmpty(se)) {
				throw new MsgException(String.format("第%d行明细税额不能为空", i + 1));
			}
			BigDecimal amount = new BigDecimal(xmje);
			BigDecimal tax = new BigDecimal(se);
			// Rows with amounts 100 and 50 and taxes 13 and 6.5 give invoiceamount 150, totaltax
			// 19.5 and totalamount 169.5.
			amountSum = amountSum.add(amount);
			taxSum = taxSum.add(tax);
			buildItemData(i, rowDynamicObject, row);
			// Only rows with both id and adjustedData are collected, keyed by row id, for
			// taxAdjustAndEditOriginal. A repeated id keeps the last value.
			if(row.get("id") != null && row.get("adjustedData") != null) {
				itemIdMap.put(row.getLong("id"), row.getBigDecimal("adjustedData"));
			}
		}
		String mark = null;
		// If reading inventorymark throws, mark stays null, which the tests below handle.
		try {
			mark = (String) view.getModel().getValue("inventorymark");
		} catch (Exception e) {

		}
		// More than 8 items always gives 1. Up to 8 items keeps the view's mark, or 0 when it is
		// null; for example, 9 rows with view mark 0 end as 1.
		if (null == mark && items.size() <= 8) {
			mark = "0";
		}
		if (items.size() > 8) {
			mark = "1";
		}
		dynamicObject.set("inventorymark", mark);

		// 如果是清单红票,需要将清单手工标记置为1
		if("1".equals(view.getPageCache().get("qdhp"))){
			// A qdhp page-cache value of 1 overrides the row-count result because it is set
			// afterwards.
			dynamicObject.set("inventorymark", "1");
		}
		dynamicObject.set("totalamount", amountSum.add(taxSum));
		dynamicObject.set("invoiceamount", amountSum);
		dynamicObject.set("totaltax", taxSum);
		buildInvoiceMainData(view,dynamicObject);
		// The full check runs on the finished object with the same device flag as the base check.
		str = InvoiceCheckService.checkParams(dynamicObject, isCheckDevice);
		if (!StringUtils.isEmpty(str)) {
			throw new MsgException(str);
		}
		// Only an invoice that passed the final check updates the original bills and relations.
		taxAdjustAndEditOriginal(id, itemIdMap);
		return dynamicObject;
	}

	/**
	 * Takes the invoice id and a map from invoice row id to adjustment. It returns early for id 0
	 * or an empty map, and also when no undeleted sim_vatinvoice relation points at this id.
	 * Otherwise it changes the linked original bill items and relations, then saves both.
	 */
	private void taxAdjustAndEditOriginal(Long tbillid, Map<Long, BigDecimal> itemIdMap) {
		// 不是更改则不调整原票
		if (tbillid == 0L || itemIdMap.isEmpty()) {
			return;
		}
		QFilter qFilter = new QFilter("tbillid", "=", tbillid).and("ttable", "=", "sim_vatinvoice").and("isdelete", "!=", "Y");
		DynamicObject[] billInvRelations = BusinessDataServiceHelper.load("sim_bill_inv_relation", PropertieUtil.getAllPropertiesSplitByComma("sim_bill_inv_relation"), qFilter.toArray());
		if (billInvRelations.length == 0) {
			return;
		}
		// Several relations can share one source bill, so ids are de-duplicated before the single
		// batch load.
		Object[] sbillIds = Stream.of(billInvRelations).map(e -> e.getLong("sbillid")).distinct().toArray();
		DynamicObject[] originalBills = BusinessDataServiceHelper.load(sbillIds, EntityMetadataCache.getDataEntityType("sim_original_bill"));
		Map<Long, Pair<String, DynamicObject>> itemsMap = new HashMap<>();
		for (DynamicObject originalBill : originalBills) {
			String confirmState = originalBill.getString("confirmstate");
			String hsbz = originalBill.getString("hsbz");
			String mainId = originalBill.getString("id");
			// 原始数据明细行
			DynamicObjectCollection oriItems = originalBill.getDynamicObjectCollection("sim_original_bill_item");

			for (DynamicObject oriItem : oriItems) {
				// Each original item is indexed by its own id with a key joining confirmstate,
				// hsbz and the bill id with #&@. For example, confirmstate 2, hsbz 0 and bill 55
				// give 2#&@0#&@55, so one lookup yields all three.
				itemsMap.put(oriItem.getLong("id"), Pair.of(confirmState + "#&@" + hsbz + "#&@" + mainId, oriItem));
			}
		}
		// 根据目标明细id分组
		Map<Long, List<DynamicObject>> tDetialIdGroup = Stream.of(billInvRelations)
				.collect(Collectors.groupingBy(e -> e.getLong("tdetailid")));
		// For each adjusted invoice row, the linked original items are gathered through the
		// relations' sdetailid. Only the item with the largest tax takes the whole adjustment.
		itemIdMap.forEach((tDetialId, adjustedData) -> {
			List<DynamicObject> invRelationList = tDetialIdGroup.get(tDetialId);
			List<Pair<String, DynamicObject>> oriItemsList = Lists.newArrayListWithCapacity(itemsMap.size());
			for (DynamicObject relation : invRelationList) {
				oriItemsList.add(itemsMap.get(relation.getLong("sdetailid")));
			}
			List<DynamicObject> tempOriList = Lists.newArrayListWithCapacity(itemsMap.size());
			for (Pair<String, DynamicObject> pair : oriItemsList) {
				tempOriList.add(pair.getRight());
			}
			// 找出税额最大的原始数据
			DynamicObject detail = tempOriList.stream()
					.max(Comparator.comparing(oriItem -> oriItem.getBigDecimal("tax"))).get();
			String confirmState = itemsMap.get(detail.getLong("id")).getLeft();
			// 拆分出确认状态、含税标志和主表id
			String[] confirmAndHsbz = confirmState.split("#&@");
			// 按确认状态区分调整方式
			if (confirmAndHsbz[0].equals("2")) {
				detail.set("taxdeviation", detail.getBigDecimal("taxdeviation").subtract(adjustedData));
				detail.set("amountdeviation", detail.getBigDecimal("amountdeviation").add(adjustedData));
			} else {
				// 判断含税不含税
				if (confirmAndHsbz[1].equals("0")) {
					detail.set("remainvalidamount", detail.getBigDecimal("remainvalidamount").add(adjustedData));
				}
				detail.set("remainvalidtax", detail.getBigDecimal("remainvalidtax").subtract(adjustedData));
			}
			// When hsbz is 0, the owning bill's confirmamount is reduced. The bill is found by the
			// last part of the split key.
			if (confirmAndHsbz[1].equals("0")) {
				Arrays.stream(originalBills).forEach(o -> {
					if (o.getString("id").equals(confirmAndHsbz[confirmAndHsbz.length-1])) {
						o.set("confirmamount", o.getBigDecimal("confirmamount").subtract(adjustedData));
					}
				});
			}
			// The relation joining this invoice row to the chosen item mirrors the change: tax
			// rises and amount falls by the adjustment, so their sum stays the same.
			DynamicObject billRelationDTO = invRelationList.stream()
					.filter(e -> detail.getLong("id") == e.getLong("sdetailid")).findFirst().orElse(null);
			if (billRelationDTO != null) {
				billRelationDTO.set("tax", billRelationDTO.getBigDecimal("tax").add(adjustedData));
				billRelationDTO.set("amount", billRelationDTO.getBigDecimal("amount").subtract(adjustedData));
			}
		});
		// 计算主表税差
		for (DynamicObject originalBill : originalBills) {
			BigDecimal mainTaxDeviation = BigDecimal.ZERO;
			BigDecimal amount = BigDecimal.ZERO;
			BigDecimal tax = BigDecimal.ZERO;
			DynamicObjectCollection originalBillItems = originalBill
					.getDynamicObjectCollection("sim_original_bill_item");
			for (DynamicObject originalBillItem : originalBillItems) {
				mainTaxDeviation = mainTaxDeviation.add(originalBillItem.getBigDecimal("taxdeviation"));
				amount = amount.add(originalBillItem.getBigDecimal("remainvalidamount"));
				tax = tax.add(originalBillItem.getBigDecimal("remainvalidtax"));
			}
			originalBill.set("maintaxdeviation", mainTaxDeviation);
		}
		// Bills and relations are saved only after every adjusted row has been applied in memory.
		ImcSaveServiceHelper.update(originalBills);
		ImcSaveServiceHelper.update(billInvRelations);
	}

	/**
	 * Sets header fields taken from the view after the totals. It is called before checkParams, so
	 * the final check sees these values.
	 */
	private void buildInvoiceMainData(IFormView view,DynamicObject dynamicObject) {
		dynamicObject.set("createtime", new Date());
		dynamicObject.set("issuetype", view.getModel().getValue("issuetype"));
		String value = (String) view.getModel().getValue("issuetype");
		// For a red issue type, originalinvoicetype is overwritten with the electronic normal type
		// code, replacing the value copied earlier. The original issue time is copied too.
		if(String.valueOf(IssueTypeEnum.red.getValue()).equals(value)){
			// 设置原发票类型为电子普通发票
			dynamicObject.set("originalinvoicetype", InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode());
			dynamicObject.set("originalissuetime", view.getModel().getValue("originalissuetime"));
		}
		dynamicObject.set("wxid", view.getModel().getValue("wxid"));
		//默认业务系统
		dynamicObject.set("systemsource", view.getModel().getValue("systemsource"));
		//判断是否是烟草发票
		if ("11".equals(String.valueOf(view.getModel().getValue("checkboxtobacco")))){
			dynamicObject.set("specialtype", "11");
		}else if(view.getModel().getValue("specialtype") == null){
			dynamicObject.set("specialtype", "00");
		}
		// 发票折扣金额
		BigDecimal deduction = (BigDecimal) view.getModel().getValue("deduction");
		// A zero deduction switches to normal taxation unless taxedtype is deduction. Otherwise the
		// deduction is kept, rounded half-up to 2 places, e.g. 12.345 becomes 12.35.
		if (MathUtils.isZero(deduction) && !String.valueOf(TaxedTypeEnum.deduction.getValue()).equals(view.getModel().getValue("taxedtype"))) {
			dynamicObject.set("deduction", null);
			dynamicObject.set("taxedtype", TaxedTypeEnum.normal.getValue());
		} else {
			dynamicObject.set("taxedtype", TaxedTypeEnum.deduction.getValue());
			dynamicObject.set("deduction", deduction.setScale(2, RoundingMode.HALF_UP));
		}
		//设置上传标识
		dynamicObject.set("uploadmark", "0");
	}

	/**
	 * Maps one JSON detail row onto an item. It is static, so callers need no helper instance.
	 * Amount, tax and taxrate are set from strings, while num and prices are set as BigDecimal.
	 */
	public static void buildItemData(int index, DynamicObject itemDynamicObject, JSONObject json) {
		itemDynamicObject.set("seq", index);
		itemDynamicObject.set("goodsname", json.getString("xmmc"));
		itemDynamicObject.set("goodscode", json.getString("spbm"));
		itemDynamicObject.set("specification", json.getString("ggxh"));
		itemDynamicObject.set("unit", json.getString("xmdw"));
		itemDynamicObject.set("num", json.getBigDecimal("xmsl"));
		itemDynamicObject.set("unitprice", json.getBigDecimal("xmdj"));
		itemDynamicObject.set("taxunitprice", json.getBigDecimal("xmdjhs"));
		itemDynamicObject.set("amount", json.getString("xmje"));
		itemDynamicObject.set("taxamount", json.getBigDecimal("xmjehs"));
		itemDynamicObject.set("tax", json.getString("se"));
		itemDynamicObject.set("taxrate", json.getString("sl"));
		if (!StringUtils.isEmpty(json.getString("zzstsgl"))) {
			itemDynamicObject.set("taxpremark", 1);
			itemDynamicObject.set("zzstsgl", json.getString("zzstsgl"));
		}
		//设置特殊零税率标识
		if("0.00Z1".equals(json.getString("slText"))){
			itemDynamicObject.set("taxpremark", 1);
			itemDynamicObject.set("zerotaxmark", 1);
			itemDynamicObject.set("zzstsgl", "免税");
			itemDynamicObject.set("taxrate", "0");
		}else if("0.00Z2".equals(json.getString("slText"))){
			itemDynamicObject.set("taxpremark", 1);
			itemDynamicObject.set("zerotaxmark", 2);
			itemDynamicObject.set("zzstsgl", "不征税");
			itemDynamicObject.set("taxrate", "0");
		}else if("0.00Z0".equals(json.getString("slText"))){
			itemDynamicObject.set("taxpremark", 1);
			itemDynamicObject.set("zerotaxmark", 0);
			itemDynamicObject.set("zzstsgl", "出口退税");
			itemDynamicObject.set("taxrate", "0");
		}else if("0.00Z3".equals(json.getString("slText"))){
			itemDynamicObject.set("taxpremark", 0);
			itemDynamicObject.set("zerotaxmark", 3);
			itemDynamicObject.set("zzstsgl", "");
			itemDynamicObject.set("taxrate", "0");
		}else {
			itemDynamicObject.set("zzstsgl", "");
			itemDynamicObject.set("taxpremark", 0);
		}
		itemDynamicObject.set("taxflag", "0");
		itemDynamicObject.set("rowtype", json.getString("xmlx"));
		itemDynamicObject.set("simplegoodsname", json.getString("spmc"));
		// 原明细蓝字发票未红冲的金额
		itemDynamicObject.set("itemremainredamount", json.get("itemremainredamount"));
		// 原始数据关联的原发票明细id
		itemDynamicObject.set("originalinvoiceitemid", json.getLongValue("originalinvoiceitemid"));
	}
}
