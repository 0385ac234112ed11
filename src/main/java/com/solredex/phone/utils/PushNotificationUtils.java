package com.solredex.phone.utils;

import android.content.Context;

public class PushNotificationUtils {

    /**
     * Whether a push service can wake the app. The app ships its push client, the Firebase
     * messaging service service/PushMessagingService, which stores the FCM token.
     */
    public static boolean isAvailable(Context context) {
        // The context is not consulted; the answer is always true.
        return true;
    }
}
