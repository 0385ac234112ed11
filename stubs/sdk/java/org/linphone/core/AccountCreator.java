/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no registry serves: a plain VoIP engine
 * with only the members this app calls. See the README's list of stand-ins.
 */
package org.linphone.core;

/** Builds a SIP account (an auth info and a proxy config) in its core from the fields set. */
public class AccountCreator {
    private final Core mCore;
    private String mUsername;
    private String mPassword;
    private String mDomain;
    private TransportType mTransport = TransportType.Udp;

    AccountCreator(Core core) {
        mCore = core;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public void setDomain(String domain) {
        mDomain = domain;
    }

    public void setTransport(TransportType transport) {
        mTransport = transport;
    }

    /**
     * Adds the account to the core (its default if it has none), which registers it when the core
     * is on; null without a username or domain.
     */
    public ProxyConfig createProxyConfig() {
        if (mUsername == null || mUsername.isEmpty() || mDomain == null || mDomain.isEmpty()) {
            return null;
        }
        mCore.addAuthInfo(new AuthInfo(mUsername, mPassword, mDomain));
        ProxyConfig config = new ProxyConfig(mCore, new Address(mUsername, mDomain), mTransport);
        mCore.addProxyConfig(config);
        return config;
    }
}
