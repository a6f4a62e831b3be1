/*
 * Runs the shared sale order calculations on an in-memory bill object instead of a form. It
 * implements the parent's accessors over the bill: header fields are read and written on the bill
 * itself, and rows on its "itementry" collection. "recentryentity" is exposed as the receipt entry
 * collection. Rows are addressed by position, and every row accessor except getRowInfo calls
 * get(index) without any check.
 */
package kd.occ.ocbsoc.business.algorithm;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.occ.ocbase.common.util.CommonUtils;

public class SaleOrderAlgorithmForBotp extends SaleOrderAlgorithm {

	/**
	 * The bill is set only by the constructor, and every read and write below goes to it.
	 */
	private DynamicObject bill = null;

	// 构造函数，bill是“行业销售订单”的数据包
	public SaleOrderAlgorithmForBotp(DynamicObject bill) {
		this.bill = bill;
		initPrecision(); // 获取精度
	}

	@Override
	protected void calBillActualTaxPrice(int index) {
		// 如果不是赠品，标准含税单价为0时取含税单价
		boolean ispresent = (Boolean) this.getValue("ispresent", index);
		// For a row that is not a gift, a zero standard price is first replaced by taxprice, so
		// the shared calculation and the standard amount step see that price.
		if (!ispresent) {
			BigDecimal standardprice = (BigDecimal) getNullToZero("standardprice", index);
			if (standardprice.compareTo(BigDecimal.ZERO) == 0) {
				setValue("standardprice", getNullToZero("taxprice", index), index);
			}
		}
		// 执行公共的计算
		super.calBillActualTaxPrice(index);

		// 计算“本位币标准价税金额”
		calSaleOrderStandardAmount(index);
	}

	// 计算实际含税金额
	@Override
	protected void calSaleOrderActualTaxAmount(int index) {
		BigDecimal taxAmount = (BigDecimal) getNullToZero("taxamount", index);
		BigDecimal closeRecDiscount = (BigDecimal) getNullToZero("closetaxamount", index);
		// Example: taxamount 100 and closetaxamount 20 give an actualtaxamount of 80.
		setValue("actualtaxamount", taxAmount.subtract(closeRecDiscount), index);
	}

	@Override
	protected void setValue(String propName, Object value) {
		this.bill.set(propName, value);
	}

	@Override
	protected void setValue(String propName, Object value, int index) {
		// The entry collection is fetched on each call, and the index must lie within its size.
		DynamicObjectCollection entrys = this.bill.getDynamicObjectCollection("itementry");
		entrys.get(index).set(propName, value);

	}

	@Override
	protected Object getValue(String propName) {
		return this.bill.get(propName);
	}

	@Override
	protected Object getValue(String propName, int index) {
		DynamicObjectCollection entrys = this.bill.getDynamicObjectCollection("itementry");
		return entrys.get(index).get(propName);
	}

	@Override
	protected int getEntrySize() {
		DynamicObjectCollection entrys = this.bill.getDynamicObjectCollection("itementry");
		return entrys.size();
	}

	@Override
	protected DynamicObjectCollection getEntryDynColl() {
		return this.bill.getDynamicObjectCollection("itementry");
	}

	@Override
	protected DynamicObject getRowInfo(int index) {
		DynamicObjectCollection entrys = this.bill.getDynamicObjectCollection("itementry");
		// Returns null when CommonUtils.isNull judges the collection null; the other row accessors
		// make no such check.
		if (!CommonUtils.isNull(entrys)) {
			// 获取第index条分录
			return entrys.get(index);
		}
		return null;
	}

	@Override
	protected DynamicObjectCollection getRecEntryDynColl() {
		return this.bill.getDynamicObjectCollection("recentryentity");
	}
}
