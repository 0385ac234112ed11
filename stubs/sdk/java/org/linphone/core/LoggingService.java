/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no registry serves: a plain VoIP engine
 * with only the members this app calls. See the README's list of stand-ins.
 */
package org.linphone.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Hands every message written through org.linphone.core.tools.Log to its listeners. */
public class LoggingService {
    private final List<LoggingServiceListener> mListeners = new CopyOnWriteArrayList<>();

    LoggingService() {}

    public void addListener(LoggingServiceListener listener) {
        if (listener != null && !mListeners.contains(listener)) mListeners.add(listener);
    }

    public void removeListener(LoggingServiceListener listener) {
        mListeners.remove(listener);
    }

    /** Called by tools.Log. */
    public void write(String domain, LogLevel level, String message) {
        for (LoggingServiceListener listener : mListeners) {
            listener.onLogMessageWritten(this, domain, level, message);
        }
    }
}
