// Stand-in for the Adyen Checkout Android SDK (billing): what a payment component has collected.
package com.adyen.checkout.base;

import com.adyen.checkout.base.model.payments.request.CardPaymentMethod;

public class PaymentComponentData {
    private final CardPaymentMethod paymentMethod;

    public PaymentComponentData(CardPaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public CardPaymentMethod getPaymentMethod() {
        return paymentMethod;
    }
}
