/*
 * Holds a pushed message's code and its untyped data; NotificationsManager turns that data into a
 * typed notice by round-tripping it through Gson.
 */
package com.solredex.phone.model.ws;

/**
 * A message pushed over the WebSocket.
 */
public class WSResponse {
    private String respCode;
    private Object respObj;

    public String getRespCode() {
        return respCode;
    }

    public void setRespCode(String respCode) {
        this.respCode = respCode;
    }

    public Object getRespObj() {
        return respObj;
    }

    public void setRespObj(Object respObj) {
        this.respObj = respObj;
    }
}
