/*
 * Stand-in for the Linphone SDK's logger (org.linphone.core.tools.Log), which no registry serves.
 * See the README's list of stand-ins.
 */
package org.linphone.core.tools;

import org.linphone.core.Factory;
import org.linphone.core.LogLevel;

/**
 * Joins its arguments into one message and hands it to the factory's logging service; in debug
 * mode (Factory.setDebugMode) it also goes to logcat.
 */
public final class Log {
    private Log() {}

    public static void d(Object... objects) {
        write(LogLevel.Debug, android.util.Log.DEBUG, objects);
    }

    public static void i(Object... objects) {
        write(LogLevel.Message, android.util.Log.INFO, objects);
    }

    public static void w(Object... objects) {
        write(LogLevel.Warning, android.util.Log.WARN, objects);
    }

    public static void e(Object... objects) {
        write(LogLevel.Error, android.util.Log.ERROR, objects);
    }

    private static void write(LogLevel level, int priority, Object... objects) {
        StringBuilder message = new StringBuilder();
        for (Object o : objects) message.append(o);
        Factory factory = Factory.instance();
        if (factory.isDebugMode()) {
            android.util.Log.println(priority, factory.getDebugTag(), message.toString());
        }
        factory.getLoggingService().write(factory.getDebugTag(), level, message.toString());
    }
}
