package com.solredex.phone;

import com.solredex.phone.rest.WebSocketManager;

/**
 * AppManager as the tests and the start class run it (robolectric.properties names it): Robolectric
 * calls onTerminate at the end of every test, where AppManager ends the process; here it only
 * releases the socket layer, so the test JVM lives on.
 */
public class TestAppManager extends AppManager {
    @Override
    public void onTerminate() {
        WebSocketManager.release();
    }
}
