// Replaces the shared base library: the rebate pool an account belongs to.
package kd.occ.ocbase.common.enums;

public enum AccountPoolTypeEnum {
    CHANNEL("1"), BRANDS("2");

    private final String value;

    AccountPoolTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
