// Replaces the shared base library: the outcome of one account record at the rebate pool.
package kd.occ.ocbase.common.entity;

public class ServiceResult {

    private final boolean success;
    private final long billId;
    private final String errorMsg;

    public ServiceResult(boolean success, long billId, String errorMsg) {
        this.success = success;
        this.billId = billId;
        this.errorMsg = errorMsg;
    }

    public boolean isSuccess() {
        return success;
    }

    public long getBillId() {
        return billId;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
