/*
 * Answers device and package questions whose platform APIs differ by Android version, returning
 * neutral values where an API does not exist. It also shows a one-time battery-optimisation prompt
 * that leads to the system's exemption request.
 */
package com.solredex.phone.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.solredex.phone.R;

public class DeviceUtils {
    // 每次进程只提示一次
    private static boolean sPowerSaverDialogShown;

    /** Android 9+: the user restricted the app's background work. */
    public static boolean isAppUserRestricted(Context context) {
        // isBackgroundRestricted exists only from API 28, so older versions report no restriction.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am.isBackgroundRestricted();
    }

    /** The app's standby bucket (Android 9+), 0 when unknown. */
    public static int getAppStandbyBucket(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return 0;
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        // The platform's bucket constants are all positive, so 0 cannot be mistaken for a real
        // bucket.
        return usm == null ? 0 : usm.getAppStandbyBucket();
    }

    public static int getVersionCode(Context context) {
        try {
            // versionCode is the int form of the version; 0 is returned if the package lookup
            // fails.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Asks, once per run, to exempt the app from battery optimisation when it is not, so the SIP
     * registration keeps incoming calls coming while the screen is off.
     */
    public static void displayPowerSaverWhitelistSettingDilaog(Activity activity) {
        // isIgnoringBatteryOptimizations needs API 23, and the static flag limits the dialog to
        // once per process.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || sPowerSaverDialogShown) return;
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        if (pm.isIgnoringBatteryOptimizations(activity.getPackageName())) return;
        // The flag is set before the dialog is shown, so choosing Later or dismissing it also
        // counts as this run's one prompt.
        sPowerSaverDialogShown = true;
        new MaterialAlertDialogBuilder(activity, R.style.alert_dialog)
                .setTitle(R.string.com_dlg_power_saver_title)
                .setMessage(R.string.com_dlg_power_saver_message)
                .setNegativeButton(R.string.com_dlg_power_saver_btn_later, null)
                .setPositiveButton(R.string.com_dlg_power_saver_btn_settings, (dialog, which) -> {
                    // The package: URI names this app, so the system asks about it directly
                    // instead of opening the full optimisation list.
                    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(intent);
                })
                .show();
    }
}
