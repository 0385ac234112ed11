package com.solredex.phone.utils;

import android.os.Handler;
import android.os.Looper;

import com.solredex.phone.LinphoneManager;

import org.linphone.core.Core;
import org.linphone.core.Factory;

public class LinphoneUtils {
    /**
     * Bound to the main looper, so posted runnables run on the UI thread whatever thread posts
     * them.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    /**
     * Debug mode writes the core's log to logcat under the app's name. It runs before
     * LinphoneContext is published, so it uses nothing but the factory.
     */
    public static void configureLoggingService(boolean isDebugEnabled, String appName) {
        Factory.instance().setDebugMode(isDebugEnabled, appName);
    }

    public static void dispatchOnUIThreadAfter(Runnable r, long delay) {
        sHandler.postDelayed(r, delay);
    }

    public static void removeFromUIThreadDispatcher(Runnable r) {
        // Removes only pending posts of this same Runnable instance; one already running is
        // unaffected.
        sHandler.removeCallbacks(r);
    }

    public static void reloadVideoDevices() {
        Core core = LinphoneManager.getCore();
        // Does nothing when there is no core yet or any longer.
        if (core != null) core.reloadVideoDevices();
    }
}
