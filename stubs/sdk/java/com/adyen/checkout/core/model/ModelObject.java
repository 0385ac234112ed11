// Stand-in for the Adyen Checkout Android SDK (billing): the JSON reader of the checkout models.
package com.adyen.checkout.core.model;

import org.json.JSONObject;

public abstract class ModelObject {

    public interface Serializer<T extends ModelObject> {
        T deserialize(JSONObject json);
    }
}
