/*
 * Holds one pushed top-up notice: the mobile number, the amount added and the resulting balance.
 */
package com.solredex.phone.model;

import java.math.BigDecimal;

/**
 * 充值通知bean: pushed when a top-up completes.
 */
public class TopupNotification {
    private String mobile;
    /**
     * NotificationsManager fills this through Gson, which matches JSON keys to field names, so
     * renaming this field would leave it null.
     */
    private BigDecimal topup_amount; // 充值金额
    private BigDecimal balance; // 账户余额

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public BigDecimal getTopup_amount() {
        return topup_amount;
    }

    public void setTopup_amount(BigDecimal topup_amount) {
        this.topup_amount = topup_amount;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }
}
