/*
 * Checks whether a property key is declared on a form model's bill header or on one named entry
 * type. An entry key the model lacks gives false, because the lookup result is null-checked.
 */
package kd.occ.ocbsoc.business.helper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Looks fields up in the metadata of a form's bill.
 */
public class MetaDataHelper {

	private MetaDataHelper() {
	}

	// 分录是否存在该字段
	public static boolean isExistField(IDataModel model, String entryKey, String field) {
		DynamicObjectType entryType = model.getDataEntityType().getEntryTypes().get(entryKey);
		return entryType != null && entryType.getProperties().contains(field);
	}

	// 单据头是否存在该字段
	public static boolean isExistField(IDataModel model, String field) {
		return model.getDataEntityType().getProperties().contains(field);
	}
}
