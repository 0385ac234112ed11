package com.solredex.phone.topup.gateway;

/**
 * Payssion checkout: the order's page at the gateway ("key_url"), handled as PayPal's is.
 */
public class PayssionActivity extends PaypalActivity {
}
