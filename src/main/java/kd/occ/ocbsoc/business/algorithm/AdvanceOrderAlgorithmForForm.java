/*
 * Recalculates the line amounts of an advance order on a form, overriding the parent's per-row
 * formulas for actual tax price, discount, amount and tax amount, and its header totals. The
 * quantity used throughout is the approved quantity "approveqty". Reads and writes go through the
 * form-model accessors of SaleOrderAlgorithmForForm, so each override edits the row at the given
 * index. The formulas feed on each other's stored results: calAmountAndTax subtracts
 * discountamount, calBillActualTaxPrice reads discountamount and taxamount, and the tax-inclusive
 * branch of calAmount reads taxamount and tax. The actual tax amount is left uncomputed.
 */
package kd.occ.ocbsoc.business.algorithm;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.form.IFormView;
import kd.occ.ocbase.common.constants.BigDecimalConstants;

public class AdvanceOrderAlgorithmForForm extends SaleOrderAlgorithmForForm {

	public AdvanceOrderAlgorithmForForm(IFormView view) {
		super(view);
	}

	// 实际含税单价
	@Override
	protected void calBillActualTaxPrice(int index) {
		// 如果折扣额为零，则取含税单价
		BigDecimal discountAmount = (BigDecimal) getNullToZero("discountamount", index);
		// compareTo is used rather than equals, so a discount stored as 0.00 still counts as zero
		// whatever its scale.
		if (BigDecimal.ZERO.compareTo(discountAmount) == 0) {
			BigDecimal taxPrice = (BigDecimal) getNullToZero("taxprice", index);
			setValue("actualtaxprice", taxPrice, index);
		} else {
			// 否则，根据含税金额/数量，获取实际含税单价
			BigDecimal amountAndTax = (BigDecimal) getNullToZero("taxamount", index);
			BigDecimal qty = (BigDecimal) getNullToZero("approveqty", index);
			// If either the tax amount or the quantity is zero, the price is set to zero instead
			// of dividing.
			if ((BigDecimal.ZERO.compareTo(amountAndTax) != 0) && (BigDecimal.ZERO.compareTo(qty) != 0)) {
				// Both values are checked for zero first, so this division cannot fail. The result
				// keeps 10 decimals, rounded half-up. Example: 100 / 3 = 33.3333333333.
				BigDecimal taxPrice = amountAndTax.divide(qty, 10, RoundingMode.HALF_UP);
				setValue("actualtaxprice", taxPrice, index);
			} else {
				setValue("actualtaxprice", BigDecimal.ZERO, index);
			}
		}
	}

	// 预订单不计算实际含税金额
	@Override
	protected void calSaleOrderActualTaxAmount(int index) {

	}

	// 合计税额和总金额
	@Override
	public void calTotalFields() {
		// Each header total is the sum of the entry field with the matching name across all rows,
		// for example sumtax from tax. Only these six header fields are written here.
		setValue("sumtaxamount", sumEntryFiled("taxamount"));
		setValue("sumamount", sumEntryFiled("amount"));
		setValue("sumtax", sumEntryFiled("tax"));
		setValue("sumlocaltaxamount", sumEntryFiled("localtaxamount"));
		setValue("sumlocalamount", sumEntryFiled("localamount"));
		setValue("sumlocaltax", sumEntryFiled("localtax"));
	}

	// 计算折扣额
	@Override
	protected void calDiscountAmount(int index) {
		BigDecimal qty = (BigDecimal) getNullToZero("approveqty", index);
		BigDecimal discountRate = (BigDecimal) getNullToZero("pricediscount", index);
		BigDecimal discountAmount = BigDecimal.ZERO;
		if (hasTax()) {
			// With tax-inclusive pricing, pricediscount is a per-unit discount: qty 3 and discount
			// 1.235 give 3.705, which rounds to 3.71 at amount precision 2.
			discountAmount = qty.multiply(discountRate).setScale(getAmountPrecision(), RoundingMode.HALF_UP);
		} else {
			BigDecimal taxRate = (BigDecimal) getNullToZero("taxrate", index);
			// taxrate is a percentage, divided at its own scale plus 2, so 13.125 becomes 0.13125.
			taxRate = taxRate.divide(BigDecimalConstants.ONEHUNDRED, taxRate.scale() + 2, RoundingMode.HALF_UP);
			// Without tax-inclusive pricing, the per-unit discount is grossed up by the tax rate:
			// qty 2, discount 10 and taxrate 13 give 2 × 10 × 1.13 = 22.60.
			discountAmount = qty.multiply(discountRate).multiply(BigDecimal.ONE.add(taxRate))
					.setScale(getAmountPrecision(), RoundingMode.HALF_UP);
		}
		setValue("discountamount", discountAmount, index);
	}

	// 计算折后金额
	@Override
	protected void calAmount(int index) {
		if (hasTax()) {
			// 折后金额=含税金额-税额
			BigDecimal taxAmount = (BigDecimal) getNullToZero("taxamount", index);
			BigDecimal tax = (BigDecimal) getNullToZero("tax", index);
			// There is no rounding here, so the result keeps the scale of the inputs. Example: 113
			// − 13 = 100.
			BigDecimal amount = taxAmount.subtract(tax);
			setValue("amount", amount, index);
		} else {
			// 折后金额=数量*折后单价
			BigDecimal price = (BigDecimal) getNullToZero("price", index);
			BigDecimal qty = (BigDecimal) getNullToZero("approveqty", index);
			BigDecimal amount = BigDecimal.ZERO;
			BigDecimal discountRate = (BigDecimal) getNullToZero("pricediscount", index);
			// Example: qty 2, price 50 and discount 5 give 2 × (50 − 5) = 90, rounded to amount
			// precision.
			amount = qty.multiply(price.subtract(discountRate)).setScale(getAmountPrecision(), RoundingMode.HALF_UP);
			setValue("amount", amount, index);
		}
	}

	// 计算含税金额
	@Override
	protected void calAmountAndTax(int index) {
		if (hasTax()) {
			// 含税金额=标准含税价金额-折扣额
			BigDecimal priceAndTax = (BigDecimal) getNullToZero("taxprice", index);
			BigDecimal qty = (BigDecimal) getNullToZero("approveqty", index);
			BigDecimal discountAmount = (BigDecimal) getNullToZero("discountamount", index);
			// The error tip is checked against the gross amount before discount, while the row
			// stores the net amount. Example: qty 2, taxprice 50 and discount 5 give a tip value
			// of 100 and a stored value of 95.
			BigDecimal taxAmount = qty.multiply(priceAndTax).setScale(getAmountPrecision(), RoundingMode.HALF_UP);
			BigDecimal discountTaxAmount = taxAmount.subtract(discountAmount);
			setTaxAmountErrorTip(taxAmount);
			setValue("taxamount", discountTaxAmount, index);
		} else {
			BigDecimal amount = (BigDecimal) getNullToZero("amount", index);
			BigDecimal tax = (BigDecimal) getNullToZero("tax", index);
			// The sum is not rounded; the tip and the stored taxamount both use it.
			BigDecimal taxAmount = amount.add(tax);
			setTaxAmountErrorTip(taxAmount);
			setValue("taxamount", taxAmount, index);
		}
	}

}
