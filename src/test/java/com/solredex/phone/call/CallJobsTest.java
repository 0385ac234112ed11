/*
 * Drives the Call tab's screens under Robolectric with a signed-in user, the BackendServer and the
 * Linphone core that LinphoneService sets up. Each test places, receives, ends or looks up calls,
 * then checks the call log, notifications, dialogs and the next activity started. Robolectric only
 * records the intents screens start, so each step reads the intent with `started` and builds that
 * activity from it. Backend replies arrive on other threads, so `waitFor` alternates running the
 * main looper and sleeping until a condition holds. CallLogManager's list and the core are shared
 * by every screen within a test; LinphoneContext is destroyed after each test.
 */
package com.solredex.phone.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.solredex.phone.AppManager;
import com.solredex.phone.LinphoneContext;
import com.solredex.phone.LinphoneManager;
import com.solredex.phone.LinphonePreferences;
import com.solredex.phone.R;
import com.solredex.phone.backend.BackendServer;
import com.solredex.phone.call.adapter.CallLogAdapter;
import com.solredex.phone.contacts.ContactsManager;
import com.solredex.phone.model.call.CallInfo;
import com.solredex.phone.model.call.CallState;
import com.solredex.phone.model.call.CallType;
import com.solredex.phone.model.user.UserInfo;
import com.solredex.phone.service.LinphoneService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.ProxyConfig;
import org.linphone.core.Reason;
import org.linphone.core.RegistrationState;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The call jobs from the Call tab, against the backend and Linphone stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {
    /**
     * The signed-in user, saved from the backend's user info in signIn; also the number the
     * own-number refusal is tested with.
     */
    private static final String ALICE = "8613800000001";
    /**
     * Dialled or calling as an app user: calls with it are expected to reach a SIP account and be
     * logged as app-to-app.
     */
    private static final String BOB = "12025550123";
    /**
     * A callee whose leading 86 is what the log is expected to store as the callee's country code.
     */
    private static final String CALLEE = "8613912345678";

    /**
     * Fetched only after registration in signIn; every test reads its calls from this core.
     */
    private Core mCore;

    /**
     * Order matters: the backend runs before its user info is parsed and saved, the service exists
     * before LinphoneManager can reRegister, and the looper is idled so the registration's posted
     * work runs before the core is read and the call log is initialised.
     */
    @Before
    public void signIn() {
        BackendServer.start();
        AppManager.getInstance().saveUserInfo(new Gson().fromJson(BackendServer.userInfo(ALICE), UserInfo.class));
        Robolectric.setupService(LinphoneService.class);
        LinphoneManager.getInstance().reRegister(AppManager.getInstance().getUserInfo().getUserPhone(), null);
        idle();
        mCore = LinphoneManager.getCore();
        CallLogManager.initCallLog();
    }

    @After
    public void signOut() {
        // Destroying the context between tests keeps one test's core and listeners from reaching
        // the next test's signIn.
        LinphoneContext.instance().destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: replies of the backend come on other threads. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1500 rounds of 20 ms, about 30 s, before the final assertion fails the test.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void press(View key) {
        // A tap as a DOWN then UP pair dispatched to the key itself, with zero times and zero
        // coordinates.
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static boolean isOf(Intent intent, Class<?> screen) {
        // Compares class names; an intent without a component never matches.
        return intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName());
    }

    /** The next screen of that kind that was started (tabs also re-start their own screen). */
    private static Intent started(Class<?> screen) {
        Intent intent;
        // Consumes every intent started before the wanted one, so a later call cannot see them;
        // fails with the screen's name if the queue runs out.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && !isOf(intent, screen));
        assertNotNull(screen.getName(), intent);
        return intent;
    }

    private static void assertNotStarted(Class<?> screen) {
        Intent intent;
        // Drains the whole queue, failing on any intent for that screen, so later `started` calls
        // see only what starts afterwards.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            assertTrue(!isOf(intent, screen));
        }
    }

    private DialerActivity openDialer() {
        // The Call tab is set up only so its dial-pad button starts DialerActivity; the tab itself
        // is not kept.
        CallActivity tab = Robolectric.buildActivity(CallActivity.class).setup().get();
        tab.findViewById(R.id.call_frag_main_fb_dialpad).performClick();
        return Robolectric.buildActivity(DialerActivity.class, started(DialerActivity.class)).setup().get();
    }

    /** Dials from the dial pad's keys; the outgoing screen waits until the call is placed. */
    private CallOutgoingActivity dial(String number) throws InterruptedException {
        DialerActivity dialer = openDialer();
        GridLayout keys = dialer.findViewById(R.id.call_act_dialpad_keys);
        for (char digit : number.toCharArray()) {
            // `digit - '1'` maps '1' to '9' onto children 0 to 8, and '0' goes to child 10; e.g.
            // "12025550123" presses 0, 1, 10, 1, 4, ...
            press(keys.getChildAt(digit == '0' ? 10 : digit - '1'));
        }
        // Checks the pressed keys reached the number field before the call button is clicked.
        assertEquals(number, ((EditText) dialer.findViewById(R.id.call_act_dialpad_et_number)).getText().toString());
        dialer.findViewById(R.id.call_act_dialpad_ib_call).performClick();
        CallOutgoingActivity outgoing = Robolectric.buildActivity(CallOutgoingActivity.class,
                started(CallOutgoingActivity.class)).setup().get();
        // The outgoing screen is built before the call exists, so this waits until the core holds
        // exactly one call.
        waitFor(() -> mCore.getCallsNb() == 1);
        return outgoing;
    }

    private static CallInfo lastLogged() {
        List<CallInfo> log = CallLogManager.getCallInfoList();
        // The newest entry is taken to be the last one in the list; an empty log throws here.
        return log.get(log.size() - 1);
    }

    @Test
    public void dialledCallIsAnsweredTimedAndLoggedAfterHangUp() throws InterruptedException {
        CallOutgoingActivity outgoing = dial(BOB);
        Call call = mCore.getCalls()[0];
        assertEquals(Call.Dir.Outgoing, call.getDir());
        // pre_start_call named an app user: the call goes to the user's SIP account
        assertEquals("005555" + BOB, call.getRemoteAddress().getUsername());
        assertEquals(outgoing.getString(CallState.OUTGOING_CONNECTING.getDescId()),
                ((TextView) outgoing.findViewById(R.id.call_act_outgoing_tv_status)).getText().toString());

        // An answer from the remote side closes the outgoing screen once the main looper runs.
        call.simulateRemoteAnswer();
        idle();
        assertTrue(outgoing.isFinishing());
        // the in-call screen opens a second into the call and is recreated (rotated) a second later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ActivityController<CallConversationActivity> screen = Robolectric.buildActivity(CallConversationActivity.class,
                started(CallConversationActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        CallConversationActivity inCall = screen.recreate().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Robolectric's windows never become visible, so the timer does not tick by itself: setting
        // its base again redraws the time counted from it
        Chronometer timer = inCall.findViewById(R.id.call_act_conversation_cm_billing_timer);
        timer.setBase(timer.getBase());
        // Three idleFor steps of one second after the answer give the expected 00:03, so the count
        // must carry over the recreation.
        assertEquals("00:03", timer.getText().toString());

        inCall.findViewById(R.id.call_act_conversation_ib_hangup).performClick();
        idle();
        // Hanging up releases the call and logs it under BOB's number as dialled, not the SIP
        // username, as answered and app-to-app.
        assertEquals(0, mCore.getCallsNb());
        CallInfo logged = lastLogged();
        assertEquals(BOB, logged.getRemoteNumber());
        assertEquals(CallState.OUTGOING_ANSWERED, logged.getCallState());
        assertEquals(CallType.APP_TO_APP, logged.getCallType());
        // Ending the call returns to the Call tab.
        started(CallActivity.class);
    }

    @Test
    public void anOutgoingCallEndedBeforeTheAnswerIsLoggedCancelledDeclinedOrBusy() throws InterruptedException {
        CallOutgoingActivity outgoing = dial(CALLEE);
        // Hanging up before any answer is the caller's own cancel.
        outgoing.findViewById(R.id.call_act_outgoing_ib_hangup).performClick();
        idle();
        assertEquals(0, mCore.getCallsNb());
        assertEquals(CallState.OUTGOING_CANCELED, lastLogged().getCallState());
        assertEquals(Call.Dir.Outgoing, lastLogged().getCallDir());
        assertEquals("86", lastLogged().getCalleeNcc());
        assertTrue(outgoing.isFinishing());
        started(CallActivity.class);

        dial(CALLEE);
        // A remote hang-up with no reason counts as declined; the log now holds two entries, one
        // per ended call.
        mCore.getCalls()[0].simulateRemoteHangUp();
        idle();
        assertEquals(CallState.OUTGOING_DECLINED, lastLogged().getCallState());
        assertEquals(2, CallLogManager.getCallInfoList().size());

        dial(CALLEE);
        // With Reason.Busy the same remote hang-up is logged as busy instead.
        mCore.getCalls()[0].simulateRemoteHangUp(Reason.Busy);
        idle();
        assertEquals(CallState.OUTGOING_BUSY, lastLogged().getCallState());
    }

    @Test
    public void incomingCallShowsTheCallerAndAcceptConnectsIt() {
        // The caller's SIP username carries the same prefix as BOB's account; the screen shows the
        // unknown-name text and a number beginning with BOB's "+1 ".
        Call call = mCore.simulateIncomingCall("005555" + BOB);
        idle();
        CallIncomingActivity incoming = Robolectric.buildActivity(CallIncomingActivity.class,
                started(CallIncomingActivity.class)).setup().get();
        assertEquals(incoming.getString(R.string.call_act_incoming_name_unknown),
                ((TextView) incoming.findViewById(R.id.call_act_incoming_tv_name)).getText().toString());
        assertTrue(((TextView) incoming.findViewById(R.id.call_act_incoming_tv_number)).getText().toString().startsWith("+1 "));

        incoming.findViewById(R.id.call_act_incoming_ib_answer).performClick();
        idle();
        // Accepting takes the call to StreamsRunning and opens the in-call screen.
        assertEquals(Call.State.StreamsRunning, call.getState());
        started(CallConversationActivity.class);
    }

    @Test
    public void declinedIncomingCallEnds() {
        Call call = mCore.simulateIncomingCall(BOB);
        idle();
        CallIncomingActivity incoming = Robolectric.buildActivity(CallIncomingActivity.class,
                started(CallIncomingActivity.class)).setup().get();
        // another caller gives up meanwhile: that call is not the one this screen shows
        mCore.simulateIncomingCall(CALLEE).simulateRemoteHangUp();
        idle();
        assertTrue(!incoming.isFinishing());
        // The second caller's hang-up leaves this screen open and puts nothing in the log.
        assertEquals(0, CallLogManager.getCallInfoList().size());

        incoming.findViewById(R.id.call_act_incoming_ib_decline).performClick();
        idle();
        // Declining releases this call, leaves the core without calls and closes the screen.
        assertEquals(Call.State.Released, call.getState());
        assertEquals(0, mCore.getCallsNb());
        assertTrue(incoming.isFinishing());
    }

    @Test
    public void callDroppedUnansweredIsLoggedMissedAndNoticed() {
        ActivityController<CallActivity> tab = Robolectric.buildActivity(CallActivity.class).setup();
        Call call = mCore.simulateIncomingCall("005555" + BOB);
        idle();
        // The tab is paused while the incoming screen is up, as when another screen covers it; its
        // badge is checked once it resumes.
        tab.pause();
        Robolectric.buildActivity(CallIncomingActivity.class, started(CallIncomingActivity.class)).setup();

        call.simulateRemoteHangUp();
        idle();
        CallInfo logged = lastLogged();
        assertEquals(BOB, logged.getRemoteNumber());
        assertEquals(CallState.INCOMING_MISSED, logged.getCallState());
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The missed call posts exactly one notification.
        assertEquals(1, shadowOf(notifications).size());

        started(CallActivity.class);
        tab.resume();
        BottomNavigationView tabs = tab.get().findViewById(R.id.com_act_main_bottom_navigation);
        // The badge counts the one missed call.
        assertEquals(1, tabs.getBadge(R.id.page_call).getNumber());
        // seen once the Call tab is left
        tab.pause().resume();
        assertNull(tabs.getBadge(R.id.page_call));
    }

    @Test
    public void deletingAHistoryEntryRemovesIt() {
        CallInfo entry = new CallInfo();
        entry.setLoacalNumber(ALICE);
        entry.setRemoteNumber(BOB);
        entry.setRemoteName("+1 202-555-0123");
        entry.setRemoteDisplayNumber("+1 202-555-0123");
        entry.setCalleeNcc("1");
        entry.setCallType(CallType.APP_TO_PSTN);
        entry.setCallDir(Call.Dir.Outgoing);
        entry.setCallState(CallState.OUTGOING_ANSWERED);
        entry.setStartOrEndTime(System.currentTimeMillis());
        // Added straight to the log before the tab is built, so this entry is the history's first
        // row.
        CallLogManager.addCallInfo(entry);
        ActivityController<CallActivity> screen = Robolectric.buildActivity(CallActivity.class).setup();
        RecyclerView history = screen.get().findViewById(R.id.call_frag_main_rv_cdr);
        idle();

        // A long press asks for confirmation; the dialog's positive button deletes the entry.
        history.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(CallLogManager.getCallInfoList().isEmpty());
        // Gone both from the in-memory list and from what the database helper loads.
        assertTrue(AppManager.getInstance().getDbHelper().loadingCdrs().isEmpty());
        // a closed tab's history no longer listens to the contacts
        screen.pause().stop().destroy();
        assertTrue(ContactsManager.getInstance().getContactsListeners().stream().noneMatch(l -> l instanceof CallLogAdapter));
    }

    @Test
    public void callingBackFromTheHistoryRegistersAgainWhileTheScreenRunsOn() throws InterruptedException {
        // One outgoing call to BOB, cancelled, leaves a history entry to call back from.
        dial(BOB).findViewById(R.id.call_act_outgoing_ib_hangup).performClick();
        idle();
        RecyclerView history = Robolectric.buildActivity(CallActivity.class).setup().get().findViewById(R.id.call_frag_main_rv_cdr);
        idle();
        List<RegistrationState> heard = new ArrayList<>();
        mCore.addListener(new CoreListenerStub() {
            @Override
            public void onRegistrationStateChanged(Core core, ProxyConfig cfg, RegistrationState state, String message) {
                heard.add(state);
            }
        });
        ProxyConfig cfg = mCore.getProxyConfigList()[0];
        // With registration off, the call-back has to register again before it can start the
        // outgoing screen.
        cfg.enableRegister(false);
        cfg.done();

        history.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.call_frag_main_log_item_call).performClick();
        // the call registers again and waits on its own thread: the screen hears the registration meanwhile
        waitFor(() -> heard.contains(RegistrationState.Ok));
        // While the registration is being heard no outgoing screen has started; the next one then
        // carries BOB's CallInfo as JSON.
        assertNotStarted(CallOutgoingActivity.class);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent outgoing = started(CallOutgoingActivity.class);
        assertEquals(BOB, new Gson().fromJson(outgoing.getStringExtra(CallOutgoingActivity.KEY_CALL_INFO), CallInfo.class).getRemoteNumber());
    }

    @Test
    public void aCountrysTariffsListItsOperatorsFromTheBackend() throws InterruptedException {
        CallActivity tab = Robolectric.buildActivity(CallActivity.class).setup().get();
        shadowOf(tab).clickMenuItem(R.id.call_act_main_toolbar_tariff);
        A2ZTariffActivity a2z = Robolectric.buildActivity(A2ZTariffActivity.class, started(A2ZTariffActivity.class)).setup().get();
        RecyclerView countries = a2z.findViewById(R.id.call_act_a2z_tariff_rv);
        View china = null;
        // Rows are bound only when scrolled in, so each position is scrolled to and the looper
        // idled before its name is read; the loop stops at the first row named China.
        for (int i = 0; china == null && i < countries.getAdapter().getItemCount(); i++) {
            countries.scrollToPosition(i);
            idle();
            View row = countries.findViewHolderForAdapterPosition(i).itemView;
            if (((TextView) row.findViewById(R.id.call_act_a2z_tariff_country_name)).getText().toString().equals("China")) {
                china = row;
            }
        }
        china.performClick();

        ActivityController<CountryTariffActivity> screen = Robolectric.buildActivity(CountryTariffActivity.class,
                started(CountryTariffActivity.class)).setup();
        CountryTariffActivity tariffs = screen.get();
        RecyclerView operators = tariffs.findViewById(R.id.call_act_country_tariff_rv);
        // The operators' adapter is set only once the backend replies.
        waitFor(() -> operators.getAdapter() != null);
        // the user leaves the screen and comes back: the operators are queried again
        RecyclerView.Adapter<?> first = operators.getAdapter();
        screen.pause().stop().restart().start().resume();
        // A different adapter object shows the second query's reply has landed.
        waitFor(() -> operators.getAdapter() != first);
        idle();
        // Still one item decoration after the reload, then three operator rows with China Mobile
        // at position 1 and the minute billing cycle shown.
        assertEquals(1, operators.getItemDecorationCount());
        assertEquals(3, operators.getAdapter().getItemCount());
        assertEquals("China Mobile", ((TextView) operators.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.call_act_country_tariff_item_operator)).getText().toString());
        assertEquals(tariffs.getString(R.string.call_act_country_tariff_minute_billing_cycle),
                ((TextView) tariffs.findViewById(R.id.call_act_country_tariff_billing_cycle)).getText().toString());
    }

    @Test
    public void anEmptyNumberIsRefused() {
        DialerActivity dialer = openDialer();
        // An empty number shows the empty-number toast and starts no outgoing screen.
        dialer.findViewById(R.id.call_act_dialpad_ib_call).performClick();
        assertEquals(dialer.getString(R.string.call_act_dialpad_number_empty), ShadowToast.getTextOfLatestToast());
        assertNotStarted(CallOutgoingActivity.class);
    }

    @Test
    public void theUsersOwnNumberIsRefused() {
        // The user's own number with a leading plus still counts as the user's own.
        DialerActivity dialer = openDialer();
        ((EditText) dialer.findViewById(R.id.call_act_dialpad_et_number)).setText("+" + ALICE);
        dialer.findViewById(R.id.call_act_dialpad_ib_call).performClick();
        assertEquals(dialer.getString(R.string.call_act_dialpad_cannt_call_self), ShadowToast.getTextOfLatestToast());
        assertNotStarted(CallOutgoingActivity.class);
    }

    @Test
    public void theDndDialogAsksOnRegistrationUntilToldNotTo() {
        // The Call tab is up before the second registration, which shows the DND dialog on it.
        Robolectric.buildActivity(CallActivity.class).setup();
        LinphoneManager.getInstance().reRegister(AppManager.getInstance().getUserInfo().getUserPhone(), null);
        idle();
        Dialog dnd = ShadowDialog.getLatestDialog();
        assertTrue(dnd.isShowing());
        // Ticking do-not-ask-again and then Later closes the dialog and turns the preference off.
        dnd.findViewById(R.id.com_dlg_dnd_whitelist_cb_do_not_ask_again).performClick();
        dnd.findViewById(R.id.com_dlg_dnd_whitelist_btn_later).performClick();
        assertTrue(!dnd.isShowing());
        assertTrue(!LinphonePreferences.instance().isDNDSettingsPopupEnabled());
    }
}
