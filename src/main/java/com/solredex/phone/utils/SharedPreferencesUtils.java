/*
 * Wraps one private SharedPreferences file with typed getters and setters. Every write uses apply,
 * so the in-memory value changes at once while the write to disk is queued.
 */
package com.solredex.phone.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App settings kept in one SharedPreferences file: first launch, the FCM token, the default call
 * country, the verification attempts per number and free boolean flags.
 */
public class SharedPreferencesUtils {
    private static final String FILE_NAME = "solredex_prefs";
    private static final String KEY_FIRST_LAUNCH = "first_launch";
    private static final String KEY_FCM_TOKEN = "fcm_token";
    private static final String KEY_DEFAULT_CALL_COUNTRY = "default_call_country";
    private static final String KEY_VERIFY_TIMES = "verify_times_";
    // 与 CreateAccountActivity 选择赠送国家时的缺省值一致
    private static final String DEFAULT_CALL_COUNTRY = "KE";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isFirstLaunch(Context context) {
        // Defaults to true, so a fresh install counts as a first launch until
        // firstLaunchSuccessful stores false.
        return prefs(context).getBoolean(KEY_FIRST_LAUNCH, true);
    }

    public static void firstLaunchSuccessful(Context context) {
        prefs(context).edit().putBoolean(KEY_FIRST_LAUNCH, false).apply();
    }

    public static void setFCMToken(Context context, String token) {
        prefs(context).edit().putString(KEY_FCM_TOKEN, token).apply();
    }

    public static String getFCMToken(Context context) {
        // Returns an empty string until a token has been stored through setFCMToken.
        return prefs(context).getString(KEY_FCM_TOKEN, "");
    }

    public static void setDefaultCallCountry(Context context, String iso) {
        prefs(context).edit().putString(KEY_DEFAULT_CALL_COUNTRY, iso).apply();
    }

    public static String getDefaultCallCountry(Context context) {
        return prefs(context).getString(KEY_DEFAULT_CALL_COUNTRY, DEFAULT_CALL_COUNTRY);
    }

    public static int getVerifyTimes(Context context, String key) {
        // Each number gets its own suffixed key, so key 254712345678 reads
        // verify_times_254712345678; a key never seen counts as 0.
        return prefs(context).getInt(KEY_VERIFY_TIMES + key, 0);
    }

    public static void addVerifyTimes(Context context, String key) {
        // Reads the current count and writes it back plus one, so three calls starting from zero
        // leave 3.
        prefs(context).edit().putInt(KEY_VERIFY_TIMES + key, getVerifyTimes(context, key) + 1).apply();
    }

    public static void clearVerifyTimes(Context context, String key) {
        prefs(context).edit().remove(KEY_VERIFY_TIMES + key).apply();
    }

    public static void setBoolValues(Context context, boolean value, String key) {
        // Free keys share the file with the fixed keys above, so a caller's key must not equal one
        // of them.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolValues(Context context, String key) {
        // A missing or deleted key reads as false.
        return prefs(context).getBoolean(key, false);
    }

    public static void delBoolValues(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
