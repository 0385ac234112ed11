package com.solredex.phone.service;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.solredex.phone.LinphoneContext;
import com.solredex.phone.notifications.MarketingNotificationActivity;
import com.solredex.phone.utils.SharedPreferencesUtils;

import java.util.Map;

/**
 * The app's push client (Firebase Cloud Messaging): a pushed marketing offer becomes the notice
 * that opens MarketingNotificationActivity, and each new token is kept for login and create-user
 * to send as g_fcm_token.
 */
public class PushMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // the offer's data is keyed as MarketingNotificationActivity's extras are
        Map<String, String> data = remoteMessage.getData();
        // A key missing from the push data is passed on as null.
        LinphoneContext.instance().getNotificationManager().displayMarketingNotification(
                data.get(MarketingNotificationActivity.KEY_TITLE),
                data.get(MarketingNotificationActivity.KEY_DETAIL),
                data.get(MarketingNotificationActivity.KEY_TYPE),
                data.get(MarketingNotificationActivity.KEY_AMOUNT));
    }

    @Override
    public void onNewToken(String token) {
        // Replaces the older token, so login and create-user always send the latest one.
        SharedPreferencesUtils.setFCMToken(getApplicationContext(), token);
    }
}
