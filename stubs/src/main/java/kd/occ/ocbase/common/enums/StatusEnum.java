// Replaces the shared base library: bill status.
package kd.occ.ocbase.common.enums;

public enum StatusEnum {
    DRAFT("A"), SUBMIT("B"), AUDIT("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
