/*
 * Carries one change to the user: a balance, a bundle and a number, any of which may be absent.
 * Unlike UserAccount and UserInfo, these getters give no defaults, so each can return null and
 * callers must check.
 */
package com.solredex.phone.model.user;

import java.math.BigDecimal;

public class UserUpdate {

    private BigDecimal balance;

    private UserBundle bundle;

    private UserDID did;

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public UserBundle getBundle() {
        return bundle;
    }

    public void setBundle(UserBundle bundle) {
        this.bundle = bundle;
    }

    public UserDID getDid() {
        return did;
    }

    public void setDid(UserDID did) {
        this.did = did;
    }
}
