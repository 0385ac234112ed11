package com.solredex.phone.rest;

import com.solredex.phone.R;

/**
 * A reply whose code is not SUCCESS, or a request that got no usable reply (FAILURE), as the
 * error of an HttpTransformer chain. The data of the reply stays typed.
 */
public class HttpResponse extends RuntimeException {
    /** The code of a successful reply; the backend uses the same. */
    public static final String SUCCESS = "00200";
    /** No usable reply: the request failed in transport or the reply could not be read. */
    public static final String FAILURE = "00000";

    private final String respCode;
    private final Object respObj;

    public HttpResponse(String respCode, Object respObj) {
        // The message takes the code as passed, so a null code reads "response code null" while
        // getRespCode gives FAILURE.
        super("response code " + respCode);
        // A null code becomes FAILURE, so getRespDesc's switch never meets null, which would
        // throw.
        this.respCode = respCode == null ? FAILURE : respCode;
        this.respObj = respObj;
    }

    /**
     * The code is FAILURE; the transport or parse error is kept as the cause for logs.
     */
    public HttpResponse(Throwable cause) {
        this(FAILURE, null);
        initCause(cause);
    }

    public String getRespCode() {
        return respCode;
    }

    public Object getRespObj() {
        return respObj;
    }

    /**
     * The string resource that tells the user what the code means; codes without one of their
     * own get the generic failure text.
     */
    public int getRespDesc() {
        // Codes are compared as strings, so leading zeros matter: "00202" is not "202".
        switch (respCode) {
            case "00202":
                return R.string.resp_code_00202_desc;
            case "00203":
                return R.string.resp_code_00203_desc;
            case "00210":
                return R.string.resp_code_00210_desc;
            case "00401":
                return R.string.resp_code_00401_desc;
            case "00404":
                return R.string.resp_code_00404_desc;
            case "00502":
                return R.string.resp_code_00502_desc;
            case "02301":
                return R.string.resp_code_02301_desc;
            case "02302":
                return R.string.resp_code_02302_desc;
            case "02508":
                return R.string.resp_code_02508_desc;
            case "02520":
                return R.string.resp_code_02520_desc;
            case "04521":
                return R.string.resp_code_04521_desc;
            default:
                return R.string.resp_code_00000_desc;
        }
    }
}
