package com.solredex.phone.utils;

import android.content.Context;

public class PushNotificationUtils {

    /**
     * Whether a push service can wake the app. The app ships no push client (no Firebase
     * messaging service, so no FCM token is ever stored): pushes are not available.
     */
    public static boolean isAvailable(Context context) {
        return false;
    }
}
