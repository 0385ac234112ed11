package com.solredex.phone.service;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.solredex.phone.LinphoneContext;
import com.solredex.phone.LinphonePreferences;

import org.linphone.core.tools.Log;

/**
 * Keeps the VoIP side alive: it brings up LinphoneContext and its core before it counts as ready,
 * follows the app's live activities, and runs in the foreground when the user asked for the
 * service notification.
 */
public final class LinphoneService extends Service {
    /**
     * Set only after the context and its core are up, so isReady means usable.
     */
    private static LinphoneService sInstance;

    private final ActivityMonitor mActivityMonitor = new ActivityMonitor();

    public static boolean isReady() {
        return sInstance != null;
    }

    public static LinphoneService instance() {
        if (sInstance != null) return sInstance;
        throw new RuntimeException("LinphoneService not instantiated yet");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ((Application) getApplicationContext()).registerActivityLifecycleCallbacks(mActivityMonitor);
        // An existing LinphoneContext is kept; only a missing one is created and started.
        if (!LinphoneContext.isReady()) {
            new LinphoneContext(getApplicationContext());
            LinphoneContext.instance().start(false);
        }
        // Published after the core started; ServiceWaitThread polls for this.
        sInstance = this;
        Log.i("[Service] Ready");
        if (LinphonePreferences.instance().getServiceNotificationVisibility()) {
            LinphoneContext.instance().getNotificationManager().startForeground();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system recreates the service after killing it. A restart delivers a null intent,
        // which is not read here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i("[Service] Destroying");
        ((Application) getApplicationContext()).unregisterActivityLifecycleCallbacks(mActivityMonitor);
        // Cleared before the context is destroyed, so isReady turns false first.
        sInstance = null;
        LinphoneContext.instance().destroy();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service is only started.
        return null;
    }

    public ActivityMonitor getActivityMonitor() {
        return mActivityMonitor;
    }

    /** The service draws no call overlay (video preview bubble), so there is none to remove. */
    public void destroyOverlay() {}
}
