// Replaces the shared base library: when a bill's money is taken, on submit or on audit.
package kd.occ.ocbase.common.enums.occba;

public enum ControlTimeEnum {
    SUBMIT("1"), AUDIT("2");

    private final String value;

    ControlTimeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
