/* Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): see FirebaseMessagingService. */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/** A push as it arrives: the key-value data that the sender put in it. */
public class RemoteMessage {
    private final Bundle mBundle;

    public RemoteMessage(Bundle bundle) {
        mBundle = bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        // Copies every key, unlike Firebase, which leaves out its own reserved ones.
        for (String key : mBundle.keySet()) {
            data.put(key, mBundle.getString(key));
        }
        return data;
    }
}
