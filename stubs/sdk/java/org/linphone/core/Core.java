/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no registry serves: a plain VoIP engine
 * with only the members this app calls. See the README's list of stand-ins.
 */
package org.linphone.core;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SIP core: accounts (proxy configs and their auth infos, kept in the config file given to
 * Factory.createCore), registration, calls and the missed-call count. States change at once;
 * listeners hear of each change on the main thread, in order.
 *
 * <p>There is no network: a proxy config registers when the core holds an auth info with a
 * password for its username and domain, and the far end of a call is played through
 * simulateIncomingCall here and Call.simulateRemoteRinging/Answer/HangUp.
 */
public class Core {
    public enum LogCollectionUploadState {
        InProgress,
        Delivered,
        NotDelivered
    }

    private interface Event {
        void fire(CoreListener listener);
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<CoreListener> mListeners = new CopyOnWriteArrayList<>();
    private final ArrayDeque<Event> mPendingEvents = new ArrayDeque<>();
    private final List<ProxyConfig> mProxyConfigs = new ArrayList<>();
    private final List<AuthInfo> mAuthInfos = new ArrayList<>();
    private final List<Call> mCalls = new ArrayList<>();
    private final File mConfigFile;
    private ProxyConfig mDefaultProxyConfig;
    private GlobalState mGlobalState = GlobalState.Off;
    private boolean mMicEnabled = true;
    private int mMissedCallsCount;

    Core(String configPath) {
        mConfigFile = configPath == null ? null : new File(configPath);
        load();
    }

    public void addListener(CoreListener listener) {
        if (listener != null && !mListeners.contains(listener)) mListeners.add(listener);
    }

    public void removeListener(CoreListener listener) {
        mListeners.remove(listener);
    }

    /** Startup, remote provisioning (none: Skipped), On, then registration of the accounts. */
    public void start() {
        if (mGlobalState == GlobalState.On) return;
        setGlobalState(GlobalState.Startup);
        fire(l -> l.onConfiguringStatus(this, ConfiguringState.Skipped, null));
        setGlobalState(GlobalState.On);
        refreshRegisters();
    }

    /**
     * Ends the calls, unregisters the accounts and turns the core off; called on the main thread,
     * the listeners hear of all that before it returns.
     */
    public void stop() {
        for (Call call : getCalls()) call.terminate();
        for (ProxyConfig cfg : mProxyConfigs) cfg.unregister();
        setGlobalState(GlobalState.Shutdown);
        setGlobalState(GlobalState.Off);
        if (Looper.myLooper() == Looper.getMainLooper()) deliverEvents();
    }

    // ---- accounts ----

    public ProxyConfig[] getProxyConfigList() {
        return mProxyConfigs.toArray(new ProxyConfig[0]);
    }

    public void setDefaultProxyConfig(ProxyConfig config) {
        mDefaultProxyConfig = config;
    }

    public void clearProxyConfig() {
        for (ProxyConfig cfg : mProxyConfigs) cfg.unregister();
        mProxyConfigs.clear();
        mDefaultProxyConfig = null;
        save();
    }

    public void clearAllAuthInfo() {
        mAuthInfos.clear();
        save();
    }

    /** Registers again every account whose registration is enabled. */
    public void refreshRegisters() {
        if (mGlobalState != GlobalState.On) return;
        for (ProxyConfig cfg : mProxyConfigs) cfg.register();
    }

    public boolean isNetworkReachable() {
        // Always true in this stub, unlike the SDK, where reachability follows the device's
        // network state.
        return true;
    }

    public AccountCreator createAccountCreator(String xmlrpcUrl) {
        // The URL is ignored here; the SDK's account creator sends its requests to the server at
        // that URL.
        return new AccountCreator(this);
    }

    void addAuthInfo(AuthInfo info) {
        mAuthInfos.add(info);
        save();
    }

    void addProxyConfig(ProxyConfig config) {
        mProxyConfigs.add(config);
        if (mDefaultProxyConfig == null) mDefaultProxyConfig = config;
        save();
        if (mGlobalState == GlobalState.On) config.register();
    }

    boolean hasPassword(Address identity) {
        for (AuthInfo info : mAuthInfos) {
            if (info.username.equals(identity.getUsername())
                    && (info.domain == null || info.domain.equals(identity.mDomain))
                    && info.password != null
                    && !info.password.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    // ---- calls ----

    /** Calls a number or SIP address from the default account; null without an account. */
    public Call invite(String url) {
        if (mDefaultProxyConfig == null || url == null || url.isEmpty()) return null;
        Call call = new Call(this, Call.Dir.Outgoing, Address.parse(url, mDefaultProxyConfig.getIdentityAddress().mDomain));
        mCalls.add(call);
        call.setState(Call.State.OutgoingInit);
        call.setState(Call.State.OutgoingProgress);
        return call;
    }

    /**
     * The far end: a call comes in from the given username (e.g. "005555254712345678" for an
     * app user, or a plain number). It rings as IncomingReceived.
     */
    public Call simulateIncomingCall(String fromUsername) {
        String domain = mDefaultProxyConfig == null ? null : mDefaultProxyConfig.getIdentityAddress().mDomain;
        Call call = new Call(this, Call.Dir.Incoming, Address.parse(fromUsername, domain));
        mCalls.add(call);
        call.setState(Call.State.IncomingReceived);
        return call;
    }

    public Call[] getCalls() {
        return mCalls.toArray(new Call[0]);
    }

    public int getCallsNb() {
        return mCalls.size();
    }

    /** The latest call that is not ringing in (an outgoing one in progress or a connected one). */
    public Call getCurrentCall() {
        for (int i = mCalls.size() - 1; i >= 0; i--) {
            Call.State state = mCalls.get(i).getState();
            if (state != Call.State.IncomingReceived && state != Call.State.IncomingEarlyMedia) {
                return mCalls.get(i);
            }
        }
        return null;
    }

    public CallParams createCallParams(Call call) {
        return new CallParams(call != null && call.getCurrentParams().videoEnabled());
    }

    public void enableMic(boolean enable) {
        mMicEnabled = enable;
    }

    public boolean micEnabled() {
        return mMicEnabled;
    }

    public int getMissedCallsCount() {
        return mMissedCallsCount;
    }

    public void resetMissedCallsCount() {
        mMissedCallsCount = 0;
    }

    /** The stand-in has no camera of its own: there are no video devices to reload. */
    public void reloadVideoDevices() {}

    public FriendList[] getFriendsLists() {
        return new FriendList[0];
    }

    void removeCall(Call call) {
        mCalls.remove(call);
        if (call.getCallLog().getStatus() == Call.Status.Missed) mMissedCallsCount++;
    }

    // ---- listeners ----

    void onCallStateChanged(Call call, Call.State state) {
        fire(l -> l.onCallStateChanged(this, call, state, state.name()));
    }

    void onRegistrationStateChanged(ProxyConfig config, RegistrationState state) {
        fire(l -> l.onRegistrationStateChanged(this, config, state, state.name()));
    }

    private void setGlobalState(GlobalState state) {
        mGlobalState = state;
        fire(l -> l.onGlobalStateChanged(this, state, state.name()));
    }

    private void fire(Event event) {
        synchronized (mPendingEvents) {
            mPendingEvents.add(event);
        }
        mMainHandler.post(this::deliverEvents);
    }

    private void deliverEvents() {
        while (true) {
            Event event;
            synchronized (mPendingEvents) {
                event = mPendingEvents.poll();
            }
            if (event == null) return;
            for (CoreListener listener : mListeners) event.fire(listener);
        }
    }

    // ---- config file ----

    void save() {
        if (mConfigFile == null) return;
        Properties p = new Properties();
        for (int i = 0; i < mAuthInfos.size(); i++) {
            AuthInfo info = mAuthInfos.get(i);
            put(p, "auth_info_" + i + ".username", info.username);
            put(p, "auth_info_" + i + ".passwd", info.password);
            put(p, "auth_info_" + i + ".domain", info.domain);
        }
        for (int i = 0; i < mProxyConfigs.size(); i++) {
            mProxyConfigs.get(i).save(p, "proxy_" + i + ".");
        }
        if (mDefaultProxyConfig != null) {
            p.setProperty("default_proxy", String.valueOf(mProxyConfigs.indexOf(mDefaultProxyConfig)));
        }
        try (OutputStream out = new FileOutputStream(mConfigFile)) {
            p.store(out, "linphone stand-in");
        } catch (IOException e) {
            org.linphone.core.tools.Log.e("[Core] Can't write ", mConfigFile, ": ", e);
        }
    }

    private void load() {
        if (mConfigFile == null || !mConfigFile.exists()) return;
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(mConfigFile)) {
            p.load(in);
        } catch (IOException e) {
            org.linphone.core.tools.Log.e("[Core] Can't read ", mConfigFile, ": ", e);
            return;
        }
        for (int i = 0; p.getProperty("auth_info_" + i + ".username") != null; i++) {
            mAuthInfos.add(new AuthInfo(p.getProperty("auth_info_" + i + ".username"),
                    p.getProperty("auth_info_" + i + ".passwd"),
                    p.getProperty("auth_info_" + i + ".domain")));
        }
        for (int i = 0; p.getProperty("proxy_" + i + ".username") != null; i++) {
            mProxyConfigs.add(ProxyConfig.load(this, p, "proxy_" + i + "."));
        }
        int def = Integer.parseInt(p.getProperty("default_proxy", "-1"));
        if (def >= 0 && def < mProxyConfigs.size()) mDefaultProxyConfig = mProxyConfigs.get(def);
    }

    static void put(Properties p, String key, String value) {
        if (value != null) p.setProperty(key, value);
    }
}
