/*
 * Binds the shared sale order calculations to a live form. Every accessor goes to the view's data
 * model, with "itementry" as the rows and "recentryentity" as the receipt entries.
 * calByChange(PropertyChangedArgs) handles field-change events: it decides whether the changed
 * field is a row field or a header field and runs the parent's calculation between model.beginInit
 * and endInit. When that calculation returns true, it recomputes the header totals and refreshes
 * rows and sum fields in the view. The String overload does the same for one known field and row,
 * but refreshes only the sum fields.
 */
package kd.occ.ocbsoc.business.algorithm;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.occ.ocbsoc.business.helper.BillViewHelper;
import kd.occ.ocbsoc.business.helper.MetaDataHelper;

public class SaleOrderAlgorithmForForm extends SaleOrderAlgorithm {

	private IFormView view;
	/**
	 * The model is taken from the view once, in the constructor, and every read and write uses it.
	 */
	private IDataModel model;

	// 构造函数，view是“OCBSOC行业销售订单”的表单视图
	public SaleOrderAlgorithmForForm(IFormView view) {
		this.view = view;
		this.model = view.getModel();
		initPrecision(); // 获取精度
	}

	// 计算实际含税单价
	@Override
	protected void calBillActualTaxPrice(int index) {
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

	public void calByChange(PropertyChangedArgs e) {
		// 计算
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();

		// Row fields are checked first, so a name found in itementry is handled as a row change.
		if (MetaDataHelper.isExistField(model, "itementry", propName)) {
			// Each row in the change set is calculated and refreshed on its own.
			for (int i = 0; i < valueSet.length; i++) {
				// 当前变化的分录索引
				int rowIndex = valueSet[i].getRowIndex();

				// The calculation's writes are made between beginInit and endInit, and the view is
				// refreshed explicitly only after endInit.
				model.beginInit();
				// 执行计算
				boolean hasCal = calByEntryChange(propName, rowIndex);
				model.endInit();
				if (hasCal) {
					// 单据头字段合计
					this.calTotalFields();
					// Only the changed row is refreshed; its sum-field list is the only one that
					// also includes sumactualtaxamount.
					BillViewHelper.updateViewRow(view, rowIndex, "itementry");

					BillViewHelper.updateView(view, "sumitemamount", "sumdiscountamount", "sumreceivableamount",
							"sumrecamount", "sumunrecamount", "sumtaxamount", "sumamount", "sumtax",
							"sumlocaltaxamount", "sumlocalamount", "sumlocaltax", "sumactualtaxamount");
				}
			}
		} else if (MetaDataHelper.isExistField(model, propName)) {
			// The header calculation runs once per entry in the change set, and the row index is
			// not read.
			for (int i = 0; i < valueSet.length; i++) {
				model.beginInit();
				// 执行计算
				boolean hasCal = calByChange(propName);
				model.endInit();
				if (hasCal) {
					int entrySize = this.getEntrySize();
					// Every row is refreshed, because the header calculation is not tied to one
					// row.
					for (int j = 0; j < entrySize; j++) {
						BillViewHelper.updateViewRow(view, j, "itementry");
					}

					// 单据头字段合计
					this.calTotalFields();
					BillViewHelper.updateView(view, "sumitemamount", "sumdiscountamount", "sumreceivableamount",
							"sumrecamount", "sumunrecamount", "sumtaxamount", "sumamount", "sumtax",
							"sumlocaltaxamount", "sumlocalamount", "sumlocaltax");
				}
			}
		}
	}

	/**
	 * For callers that already know the field and row; no entry row is refreshed in the view, only
	 * the header sum fields.
	 */
	public void calByChange(String propName, int rowIndex) {
		if (MetaDataHelper.isExistField(model, "itementry", propName)) {
			model.beginInit();
			// 执行计算
			boolean hasCal = calByEntryChange(propName, rowIndex);
			model.endInit();
			if (hasCal) {
				// 单据头字段合计
				this.calTotalFields();

				BillViewHelper.updateView(view, "sumitemamount", "sumdiscountamount", "sumreceivableamount",
						"sumrecamount", "sumunrecamount", "sumtaxamount", "sumamount", "sumtax", "sumlocaltaxamount",
						"sumlocalamount", "sumlocaltax");
			}
		} else if (MetaDataHelper.isExistField(model, propName)) {
			model.beginInit();
			// 执行计算
			boolean hasCal = calByChange(propName);
			model.endInit();
			if (hasCal) {
				// 单据头字段合计
				this.calTotalFields();

				BillViewHelper.updateView(view, "sumitemamount", "sumdiscountamount", "sumreceivableamount",
						"sumrecamount", "sumunrecamount", "sumtaxamount", "sumamount", "sumtax", "sumlocaltaxamount",
						"sumlocalamount", "sumlocaltax");
			}
		}
	}

	@Override
	protected void setValue(String propName, Object value) {
		this.model.setValue(propName, value);

	}

	@Override
	protected void setValue(String propName, Object value, int index) {
		this.model.setValue(propName, value, index);
	}

	@Override
	protected Object getValue(String propName) {
		return this.model.getValue(propName);
	}

	@Override
	protected Object getValue(String propName, int index) {
		return this.model.getValue(propName, index);
	}

	@Override
	protected int getEntrySize() {
		return model.getEntryRowCount("itementry");
	}

	@Override
	protected DynamicObjectCollection getEntryDynColl() {
		return model.getEntryEntity("itementry");
	}

	@Override
	protected DynamicObject getRowInfo(int index) {
		return model.getEntryRowEntity("itementry", index);
	}

	@Override
	protected DynamicObjectCollection getRecEntryDynColl() {
		return model.getEntryEntity("recentryentity");
	}
}
