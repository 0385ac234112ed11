/*
 * Builds and posts the app's notifications through the system NotificationManager, on three
 * channels created from Android O: a low-importance service channel, a default missed-calls
 * channel and a high-importance channel for notices and offers. The ongoing service notification
 * is built once and reused each time the service enters the foreground, and mInForeground ensures
 * the foreground is left only after it was entered. Each kind of notice has a fixed id, so a new
 * one replaces the one shown.
 */
package com.solredex.phone.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.solredex.phone.LinphoneManager;
import com.solredex.phone.LinphonePreferences;
import com.solredex.phone.R;
import com.solredex.phone.contacts.ContactsManager;
import com.solredex.phone.contacts.PhoneContact;
import com.solredex.phone.model.TopupNotification;
import com.solredex.phone.model.TransferCreditNotification;
import com.solredex.phone.service.LinphoneService;

import org.linphone.core.Call;
import org.linphone.core.Core;

/**
 * The app's notifications: the foreground-service one, missed calls, credit received, top-up done
 * and marketing offers (which open MarketingNotificationActivity).
 */
public class NotificationsManager {
    private static final String CHANNEL_SERVICE = "service";
    private static final String CHANNEL_MISSED_CALLS = "missed_calls";
    private static final String CHANNEL_NOTICES = "notices";
    /**
     * Posting again with the same id replaces the shown notification, and cancel removes it by id;
     * MARKETING_NOTIF_ID also serves as a PendingIntent request code.
     */
    private static final int SERVICE_NOTIF_ID = 1;
    private static final int MISSED_CALLS_NOTIF_ID = 2;
    private static final int TRANSFER_NOTIF_ID = 3;
    private static final int TOPUP_NOTIF_ID = 4;
    private static final int MARKETING_NOTIF_ID = 5;

    private final Context mContext;
    private final NotificationManager mNM;
    private final Notification mServiceNotification;
    private boolean mInForeground;

    public NotificationsManager(Context context) {
        mContext = context;
        mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; on earlier versions NotificationCompat ignores the
        // channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(CHANNEL_SERVICE, R.string.notif_channel_service, NotificationManager.IMPORTANCE_LOW);
            createChannel(CHANNEL_MISSED_CALLS, R.string.notif_channel_missed_calls, NotificationManager.IMPORTANCE_DEFAULT);
            createChannel(CHANNEL_NOTICES, R.string.notif_channel_notices, NotificationManager.IMPORTANCE_HIGH);
        }
        mServiceNotification = builder(CHANNEL_SERVICE, R.drawable.ic_notif_service)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.notif_service_text))
                .setContentIntent(openApp())
                .setOngoing(true)
                .build();
    }

    private void createChannel(String id, int name, int importance) {
        mNM.createNotificationChannel(new NotificationChannel(id, mContext.getString(name), importance));
    }

    private NotificationCompat.Builder builder(String channel, int icon) {
        return new NotificationCompat.Builder(mContext, channel).setSmallIcon(icon);
    }

    /** Opens the app from its launcher, which leads to the Call tab and its history. */
    private PendingIntent openApp() {
        Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        // With request code 0 and FLAG_UPDATE_CURRENT, every notification that opens the app
        // shares one PendingIntent, which is updated in place.
        return PendingIntent.getActivity(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Call notices come from LinphoneContext's core listener: nothing to add to the core here. */
    public void onCoreReady() {}

    public void destroy() {
        // Only the service notification is cancelled; missed-call and notice notifications stay.
        mNM.cancel(SERVICE_NOTIF_ID);
        mInForeground = false;
    }

    // ---- foreground service ----

    public void startForeground() {
        // Without a ready service nothing is promoted, so the flag stays false and a later call
        // can try again.
        if (!LinphoneService.isReady()) return;
        LinphoneService.instance().startForeground(SERVICE_NOTIF_ID, mServiceNotification);
        mInForeground = true;
    }

    /** Leaves the foreground unless the user asked to keep the service notification. */
    public void removeForegroundServiceNotificationIfPossible() {
        // Returns early if the service never entered the foreground or the preference keeps the
        // notification; the flag is cleared even when the service is gone.
        if (!mInForeground || LinphonePreferences.instance().getServiceNotificationVisibility()) return;
        if (LinphoneService.isReady()) LinphoneService.instance().stopForeground(true);
        mInForeground = false;
    }

    // ---- calls ----

    public void displayMissedCallNotification(Call call) {
        // For example "+005555254712345678" becomes "005555254712345678", then "254712345678" once
        // the app-user prefix is stripped.
        String username = call.getRemoteAddress().getUsername().replace("+", "");
        // App users' SIP usernames are "005555" + their number
        String number = username.startsWith("005555") ? username.substring(6) : username;
        PhoneContact contact = ContactsManager.getInstance() == null
                ? null : ContactsManager.getInstance().findContactFromPhoneNumber(number);
        String caller = contact != null && contact.getFullName() != null ? contact.getFullName() : "+" + number;

        Core core = LinphoneManager.getCore();
        // Uses the core's missed-call count, at least 1 since this call is itself missed, and 1
        // when there is no core; above 1 the text shows the count instead of the caller.
        int missed = core == null ? 1 : Math.max(1, core.getMissedCallsCount());
        String text = missed > 1
                ? mContext.getString(R.string.notif_missed_calls, missed)
                : mContext.getString(R.string.notif_missed_call_from, caller);
        // The fixed id makes a new missed call replace the earlier notification rather than stack;
        // auto-cancel removes it when tapped.
        mNM.notify(MISSED_CALLS_NOTIF_ID, builder(CHANNEL_MISSED_CALLS, R.drawable.ic_notif_missed_call)
                .setContentTitle(mContext.getString(R.string.notif_missed_call_title))
                .setContentText(text)
                .setContentIntent(openApp())
                .setAutoCancel(true)
                .build());
    }

    // ---- pushed notices (the WebSocket's respObj) ----

    private static <T> T parse(Object respObj, Class<T> type) {
        // Writing the untyped object back to JSON and reading it as the target class turns
        // whatever Gson built into the typed bean; missing keys leave fields null.
        Gson gson = new Gson();
        return gson.fromJson(gson.toJson(respObj), type);
    }

    public void displayTransferInNotification(Object respObj) {
        TransferCreditNotification notice = parse(respObj, TransferCreditNotification.class);
        String text = mContext.getString(R.string.notif_transfer_in_text,
                notice.getTransfer_amount(), notice.getTransfer_from(), notice.getBalance());
        notifyNotice(TRANSFER_NOTIF_ID, R.string.notif_transfer_in_title, text);
    }

    public void displayTopupNotification(Object respObj) {
        TopupNotification notice = parse(respObj, TopupNotification.class);
        String text = mContext.getString(R.string.notif_topup_text, notice.getTopup_amount(), notice.getBalance());
        notifyNotice(TOPUP_NOTIF_ID, R.string.notif_topup_title, text);
    }

    // ---- marketing offers ----

    /** An offer that opens MarketingNotificationActivity, where it is accepted or declined. */
    public void displayMarketingNotification(String title, String detail, String type, String amount) {
        // The activity is launched from a notification, outside any activity, so it needs
        // FLAG_ACTIVITY_NEW_TASK.
        Intent intent = new Intent(mContext, MarketingNotificationActivity.class)
                .putExtra(MarketingNotificationActivity.KEY_TITLE, title)
                .putExtra(MarketingNotificationActivity.KEY_DETAIL, detail)
                .putExtra(MarketingNotificationActivity.KEY_TYPE, type)
                .putExtra(MarketingNotificationActivity.KEY_AMOUNT, amount)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Its own request code keeps this PendingIntent apart from the launcher one;
        // FLAG_UPDATE_CURRENT swaps in this offer's extras.
        PendingIntent pi = PendingIntent.getActivity(mContext, MARKETING_NOTIF_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Also set as the full-screen intent, so the system may open the offer directly; without
        // auto-cancel it stays until dismissMarketingNotification.
        mNM.notify(MARKETING_NOTIF_ID, builder(CHANNEL_NOTICES, R.drawable.ic_notif_balance)
                .setContentTitle(title)
                .setContentText(detail)
                .setContentIntent(pi)
                .setFullScreenIntent(pi, true)
                .build());
    }

    public void dismissMarketingNotification() {
        mNM.cancel(MARKETING_NOTIF_ID);
    }

    /**
     * Shared by the transfer and top-up notices; separate ids keep them from replacing each other,
     * and tapping opens the app and clears it.
     */
    private void notifyNotice(int id, int title, String text) {
        mNM.notify(id, builder(CHANNEL_NOTICES, R.drawable.ic_notif_balance)
                .setContentTitle(mContext.getString(title))
                .setContentText(text)
                .setContentIntent(openApp())
                .setAutoCancel(true)
                .build());
    }
}
