/*
 * Gathers static helpers that pick between newer and older Android APIs by SDK level, so callers
 * need no version checks of their own. They cover the device name, a readable name for an app
 * standby bucket, Do Not Disturb policy access, fragment reordering, and showing over the lock
 * screen or turning the screen on.
 */
package com.solredex.phone.compatibility;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.fragment.app.FragmentTransaction;

/**
 * Calls whose form depends on the Android version.
 */
public class Compatibility {

    /** The name the user gave the device, else its maker and model. */
    public static String getDeviceName(Context context) {
        String name = null;
        // Settings.Global.DEVICE_NAME is available from Android 7.1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        }
        // Used on older versions and whenever the name is unset or empty, giving maker and model
        // joined by a space.
        if (name == null || name.isEmpty()) {
            name = Build.MANUFACTURER + " " + Build.MODEL;
        }
        return name;
    }

    public static String getAppStandbyBucketNameFromValue(int bucket) {
        switch (bucket) {
            case UsageStatsManager.STANDBY_BUCKET_ACTIVE:
                return "STANDBY_BUCKET_ACTIVE";
            case UsageStatsManager.STANDBY_BUCKET_WORKING_SET:
                return "STANDBY_BUCKET_WORKING_SET";
            case UsageStatsManager.STANDBY_BUCKET_FREQUENT:
                return "STANDBY_BUCKET_FREQUENT";
            case UsageStatsManager.STANDBY_BUCKET_RARE:
                return "STANDBY_BUCKET_RARE";
            case UsageStatsManager.STANDBY_BUCKET_RESTRICTED:
                return "STANDBY_BUCKET_RESTRICTED";
            default:
                // Unknown values keep their number; for example, 99 gives "STANDBY_BUCKET_99".
                return "STANDBY_BUCKET_" + bucket;
        }
    }

    public static boolean isDoNotDisturbSettingsAccessGranted(Context context) {
        // Below Android 6.0 there is no notification policy access to ask for, so it counts as
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return nm.isNotificationPolicyAccessGranted();
    }

    public static void setFragmentTransactionReorderingAllowed(FragmentTransaction transaction, boolean allowed) {
        // Passes the flag straight through; no version split is needed here.
        transaction.setReorderingAllowed(allowed);
    }

    public static void setShowWhenLocked(Activity activity, boolean enable) {
        // From Android 8.1 the Activity methods are used; older versions add or clear the window
        // flag instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setShowWhenLocked(enable);
        } else if (enable) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
    }

    public static void setTurnScreenOn(Activity activity, boolean enable) {
        // Same split as setShowWhenLocked, with FLAG_TURN_SCREEN_ON on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setTurnScreenOn(enable);
        } else if (enable) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }
}
