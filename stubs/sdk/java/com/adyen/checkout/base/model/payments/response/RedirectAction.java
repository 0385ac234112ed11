// Stand-in for the Adyen Checkout Android SDK (billing): an action that sends the shopper to a
// page ("url") which later returns to the app.
package com.adyen.checkout.base.model.payments.response;

public class RedirectAction extends Action {
    public static final Serializer<RedirectAction> SERIALIZER = json -> {
        RedirectAction action = new RedirectAction();
        action.read(json);
        action.url = json.optString("url");
        return action;
    };

    private String url;

    public String getUrl() {
        return url;
    }
}
