/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging), which no registry serves:
 * only the members this app calls. Delivering a push is Firebase's part; a run or test plays it by
 * running the app's service and handing it a RemoteMessage. See the README's list of stand-ins.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The Android service that Firebase hands each push and each new registration token to. */
public class FirebaseMessagingService extends Service {
    /** A push for this app has arrived. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /** Firebase has given this install a new token, which the app's backend sends pushes to. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
