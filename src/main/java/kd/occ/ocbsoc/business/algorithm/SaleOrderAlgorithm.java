/*
 * Computes sale order line amounts and header totals from quantity, price, discount, tax rate,
 * rebate discount and exchange rate. Subclasses supply storage through the abstract get and set
 * accessors and the actual-tax-amount hook. Callers enter through calByEntryChange for one line
 * field, calByChange for a header field, or calByQty directly, then call calTotalFields to re-sum,
 * because no line method writes the totals. The istax flag selects one of two formula chains. The
 * precisions and the tax-amount tip are instance state, so the tip reflects the last line
 * calculated.
 */
package kd.occ.ocbsoc.business.algorithm;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.occ.ocbase.common.constants.BigDecimalConstants;

/**
 * Line and total calculation of a sale order. Subclasses decide where values are read and written
 * (a form model or a bill package); every formula here goes through those accessors. Line formulas
 * take their quantity from qty, and amounts are rounded half-up to the settlement
 * currency's precision, 2 when the bill has no currency.
 */
public abstract class SaleOrderAlgorithm {

	// 金额字段可容纳的整数位数
	private static final int AMOUNT_INTEGER_DIGITS = 13;

	/**
	 * Used for every amount. It stays 2 until initPrecision reads the settlement currency, and
	 * within this class only calByChange("settlecurrencyid") calls initPrecision.
	 */
	private int amountPrecision = 2;
	/**
	 * Used only by calPrice to round price and taxprice.
	 */
	private int pricePrecision = 2;
	/**
	 * Null means the last checked amount fit. Each calAmountAndTax call overwrites it, so after a
	 * loop over lines it describes only the last line.
	 */
	private String taxAmountErrorTip;

	/**
	 * Overloads without an index address header fields; those with an index address the itementry
	 * row at that position.
	 */
	protected abstract void setValue(String propName, Object value);

	protected abstract void setValue(String propName, Object value, int index);

	protected abstract Object getValue(String propName);

	protected abstract Object getValue(String propName, int index);

	protected abstract int getEntrySize();

	protected abstract DynamicObjectCollection getEntryDynColl();

	protected abstract DynamicObject getRowInfo(int index);

	protected abstract DynamicObjectCollection getRecEntryDynColl();

	// 实际含税金额
	protected abstract void calSaleOrderActualTaxAmount(int index);

	// 获取精度
	protected void initPrecision() {
		// A null currency falls back to 2 for both precisions. A currency with precision 0 rounds
		// amounts to whole units, e.g. 31.65 becomes 32.
		DynamicObject currency = (DynamicObject) getValue("settlecurrencyid");
		amountPrecision = currency == null ? 2 : currency.getInt("amtprecision");
		pricePrecision = currency == null ? 2 : currency.getInt("priceprecision");
	}

	protected int getAmountPrecision() {
		return amountPrecision;
	}

	protected Object getNullToZero(String propName, int index) {
		// Lets every formula treat an unset field as zero; the value comes back uncast, so callers
		// cast it to BigDecimal.
		Object value = getValue(propName, index);
		return value == null ? BigDecimal.ZERO : value;
	}

	// 分录字段合计
	protected BigDecimal sumEntryFiled(String propName) {
		BigDecimal sum = BigDecimal.ZERO;
		// Sums every itementry row without rounding and counts unset cells as zero, e.g. 1110 and
		// an unset row give 1110.
		for (int i = 0, size = getEntrySize(); i < size; i++) {
			sum = sum.add((BigDecimal) getNullToZero(propName, i));
		}
		return sum;
	}

	// 单价是否含税
	protected boolean hasTax() {
		// Only Boolean.TRUE selects the tax-inclusive formulas; null or false selects the
		// tax-exclusive ones.
		return Boolean.TRUE.equals(getValue("istax"));
	}

	// 汇率，为空或为0时取1
	private BigDecimal getExchangeRate() {
		BigDecimal rate = (BigDecimal) getValue("exchangerate");
		// compareTo is used rather than equals, so 0, 0.00 and null all give 1; with rate 0 a
		// taxamount of 400.80 stays 400.80 in local currency.
		return rate == null || rate.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : rate;
	}

	// Kept for the caller to show when an amount has more integer digits than an amount field holds.
	protected void setTaxAmountErrorTip(BigDecimal amount) {
		// Integer digits are precision minus scale: 10000000000000.00 has 16 − 2 = 14 and sets the
		// tip, while 9999999999999.00 has 13 and clears it.
		boolean tooLong = amount.precision() - amount.scale() > AMOUNT_INTEGER_DIGITS;
		taxAmountErrorTip = tooLong ? "含税金额超出金额字段的长度，请修改数量或单价" : null;
	}

	public String getTaxAmountErrorTip() {
		return taxAmountErrorTip;
	}

	// 计算折扣额
	protected void calDiscountAmount(int index) {
		BigDecimal qty = (BigDecimal) getNullToZero("qty", index);
		BigDecimal discountRate = (BigDecimal) getNullToZero("pricediscount", index);
		BigDecimal discountAmount;
		// pricediscount is a per-unit discount. Tax-inclusive, it is multiplied by qty as is (10 ×
		// 1 = 10). Tax-exclusive, it is grossed up by the tax rate so discountamount is always
		// tax-inclusive (4 × 10 × 1.13 = 45.20).
		if (hasTax()) {
			discountAmount = qty.multiply(discountRate).setScale(getAmountPrecision(), RoundingMode.HALF_UP);
		} else {
			BigDecimal taxRate = (BigDecimal) getNullToZero("taxrate", index);
			// The rate is divided at two more decimal places than it has, so 13 becomes exactly
			// 0.13.
			taxRate = taxRate.divide(BigDecimalConstants.ONEHUNDRED, taxRate.scale() + 2, RoundingMode.HALF_UP);
			discountAmount = qty.multiply(discountRate).multiply(BigDecimal.ONE.add(taxRate))
					.setScale(getAmountPrecision(), RoundingMode.HALF_UP);
		}
		setValue("discountamount", discountAmount, index);
	}

	// 计算折后金额
	protected void calAmount(int index) {
		BigDecimal amount;
		// Tax-inclusive, amount is derived from taxamount and tax, so both must already be
		// current. Tax-exclusive, it comes straight from price, e.g. 4 × (100 − 10) = 360.
		if (hasTax()) {
			// 折后金额=含税金额-税额
			BigDecimal taxAmount = (BigDecimal) getNullToZero("taxamount", index);
			BigDecimal tax = (BigDecimal) getNullToZero("tax", index);
			amount = taxAmount.subtract(tax);
		} else {
			// 折后金额=数量*(单价-单位折扣)
			BigDecimal price = (BigDecimal) getNullToZero("price", index);
			BigDecimal qty = (BigDecimal) getNullToZero("qty", index);
			BigDecimal discountRate = (BigDecimal) getNullToZero("pricediscount", index);
			amount = qty.multiply(price.subtract(discountRate)).setScale(getAmountPrecision(), RoundingMode.HALF_UP);
		}
		setValue("amount", amount, index);
	}

	// 计算含税金额，扣减分摊到本行的收款折扣
	protected void calAmountAndTax(int index) {
		// recdiscount is subtracted in both branches, so the stored taxamount is net of the spread
		// rebate; calTotalFields adds the recdiscounts back to get the receivable.
		BigDecimal recDiscount = (BigDecimal) getNullToZero("recdiscount", index);
		if (hasTax()) {
			// 含税金额=标准含税价金额-折扣额-收款折扣
			BigDecimal priceAndTax = (BigDecimal) getNullToZero("taxprice", index);
			BigDecimal qty = (BigDecimal) getNullToZero("qty", index);
			BigDecimal discountAmount = (BigDecimal) getNullToZero("discountamount", index);
			// The tip is checked on the gross qty × taxprice before discounts; e.g. 10 × 113 =
			// 1130, less discount 10 and recdiscount 10, stores 1110.
			BigDecimal taxAmount = qty.multiply(priceAndTax).setScale(getAmountPrecision(), RoundingMode.HALF_UP);
			setTaxAmountErrorTip(taxAmount);
			setValue("taxamount", taxAmount.subtract(discountAmount).subtract(recDiscount), index);
		} else {
			// 含税金额=折后金额+税额-收款折扣
			BigDecimal amount = (BigDecimal) getNullToZero("amount", index);
			BigDecimal tax = (BigDecimal) getNullToZero("tax", index);
			// No rounding here, since amount and tax already carry the amount precision: 360 +
			// 46.80 − 6 = 400.80.
			BigDecimal taxAmount = amount.add(tax);
			setTaxAmountErrorTip(taxAmount);
			setValue("taxamount", taxAmount.subtract(recDiscount), index);
		}
	}

	// 计算税额
	protected void calTax(int index) {
		BigDecimal taxRate = (BigDecimal) getNullToZero("taxrate", index);
		BigDecimal tax;
		if (hasTax()) {
			// 税额=含税金额*税率/(100+税率)
			BigDecimal taxAmount = (BigDecimal) getNullToZero("taxamount", index);
			// Extracts the tax contained in the inclusive total: 1110 × 13 / 113 = 127.70 after
			// half-up rounding.
			tax = taxAmount.multiply(taxRate).divide(BigDecimalConstants.ONEHUNDRED.add(taxRate),
					getAmountPrecision(), RoundingMode.HALF_UP);
		} else {
			// 税额=折后金额*税率/100
			BigDecimal amount = (BigDecimal) getNullToZero("amount", index);
			// E.g. 360 × 13 / 100 = 46.80.
			tax = amount.multiply(taxRate).divide(BigDecimalConstants.ONEHUNDRED, getAmountPrecision(), RoundingMode.HALF_UP);
		}
		setValue("tax", tax, index);
	}

	// 单价与含税单价互算：含税时由含税单价算单价，否则由单价算含税单价
	protected void calPrice(int index) {
		BigDecimal taxRate = (BigDecimal) getNullToZero("taxrate", index);
		// Division by 100 always terminates, so no scale is needed: 13 gives a rate of 1.13.
		BigDecimal rate = BigDecimal.ONE.add(taxRate.divide(BigDecimalConstants.ONEHUNDRED));
		// Tax-inclusive mode derives price from taxprice (113 / 1.13 = 100.00); tax-exclusive mode
		// derives taxprice from price (100 × 1.13 = 113.00). Both are rounded at the price
		// precision.
		if (hasTax()) {
			BigDecimal taxPrice = (BigDecimal) getNullToZero("taxprice", index);
			setValue("price", taxPrice.divide(rate, pricePrecision, RoundingMode.HALF_UP), index);
		} else {
			BigDecimal price = (BigDecimal) getNullToZero("price", index);
			setValue("taxprice", price.multiply(rate).setScale(pricePrecision, RoundingMode.HALF_UP), index);
		}
	}

	// 实际含税单价
	protected void calBillActualTaxPrice(int index) {
		// 如果折扣额为零，则取含税单价
		BigDecimal discountAmount = (BigDecimal) getNullToZero("discountamount", index);
		// Only discountamount decides the case, so a line that has just a recdiscount still takes
		// taxprice as its actual price.
		if (BigDecimal.ZERO.compareTo(discountAmount) == 0) {
			setValue("actualtaxprice", getNullToZero("taxprice", index), index);
		} else {
			// 否则，根据含税金额/数量，获取实际含税单价
			BigDecimal amountAndTax = (BigDecimal) getNullToZero("taxamount", index);
			BigDecimal qty = (BigDecimal) getNullToZero("qty", index);
			// A zero taxamount or zero qty gives 0 instead of dividing, e.g. qty 2 at 5 with
			// discount 10 leaves taxamount 0; otherwise 1110 / 10 = 111 at 10 decimals.
			if ((BigDecimal.ZERO.compareTo(amountAndTax) != 0) && (BigDecimal.ZERO.compareTo(qty) != 0)) {
				setValue("actualtaxprice", amountAndTax.divide(qty, 10, RoundingMode.HALF_UP), index);
			} else {
				setValue("actualtaxprice", BigDecimal.ZERO, index);
			}
		}
	}

	// 计算标准价税金额和本位币标准价税金额
	protected void calSaleOrderStandardAmount(int index) {
		BigDecimal qty = (BigDecimal) getNullToZero("qty", index);
		BigDecimal standardPrice = (BigDecimal) getNullToZero("standardprice", index);
		BigDecimal standardAmount = qty.multiply(standardPrice).setScale(getAmountPrecision(), RoundingMode.HALF_UP);
		setValue("standardamount", standardAmount, index);
		// The local figure multiplies the already rounded standard amount by the rate, e.g. 1200 ×
		// 2 = 2400.
		setValue("localstandardamount", standardAmount.multiply(getExchangeRate()).setScale(getAmountPrecision(), RoundingMode.HALF_UP),
				index);
	}

	public void calStandardAmount(int index) {
		// calByEntryChange reaches the standard amounts through this public wrapper for approveqty
		// and standardprice.
		calSaleOrderStandardAmount(index);
	}

	// 基本单位数量与数量之比，数量为0时取1
	private static BigDecimal getBaseQtyRate(BigDecimal baseQty, BigDecimal qty) {
		// A zero qty yields 1, so the base quantity follows the quantity one to one; otherwise
		// e.g. 20 / 10 = 2 at 10 decimals.
		return BigDecimal.ZERO.compareTo(qty) == 0 ? BigDecimal.ONE : baseQty.divide(qty, 10, RoundingMode.HALF_UP);
	}

	// 按审批数量同步数量和基本单位数量
	public void calQtysByApproveQty(int index) {
		// The rate is taken from the old approvebaseqty and qty before either is overwritten;
		// reordering would compute it from replaced values. E.g. 20 / 10 = 2 with approveqty 6
		// gives approvebaseqty 12 and qty 6.
		BigDecimal rate = getBaseQtyRate((BigDecimal) getNullToZero("approvebaseqty", index),
				(BigDecimal) getNullToZero("qty", index));
		BigDecimal approveQty = (BigDecimal) getNullToZero("approveqty", index);
		setValue("approvebaseqty", approveQty.multiply(rate), index);
		setValue("qty", approveQty, index);
	}

	// 按计划行数量计算计划行基本单位数量，换算率取所属订单行
	public void calQtysBySubQty(DynamicObject planRow) {
		// The plan row's parent is its order line, read directly rather than through the
		// accessors; a rate of 12 / 6 = 2 turns sub_qty 3 into sub_baseqty 6.
		DynamicObject entry = (DynamicObject) planRow.getParent();
		BigDecimal rate = getBaseQtyRate(entry.getBigDecimal("approvebaseqty"), entry.getBigDecimal("qty"));
		planRow.set("sub_baseqty", planRow.getBigDecimal("sub_qty").multiply(rate));
	}

	// 按数量计算整行
	public void calByQty(int index) {
		// The discount comes first because the tax-inclusive chain reads discountamount.
		calDiscountAmount(index);
		// Each step writes the field the next one reads: inclusive runs taxamount, tax, amount;
		// exclusive runs amount, tax, taxamount. Swapping steps would read stale values.
		if (hasTax()) {
			calAmountAndTax(index);
			calTax(index);
			calAmount(index);
		} else {
			calAmount(index);
			calTax(index);
			calAmountAndTax(index);
		}
		// The actual price and the subclass's actual tax amount both need the final taxamount.
		calBillActualTaxPrice(index);
		calSaleOrderActualTaxAmount(index);

		BigDecimal qty = (BigDecimal) getNullToZero("qty", index);
		BigDecimal itemPrice = (BigDecimal) getNullToZero("itemprice", index);
		// itemamount ignores discounts: it is just qty × itemprice.
		setValue("itemamount", qty.multiply(itemPrice).setScale(getAmountPrecision(), RoundingMode.HALF_UP), index);
		// 本位币金额
		BigDecimal rate = getExchangeRate();
		setValue("localtaxamount", ((BigDecimal) getNullToZero("taxamount", index)).multiply(rate)
				.setScale(getAmountPrecision(), RoundingMode.HALF_UP), index);
		setValue("localamount", ((BigDecimal) getNullToZero("amount", index)).multiply(rate)
				.setScale(getAmountPrecision(), RoundingMode.HALF_UP), index);
		setValue("localtax", ((BigDecimal) getNullToZero("tax", index)).multiply(rate)
				.setScale(getAmountPrecision(), RoundingMode.HALF_UP), index);
	}

	// 分录字段变化时计算，返回是否计算
	public boolean calByEntryChange(String propName, int index) {
		// Unknown fields return false and leave the row untouched. Price fields run calPrice first
		// so price and taxprice agree before the chain. approveqty syncs qty first and then
		// refreshes the qty-dependent standard amounts. closetaxamount only reaches the subclass
		// hook.
		switch (propName) {
			case "qty":
			case "pricediscount":
			case "recdiscount":
				calByQty(index);
				return true;
			case "taxprice":
			case "price":
			case "taxrate":
				calPrice(index);
				calByQty(index);
				return true;
			case "approveqty":
				calQtysByApproveQty(index);
				calByQty(index);
				calStandardAmount(index);
				return true;
			case "standardprice":
				calStandardAmount(index);
				return true;
			case "closetaxamount":
				calSaleOrderActualTaxAmount(index);
				return true;
			default:
				return false;
		}
	}

	// 单据头字段变化时计算所有行，返回是否计算
	protected boolean calByChange(String propName) {
		// Only settlecurrencyid rereads the precision before recomputing. istax and exchangerate
		// recompute every row with the current precision. Any other field returns false without
		// touching rows, and totals are never re-summed here.
		switch (propName) {
			case "settlecurrencyid":
				initPrecision();
				break;
			case "istax":
			case "exchangerate":
				break;
			default:
				return false;
		}
		for (int i = 0, size = getEntrySize(); i < size; i++) {
			calByQty(i);
		}
		return true;
	}

	// 单据头合计
	public void calTotalFields() {
		setValue("sumitemamount", sumEntryFiled("itemamount"));
		setValue("sumdiscountamount", sumEntryFiled("discountamount"));
		setValue("sumtaxamount", sumEntryFiled("taxamount"));
		setValue("sumamount", sumEntryFiled("amount"));
		setValue("sumtax", sumEntryFiled("tax"));
		setValue("sumlocaltaxamount", sumEntryFiled("localtaxamount"));
		setValue("sumlocalamount", sumEntryFiled("localamount"));
		setValue("sumlocaltax", sumEntryFiled("localtax"));
		setValue("sumactualtaxamount", sumEntryFiled("actualtaxamount"));
		// 应收金额为收款折扣前的含税金额
		BigDecimal sumReceivableAmount = sumEntryFiled("taxamount").add(sumEntryFiled("recdiscount"));
		BigDecimal sumRecAmount = sumRecEntryUsedAmount();
		setValue("sumreceivableamount", sumReceivableAmount);
		setValue("sumrecamount", sumRecAmount);
		setValue("sumunrecamount", sumReceivableAmount.subtract(sumRecAmount));
	}

	// 收款记录已使用金额合计
	public BigDecimal sumRecEntryUsedAmount() {
		BigDecimal sum = BigDecimal.ZERO;
		// A null rec collection counts as zero.
		DynamicObjectCollection recEntrys = getRecEntryDynColl();
		if (recEntrys != null) {
			for (DynamicObject recEntry : recEntrys) {
				sum = sum.add(recEntry.getBigDecimal("usedamount"));
			}
		}
		return sum;
	}
}
