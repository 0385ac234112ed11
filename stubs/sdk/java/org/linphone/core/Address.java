/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no registry serves: a plain VoIP engine
 * with only the members this app calls. See the README's list of stand-ins.
 */
package org.linphone.core;

/** A SIP address, sip:username@domain. */
public class Address {
    private final String mUsername;
    final String mDomain;

    Address(String username, String domain) {
        mUsername = username;
        mDomain = domain;
    }

    /** Reads "sip:user@domain", "user@domain" or a bare "user" (then in defaultDomain). */
    static Address parse(String uri, String defaultDomain) {
        String s = uri.startsWith("sip:") ? uri.substring(4) : uri;
        int semicolon = s.indexOf(';');
        if (semicolon >= 0) s = s.substring(0, semicolon);
        int at = s.indexOf('@');
        return at < 0 ? new Address(s, defaultDomain) : new Address(s.substring(0, at), s.substring(at + 1));
    }

    public String getUsername() {
        return mUsername;
    }
}
