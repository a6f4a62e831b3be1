// Replaces the shared base library: how an account record moves a rebate balance.
package kd.occ.ocbase.common.enums;

public enum AccountUpdateTypeEnum {
    amountOccupy("amountOccupy"), amountRelease("amountRelease"), useAmount("useAmount"),
    useAmountRelease("useAmountRelease"), billClose("billClose"), billUnClose("billUnClose");

    private final String value;

    AccountUpdateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
