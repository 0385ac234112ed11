package com.solredex.phone.topup.gateway;

/**
 * Stripe checkout: the order's checkout page comes as "key_method_data"; the rest is as PayPal's.
 */
public class StripeActivity extends PaypalActivity {

    @Override
    protected String getGatewayUrl() {
        // The checkout address arrives as method data instead of key_url.
        return getIntent().getStringExtra("key_method_data");
    }
}
