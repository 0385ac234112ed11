/*
 * Pairs a phone number with the FeeRate found for it, as the result of a rate lookup for that one
 * number.
 */
package com.solredex.phone.model;

/**
 * 查询单个号码费率的对象
 */
public class InfoFeeRate {
    private String mobile;
    private FeeRate feeRate;

    public FeeRate getFeeRate() {
        return feeRate;
    }

    public void setFeeRate(FeeRate feeRate) {
        this.feeRate = feeRate;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

}
