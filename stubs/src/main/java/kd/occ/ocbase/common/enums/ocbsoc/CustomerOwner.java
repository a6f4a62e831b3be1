// Replaces the shared base library: who owns a return order's customer.
package kd.occ.ocbase.common.enums.ocbsoc;

public enum CustomerOwner {
    ENTERPRISE("1"), CHANNEL("2");

    private final String value;

    CustomerOwner(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
