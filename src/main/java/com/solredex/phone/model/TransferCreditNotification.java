/*
 * Carries a credit transfer notice: who sent it, the amount moved and the resulting account
 * balance. Unlike the other money holders here, the getters return null for values never set
 * rather than zero.
 */
package com.solredex.phone.model;

import java.math.BigDecimal;

/**
 * 转账通知bean
 */
public class TransferCreditNotification{
    private String transfer_from;
    private BigDecimal transfer_amount; //转账的金额
    private BigDecimal balance; //账户余额

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public BigDecimal getTransfer_amount() {
        return transfer_amount;
    }

    public void setTransfer_amount(BigDecimal transfer_amount) {
        this.transfer_amount = transfer_amount;
    }

    public String getTransfer_from() {
        return transfer_from;
    }

    public void setTransfer_from(String transfer_from) {
        this.transfer_from = transfer_from;
    }
}
