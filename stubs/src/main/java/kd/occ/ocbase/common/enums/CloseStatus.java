// Replaces the shared base library: close status, written as "B" (closed) and "A" (normal).
package kd.occ.ocbase.common.enums;

public enum CloseStatus {
    CLOSED("B"), NORMAL("A");

    private final String value;

    CloseStatus(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
