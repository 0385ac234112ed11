// Stand-in for the Adyen Checkout Android SDK (billing; not served for AndroidX): names the
// environment a card configuration is meant for. The stand-in reaches no Adyen server.
package com.adyen.checkout.core.api;

public final class Environment {
    public static final Environment EUROPE = new Environment();

    private Environment() {
    }
}
