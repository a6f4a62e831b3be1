// Replaces the shared base library: the outcome of a rebate receipt check.
package kd.occ.ocbase.common.enums;

public enum RecCheckStatusEnum {
    PAYMENT, NOPAYMENT
}
