/*
 * Checks how requests made through the app's request interface and its HttpTransformer, the
 * WebSocketManager and the CrashHandler behave against BackendServer, which is started before each
 * test. result subscribes to a request the way the screens do and pumps the main looper until a
 * value or an error arrives. The tests then compare how a success, a server refusal and a
 * transport failure surface: typed data in onNext, and an HttpResponse in onError. The remaining
 * tests read socket pushes and crash uploads straight from the backend, and count app terminations
 * through TestAppManager.
 */
package com.solredex.phone.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.gson.Gson;
import com.solredex.phone.AppManager;
import com.solredex.phone.R;
import com.solredex.phone.TestAppManager;
import com.solredex.phone.backend.BackendServer;
import com.solredex.phone.model.user.UserInfo;
import com.solredex.phone.utils.CrashHandler;
import com.solredex.phone.utils.MD5Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import rx.Observable;
import rx.Subscriber;

/** The REST and WebSocket layer as the app joins it, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RestLayerTest {
    private static final String ALICE = "8613800000001";
    private static final String BOB = "12025550123";

    @Before
    public void startBackend() {
        BackendServer.start();
    }

    /** Subscribes the way the screens do and runs the main looper until onNext or onError. */
    private static <T> Object result(Observable<T> request) throws InterruptedException {
        // Holds whichever arrives first, onNext's value or onError's throwable; the polling loop
        // below stops once it is set.
        AtomicReference<Object> result = new AtomicReference<>();
        request.subscribe(new Subscriber<T>() {
            @Override
            public void onCompleted() {}

            @Override
            public void onError(Throwable e) {
                // Both callbacks must run on the main thread, which is where the screens touch
                // their views.
                assertEquals(Looper.getMainLooper(), Looper.myLooper());
                result.set(e);
            }

            @Override
            public void onNext(T value) {
                assertEquals(Looper.getMainLooper(), Looper.myLooper());
                result.set(value);
            }
        });
        // At most 3000 rounds of 10 ms, about 30 seconds; each round idles the main looper so
        // callbacks posted there can run, and a null item from onNext counts as no result.
        for (int i = 0; i < 3000 && result.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get();
    }

    private static Observable<UserInfo> login(String devId, String mobile) {
        // no FCM token on this device: signed as the app signs it, sent without the field
        return HttpHandler.getInstance().getRequest()
                .login("solredex", devId, mobile, null, MD5Utils.getSign(devId, null, mobile))
                .compose(new HttpTransformer<>());
    }

    @Test
    public void successReachesOnNextWithTheTypedData() throws Exception {
        UserInfo user = (UserInfo) result(login("seed-device-1", ALICE));
        assertEquals(ALICE, user.getMobile());
        // compareTo ignores scale, so 20.00 matches a balance held as 20 or 20.0, which equals
        // would reject.
        assertEquals(0, new BigDecimal("20.00").compareTo(user.getUserAccount().getBalance()));
        assertEquals("005555" + ALICE, user.getUserPhone().getId());
        assertEquals(26, user.getAppInfo().getGoogle_version_code());
    }

    @Test
    public void refusalReachesOnErrorWithItsCodeAndData() throws Exception {
        // A refusal also ends in onError, but as an HttpResponse whose respDesc is a string
        // resource id and whose respObj carries the user record on file.
        HttpResponse refusal = (HttpResponse) result(login("another-device", ALICE));
        assertEquals("00203", refusal.getRespCode());
        assertEquals(R.string.resp_code_00203_desc, refusal.getRespDesc());
        assertEquals("Alice", ((UserInfo) refusal.getRespObj()).getNickName());

        // The same device with a number the backend has no record of yields a different code.
        assertEquals("00202", ((HttpResponse) result(login("seed-device-1", "8613999999999"))).getRespCode());
    }

    @Test
    public void transportFailureReachesOnErrorAsHttpResponse() throws Exception {
        int closedPort;
        // Port 0 makes the system pick a free port, which is released when the try block ends,
        // leaving nothing listening there.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The test relies on the request layer picking up this property when it builds the
        // request, so the login goes to the closed port.
        System.setProperty("solredex.api.url", "http://localhost:" + closedPort + "/webapi10/app/");
        HttpResponse failure = (HttpResponse) result(login("seed-device-1", ALICE));
        // With no server to answer, the result is an HttpResponse with the FAILURE code, the
        // generic description id and the underlying exception kept as its cause.
        assertEquals(HttpResponse.FAILURE, failure.getRespCode());
        assertEquals(R.string.resp_code_00000_desc, failure.getRespDesc());
        assertNotNull(failure.getCause());
    }

    @Test
    public void pushedMessageReachesTheListener() throws Exception {
        // BOB is saved as the signed-in user so that the socket connects for him; the loop then
        // waits, without idling the looper, until the backend counts his socket open, so the push
        // is not sent before he is listening.
        AppManager.getInstance().saveUserInfo(new Gson().fromJson(BackendServer.userInfo(BOB), UserInfo.class));
        BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        WebSocketManager socket = WebSocketManager.getInstance();
        String message;
        try {
            socket.addWebSocketMessageListener(messages::add);
            for (int i = 0; i < 3000 && BackendServer.openSockets(BOB) == 0; i++) {
                Thread.sleep(10);
            }

            // Alice gives Bob credit; the backend tells Bob over his socket
            Object balance = result(HttpHandler.getInstance().getRequest()
                    .transferCredit("solredex", ALICE, BOB, 2.5, MD5Utils.getSign("2.5", ALICE, BOB))
                    .compose(new HttpTransformer<>()));
            // ALICE starts at 20.00, as the login test shows, so after sending 2.5 the reply
            // carries her remaining 17.50.
            assertEquals(0, new BigDecimal("17.50").compareTo((BigDecimal) balance));
            // Waits up to 10 seconds for the push and gets null if none came, which fails the
            // check only after the cleanup below.
            message = messages.poll(10, TimeUnit.SECONDS);
        } finally {
            // Closing and releasing in finally keeps a live socket from reaching later tests
            // through the singleton, even when an assert above fails.
            socket.close();
            WebSocketManager.release();
        }
        assertNotNull(message);
        Map<?, ?> push = new Gson().fromJson(message, Map.class);
        assertEquals("00211", push.get("respCode"));
        // Gson reads untyped JSON numbers into a Map as Double, hence 7.5 rather than a
        // BigDecimal; 7.5 after receiving 2.5 means BOB held 5.0 before.
        assertEquals(7.5, ((Map<?, ?>) push.get("respObj")).get("balance"));
    }

    @Test
    public void crashReportArrivesAtTheBackend() throws Exception {
        AppManager.getInstance().saveUserInfo(new Gson().fromJson(BackendServer.userInfo(ALICE), UserInfo.class));
        CrashHandler.getInstance().uploadExceptionMessage("Failed to start the linphone core.");
        // The backend is polled without idling the main looper, so the upload has to complete
        // without the main thread.
        for (int i = 0; i < 3000 && BackendServer.crashReports().isEmpty(); i++) {
            Thread.sleep(10);
        }
        Map<String, String> report = BackendServer.crashReports().get(0);
        assertEquals("Failed to start the linphone core.", report.get("error_msg"));
        assertEquals(ALICE, report.get("user_id"));
        assertEquals("26", report.get("app_version"));
        assertTrue(report.containsKey("model_number"));
    }

    @Test
    public void crashEndsTheAppWhateverTheUploadsOutcome() throws Exception {
        AppManager.getInstance().saveUserInfo(new Gson().fromJson(BackendServer.userInfo(ALICE), UserInfo.class));
        TestAppManager app = (TestAppManager) AppManager.getInstance();
        // the upload fails
        try (ServerSocket socket = new ServerSocket(0)) {
            // The free port is closed as the try ends, so the crash upload is sent where nothing
            // listens and fails.
            System.setProperty("solredex.api.url", "http://localhost:" + socket.getLocalPort() + "/webapi10/app/");
        }
        CrashHandler.getInstance().uploadExceptionAndExit(new IllegalStateException("service gone"));
        // The app must still end, exactly once, after the upload fails; this waits up to about 30
        // seconds for that.
        for (int i = 0; i < 3000 && app.mTerminations < 1; i++) {
            Thread.sleep(10);
        }
        assertEquals(1, app.mTerminations);

        // no network: nothing is sent
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        CrashHandler.getInstance().uploadExceptionAndExit(new IllegalStateException("service gone"));
        // Checked at once with no wait, so with no active network the termination has to happen
        // within the call itself.
        assertEquals(2, app.mTerminations);
    }
}
