/*
 * Holds the one amount read from the reply; it stays null until set.
 */
package com.solredex.phone.model;

import java.math.BigDecimal;

/**
 * Reply of accept-marketing-action.
 */
public class MarketingResult {
    private BigDecimal amount; // the new balance

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }
}
