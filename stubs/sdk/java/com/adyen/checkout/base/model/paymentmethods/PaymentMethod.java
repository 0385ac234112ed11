// Stand-in for the Adyen Checkout Android SDK (billing): a payment method as the backend
// describes it, e.g. {"type":"scheme","name":"Credit Card"}.
package com.adyen.checkout.base.model.paymentmethods;

import com.adyen.checkout.core.model.ModelObject;

import org.json.JSONObject;

public class PaymentMethod extends ModelObject {
    public static final Serializer<PaymentMethod> SERIALIZER = json -> {
        PaymentMethod paymentMethod = new PaymentMethod();
        paymentMethod.type = json.optString("type");
        paymentMethod.name = json.optString("name");
        return paymentMethod;
    };

    private String type;
    private String name;
}
