/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no registry serves: a plain VoIP engine
 * with only the members this app calls. See the README's list of stand-ins.
 */
package org.linphone.core;

/** Chat is not part of the stand-in: the type exists for the listener signatures only. */
public interface ChatMessage {
}
