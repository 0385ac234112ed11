/*
 * Drives the first-run flow through real activities under Robolectric, from the launcher and its
 * disclosure dialog through the phone-number screen, the country picker, code entry, account
 * creation and the welcome screen, to the call screen. Each test starts BackendServer in setUp and
 * stops the app's service through StartApp in tearDown. The helpers move from one screen to the
 * next through StartApp.next. They read the picker's rows from the tags on its laid-out list
 * children, so a CountryInfo passed to pick must come from rows on that same picker.
 */
package com.solredex.phone.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.solredex.phone.AppManager;
import com.solredex.phone.LinphoneManager;
import com.solredex.phone.R;
import com.solredex.phone.StartApp;
import com.solredex.phone.activities.ChooseCountryActivity;
import com.solredex.phone.backend.BackendServer;
import com.solredex.phone.call.CallActivity;
import com.solredex.phone.model.CountryInfo;
import com.solredex.phone.utils.SharedPreferencesUtils;
import com.solredex.phone.view.widgets.VerificationCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import host.contacts.ContactsProvider;

/** Sign-up: number and country, the SMS code, the profile, the welcome guide, the Call tab. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    @Before
    public void setUp() {
        BackendServer.start();
    }

    @After
    public void tearDown() {
        StartApp.stopService();
    }

    @Test
    public void fullSignUpEndsOnCallTabWithOneRegisteredAccount() throws Exception {
        // a home number (Afghanistan, the first country listed) ahead of a Chinese one
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContactsProvider.addContact(resolver, "Aziz", "+93 70 123 4567");
        ContactsProvider.addContact(resolver, "Li", "+86 138 0000 0005");
        // The contacts are added before the app is launched, so they are already on the device
        // when the flow later picks the default call country checked at the end.
        EnterPhoneNumberActivity numberScreen = phoneNumberScreen();
        ChooseCountryActivity picker = openPicker(numberScreen);
        // rows keeps list order, so index 0 is the first country shown; this same object goes to
        // pick, which finds its row by identity.
        CountryInfo country = rows(picker).get(0);
        assertEquals("AF", country.getCountryIso());
        pick(numberScreen, picker, country);
        // Only the local digits are typed; sendNumber returns whatever the Next button opened,
        // here the code-entry screen.
        Activity verify = sendNumber(numberScreen, "701234567");

        // StartApp.smsCode supplies the code for the number just sent, and entering it is expected
        // to lead straight to account creation.
        Activity createAccount = enterCode(verify, StartApp.smsCode());
        assertTrue(createAccount instanceof CreateAccountActivity);
        ((TextView) createAccount.findViewById(R.id.reg_act_create_account_et_nick_name)).setText("Dave");
        createAccount.findViewById(R.id.reg_act_create_account_btn_start).performClick();
        // Tapping start on the account screen is expected to open the welcome screen, and leaving
        // that one lands on the call screen.
        Activity welcome = StartApp.next(createAccount);
        assertTrue(welcome instanceof WelcomeActivity);
        Activity screen = StartApp.next(welcome);

        assertTrue(screen instanceof CallActivity);
        BottomNavigationView tabs = screen.findViewById(R.id.com_act_main_bottom_navigation);
        assertEquals(R.id.page_call, tabs.getSelectedItemId());
        // The full number is the picker's country code followed by the local digits with nothing
        // between them; with a code held as "93" this gives "93701234567".
        String mobile = country.getCountryCode() + "701234567";
        ProxyConfig[] accounts = LinphoneManager.getCore().getProxyConfigList();
        assertEquals(1, accounts.length);
        // The assert fails if runUntil reports that the only proxy config never reached Ok.
        assertTrue(StartApp.runUntil(() -> accounts[0].getState() == RegistrationState.Ok));
        assertEquals(mobile, AppManager.getInstance().getUserInfo().getMobile());
        // The backend must hold a record under the same full number the app saved for the user.
        assertNotNull(BackendServer.userInfo(mobile));
        // the gift goes to the country of the foreign contacts
        assertEquals("CN", SharedPreferencesUtils.getDefaultCallCountry(screen));
    }

    @Test
    public void wrongCodeIsRefused() throws Exception {
        EnterPhoneNumberActivity numberScreen = phoneNumberScreen();
        ChooseCountryActivity picker = openPicker(numberScreen);
        pick(numberScreen, picker, rows(picker).get(0));
        Activity verify = sendNumber(numberScreen, "701234568");
        String code = StartApp.smsCode();
        // Changes only the first digit so the code is sure to be wrong: "4821" becomes "5821", and
        // since 9 + 1 would need two characters, "9123" becomes "0123".
        String wrong = (code.charAt(0) == '9' ? "0" : String.valueOf(code.charAt(0) - '0' + 1)) + code.substring(1);

        ((VerificationCode) verify.findViewById(R.id.reg_act_verify_phone_number_vc)).setCodeValues(wrong);
        // Advances the paused main looper's clock by 1.5 seconds so that tasks the screen posts
        // with a delay up to that long run before the status is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        TextView status = verify.findViewById(R.id.reg_act_verify_phone_number_et_status);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(verify.getString(R.string.reg_act_verify_phone_number_et_status_incorrect_code)
                , status.getText().toString());
        // No activity was started, so a wrong code keeps the user on the verification screen.
        assertNull(shadowOf(verify).getNextStartedActivity());
    }

    @Test
    public void pickerFiltersByNameAndByCodeAndReturnsTheCountry() throws Exception {
        EnterPhoneNumberActivity numberScreen = phoneNumberScreen();
        ChooseCountryActivity picker = openPicker(numberScreen);

        // search waits until every shown row satisfies the predicate, so the list returned is
        // already the filtered one; the name match is case-insensitive.
        List<CountryInfo> byName = search(picker, "ken", c -> c.getCountryName().toLowerCase().contains("ken"));
        assertTrue(contains(byName, "KE"));
        // The query keeps its plus sign while the predicate only looks for 86 in the stored code;
        // KE has to be absent, which shows the earlier name results were replaced.
        List<CountryInfo> byCode = search(picker, "+86", c -> c.getCountryCode().contains("86"));
        assertTrue(contains(byCode, "CN"));
        assertFalse(contains(byCode, "KE"));

        // The object from the filtered rows is passed on because pick compares row tags with ==.
        CountryInfo china = byCode.get(indexOf(byCode, "CN"));
        pick(numberScreen, picker, china);
        // The label is built from the same format resource, with the country's name and the code
        // digits as its two arguments.
        assertEquals(numberScreen.getString(R.string.reg_act_enter_phone_number_tv_country
                , china.getCountryName(), "86")
                , ((TextView) numberScreen.findViewById(R.id.reg_act_enter_phone_number_tv_country)).getText().toString());
    }

    /** First start up to the phone-number screen, as the start class plays it. */
    private static EnterPhoneNumberActivity phoneNumberScreen() throws Exception {
        // The disclosure dialog has to be accepted and the requested permissions granted before
        // the launcher moves on; the cast fails if the next screen is not the number screen.
        Activity launcher = StartApp.launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.com_dlg_prominent_disclosure_btn_accept).performClick();
        StartApp.allowRequestedPermissions(launcher);
        return (EnterPhoneNumberActivity) StartApp.next(launcher);
    }

    private static ChooseCountryActivity openPicker(EnterPhoneNumberActivity numberScreen) throws Exception {
        // Tapping the country label opens the picker; its list fills asynchronously, so openPicker
        // waits until at least one row is laid out.
        numberScreen.findViewById(R.id.reg_act_enter_phone_number_tv_country).performClick();
        ChooseCountryActivity picker = (ChooseCountryActivity) StartApp.next(numberScreen);
        assertTrue(StartApp.runUntil(() -> !rows(picker).isEmpty()));
        return picker;
    }

    /** The user taps the country's row; the picker's result goes back to the number screen. */
    private static void pick(EnterPhoneNumberActivity numberScreen, ChooseCountryActivity picker, CountryInfo country) {
        RecyclerView list = picker.findViewById(R.id.com_act_choose_country_rv_countries);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matched by identity, not equals: only the row whose tag is this very object is
            // tapped, and the finishing check below fails if none matched.
            if (list.getChildAt(i).getTag() == country) list.getChildAt(i).performClick();
        }
        assertTrue(picker.isFinishing());
        // Robolectric does not pass a finished activity's result back to its caller, so it is
        // handed over here with the picker's intent, result code and data.
        shadowOf(numberScreen).receiveResult(picker.getIntent()
                , shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private static Activity sendNumber(EnterPhoneNumberActivity numberScreen, String localNumber) throws Exception {
        ((TextView) numberScreen.findViewById(R.id.reg_act_enter_phone_number_et_number)).setText(localNumber);
        numberScreen.findViewById(R.id.reg_act_enter_phone_number_btn_next).performClick();
        return StartApp.next(numberScreen);
    }

    private static Activity enterCode(Activity verify, String code) throws Exception {
        ((VerificationCode) verify.findViewById(R.id.reg_act_verify_phone_number_vc)).setCodeValues(code);
        // Only the code view is filled, with no button pressed; the test expects that alone to
        // start verification and open the next screen.
        return StartApp.next(verify);
    }

    private static List<CountryInfo> search(ChooseCountryActivity picker, String query, Predicate<CountryInfo> match) {
        Toolbar toolbar = picker.findViewById(R.id.com_act_choose_country_toolbar);
        // The search field is the action view of the toolbar's search menu item.
        SearchView searchView = (SearchView) toolbar.getMenu()
                .findItem(R.id.com_act_choose_country_toolbar_search).getActionView();
        // false leaves the query unsubmitted, so the filtering has to follow from the text change
        // alone.
        searchView.setQuery(query, false);
        // allMatch is true on an empty list, so the list also has to be non-empty, or the wait
        // could end while the rows are being rebuilt.
        assertTrue(StartApp.runUntil(() -> !rows(picker).isEmpty() && rows(picker).stream().allMatch(match)));
        return rows(picker);
    }

    private static List<CountryInfo> rows(ChooseCountryActivity picker) {
        RecyclerView list = picker.findViewById(R.id.com_act_choose_country_rv_countries);
        List<CountryInfo> rows = new ArrayList<>();
        // Only laid-out children are read, so the list holds the countries currently on screen,
        // not every entry in the adapter.
        for (int i = 0; i < list.getChildCount(); i++) rows.add((CountryInfo) list.getChildAt(i).getTag());
        return rows;
    }

    private static boolean contains(List<CountryInfo> countries, String iso) {
        return indexOf(countries, iso) >= 0;
    }

    private static int indexOf(List<CountryInfo> countries, String iso) {
        // Returns the first index whose ISO code equals iso, or -1; iso is the receiver of equals,
        // so a country with a null ISO in the list is simply skipped.
        for (int i = 0; i < countries.size(); i++) if (iso.equals(countries.get(i).getCountryIso())) return i;
        return -1;
    }
}
