/*
 * Keeps the app's VoIP settings behind a lazily created singleton. Boolean flags go through
 * getBool and setBool, which return the default or drop the write while no context is set. Because
 * of that, setContext must come before any reads or writes that should persist, and destroy
 * returns the object to that state. Accounts are not stored here but read live from the running
 * core's proxy list through LinphoneManager.getCore, giving zero accounts and null usernames while
 * the core is down.
 */
package com.solredex.phone;

import android.content.Context;
import android.content.SharedPreferences;

import com.solredex.phone.compatibility.Compatibility;

import org.linphone.core.Core;
import org.linphone.core.ProxyConfig;

/**
 * The VoIP settings: the accounts are the core's proxy configs; the flags live in a preferences
 * file once setContext has been called (before that, reads give the defaults). The device name
 * is kept in memory, as the launcher sets it before any context is handed in.
 */
public class LinphonePreferences {
    /**
     * Name of the private SharedPreferences file that every flag shares.
     */
    private static final String FILE_NAME = "linphone_preferences";
    private static LinphonePreferences sInstance;

    private Context mContext;
    private String mDeviceName;

    private LinphonePreferences() {}

    /**
     * synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized LinphonePreferences instance() {
        if (sInstance == null) sInstance = new LinphonePreferences();
        return sInstance;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void destroy() {
        mContext = null;
    }

    private boolean getBool(String key, boolean defaultValue) {
        // Without a context the default comes back; for example, isDeviceRingtoneEnabled gives
        // true and isDebugEnabled gives false.
        if (mContext == null) return defaultValue;
        return mContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }

    private void setBool(String key, boolean value) {
        // Without a context the write is dropped, not kept for later.
        if (mContext == null) return;
        SharedPreferences prefs = mContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // apply() writes to disk in the background, but the next getBool already sees the new
        // value.
        prefs.edit().putBoolean(key, value).apply();
    }

    // ---- accounts ----

    private ProxyConfig getProxyConfig(int n) {
        Core core = LinphoneManager.getCore();
        if (core == null) return null;
        ProxyConfig[] configs = core.getProxyConfigList();
        // Any n outside the list, including negatives, gives null instead of an exception.
        return n >= 0 && n < configs.length ? configs[n] : null;
    }

    public int getAccountCount() {
        Core core = LinphoneManager.getCore();
        return core == null ? 0 : core.getProxyConfigList().length;
    }

    /** The SIP username of account n, null when there is no such account. */
    public String getAccountUsername(int n) {
        ProxyConfig config = getProxyConfig(n);
        // The username part of the account's identity address.
        return config == null ? null : config.getIdentityAddress().getUsername();
    }

    // ---- device ----

    public void setDeviceName(String name) {
        mDeviceName = name;
    }

    public String getDeviceName(Context context) {
        // A name set in memory wins; otherwise the system device name, or maker and model.
        return mDeviceName != null ? mDeviceName : Compatibility.getDeviceName(context);
    }

    // ---- flags ----

    public boolean isDebugEnabled() {
        return getBool("debug", false);
    }

    public boolean useJavaLogger() {
        return getBool("java_logger", false);
    }

    public boolean isPushNotificationEnabled() {
        return getBool("push_notification", false);
    }

    public void setPushNotificationEnabled(boolean enable) {
        setBool("push_notification", enable);
    }

    public boolean isDeviceRingtoneEnabled() {
        // Defaults to true, unlike most flags here, so a fresh install uses the device ringtone.
        return getBool("device_ringtone", true);
    }

    public void enableDeviceRingtone(boolean enable) {
        setBool("device_ringtone", enable);
    }

    public boolean isDNDSettingsPopupEnabled() {
        // Also defaults to true, so the popup shows until it is turned off.
        return getBool("dnd_settings_popup", true);
    }

    public void enableDNDSettingsPopup(boolean enable) {
        setBool("dnd_settings_popup", enable);
    }

    public boolean isDarkModeEnabled() {
        return getBool("dark_mode", false);
    }

    public boolean isVideoEnabled() {
        return getBool("video", false);
    }

    public boolean shouldAutomaticallyAcceptVideoRequests() {
        return getBool("auto_accept_video", false);
    }

    public boolean getServiceNotificationVisibility() {
        return getBool("service_notification", false);
    }

    public void setServiceNotificationVisibility(boolean visible) {
        setBool("service_notification", visible);
    }
}
