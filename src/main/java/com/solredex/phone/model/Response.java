package com.solredex.phone.model;

/**
 * Envelope of every REST reply: a response code and the typed data.
 */
public class Response<T> {
    private String respCode;
    private String respMsg;
    /**
     * T is erased at runtime, so a parser must be given the full parameterized type to build
     * respObj as T.
     */
    private T respObj;

    public String getRespCode() {
        return respCode;
    }

    public void setRespCode(String respCode) {
        this.respCode = respCode;
    }

    public String getRespMsg() {
        return respMsg;
    }

    public void setRespMsg(String respMsg) {
        this.respMsg = respMsg;
    }

    public T getRespObj() {
        return respObj;
    }

    public void setRespObj(T respObj) {
        this.respObj = respObj;
    }
}
