package com.solredex.phone.model;

/**
 * 在线支付订单: the order made by create-online-po-reference and what its gateway needs.
 */
public class OnlinePO {
    private String reference; // order reference
    /**
     * Kept as a two-digit string, so "01" and "1" are different values.
     */
    private String type; // 01 PayPal, 02 Payssion, 03 Adyen, 04 Stripe
    private String obj; // gateway page URL or method data
    private String data; // Adyen payment method JSON

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getObj() {
        return obj;
    }

    public void setObj(String obj) {
        this.obj = obj;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
