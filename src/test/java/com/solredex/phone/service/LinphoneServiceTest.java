/*
 * Creates LinphoneService through Robolectric before each test and destroys it after. The tests
 * then check what the running service provides: a ready context with its contacts manager, a
 * started core that registers a new account, the screens LinphoneContext opens for incoming and
 * answered calls, the missed-call notification, and a foreground notification that is kept or
 * dropped by a preference. createAccount builds a proxy config through the core's account creator
 * and idles the main looper, so that its registration events are handled before a test reads them.
 */
package com.solredex.phone.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.solredex.phone.LinphoneContext;
import com.solredex.phone.LinphoneManager;
import com.solredex.phone.LinphonePreferences;
import com.solredex.phone.R;
import com.solredex.phone.call.CallConversationActivity;
import com.solredex.phone.call.CallIncomingActivity;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.AccountCreator;
import org.linphone.core.Call;
import org.linphone.core.RegistrationState;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** LinphoneService as the launcher starts it, and the call events LinphoneContext routes. */
@RunWith(RobolectricTestRunner.class)
public class LinphoneServiceTest {
    private static final String CALLER = "005555254700000001";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<LinphoneService> service;

    @Before
    public void startService() {
        service = Robolectric.buildService(LinphoneService.class).create();
    }

    @After
    public void stopService() {
        service.destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void createAccount() {
        AccountCreator creator = LinphoneManager.getInstance().getAccountCreator();
        creator.setUsername("005555254711111111");
        creator.setDomain("sip.solredex.test");
        creator.setPassword("4321");
        creator.createProxyConfig();
        // Idling runs what the core posted to the main looper for the new config, so the state
        // read right after already reflects registration.
        idle();
    }

    private Intent nextStartedActivity(Class<?> type) {
        // Each call takes the next queued start from the application, in the order the starts were
        // made, and names the expected class in the failure message.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(type.getSimpleName() + " not started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void serviceBringsUpContextAndStartedCoreThenWaitThreadCallsBackOnMainThread() throws Exception {
        assertTrue(LinphoneService.isReady());
        assertNotNull(LinphoneContext.instance().getContactsManager());
        AtomicReference<Thread> calledOn = new AtomicReference<>();

        ServiceWaitThread waiting = new ServiceWaitThread(() -> calledOn.set(Thread.currentThread()));
        waiting.start();
        waiting.join(5000);
        idle();
        // The callback only records its thread; after join, idle runs anything posted to the main
        // looper, so the same-thread assert shows the callback was handed to the main thread.
        assertSame(Looper.getMainLooper().getThread(), calledOn.get());

        // the core is on: an account added now registers at once
        createAccount();
        // Ok is read with no further wait, so registration has to finish within the idle done in
        // createAccount.
        assertEquals(RegistrationState.Ok, LinphoneManager.getCore().getProxyConfigList()[0].getState());
    }

    @Test
    public void incomingCallOpensIncomingScreenAndAnsweredCallTheConversation() {
        createAccount();
        LinphoneManager.getCore().simulateIncomingCall(CALLER);
        // Idling lets LinphoneContext handle the incoming call's events and start the incoming
        // screen.
        idle();
        Intent incoming = nextStartedActivity(CallIncomingActivity.class);

        // The incoming screen is built from the very intent the context sent, so it reads the
        // extras a real launch would carry.
        CallIncomingActivity screen = Robolectric.buildActivity(CallIncomingActivity.class, incoming).setup().get();
        screen.findViewById(R.id.call_act_incoming_ib_answer).performClick();
        idle();

        nextStartedActivity(CallConversationActivity.class);
        // After the answer button, the current call has to be streaming, not just accepted.
        assertEquals(Call.State.StreamsRunning, LinphoneManager.getCore().getCurrentCall().getState());
    }

    @Test
    public void callTheFarEndDropsUnansweredRaisesMissedCallNotification() {
        createAccount();
        // The far end hangs up in the same chain as the call arrives, so the call is never
        // answered.
        LinphoneManager.getCore().simulateIncomingCall(CALLER).simulateRemoteHangUp();
        idle();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification posted has to be the missed-call one; it shows the caller in the
        // form asserted below.
        Notification missed = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Missed call from +254700000001", missed.extras.getString(Notification.EXTRA_TEXT));
        // The dropped call is no longer counted by the core.
        assertEquals(0, LinphoneManager.getCore().getCallsNb());
    }

    @Test
    public void serviceNotificationStaysInForegroundOnlyWhileAskedFor() {
        LinphonePreferences.instance().setServiceNotificationVisibility(true);
        LinphoneContext.instance().getNotificationManager().startForeground();
        LinphoneContext.instance().getNotificationManager().removeForegroundServiceNotificationIfPossible();
        // With the preference on, the remove request has to leave the service in the foreground
        // with its notification.
        assertFalse(shadowOf(service.get()).isForegroundStopped());
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        LinphonePreferences.instance().setServiceNotificationVisibility(false);
        LinphoneContext.instance().getNotificationManager().removeForegroundServiceNotificationIfPossible();
        // With the preference off, the same request stops the foreground state and clears the
        // notification.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertNull(shadowOf(service.get()).getLastForegroundNotification());
    }
}
