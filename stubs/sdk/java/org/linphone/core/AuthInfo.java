/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no registry serves: a plain VoIP engine
 * with only the members this app calls. See the README's list of stand-ins.
 */
package org.linphone.core;

/** Credentials of one SIP account: a proxy config with a matching AuthInfo registers. */
public class AuthInfo {
    final String username;
    final String password;
    final String domain;

    AuthInfo(String username, String password, String domain) {
        this.username = username;
        this.password = password;
        this.domain = domain;
    }
}
