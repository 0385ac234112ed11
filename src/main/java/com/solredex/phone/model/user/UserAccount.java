/*
 * Holds a balance and a list of bundles. Both getters replace a null field with zero or an empty
 * list and store it, so repeated calls return the same object.
 */
package com.solredex.phone.model.user;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class UserAccount {
    private BigDecimal balance;
    private List<UserBundle> bundle;

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public BigDecimal getBalance() {
        if (balance == null) {
            balance = new BigDecimal(0);
        }
        return balance;
    }

    /**
     * Rounds half down at the given scale, so 1.125 at scale 2 gives "1.12" and 1.126 gives
     * "1.13".
     */
    public String getBalance(int scale) {
        if (balance == null) {
            balance = new BigDecimal(0);
        }
        return balance.setScale(scale, BigDecimal.ROUND_HALF_DOWN).toString();
    }

    public List<UserBundle> getBundle() {
        if (bundle == null) {
            bundle = new ArrayList<>();
        }
        return bundle;
    }

    public void setBundle(List<UserBundle> bundle) {
        this.bundle = bundle;
    }

}
