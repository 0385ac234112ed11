/*
 * Holds the app's single SIP core and the audio and call helpers built around it, reached through
 * static getters that read the most recently constructed instance. startLibLinphone creates the
 * core from a config file in the app's files directory. It attaches the caller's listener and the
 * audio manager's own listener before starting the core, then subscribes to the phone's call
 * state. destroy undoes these steps in the opposite order. The GSM flag is written by the
 * telephony callback and read through getCallGsmON, while reRegister rebuilds the one account from
 * server-supplied user data and asks the core to register again.
 */
package com.solredex.phone;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.solredex.phone.call.AndroidAudioManager;
import com.solredex.phone.call.CallManager;
import com.solredex.phone.model.user.UserPhone;

import org.linphone.core.AccountCreator;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.DialPlan;
import org.linphone.core.Factory;
import org.linphone.core.ProxyConfig;
import org.linphone.core.TransportType;
import org.linphone.core.tools.Log;

/**
 * Owns the SIP core (created and started by startLibLinphone, with the listener LinphoneContext
 * hands in), the call and audio managers, and follows the GSM calls of the phone.
 */
public class LinphoneManager {
    /**
     * Set by every constructor call, so a second LinphoneManager replaces the first for every
     * static getter.
     */
    private static LinphoneManager sInstance;

    private final Context mContext;
    private final String mConfigFile;
    private final CallManager mCallManager;
    private Core mCore;
    private AndroidAudioManager mAudioManager;
    /**
     * Written only by the telephony callback; when listening fails for lack of permission it is
     * never updated.
     */
    private boolean mCallGsmON;

    private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            // Both CALL_STATE_RINGING and CALL_STATE_OFFHOOK count as busy; only IDLE clears the
            // flag.
            mCallGsmON = state != TelephonyManager.CALL_STATE_IDLE;
        }
    };

    public LinphoneManager(Context context) {
        mContext = context;
        // The core is created with this path as its config file, in the app's internal files
        // directory.
        mConfigFile = context.getFilesDir().getAbsolutePath() + "/.linphonerc";
        mCallManager = new CallManager();
        sInstance = this;
    }

    public static synchronized LinphoneManager getInstance() {
        return sInstance;
    }

    /** The running core, or null before startLibLinphone or after destroy. */
    public static synchronized Core getCore() {
        return sInstance == null ? null : sInstance.mCore;
    }

    public static CallManager getCallManager() {
        return sInstance.mCallManager;
    }

    public static AndroidAudioManager getAudioManager() {
        return sInstance.mAudioManager;
    }

    public synchronized void startLibLinphone(boolean isPush, CoreListenerStub listener) {
        // A second call while a core exists is ignored, so the listener from the first call stays
        // the only one added.
        if (mCore != null) return;
        Log.i("[Manager] Starting the core, push is ", isPush);
        Core core = Factory.instance().createCore(mConfigFile, null, mContext);
        core.addListener(listener);
        // The audio manager adds its own core listener here, before start(), so it sees call
        // states from the beginning.
        mAudioManager = new AndroidAudioManager(mContext, core);
        // Applies the saved ringtone preference now that mAudioManager exists;
        // enableDeviceRingtone does nothing while it is null.
        enableDeviceRingtone(LinphonePreferences.instance().isDeviceRingtoneEnabled());
        core.start();
        // mCore is assigned only after start() returns, so getCore() gives null rather than an
        // unstarted core during setup.
        mCore = core;
        listenGsmCalls(PhoneStateListener.LISTEN_CALL_STATE);
    }

    public synchronized void destroy() {
        // Returns early when never started or already destroyed, so calling destroy twice is
        // harmless.
        if (mCore == null) return;
        // GSM tracking stops first; mAudioManager is not cleared, and the next startLibLinphone
        // replaces it.
        listenGsmCalls(PhoneStateListener.LISTEN_NONE);
        mAudioManager.destroy(mCore);
        mCore.stop();
        mCore = null;
    }

    /**
     * events is a PhoneStateListener mask: LISTEN_CALL_STATE subscribes and LISTEN_NONE
     * unsubscribes.
     */
    private void listenGsmCalls(int events) {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            tm.listen(mPhoneStateListener, events);
        } catch (SecurityException e) {
            // READ_PHONE_STATE not granted: GSM calls go unnoticed
            Log.w("[Manager] Can't follow GSM calls: ", e);
        }
    }

    /** True while a GSM call is ringing or in progress. */
    public boolean getCallGsmON() {
        return mCallGsmON;
    }

    public AccountCreator getAccountCreator() {
        // Needs a started core, since mCore is used without a check; reRegister checks it before
        // getting here.
        return mCore.createAccountCreator(null);
    }

    public void enableDeviceRingtone(boolean use) {
        if (mAudioManager != null) mAudioManager.enableDeviceRingtone(use);
    }

    /**
     * Replaces the account with the one the server gave the user and registers it again; the dial
     * prefix comes from the dial plan, else stays as it was.
     */
    public void reRegister(UserPhone userPhone, DialPlan dialPlan) {
        // Does nothing without a core or without usable user data, leaving the current account in
        // place.
        if (mCore == null || userPhone == null || userPhone.isEmpty()) return;
        ProxyConfig[] configs = mCore.getProxyConfigList();
        // The old prefix is read before the configs are cleared below; for example, an existing
        // prefix 44 is kept when dialPlan is null, while a dial plan with calling code 33 replaces
        // it.
        String dialPrefix = configs.length > 0 ? configs[0].getDialPrefix() : null;
        if (dialPlan != null) dialPrefix = dialPlan.getCountryCallingCode();

        // The old default account, credentials and proxies are all dropped before the new account
        // is built from the user's id, server and pin.
        mCore.setDefaultProxyConfig(null);
        mCore.clearAllAuthInfo();
        mCore.clearProxyConfig();

        AccountCreator accountCreator = getAccountCreator();
        accountCreator.setUsername(userPhone.getId());
        accountCreator.setDomain(userPhone.getSvrIP());
        accountCreator.setPassword(userPhone.getPin());
        // UDP is set whatever transport the old account used.
        accountCreator.setTransport(TransportType.Udp);
        ProxyConfig config = accountCreator.createProxyConfig();
        // The prefix is applied only when a proxy config was produced and a prefix is known from
        // either source.
        if (config != null && dialPrefix != null) config.setDialPrefix(dialPrefix);
        // Starts a fresh registration for the proxies now held by the core.
        mCore.refreshRegisters();
    }
}
