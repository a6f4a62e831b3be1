// Replaces the shared base library: sale order status.
package kd.occ.ocbase.common.status;

public enum SaleOrderStatus {
    DRAFT("A");

    private final String value;

    SaleOrderStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
