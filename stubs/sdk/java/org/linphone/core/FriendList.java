/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no registry serves: a plain VoIP engine
 * with only the members this app calls. See the README's list of stand-ins.
 */
package org.linphone.core;

/** Linphone friend lists; the app keeps its contacts itself, so the core holds none. */
public interface FriendList {
}
