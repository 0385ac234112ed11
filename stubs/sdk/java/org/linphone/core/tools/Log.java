/*
 * Stand-in for the Linphone SDK's logger (org.linphone.core.tools.Log), which no registry serves.
 * See the README's list of stand-ins.
 */
package org.linphone.core.tools;

import org.linphone.core.Factory;

/**
 * Joins its arguments into one message and, in debug mode (Factory.setDebugMode), writes it to
 * logcat under the factory's tag.
 */
public final class Log {
    private Log() {}

    public static void d(Object... objects) {
        write(android.util.Log.DEBUG, objects);
    }

    public static void i(Object... objects) {
        write(android.util.Log.INFO, objects);
    }

    public static void w(Object... objects) {
        write(android.util.Log.WARN, objects);
    }

    public static void e(Object... objects) {
        write(android.util.Log.ERROR, objects);
    }

    private static void write(int priority, Object... objects) {
        Factory factory = Factory.instance();
        if (!factory.isDebugMode()) return;
        StringBuilder message = new StringBuilder();
        for (Object o : objects) message.append(o);
        android.util.Log.println(priority, factory.getDebugTag(), message.toString());
    }
}
