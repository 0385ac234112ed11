package com.solredex.phone;

import com.solredex.phone.rest.WebSocketManager;
import com.solredex.phone.utils.ViewUtils;

import java.lang.reflect.Field;

/**
 * The application Robolectric runs the tests and the start class with: it loads a class named
 * "Test" + the manifest's application class, when there is one, instead of that class. It is
 * AppManager whole, but Robolectric calls onTerminate() after every test, where AppManager ends
 * the process; here the test JVM goes on, with the socket layer released as AppManager does.
 * A device starts the app in a new process, with its static fields fresh; here the JVM goes on
 * while Robolectric sets the clock back for each test, so the double-tap guard's last tap is
 * forgotten, as a new process would.
 */
public class TestAppManager extends AppManager {
    @Override
    public void onCreate() {
        try {
            Field lastClick = ViewUtils.class.getDeclaredField("lastClickTime");
            lastClick.setAccessible(true);
            // The field is static, hence the null target; 0 is what a static long holds in a new
            // process.
            lastClick.setLong(null, 0);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails every test at once, rather than leaving the guard
            // to drop taps unnoticed.
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    /** How often the app asked to end its process, Robolectric's call after the test included. */
    public volatile int mTerminations;

    @Override
    public void onTerminate() {
        mTerminations++;
        WebSocketManager.release();
    }
}
