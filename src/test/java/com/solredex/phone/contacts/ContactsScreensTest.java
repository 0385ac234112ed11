/*
 * Runs ContactsActivity, ContactDetailsActivity and CountryCodeActivity with a user registered in
 * BackendServer, three device contacts, the service started through StartApp and a SIP proxy
 * config made by the account creator. Tests read what the ViewPager's two tabs show by measuring
 * and laying out their RecyclerViews by hand, drive the toolbar's search and menu items, and
 * follow each started screen with StartApp.opened. Calls are checked through the CallInfo JSON in
 * the outgoing screen's intent and through the core's calls. Several tests turn registration off
 * first, so a call must register again before its screen opens.
 */
package com.solredex.phone.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.solredex.phone.AppManager;
import com.solredex.phone.LinphoneManager;
import com.solredex.phone.R;
import com.solredex.phone.StartApp;
import com.solredex.phone.backend.BackendServer;
import com.solredex.phone.call.CallOutgoingActivity;
import com.solredex.phone.model.CountryInfo;
import com.solredex.phone.model.call.CallInfo;
import com.solredex.phone.model.user.UserInfo;
import com.solredex.phone.service.LinphoneService;

import host.contacts.ContactsProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.AccountCreator;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * The Contacts tab, a contact's details and the country-code picker, run as the app joins them:
 * contacts put into the device's contacts provider, users registered in the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsScreensTest {
    /**
     * Erin's number: registered in setUp with a 5.00 balance, used for the SIP username and the
     * own-number refusal.
     */
    private static final String ME = "12025550188";
    // Bob is an app user in the backend's seed; Dan and Eve are not
    private static final String BOB = "+1 202 555 0123";
    private static final String DAN = "+44 20 7183 8750";
    /**
     * Has no country code, which is why calling Eve goes through the country picker first.
     */
    private static final String EVE = "(0712) 345-678";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The provider's id for Dan, used to find his Data rows and also as his raw contact id.
     */
    private String danId;
    private ContactsActivity contacts;

    /** A user who signed up on this device, with its contacts and SIP account, on the Contacts tab. */
    @Before
    public void setUp() {
        BackendServer.start();
        AppManager.getInstance().saveUserInfo(new Gson().fromJson(
                BackendServer.registerUser(ME, "Erin", "this-device", new BigDecimal("5.00")), UserInfo.class));
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ContactsProvider.addContact(app.getContentResolver(), "Bob", BOB);
        danId = ContactsProvider.addContact(app.getContentResolver(), "Dan", DAN);
        ContactsProvider.addContact(app.getContentResolver(), "Eve", EVE);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        // The service is started and run by StartApp before the account creator is used, so the
        // core exists when the proxy config is created.
        app.startService(new Intent(app, LinphoneService.class));
        StartApp.runStartedService();
        AccountCreator creator = LinphoneManager.getInstance().getAccountCreator();
        creator.setUsername("005555" + ME);
        creator.setDomain("localhost");
        creator.setPassword("1234");
        creator.createProxyConfig();
        // the app loads the contacts, and asks which are app users, as it starts
        assertTrue(StartApp.runUntil(() -> ContactsManager.getInstance().getSolredexContacts().size() == 1));
        contacts = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        // Waits until the first tab lists all three contacts and the backend has an open socket
        // for ME.
        assertTrue(StartApp.runUntil(() -> names(0).size() == 3 && BackendServer.openSockets(ME) > 0));
    }

    @After
    public void tearDown() {
        StartApp.stopService();
    }

    private RecyclerView tab(int position) {
        ViewPager pager = contacts.findViewById(R.id.cont_frag_main_viewpager);
        RecyclerView list = pager.getChildAt(position).findViewById(R.id.cont_frag_main_tab_rv);
        // Without a window nothing lays the list out, so it is measured and laid out at 1000 by
        // 2000 to create its rows; only rows that fit become children.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /** The names the tab shows, or its empty view's text. */
    private List<String> names(int position) {
        RecyclerView list = tab(position);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.cont_frag_main_item_name);
            // A row without a name view is the empty-state row; its description is listed instead.
            if (name == null) name = list.getChildAt(i).findViewById(R.id.cont_frag_main_none_description);
            names.add(name.getText().toString());
        }
        return names;
    }

    private View row(int position, String name) {
        RecyclerView list = tab(position);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.cont_frag_main_item_name);
            if (text != null && name.equals(text.getText().toString())) return list.getChildAt(i);
        }
        // Only rows created by the layout are searched.
        throw new AssertionError(name + " not listed");
    }

    /**
     * The tab is selected first so the query applies to it, then the looper is idled so the
     * filtered rows are shown.
     */
    private List<String> search(int position, String query) {
        ((TabLayout) contacts.findViewById(R.id.cont_frag_main_tablayout)).getTabAt(position).select();
        Toolbar toolbar = contacts.findViewById(R.id.com_act_main_toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.cont_act_main_toolbar_search).getActionView()).setQuery(query, false);
        shadowOf(Looper.getMainLooper()).idle();
        return names(position);
    }

    private ContactDetailsActivity details(String name) {
        row(0, name).performClick();
        return StartApp.opened(ContactDetailsActivity.class);
    }

    /**
     * Confirms whatever the latest dialog asks.
     */
    private static void accept() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Turns the account's registration off; the states the core reports from then on are listed as heard. */
    private static List<RegistrationState> unregister() {
        List<RegistrationState> heard = new ArrayList<>();
        LinphoneManager.getCore().addListener(new CoreListenerStub() {
            @Override
            public void onRegistrationStateChanged(Core core, ProxyConfig cfg, RegistrationState state, String message) {
                heard.add(state);
            }
        });
        ProxyConfig cfg = LinphoneManager.getCore().getProxyConfigList()[0];
        cfg.enableRegister(false);
        // done() applies the change, which the listener then hears as registration states.
        cfg.done();
        return heard;
    }

    /** The call registers again and waits on its own thread: the screen hears the registration meanwhile. */
    private void assertRegisteredWhileTheCallWaits(List<RegistrationState> heard) {
        // Waits for Ok, then drains every started intent, failing if the outgoing screen started
        // before that, and expects no toast so far.
        assertTrue(StartApp.runUntil(() -> heard.contains(RegistrationState.Ok)));
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertNotEquals(new ComponentName(app, CallOutgoingActivity.class), next.getComponent());
        }
        assertNull(ShadowToast.getLatestToast());
    }

    private static CallInfo callInfo(Activity outgoing) {
        return new Gson().fromJson(outgoing.getIntent().getStringExtra(CallOutgoingActivity.KEY_CALL_INFO), CallInfo.class);
    }

    @Test
    public void bothTabsListTheirPeopleAndTheAppUsersTabOnlyThoseTheBackendKnows() {
        // The second tab lists only Bob, the one contact the backend knows.
        assertEquals(List.of("Bob", "Dan", "Eve"), names(0));
        assertEquals(List.of("Bob"), names(1));
    }

    @Test
    public void contactsThatLoadBeforeTheTabsAreLaidOutAreListed() {
        // Fay is added before the new screen becomes visible, and her load is awaited before the
        // tabs are laid out.
        ContactsProvider.addContact(app.getContentResolver(), "Fay", "+1 202 555 0124");
        ActivityController<ContactsActivity> tab = Robolectric.buildActivity(ContactsActivity.class).create().start().resume();
        assertTrue(StartApp.runUntil(() -> ContactsManager.getInstance().getContacts().size() == 4));
        contacts = tab.visible().get();

        assertEquals(List.of("Bob", "Dan", "Eve", "Fay"), names(0));
    }

    @Test
    public void screenBuiltAgainAsAfterARotationLetsGoOfTheOldOneAndTakesUpdates() {
        ActivityController<ContactsActivity> tab = Robolectric.buildActivity(ContactsActivity.class).setup();
        ContactsActivity old = tab.get();
        Fragment oldFragment = old.getSupportFragmentManager().findFragmentById(R.id.com_act_main_fragment_container);
        tab.recreate();
        // After recreate neither the old activity nor its fragment is still listening to the
        // manager.
        assertFalse(ContactsManager.getInstance().getContactsListeners().contains(old));
        assertFalse(ContactsManager.getInstance().getContactsListeners().contains(oldFragment));

        ContactsFragment restored = (ContactsFragment) tab.get().getSupportFragmentManager()
                .findFragmentById(R.id.com_act_main_fragment_container);
        ContactsProvider.addContact(app.getContentResolver(), "Fay", "+1 202 555 0124");
        // A contact added afterwards reaches the restored fragment's adapter, making four.
        assertTrue(StartApp.runUntil(() -> restored.getContactsAdapter().getItemCount() == 4));
    }

    @Test
    public void searchNarrowsBothTabsByNameAndByNumber() {
        // Name search ignores case ("dA"), and digits match inside a number ("7183").
        assertEquals(List.of("Dan"), search(0, "dA"));
        assertEquals(List.of("Dan"), search(0, "7183"));
        assertEquals(List.of("Bob"), search(1, "bo"));
        // The app-user tab matches BOB's number without its plus and spaces.
        assertEquals(List.of("Bob"), search(1, "2025550123"));
    }

    @Test
    public void searchWithNoMatchShowsTheEmptyView() {
        // Each tab has its own empty text; Dan is not an app user, so the second tab shows its
        // empty text.
        assertEquals(List.of(app.getString(R.string.cont_frag_main_no_pstn)), search(0, "zzz"));
        assertEquals(List.of(app.getString(R.string.cont_frag_main_no_solredex)), search(1, "Dan"));
    }

    @Test
    public void detailsShowTheNumbersWithTheirRates() {
        ContactDetailsActivity details = details("Dan");
        RecyclerView numbers = details.findViewById(R.id.cont_act_details_fee_rv);
        numbers.measure(0, 0);
        numbers.layout(0, 0, 1000, 2000);

        // Two rows for one number: row 1 holds Dan's number as saved and its rate 0.030; transfer
        // stays disabled for Dan.
        assertEquals(2, numbers.getChildCount());
        View number = numbers.getChildAt(1);
        assertEquals(DAN, ((TextView) number.findViewById(R.id.cont_act_details_item_number)).getText().toString());
        assertEquals("0.030", ((TextView) number.findViewById(R.id.cont_act_details_item_fee)).getText().toString());
        assertFalse(details.findViewById(R.id.cont_act_details_ib_transfer).isEnabled());
    }

    @Test
    public void callFromTheDetailsPlacesACall() {
        ContactDetailsActivity details = details("Dan");
        // Registration is turned off right before the call, so the call must register again first.
        List<RegistrationState> heard = unregister();
        details.findViewById(R.id.cont_act_details_ib_call).performClick();
        assertRegisteredWhileTheCallWaits(heard);
        CallOutgoingActivity outgoing = StartApp.opened(CallOutgoingActivity.class);

        // The remote number is Dan's digits only, "442071838750", and the call's SIP username ends
        // in them.
        assertEquals("442071838750", callInfo(outgoing).getRemoteNumber());
        assertTrue(StartApp.runUntil(() -> LinphoneManager.getCore().getCallsNb() == 1));
        Call call = LinphoneManager.getCore().getCalls()[0];
        assertEquals(Call.Dir.Outgoing, call.getDir());
        assertTrue(call.getRemoteAddress().getUsername().endsWith("442071838750"));
    }

    @Test
    public void callingOnesOwnNumberIsRefused() {
        // The user's own number saved as a contact is refused with the own-number toast after the
        // re-registration, and no call is placed.
        ContactsProvider.addContact(app.getContentResolver(), "Me", "+" + ME);
        assertTrue(StartApp.runUntil(() -> names(0).contains("Me")));
        List<RegistrationState> heard = unregister();
        row(0, "Me").findViewById(R.id.cont_frag_main_item_call).performClick();
        assertRegisteredWhileTheCallWaits(heard);

        assertTrue(StartApp.runUntil(() -> app.getString(R.string.call_act_dialpad_cannt_call_self)
                .equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, LinphoneManager.getCore().getCallsNb());
    }

    @Test
    public void numberWithoutCountryCodeGetsOnePickedBeforeTheCall() {
        row(0, "Eve").findViewById(R.id.cont_frag_main_item_call).performClick();
        // Accepting the first dialog goes on to the country picker.
        accept();
        CountryCodeActivity picker = StartApp.opened(CountryCodeActivity.class);
        RecyclerView countries = picker.findViewById(R.id.com_act_choose_country_rv_countries);
        assertTrue(StartApp.runUntil(() -> countries.getChildCount() > 0));
        countries.measure(0, 0);
        // A 100000-pixel-tall layout makes every country row a child, so the KE row can be found
        // by its tag.
        countries.layout(0, 0, 1000, 100000);
        List<RegistrationState> heard = unregister();
        for (int i = 0; i < countries.getChildCount(); i++) {
            Object country = countries.getChildAt(i).getTag();
            if (country instanceof CountryInfo && "KE".equals(((CountryInfo) country).getCountryIso())) {
                // Picking KE turns Eve's "(0712) 345-678" into 254712345678: the leading 0 goes
                // and 254 comes first; the display form is "+254 712345678".
                countries.getChildAt(i).performClick();
            }
        }
        assertRegisteredWhileTheCallWaits(heard);

        CallInfo call = callInfo(StartApp.opened(CallOutgoingActivity.class));
        assertEquals("254712345678", call.getRemoteNumber());
        assertEquals("+254 712345678", call.getRemoteDisplayNumber());
        // The picker closes once the outgoing screen is opened.
        assertTrue(picker.isFinishing());
    }

    @Test
    public void deleteRemovesTheContactFromTheDeviceAndTheList() {
        ContactDetailsActivity details = details("Dan");
        Toolbar toolbar = details.findViewById(R.id.cont_act_details_toolbar);
        // Deleting from the toolbar and confirming finishes the details, drops Dan from the list
        // and leaves no Data rows for his id in the provider.
        toolbar.getMenu().performIdentifierAction(R.id.cont_act_details_toolbar_delete, 0);
        accept();

        assertTrue(StartApp.runUntil(details::isFinishing));
        assertEquals(List.of("Bob", "Eve"), names(0));
        assertEquals(0, app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.Data.CONTACT_ID + "=?", new String[]{danId}, null).getCount());
    }

    @Test
    public void contactSavedInTheEditorClosesTheDetails() {
        ContactDetailsActivity details = details("Dan");
        Toolbar toolbar = details.findViewById(R.id.cont_act_details_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.cont_act_details_toolbar_edit, 0);
        // The editor was started for a result; its intent is kept to answer it.
        Intent edit = shadowOf(details).getNextStartedActivityForResult().intent;
        // the contacts editor is on top while it saves a second number for Dan
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(details);
        // A second phone row is put under Dan's raw contact while the details are paused, and the
        // manager's reload is awaited before the editor's result arrives.
        ContentValues number = new ContentValues();
        number.put(ContactsContract.Data.RAW_CONTACT_ID, Long.parseLong(danId));
        number.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        number.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "+44 20 7183 8751");
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, number);
        assertTrue(StartApp.runUntil(() -> ContactsManager.getInstance().findContactFromPhoneNumber("442071838751") != null));
        // RESULT_OK followed by the resume closes the details.
        shadowOf(details).receiveResult(edit, Activity.RESULT_OK, null);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(details);

        assertTrue(StartApp.runUntil(details::isFinishing));
    }

    @Test
    public void smsInviteIsRecordedByTheBackend() {
        ContactDetailsActivity details = details("Dan");
        details.findViewById(R.id.cont_act_details_ib_invite).performClick();
        accept();
        // Intents are skipped up to the ACTION_VIEW one: an SMS to Dan's number with spaces
        // removed and the plus kept.
        Intent sms = shadowOf(app).getNextStartedActivity();
        while (!Intent.ACTION_VIEW.equals(sms.getAction())) sms = shadowOf(app).getNextStartedActivity();
        assertEquals("smsto:+442071838750", sms.getDataString());

        // the SMS app reports the message sent
        shadowOf(details).receiveResult(sms, Activity.RESULT_OK, null);

        // The backend records one invitation, with ME as inviter and Dan's number as the first
        // invitee.
        assertTrue(StartApp.runUntil(() -> BackendServer.invitations().size() == 1));
        assertEquals(ME, BackendServer.invitations().get(0).getAsJsonObject().get("inviter").getAsString());
        assertEquals("+442071838750", BackendServer.invitations().get(0).getAsJsonObject()
                .get("invitee").getAsJsonArray().get(0).getAsString());
    }

    @Test
    public void syncReloadsTheContactsAndClosesItsProgressDialog() {
        Toolbar toolbar = contacts.findViewById(R.id.com_act_main_toolbar);
        // Sync shows a progress dialog at once, which must close by itself after the reload,
        // leaving Bob as the only app user.
        toolbar.getMenu().performIdentifierAction(R.id.cont_act_main_toolbar_sync, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        assertTrue(StartApp.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
        assertEquals(List.of("Bob"), names(1));
    }
}
