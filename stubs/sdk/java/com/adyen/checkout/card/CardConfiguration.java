// Stand-in for the Adyen Checkout Android SDK (billing): how the card form is set up. The stand-in
// encrypts nothing, so it needs neither the public key nor the environment.
package com.adyen.checkout.card;

import android.content.Context;

import com.adyen.checkout.core.api.Environment;

public class CardConfiguration {
    final boolean holderNameRequired;

    private CardConfiguration(boolean holderNameRequired) {
        this.holderNameRequired = holderNameRequired;
    }

    public static class Builder {
        private boolean mHolderNameRequired;

        public Builder(Context context, String publicKey) {
        }

        public Builder setEnvironment(Environment environment) {
            return this;
        }

        public Builder setHolderNameRequire(boolean holderNameRequired) {
            mHolderNameRequired = holderNameRequired;
            return this;
        }

        public CardConfiguration build() {
            return new CardConfiguration(mHolderNameRequired);
        }
    }
}
