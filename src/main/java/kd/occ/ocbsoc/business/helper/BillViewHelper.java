package kd.occ.ocbsoc.business.helper;

import kd.bos.form.IFormView;

/**
 * Asks a form view to redraw fields or entry rows after values were set during initialization.
 */
public class BillViewHelper {

	private BillViewHelper() {
	}

	// 刷新分录行
	public static void updateViewRow(IFormView view, int row, String entryKey) {
		view.updateView(entryKey, row);
	}

	// 刷新字段
	public static void updateView(IFormView view, String... keys) {
		for (String key : keys) {
			view.updateView(key);
		}
	}
}
