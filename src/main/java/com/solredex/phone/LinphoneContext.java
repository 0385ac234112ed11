/*
 * Wraps the Linphone core for the app as a single instance. The constructor wires preferences,
 * logging and the manager objects and publishes itself, start launches the core with a listener
 * and sets up contacts, and destroy tears these down in turn. The core listener turns call state
 * changes into screens and notifications: incoming calls open the incoming-call screen, connected
 * calls open the conversation screen, and missed calls post a notification. Two listener lists let
 * other code hear when the core reaches the On state and when user info changes, with
 * updateUserInfo firing the latter.
 */
package com.solredex.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.Log;

import com.solredex.phone.call.CallConversationActivity;
import com.solredex.phone.call.CallIncomingActivity;
import com.solredex.phone.compatibility.Compatibility;
import com.solredex.phone.contacts.ContactsManager;
import com.solredex.phone.model.user.UserInfoUpdatedListener;
import com.solredex.phone.notifications.NotificationsManager;
import com.solredex.phone.service.LinphoneService;
import com.solredex.phone.utils.DeviceUtils;
import com.solredex.phone.utils.LinphoneUtils;
import com.solredex.phone.utils.PushNotificationUtils;

import java.util.ArrayList;

import org.linphone.core.Call;
import org.linphone.core.ConfiguringState;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Factory;
import org.linphone.core.GlobalState;
import org.linphone.core.LoggingServiceListener;
import org.linphone.mediastream.Version;

public class LinphoneContext {
    /**
     * Set in the constructor and cleared in destroy. isReady and instance both read it, and
     * instance throws rather than return null.
     */
    private static LinphoneContext sInstance;

    private Context mContext;
    private final LinphoneManager mLinphoneManager;
    private final NotificationsManager mNotificationManager;
    private ContactsManager mContactsManager;
    private final ArrayList<UserInfoUpdatedListener>mUserInfoListeners;
    private final ArrayList<CoreStartedListener>mCoreStartedListeners;

    public interface CoreStartedListener{
        void onCoreStarted();
    }

    /**
     * Handed to the core through startLibLinphone in start and removed from the core in destroy.
     */
    private final CoreListenerStub mListener = new CoreListenerStub() {
        @Override
        public void onGlobalStateChanged(Core core, GlobalState state, String message) {
            org.linphone.core.tools.Log.i("[Context] Global state is [", state,"]");
            // Listeners run in the order they were added. One that adds or removes a listener from
            // inside onCoreStarted makes the for-each over the ArrayList throw
            // ConcurrentModificationException.
            if(state == GlobalState.On){
                org.linphone.core.tools.Log.i("[Context] listeners size is:", mCoreStartedListeners.size());
                for(CoreStartedListener item : mCoreStartedListeners){
                    item.onCoreStarted();
                    org.linphone.core.tools.Log.i("[Context] listener class is: ", item.getClass().toString());
                }
            }
        }

        @Override
        public void onConfiguringStatus(Core core, ConfiguringState state, String message) {
            org.linphone.core.tools.Log.i("[Context] Configuring state is [", state, "]");
            // Once remote configuration succeeds, the stored push setting is read and written back
            // unchanged through the preference setter.
            if (state == ConfiguringState.Successful) {
                boolean pushNotificationEnabled = LinphonePreferences.instance().isPushNotificationEnabled();
                LinphonePreferences.instance().setPushNotificationEnabled(pushNotificationEnabled);
            }
        }

        @Override
        public void onCallStateChanged(
                Core core,
                Call call,
                Call.State state,
                String message) {
            Log.i("LinphoneContext", "Call state is [" + state + "]");

            // Compares the first account's username with the caller's username. A call from the
            // user's own account counts as a self call and skips the call screens and the
            // missed-call notification.
            boolean isSelfCall =
                    LinphonePreferences.instance()
                            .getAccountUsername(0)
                            .equals(call.getRemoteAddress().getUsername());
            if (state == Call.State.IncomingReceived
                    || state == Call.State.IncomingEarlyMedia) {
                // The incoming screen is skipped while the manager reports a GSM call in progress,
                // but the service is still started if needed.
                if (!mLinphoneManager.getCallGsmON() && !isSelfCall){
                    onIncomingReceived();
                }
                if (!LinphoneService.isReady()) {
                    org.linphone.core.tools.Log.i("[Context] Service not running, starting it");
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setClass(mContext, LinphoneService.class);
                    mContext.startService(intent);
                }
            } else if (state == Call.State.OutgoingInit) {

            } else if (state == Call.State.Connected) {
                if (!isSelfCall) {
                    onCallStarted();
                }
            } else if (state == Call.State.End
                    || state == Call.State.Released
                    || state == Call.State.Error) {
                // Any of End, Released or Error removes the call overlay when the service is
                // running. The missed-call notice waits for Released with a Missed log status.
                if (LinphoneService.isReady()) {
                    LinphoneService.instance().destroyOverlay();
                }
                if (state == Call.State.Released
                        && call.getCallLog().getStatus() == Call.Status.Missed
                        && !isSelfCall) {
                    mNotificationManager.displayMissedCallNotification(call);
                }
            }
        }
    };

    public LinphoneContext(Context context) {
        mContext = context;
        mCoreStartedListeners = new ArrayList<>();
        mUserInfoListeners = new ArrayList<>();
        // Preferences receive the context first because the logging setup two lines below reads
        // the debug flag from them.
        LinphonePreferences.instance().setContext(context);
        Factory.instance();
        LinphoneUtils.configureLoggingService(LinphonePreferences.instance().isDebugEnabled(), context.getString(R.string.app_name));

        dumpDeviceInformation();
        dumpLinphoneInformation();

        // The instance is published before the managers are built, so code run from the
        // LinphoneManager and NotificationsManager constructors can already call instance(). The
        // getters for those fields still return null at that point.
        sInstance = this;
        org.linphone.core.tools.Log.i("[Context] Ready");

        mLinphoneManager = new LinphoneManager(context);
        mNotificationManager = new NotificationsManager(context);

        // The checks that follow only log warnings about power and push restrictions, and none of
        // them stops construction.
        if (DeviceUtils.isAppUserRestricted(mContext)) {
            org.linphone.core.tools.Log.w(
                    "[Context] Device has been restricted by user (Android 9+), push notifications won't work !");
        }
        int standbyBucket = DeviceUtils.getAppStandbyBucket(mContext);
        if (standbyBucket > 0) {
            org.linphone.core.tools.Log.w(
                    "[Context] Device is in bucket "
                            + Compatibility.getAppStandbyBucketNameFromValue(standbyBucket));
        }
        if (!PushNotificationUtils.isAvailable(mContext)) {
            org.linphone.core.tools.Log.w("[Context] Push notifications won't work !");
        }
    }

    public static boolean isReady() {
        return sInstance != null;
    }

    public static LinphoneContext instance() {
        if (sInstance != null) return sInstance;
        throw new RuntimeException("[Context] Context not available!");
    }

    /**
     * Must follow construction. Starts the core with mListener, then readies notifications and
     * builds a new ContactsManager, replacing any earlier one.
     */
    public void start(boolean isPush) {
        org.linphone.core.tools.Log.i("[Context] Starting, push status is ", isPush);
        mLinphoneManager.startLibLinphone(isPush, mListener);
        mNotificationManager.onCoreReady();

        mContactsManager = new ContactsManager(mContext);
        // Below Android O the contacts observer is registered regardless of permission. On O and
        // later it is registered only when read access is granted.
        if (!Version.sdkAboveOrEqual(Build.VERSION_CODES.O)
                || mContactsManager.hasReadContactsAccess()) {
            mContext.getContentResolver()
                    .registerContentObserver(
                            ContactsContract.Contacts.CONTENT_URI, true, mContactsManager);
        }
        if (mContactsManager.hasReadContactsAccess()) {
            mContactsManager.enableContactsAccess();
        }
        // Initialization runs whether or not contacts access was enabled above.
        mContactsManager.initializeContactManager();
        org.linphone.core.tools.Log.i("[Context] listeners size is:", mCoreStartedListeners.size());
    }

    public void destroy() {
        org.linphone.core.tools.Log.i("[Context] Destroying");

        // The core is fetched statically and may already be null, hence the check before removing
        // the listener.
        Core core = LinphoneManager.getCore();
        if (core != null) {
            core.removeListener(mListener);
        }
        if (mNotificationManager != null) {
            mNotificationManager.destroy();
        }
        if (mContactsManager != null) {
            mContactsManager.destroy();
        }
        if (mLinphoneManager != null) {
            mLinphoneManager.destroy();
        }
        // Cleared before preferences are destroyed, so isReady reports false from this point.
        sInstance = null;
        if (LinphonePreferences.instance().useJavaLogger()) {
            Factory.instance().getLoggingService().removeListener(mJavaLoggingService);
        }
        LinphonePreferences.instance().destroy();
    }

    public void updateContext(Context c) {
        mContext = c;
    }

    public Context getApplicationContext() {
        return mContext;
    }
    /* Java logging service */
    private final LoggingServiceListener mJavaLoggingService =
            (logService, domain, level, message) -> {
                // Maps Linphone log levels onto android.util.Log. Trace and Fatal, like any
                // unlisted level, go to Log.wtf.
                switch (level) {
                    case Debug:
                        Log.d(domain, message);
                        return;
                    case Message:
                        Log.i(domain, message);
                        return;
                    case Warning:
                        Log.w(domain, message);
                        return;
                    case Error:
                        Log.e(domain, message);
                        return;
                    case Trace:
                    case Fatal:
                    default:
                        Log.wtf(domain, message);
                        return;
                }
            };

    public LoggingServiceListener getJavaLoggingService() {
        return mJavaLoggingService;
    }

    public NotificationsManager getNotificationManager() {
        return mNotificationManager;
    }

    public LinphoneManager getLinphoneManager() {
        return mLinphoneManager;
    }

    public ContactsManager getContactsManager() {
        return mContactsManager;
    }

    public void addCoreStartedListener(CoreStartedListener listener){
        mCoreStartedListeners.add(listener);
    }

    public void removeCoreStartedListener(CoreStartedListener listener){
        mCoreStartedListeners.remove(listener);
    }

    public void addUserInfoListener(UserInfoUpdatedListener listener){
        // Null and duplicate listeners are ignored, so each listener hears an update once.
        // Core-started listeners have no such check.
        if(listener != null && !mUserInfoListeners.contains(listener)) {
            mUserInfoListeners.add(listener);
        }
    }

    public void removeUserInfoListener(UserInfoUpdatedListener listener){
        mUserInfoListeners.remove(listener);
    }

    /**
     * Listeners are called synchronously on the caller's thread in registration order.
     */
    public void updateUserInfo(){
        for(UserInfoUpdatedListener item : mUserInfoListeners){
            item.onUserInfoUpdated();
        }
    }

    private void dumpDeviceInformation() {
        org.linphone.core.tools.Log.i("Phone information dump");
        org.linphone.core.tools.Log.i("DISPLAY NAME=" + Compatibility.getDeviceName(mContext));
        org.linphone.core.tools.Log.i("DEVICE=" + Build.DEVICE);
        org.linphone.core.tools.Log.i("MODEL=" + Build.MODEL);
        org.linphone.core.tools.Log.i("MANUFACTURER=" + Build.MANUFACTURER);
        org.linphone.core.tools.Log.i("ANDROID SDK=" + Build.VERSION.SDK_INT);

        // Builds "ABIs=" followed by each ABI plus ", ", then cuts the last two characters, so
        // ABIs a and b log as "ABIs=a, b".
        StringBuilder abis = new StringBuilder();
        abis.append("ABIs=");
        for (String abi : Version.getCpuAbis()) {
            abis.append(abi).append(", ");
        }
        org.linphone.core.tools.Log.i(abis.substring(0, abis.length() - 2));
    }

    private void dumpLinphoneInformation() {
        org.linphone.core.tools.Log.i("Linphone information dump");
        org.linphone.core.tools.Log.i("VERSION NAME=4.4.0");
        org.linphone.core.tools.Log.i("VERSION CODE=4200");
        org.linphone.core.tools.Log.i("PACKAGE=org.linphone.core");
        org.linphone.core.tools.Log.i("BUILD TYPE=release");
        org.linphone.core.tools.Log.i(
                "SDK VERSION=" + mContext.getString(R.string.linphone_sdk_version));
        org.linphone.core.tools.Log.i(
                "SDK BRANCH=" + mContext.getString(R.string.linphone_sdk_branch));
    }

    private void onIncomingReceived() {
        Intent intent = new Intent(mContext, CallIncomingActivity.class);
        // NEW_TASK is needed because mContext may not be an Activity, and Android requires this
        // flag when starting an activity from outside one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    private void onCallStarted() {
        Intent intent = new Intent(mContext, CallConversationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
