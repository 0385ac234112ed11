/*
 * Bean for one user in a body's list, holding a mobile string and a string named ncc.
 */
package com.solredex.phone.model.ws;

public class WSUser{
    private String mobile;
    private String ncc;

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getNcc() {
        return ncc;
    }

    public void setNcc(String ncc) {
        this.ncc = ncc;
    }
}
