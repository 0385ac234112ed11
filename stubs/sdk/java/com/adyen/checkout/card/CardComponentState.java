// Stand-in for the Adyen Checkout Android SDK (billing): the card form's state after each change.
package com.adyen.checkout.card;

import com.adyen.checkout.base.PaymentComponentData;

public class CardComponentState {
    private final PaymentComponentData data;
    private final boolean valid;

    CardComponentState(PaymentComponentData data, boolean valid) {
        this.data = data;
        this.valid = valid;
    }

    public PaymentComponentData getData() {
        return data;
    }

    public boolean isValid() {
        return valid;
    }
}
