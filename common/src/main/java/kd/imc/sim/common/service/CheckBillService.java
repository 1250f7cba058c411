/*
 * Validates a BillVo through checks that each return the same service, so callers can chain them,
 * as in new CheckBillService(bill).checkBillNO().checkInvoiceType(). The first rule that fails
 * throws MsgException with an API error code and a message naming the bill number. The order of
 * the chain therefore decides which error is reported. The service holds only the bill passed to
 * the constructor.
 */
package kd.imc.sim.common.service;

import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.InvoiceUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据基本信息校验，不通过时抛出 MsgException
 */
public class CheckBillService {

	private final BillVo bill;

	public CheckBillService(BillVo bill) {
		this.bill = bill;
	}

	/**
	 * 单据编号必填，不超过50位的数字、字母、下划线或中划线
	 */
	public CheckBillService checkBillNO() {
		if (StringUtils.isBlank(bill.getBillNo())) {
			throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), "单据编号未传入");
		}
		// Blank numbers are rejected above, so the pattern only sees non-blank text. For example,
		// "B-001_x" passes, "B 001" fails on the space, and a 51-character number fails on length.
		if (bill.getBillNo().length() > 50 || !bill.getBillNo().matches("^[0-9a-zA-Z_\\-]+$")) {
			throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
					String.format("单据编号[%s]不合法，只能为不超过50位的数字、字母、下划线或中划线", bill.getBillNo()));
		}
		return this;
	}

	public CheckBillService checkInvoiceType() {
		if (InvoiceType.getInvoiceDescription(bill.getInvoiceType()) == null) {
			throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
					String.format("单据编号[%s]发票种类[%s]不正确", bill.getBillNo(), bill.getInvoiceType()));
		}
		return this;
	}

	public CheckBillService checkTotalAmount() {
		if (bill.getTotalAmount() == null) {
			throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
					String.format("单据编号[%s]合计金额未传入", bill.getBillNo()));
		}
		return this;
	}

	/**
	 * 购方为个人（非0）时不能开具专用发票
	 */
	public CheckBillService checkBuyerProperty() {
		if (bill.getBuyerProperty() != 0 && InvoiceUtils.isSpecialInvoice(bill.getInvoiceType())) {
			throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(),
					String.format("单据编号[%s]购方为个人时不能开具专用发票", bill.getBillNo()));
		}
		return this;
	}
}
