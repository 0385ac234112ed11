/*
 * Top-level request bean pairing an action string with a body. Each part is read and written
 * through its own getter and setter.
 */
package com.solredex.phone.model.ws;

public class WSRequest {
    private String action;
    private WSBody body;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public WSBody getBody() {
        return body;
    }

    public void setBody(WSBody body) {
        this.body = body;
    }

}
