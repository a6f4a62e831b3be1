// Replaces the shared base library: reads a return order bill type's parameter.
package kd.occ.ocbase.business.helper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocbase.common.enums.ocbsoc.CustomerOwner;
import kd.occ.ocbase.common.util.BillTypeParameterHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

public class ReturnOrderHelper {

    private ReturnOrderHelper() {
    }

    /** The owner named by the parameter's "customerowner", null when it names none. */
    public static CustomerOwner getCustomerOwner(long billTypeId) {
        String value = DynamicObjectUtils.getString(
                BillTypeParameterHelper.getBillTypeParameter("ocbsoc_returnorder", billTypeId), "customerowner");
        return Arrays.stream(CustomerOwner.values()).filter(o -> o.getValue().equals(value)).findFirst().orElse(null);
    }

    public static Object getReturnOrderBillTypeParameter(long billTypeId, String prop) {
        DynamicObject parameter = BillTypeParameterHelper.getBillTypeParameter("ocbsoc_returnorder", billTypeId);
        return parameter == null ? null : parameter.get(prop);
    }
}
