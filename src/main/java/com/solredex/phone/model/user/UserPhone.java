/*
 * Holds the id, server address and pin for the user's phone line. isEmpty reports whether any of
 * the three is missing.
 */
package com.solredex.phone.model.user;

import com.solredex.phone.utils.StringUtils;

public class UserPhone {
    private String id;
    private String svrIP;
    private String pin;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSvrIP() {
        return svrIP;
    }

    public void setSvrIP(String svrIP) {
        this.svrIP = svrIP;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    /**
     * True when any one of the three fields fails StringUtils.isEmptyOrNull. It is false only when
     * pin, svrIP and id are all filled.
     */
    public boolean isEmpty() {
        return StringUtils.isEmptyOrNull(pin)
                || StringUtils.isEmptyOrNull(svrIP)
                || StringUtils.isEmptyOrNull(id);
    }
}
