/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no registry serves: a plain VoIP engine
 * with only the members this app calls. See the README's list of stand-ins.
 */
package org.linphone.core;

/**
 * The core's log output. In the stand-in tools.Log writes to logcat itself (in debug mode), so no
 * listener is ever attached here.
 */
public class LoggingService {
    LoggingService() {}

    public void removeListener(LoggingServiceListener listener) {}
}
