/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no registry serves: a plain VoIP engine
 * with only the members this app calls. See the README's list of stand-ins.
 */
package org.linphone.core;

import android.content.Context;

/** Entry point of the SDK: creates the core, holds the logging service and the dial plans. */
public final class Factory {
    private static Factory sInstance;

    private final LoggingService mLoggingService = new LoggingService();
    private boolean mDebugMode;
    private String mDebugTag = "Linphone";

    private Factory() {}

    public static synchronized Factory instance() {
        if (sInstance == null) sInstance = new Factory();
        return sInstance;
    }

    /** A core that keeps its accounts in configPath (null: in memory only). */
    public Core createCore(String configPath, String factoryConfigPath, Context context) {
        // Ignores factoryConfigPath and context, unlike the SDK, which reads default settings from
        // that file.
        return new Core(configPath);
    }

    public LoggingService getLoggingService() {
        return mLoggingService;
    }

    /** With debug mode on, tools.Log also writes to logcat under the given tag. */
    public void setDebugMode(boolean enable, String tag) {
        mDebugMode = enable;
        if (tag != null) mDebugTag = tag;
    }

    public boolean isDebugMode() {
        return mDebugMode;
    }

    public String getDebugTag() {
        return mDebugTag;
    }

    public DialPlan[] getDialPlans() {
        return DialPlan.all();
    }
}
