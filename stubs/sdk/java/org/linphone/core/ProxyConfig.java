/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no registry serves: a plain VoIP engine
 * with only the members this app calls. See the README's list of stand-ins.
 */
package org.linphone.core;

import java.util.Properties;

/**
 * One SIP account of the core. Changes made between edit() and done() are applied by done(), which
 * saves them and registers again (or unregisters when registration was turned off).
 */
public class ProxyConfig {
    private final Core mCore;
    private final Address mIdentity;
    private final TransportType mTransport;
    private boolean mRegisterEnabled = true;
    private boolean mPushNotificationAllowed = true;
    private String mDialPrefix;
    private RegistrationState mState = RegistrationState.None;

    ProxyConfig(Core core, Address identity, TransportType transport) {
        mCore = core;
        mIdentity = identity;
        mTransport = transport;
    }

    public Address getIdentityAddress() {
        return mIdentity;
    }

    public RegistrationState getState() {
        return mState;
    }

    /**
     * Does nothing here, unlike the SDK, where edit() opens the block that done() applies; the
     * setters here change the account at once.
     */
    public void edit() {}

    public void done() {
        mCore.save();
        if (mRegisterEnabled) {
            mCore.refreshRegisters();
        } else {
            unregister();
        }
    }

    public void enableRegister(boolean enable) {
        mRegisterEnabled = enable;
    }

    public void setPushNotificationAllowed(boolean allowed) {
        mPushNotificationAllowed = allowed;
        mCore.save();
    }

    public String getDialPrefix() {
        return mDialPrefix;
    }

    public void setDialPrefix(String prefix) {
        mDialPrefix = prefix;
        mCore.save();
    }

    /** Progress, then Ok when the core holds a password for this account, Failed otherwise. */
    void register() {
        if (!mRegisterEnabled) return;
        setState(RegistrationState.Progress);
        setState(mCore.hasPassword(mIdentity) ? RegistrationState.Ok : RegistrationState.Failed);
    }

    void unregister() {
        if (mState == RegistrationState.Ok || mState == RegistrationState.Progress) {
            setState(RegistrationState.Cleared);
        }
    }

    private void setState(RegistrationState state) {
        mState = state;
        mCore.onRegistrationStateChanged(this, state);
    }

    void save(Properties p, String prefix) {
        Core.put(p, prefix + "username", mIdentity.getUsername());
        Core.put(p, prefix + "domain", mIdentity.mDomain);
        Core.put(p, prefix + "transport", mTransport.name());
        Core.put(p, prefix + "register", String.valueOf(mRegisterEnabled));
        Core.put(p, prefix + "push_allowed", String.valueOf(mPushNotificationAllowed));
        Core.put(p, prefix + "dial_prefix", mDialPrefix);
    }

    static ProxyConfig load(Core core, Properties p, String prefix) {
        ProxyConfig cfg = new ProxyConfig(core,
                new Address(p.getProperty(prefix + "username"), p.getProperty(prefix + "domain")),
                TransportType.valueOf(p.getProperty(prefix + "transport", "Udp")));
        cfg.mRegisterEnabled = Boolean.parseBoolean(p.getProperty(prefix + "register", "true"));
        cfg.mPushNotificationAllowed = Boolean.parseBoolean(p.getProperty(prefix + "push_allowed", "true"));
        cfg.mDialPrefix = p.getProperty(prefix + "dial_prefix");
        return cfg;
    }
}
