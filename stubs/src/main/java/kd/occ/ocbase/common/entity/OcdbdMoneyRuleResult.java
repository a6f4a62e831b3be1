// Replaces the shared base library: a money rule, the share of an order that rebates may cover.
package kd.occ.ocbase.common.entity;

import java.math.BigDecimal;

public class OcdbdMoneyRuleResult {

    private String enable;
    private BigDecimal amountRate;
    private BigDecimal amount;

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public BigDecimal getAmountRate() {
        return amountRate;
    }

    public void setAmountRate(BigDecimal amountRate) {
        this.amountRate = amountRate;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }
}
