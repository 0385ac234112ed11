/*
 * Holds one account transaction with time, type code and amount; time and type have only getters
 * here, and a missing amount reads as zero.
 */
package com.solredex.phone.model;

import java.math.BigDecimal;

/**
 * 交易
 */
public class Transaction {
    private long time;
    private int type; // 交易类型
    private BigDecimal amount; //金额

    public BigDecimal getAmount() {
        if(amount == null) {
            amount = new BigDecimal(0);
        }
        return amount;
    }

    public String getAmountStr(){
        // Two places, ties toward zero: 2.345 gives "2.34".
        return getAmount().setScale(2, BigDecimal.ROUND_HALF_DOWN).toString();
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public long getTime() {
        return time;
    }

    public int getType() {
        return type;
    }
}
