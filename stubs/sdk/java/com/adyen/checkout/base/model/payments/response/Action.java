// Stand-in for the Adyen Checkout Android SDK (billing): a further step the backend asks for
// (3-D Secure fingerprint or challenge, redirect), read from its JSON.
package com.adyen.checkout.base.model.payments.response;

import com.adyen.checkout.core.model.ModelObject;

import org.json.JSONObject;

public class Action extends ModelObject {
    public static final Serializer<Action> SERIALIZER = json -> new Action().read(json);

    private String type;
    private String paymentData;

    Action read(JSONObject json) {
        type = json.optString("type");
        paymentData = json.optString("paymentData", null);
        return this;
    }

    public String getPaymentData() {
        return paymentData;
    }
}
