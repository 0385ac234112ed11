// Stand-in for the Adyen Checkout Android SDK (billing): the details an action ends with, to be
// sent to the backend.
package com.adyen.checkout.base;

import org.json.JSONObject;

public class ActionComponentData {
    private final JSONObject details;

    public ActionComponentData(JSONObject details) {
        this.details = details;
    }

    public JSONObject getDetails() {
        return details;
    }
}
