package com.solredex.phone;

import com.solredex.phone.rest.WebSocketManager;

/**
 * The application Robolectric runs the tests and the start class with: it loads a class named
 * "Test" + the manifest's application class, when there is one, instead of that class. It is
 * AppManager whole, but Robolectric calls onTerminate() after every test, where AppManager ends
 * the process; here the test JVM goes on, with the socket layer released as AppManager does.
 */
public class TestAppManager extends AppManager {
    @Override
    public void onTerminate() {
        WebSocketManager.release();
    }
}
