/*
 * Mutable bean for a request body: a method string, an options object and a list of users. The
 * conferee setter stores the given list reference itself, so later changes to the caller's list
 * show through.
 */
package com.solredex.phone.model.ws;

import java.util.List;

public class WSBody{
    private String method;
    private WSOptions option;
    private List<WSUser> conferees;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public WSOptions getOptions() {
        return option;
    }

    public void setOptions(WSOptions option) {
        this.option = option;
    }

    public List<WSUser> getConferee() {
        return conferees;
    }

    public void setConferee(List<WSUser> conferees) {
       this.conferees = conferees;
    }
}
