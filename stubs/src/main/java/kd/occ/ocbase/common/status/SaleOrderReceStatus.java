// Replaces the shared base library: a sale order's pay status.
package kd.occ.ocbase.common.status;

public enum SaleOrderReceStatus {
    NO_RECE("0"), ALREADY_RECE("1");

    private final String flagStr;

    SaleOrderReceStatus(String flagStr) {
        this.flagStr = flagStr;
    }

    public String getFlagStr() {
        return flagStr;
    }
}
