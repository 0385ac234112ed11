/*
 * Robolectric tests that drive the Me tab's screens end to end (profile, phone numbers, bundles,
 * call and transaction statements, and support) against the in-process BackendServer. Each test
 * starts the backend, signs a user in through signUp or signIn, opens a screen with open, waits
 * with StartApp.runUntil for asynchronous loads, and then checks both the views and the backend's
 * JSON for the same facts. The list helpers lay a RecyclerView out at a fixed large size so that
 * every row exists as a child view, and column then reads one text view from each visible row.
 * tearDown restores the default locale and stops the service, because tests change both.
 */
package com.solredex.phone.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solredex.phone.AppManager;
import com.solredex.phone.R;
import com.solredex.phone.StartApp;
import com.solredex.phone.activities.ChooseCountryActivity;
import com.solredex.phone.activities.FaqActivity;
import com.solredex.phone.activities.PrivacyPolicyActivity;
import com.solredex.phone.activities.TermsAndConditionsActivity;
import com.solredex.phone.backend.BackendServer;
import com.solredex.phone.contacts.ContactsManager;
import com.solredex.phone.contacts.ContactsScreensTest;
import com.solredex.phone.model.CountryInfo;
import com.solredex.phone.model.user.UserInfo;
import com.solredex.phone.rest.HttpHandler;
import com.solredex.phone.rest.HttpTransformer;
import com.solredex.phone.service.LinphoneService;
import com.solredex.phone.topup.TopupActivity;
import com.solredex.phone.utils.MD5Utils;
import com.solredex.phone.utils.SharedPreferencesUtils;

import host.contacts.ContactsProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** The Me tab and the screens it opens, run as the app joins them, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MeScreensTest {
    /**
     * The signed-up user's mobile number, used for registration and for every backend lookup by
     * number.
     */
    private static final String ME = "12025550188";
    /**
     * A user already in the backend's seed data, signed in directly by the call statement test.
     */
    private static final String ALICE = "8613800000001";
    /**
     * One day in milliseconds, kept as a long: 40 * DAY is 3,456,000,000, which would overflow an
     * int.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /**
     * The default locale is captured when the test instance is built, so tearDown can undo the
     * locale switches in the support test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Locale locale = Locale.getDefault();

    /** The user signs up on this device with the balance given; the app's service runs. */
    private void signUp(String balance) {
        // The backend must be running before registerUser, because that call returns the JSON user
        // record that signIn parses.
        BackendServer.start();
        signIn(BackendServer.registerUser(ME, "Erin Brown", "this-device", new BigDecimal(balance)));
        // With the default call country set to "US", the numbers screen starts on United States
        // and its two numbers.
        SharedPreferencesUtils.setDefaultCallCountry(app, "US");
    }

    /**
     * Saves the parsed user into AppManager before starting LinphoneService, so the service and
     * every screen find a signed-in user, then runs the started service.
     */
    private void signIn(String userInfo) {
        AppManager.getInstance().saveUserInfo(new Gson().fromJson(userInfo, UserInfo.class));
        app.startService(new Intent(app, LinphoneService.class));
        StartApp.runStartedService();
    }

    @After
    public void tearDown() {
        // Restores the locale, since the support test leaves French or Spanish as the default, and
        // stops the service started in signIn.
        Locale.setDefault(locale);
        StartApp.stopService();
    }

    private static <T extends Activity> T open(Class<T> cls) {
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // and its first requests are sent.
        return Robolectric.buildActivity(cls).setup().get();
    }

    private static RecyclerView list(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        // A measure and a layout 100000 pixels tall let the RecyclerView bind every row as a
        // child, not just the ones a real screen would fit.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 100000);
        return list;
    }

    /** The texts of one column of a list, the rows that have it and show it. */
    private static List<String> column(RecyclerView list, int id) {
        // The list is laid out again on each call so that rows added by a finished request are
        // counted; this is what lets runUntil poll this method.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 100000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            // Rows without this view (null) or with it hidden are skipped, so header or empty rows
            // do not add entries.
            if (text != null && text.getVisibility() == View.VISIBLE) texts.add(text.getText().toString());
        }
        return texts;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String string(int id, Object... args) {
        return app.getString(id, args);
    }

    /** Taps the payment dialog's accept button; returns the text it showed. */
    private static String acceptPayment() {
        // Reads the most recent dialog, so it must be called right after the tap that opened the
        // payment dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView accept = dialog.findViewById(R.id.me_dlg_product_payment_btn_accept);
        // The button text is read before the click, because the text tells whether the tap pays or
        // leads to top-up.
        String shown = accept.getText().toString();
        accept.performClick();
        return shown;
    }

    /** The same, while the device has no network: nothing is sent and no progress is left showing. */
    private void acceptPaymentOffline() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With the active network set to null, the app sees no connection when the accept button
        // is tapped.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        acceptPayment();
        // The network is restored before the assertions, so a failed assertion still leaves later
        // requests in the test with a network.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        assertEquals(string(R.string.com_toast_no_network), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static JsonObject backendUser(String mobile) {
        // Reads the user's current record from the backend, so balances and owned items can be
        // checked apart from what the app shows.
        return JsonParser.parseString(BackendServer.userInfo(mobile)).getAsJsonObject();
    }

    private static BigDecimal backendBalance(String mobile) {
        return backendUser(mobile).getAsJsonObject("userAccount").get("balance").getAsBigDecimal();
    }

    @Test
    public void profileShowsAvatarNumberBalanceAndCounts() {
        signUp("5.00");
        MeActivity me = open(MeActivity.class);

        assertEquals("Erin Brown", ((Toolbar) me.findViewById(R.id.com_act_main_toolbar)).getTitle().toString());
        // Only the digits are compared, so the spaces and the plus sign the screen adds for
        // formatting do not matter.
        assertEquals("12025550188", text(me, R.id.me_frag_main_number).replaceAll("[^0-9]", ""));
        assertTrue(text(me, R.id.me_frag_main_number).startsWith("+1 "));
        assertEquals(string(R.string.me_frag_main_balance, "5.00"), text(me, R.id.me_frag_main_btn_balance));
        assertEquals(string(R.string.me_frag_main_bundle, 0), text(me, R.id.me_frag_main_btn_bundle));
        assertEquals(string(R.string.me_frag_main_did, 0), text(me, R.id.me_frag_main_btn_did));
        ImageView avatar = me.findViewById(R.id.me_frag_main_iv_head);
        // The avatar's image and background are set later than the texts, so the test waits for
        // both.
        assertTrue(StartApp.runUntil(() -> avatar.getDrawable() != null && avatar.getBackground() != null));
    }

    @Test
    public void numbersOnSaleInTheCountryAndInAnotherPickedOne() {
        signUp("5.00");
        NumbersActivity numbers = open(NumbersActivity.class);
        // The list loads asynchronously; the test waits for its two number rows before reading
        // them.
        assertTrue(StartApp.runUntil(() -> column(list(numbers, R.id.me_act_number_main_rv_available),
                R.id.me_act_number_sell_item_number).size() == 2));
        assertEquals("United States", text(numbers, R.id.me_act_number_main_select_country));
        assertEquals(List.of("+12025550100", "+12025550101"),
                column(list(numbers, R.id.me_act_number_main_rv_available), R.id.me_act_number_sell_item_number));

        numbers.findViewById(R.id.me_act_number_main_select_country).performClick();
        // StartApp.opened returns the country picker that the tap started.
        ChooseCountryActivity picker = StartApp.opened(ChooseCountryActivity.class);
        RecyclerView countries = list(picker, R.id.com_act_choose_country_rv_countries);
        for (int i = 0; i < countries.getChildCount(); i++) {
            // Each row of the picker is tagged with its CountryInfo, so the test finds the row
            // whose ISO code is GB and taps it.
            Object country = countries.getChildAt(i).getTag();
            if (country instanceof CountryInfo && "GB".equals(((CountryInfo) country).getCountryIso())) {
                countries.getChildAt(i).performClick();
            }
        }
        // Robolectric does not pass the picker's result back by itself, so the test gives the
        // numbers screen the result code and intent that the picker set.
        shadowOf(numbers).receiveResult(new Intent(numbers, ChooseCountryActivity.class),
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        assertTrue(StartApp.runUntil(() -> column(list(numbers, R.id.me_act_number_main_rv_available),
                R.id.me_act_number_sell_item_number).equals(List.of("+442071838750"))));
        // The one British number costs 4.0, as shown in the cost column.
        assertEquals(List.of("4.0"), column(list(numbers, R.id.me_act_number_main_rv_available),
                R.id.me_act_number_sell_item_cost));

        // a saved country since gone from the list: the screen takes the user's own country
        SharedPreferencesUtils.setDefaultCallCountry(app, "AN");
        // A fresh screen is opened for the saved country, and its country label must still have
        // text.
        assertFalse(text(open(NumbersActivity.class), R.id.me_act_number_main_select_country).isEmpty());
        // Also checks that closing the numbers screen during its first load leaves no progress
        // dialog showing.
        closedWhileLoading(NumbersActivity.class);
    }

    @Test
    public void buyingANumberTakesItsPriceFromTheBalanceAndTheProfileShowsIt() {
        signUp("5.00");
        MeActivity me = open(MeActivity.class);
        me.findViewById(R.id.me_frag_main_btn_did).performClick();
        NumbersActivity numbers = StartApp.opened(NumbersActivity.class);
        RecyclerView forSale = list(numbers, R.id.me_act_number_main_rv_available);
        assertTrue(StartApp.runUntil(() -> column(forSale, R.id.me_act_number_sell_item_number).size() == 2));

        // The number that ends up owned is the first one listed, so child 0 shows no number, and
        // child 1 is the row of that first number.
        list(numbers, R.id.me_act_number_main_rv_available).getChildAt(1)
                .findViewById(R.id.me_act_number_sell_item_operation).performClick();
        // With 5.00 in the balance, the dialog offers to pay instead of leading to top-up.
        assertEquals(string(R.string.me_dlg_product_payment_btn_accetp), acceptPayment());

        RecyclerView owned = list(numbers, R.id.me_act_number_main_rv_purchased);
        assertTrue(StartApp.runUntil(() -> column(owned, R.id.me_act_number_purchased_item_number)
                .equals(List.of("+12025550100"))));
        assertEquals(string(R.string.me_act_number_purchase_success), ShadowToast.getTextOfLatestToast());
        // 5.00 minus the number's price leaves 2.00, so the number costs 3.00; backend and local
        // user info must agree.
        assertEquals(new BigDecimal("2.00"), backendBalance(ME));
        assertEquals(new BigDecimal("2.00"), AppManager.getInstance().getUserInfo().getBalance());
        // The profile's number count updates asynchronously after the purchase, so the test waits
        // for it, and then the balance must already read 2.00.
        assertTrue(StartApp.runUntil(() -> string(R.string.me_frag_main_did, 1).equals(text(me, R.id.me_frag_main_btn_did))));
        assertEquals(string(R.string.me_frag_main_balance, "2.00"), text(me, R.id.me_frag_main_btn_balance));
    }

    @Test
    public void renewingANumberExtendsItAndTakesThePrice() {
        signUp("10.00");
        NumbersActivity numbers = open(NumbersActivity.class);
        assertTrue(StartApp.runUntil(() -> column(list(numbers, R.id.me_act_number_main_rv_available),
                R.id.me_act_number_sell_item_number).size() == 2));
        list(numbers, R.id.me_act_number_main_rv_available).getChildAt(1)
                .findViewById(R.id.me_act_number_sell_item_operation).performClick();
        acceptPayment();
        // The test waits until the backend records the number and the purchased list shows its
        // row, so the allocation date read next belongs to this purchase.
        assertTrue(StartApp.runUntil(() -> backendUser(ME).getAsJsonArray("userDID").size() == 1
                && column(list(numbers, R.id.me_act_number_main_rv_purchased), R.id.me_act_number_purchased_item_number).size() == 1));
        // The allocation date before renewal, in milliseconds, is the base for the 30-day check.
        long allocated = backendUser(ME).getAsJsonArray("userDID").get(0).getAsJsonObject().get("lastAllocatedDate").getAsLong();

        // The renew control sits on child 1 of the purchased list, the row that showed the number
        // above.
        View renew = list(numbers, R.id.me_act_number_main_rv_purchased).getChildAt(1)
                .findViewById(R.id.me_act_number_purchased_item_operation);
        renew.performClick();
        // First the tap is tried offline and must not renew, so the second tap is the only request
        // that reaches the backend.
        acceptPaymentOffline();
        renew.performClick();
        assertEquals(string(R.string.me_dlg_product_payment_btn_accetp), acceptPayment());

        assertTrue(StartApp.runUntil(() -> string(R.string.me_act_number_renew_success).equals(ShadowToast.getTextOfLatestToast())));
        long renewed = backendUser(ME).getAsJsonArray("userDID").get(0).getAsJsonObject().get("lastAllocatedDate").getAsLong();
        // A renewal moves the allocation date ahead by exactly 30 days, which is 2,592,000,000 ms.
        assertEquals(30 * DAY, renewed - allocated);
        assertEquals(renewed, AppManager.getInstance().getUserInfo().getUserDID().get(0).getLastAllocatedDate());
        // 10.00 less 3.00 for the purchase and 3.00 for the renewal leaves 4.00.
        assertEquals(new BigDecimal("4.00"), backendBalance(ME));
        // The expiry column shows the new allocation date formatted as yyyy-MM-dd, in the default
        // time zone.
        assertEquals(List.of(new SimpleDateFormat("yyyy-MM-dd").format(renewed)),
                column(list(numbers, R.id.me_act_number_main_rv_purchased), R.id.me_act_number_purchased_item_expired_date));
    }

    @Test
    public void purchasesBeyondTheBalanceAreRefusedAndLeadToTopUp() {
        // 2.00 is below the 3.00 price of a number, so the payment dialog must offer top-up.
        signUp("2.00");
        NumbersActivity numbers = open(NumbersActivity.class);
        assertTrue(StartApp.runUntil(() -> column(list(numbers, R.id.me_act_number_main_rv_available),
                R.id.me_act_number_sell_item_number).size() == 2));
        list(numbers, R.id.me_act_number_main_rv_available).getChildAt(1)
                .findViewById(R.id.me_act_number_sell_item_operation).performClick();
        // Tapping the top-up variant of the button opens TopupActivity instead of sending a
        // purchase.
        assertEquals(string(R.string.me_dlg_product_payment_btn_topup), acceptPayment());
        StartApp.opened(TopupActivity.class);

        BundlesActivity bundles = open(BundlesActivity.class);
        assertTrue(StartApp.runUntil(() -> column(list(bundles, R.id.me_act_bundle_main_rv_available),
                R.id.com_item_bundle_tv_name).size() == 3));
        // Child 0 of the bundle list is selected, and its price is also refused with 2.00 in the
        // balance.
        list(bundles, R.id.me_act_bundle_main_rv_available).getChildAt(0).performClick();
        bundles.findViewById(R.id.me_act_bundle_main_btn_continue).performClick();
        assertEquals(string(R.string.me_dlg_product_payment_btn_topup), acceptPayment());
        StartApp.opened(TopupActivity.class);

        // After both refusals, the backend holds no number and no bundle, and the balance is
        // unchanged.
        assertEquals(0, backendUser(ME).getAsJsonArray("userDID").size());
        assertEquals(0, backendUser(ME).getAsJsonObject("userAccount").getAsJsonArray("bundle").size());
        assertEquals(new BigDecimal("2.00"), backendBalance(ME));
    }

    @Test
    public void buyingABundleAddsItAndItsDetailsOpen() {
        signUp("10.00");
        // the country picker, as opened at sign-up, lists the countries by name
        Robolectric.buildActivity(ChooseCountryActivity.class).setup();
        BundlesActivity bundles = open(BundlesActivity.class);
        assertTrue(StartApp.runUntil(() -> column(list(bundles, R.id.me_act_bundle_main_rv_available),
                R.id.com_item_bundle_tv_name).size() == 3));
        // Continue stays disabled until a bundle is selected.
        assertFalse(bundles.findViewById(R.id.me_act_bundle_main_btn_continue).isEnabled());

        // the United Kingdom's code 44 is shared with Guernsey, the Isle of Man and Jersey
        list(bundles, R.id.me_act_bundle_main_rv_available).getChildAt(2).performClick();
        // Continue opens the payment dialog for the selected bundle; the first accept is tried
        // offline and must not buy it.
        bundles.findViewById(R.id.me_act_bundle_main_btn_continue).performClick();
        acceptPaymentOffline();
        bundles.findViewById(R.id.me_act_bundle_main_btn_continue).performClick();
        assertEquals(string(R.string.me_dlg_product_payment_btn_accetp), acceptPayment());

        RecyclerView owned = list(bundles, R.id.me_act_bundle_main_rv_purchased);
        // The purchased bundle is named from the commercial-type format with the country name,
        // which is the text the purchased list must show.
        String name = string(R.string.me_act_bundle_main_type_commercial, "United Kingdom");
        assertTrue(StartApp.runUntil(() -> column(owned, R.id.me_act_bundle_main_item_purchased_name).equals(List.of(name))));
        // 10.00 less the bundle's 2.99 cost leaves 7.01.
        assertEquals(new BigDecimal("7.01"), backendBalance(ME));
        assertEquals(1, AppManager.getInstance().getUserInfo().getUserAccount().getBundle().size());

        // The details control is on child 1 of the purchased list, the bundle just bought.
        list(bundles, R.id.me_act_bundle_main_rv_purchased).getChildAt(1)
                .findViewById(R.id.me_act_bundle_main_item_purchased_details).performClick();
        BundleDetailActivity details = StartApp.opened(BundleDetailActivity.class);
        assertEquals(name, ((Toolbar) details.findViewById(R.id.me_act_bundle_details_toolbar)).getTitle().toString());
        assertEquals(string(R.string.me_act_bundle_details_type_commercial), text(details, R.id.me_act_bundle_details_type_txt));
        assertEquals(string(R.string.me_act_bundle_details_cost_format, "2.99"), text(details, R.id.me_act_bundle_details_cost_txt));
        // A new bundle has 60 minutes and 30 days left, as the details screen shows.
        assertEquals("60", text(details, R.id.me_act_bundle_details_rmng_minutes_txt));
        assertEquals("30", text(details, R.id.me_act_bundle_details_rmng_days_txt));
        RecyclerView areas = list(details, R.id.me_act_bundle_details_rv_area);
        // The area list shows one row, the United Kingdom with code 44, even though other places
        // share that code.
        assertEquals(List.of("United Kingdom"), column(areas, R.id.me_act_bundle_detail_area_item_country));
        assertEquals(List.of("44"), column(areas, R.id.me_act_bundle_detail_area_item_code));
    }

    @Test
    public void callStatementOfThisMonthAndTheTwoBefore() {
        BackendServer.start();
        // Registers a contacts provider under the contacts authority and adds one contact, so the
        // statement can show a name and not a number for that party.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ContactsProvider.addContact(app.getContentResolver(), "Bob", "+1 202 555 0123");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        signIn(BackendServer.userInfo(ALICE));
        // Contacts load asynchronously; the test waits for the one contact before opening the
        // statement.
        assertTrue(StartApp.runUntil(() -> ContactsManager.getInstance().getContacts().size() == 1));
        // Alice's calls in the backend's seed: today and yesterday to Bob and a PSTN number, 40 days ago from Bob
        int[] callsInMonth = new int[3];
        List<String> partiesThisMonth = new ArrayList<>();
        Calendar now = Calendar.getInstance();
        for (int daysAgo : new int[]{0, 1, 40}) {
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(now.getTimeInMillis() - daysAgo * DAY);
            // The month offset from now is the year difference times 12 plus the month difference;
            // with now in January and a day 40 days back in the prior December, it is 1 * 12 + 0 -
            // 11 = 1.
            int month = (now.get(Calendar.YEAR) - day.get(Calendar.YEAR)) * 12 + now.get(Calendar.MONTH) - day.get(Calendar.MONTH);
            // Calls three or more months back are not counted, since only three tabs exist.
            if (month < 3) callsInMonth[month]++;
            // Yesterday's call is the one to the non-contact number; the other calls in this month
            // show the contact's name.
            if (month == 0) partiesThisMonth.add(daysAgo == 1 ? "8613912345678" : "Bob");
        }

        CallStatementActivity statement = open(CallStatementActivity.class);
        TabLayout tabs = statement.findViewById(R.id.me_act_call_statement_tablayout);
        ViewPager pager = statement.findViewById(R.id.me_act_call_statement_viewpager);
        for (int month = 0; month < 3; month++) {
            Calendar label = Calendar.getInstance();
            label.add(Calendar.MONTH, -month);
            // Tab i is labelled with the month i months back, as yyyy-MM.
            assertEquals(new SimpleDateFormat("yyyy-MM").format(label.getTime()), tabs.getTabAt(month).getText().toString());
            tabs.getTabAt(month).select();
            View page = pager.getAdapter() instanceof ViewPagerAdapter
                    ? ((ViewPagerAdapter) pager.getAdapter()).getItem(month).getView() : null;
            int calls = callsInMonth[month];
            RecyclerView rows = page.findViewById(R.id.me_frag_call_statement_rv);
            // A month with no calls shows exactly one "none" row and no party rows; otherwise it
            // has one party row per call.
            assertTrue(StartApp.runUntil(() -> column(rows, R.id.me_frag_call_statement_item_party_b).size() == calls
                    && column(rows, R.id.me_frag_call_statement_none_tv).size() == (calls == 0 ? 1 : 0)));
            if (month == 0) {
                assertEquals(partiesThisMonth, column(rows, R.id.me_frag_call_statement_item_party_b));
                String total = ((TextView) page.findViewById(R.id.me_frag_call_statement_total_cost_txt)).getText().toString();
                // The test expects a total of 0.04 only when both of this month's calls fall in
                // it, and "0" otherwise.
                assertEquals(partiesThisMonth.size() == 2 ? "0.04" : "0", total);
            }
        }
        // back to this month: its page's view is made anew, with its rows and its total
        tabs.getTabAt(0).select();
        // The view is fetched again, because the page built for this month earlier has been
        // rebuilt after the other tabs were selected.
        View page = ((ViewPagerAdapter) pager.getAdapter()).getItem(0).getView();
        assertEquals(partiesThisMonth, column(page.findViewById(R.id.me_frag_call_statement_rv), R.id.me_frag_call_statement_item_party_b));
        TextView total = page.findViewById(R.id.me_frag_call_statement_total_cost_txt);
        assertEquals(View.VISIBLE, total.getVisibility());
        assertEquals(partiesThisMonth.size() == 2 ? "0.04" : "0", total.getText().toString());
        closedWhileLoading(CallStatementActivity.class);
    }

    /** The screen is closed while its first request is loading: its progress goes with it. */
    private static void closedWhileLoading(Class<? extends Activity> screen) {
        // The activity is created and started but never resumed, and then destroyed while its
        // request is pending; the latest dialog must then be hidden.
        Robolectric.buildActivity(screen).create().start().destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void transactionStatementByDatesAndType() {
        signUp("10.00");
        // A bundle costing 4.99 is bought first, so the statement has exactly one transaction.
        buyBundleThroughTheApi();
        DealStatementActivity statement = open(DealStatementActivity.class);
        RecyclerView rows = statement.findViewById(R.id.me_act_deal_statement_rv);
        assertTrue(StartApp.runUntil(() -> column(rows, R.id.me_act_deal_statement_item_type).size() == 1));
        String[] types = app.getResources().getStringArray(R.array.deal_type);
        // The type spinner starts on its last entry, under which the bundle purchase is listed.
        assertEquals(types[types.length - 1], ((Spinner) statement.findViewById(R.id.me_act_deal_statement_type_spinner))
                .getSelectedItem());
        assertEquals(List.of(types[4]), column(rows, R.id.me_act_deal_statement_item_type));
        // The purchase is shown as a negative amount with a dollar sign.
        assertEquals(List.of("$ -4.99"), column(rows, R.id.me_act_deal_statement_item_amount));

        // Type index 0 lists no rows for this user, so the "none" text shows; index 4 lists the
        // purchase again.
        query(statement, 0);
        assertEquals(List.of(string(R.string.me_act_deal_statement_none)), column(rows, R.id.me_act_deal_statement_none_description));
        query(statement, 4);
        assertEquals(1, column(rows, R.id.me_act_deal_statement_item_type).size());

        // dates before the purchase
        pickDate(statement, R.id.me_act_deal_statement_date_start_txt, -100);
        pickDate(statement, R.id.me_act_deal_statement_date_end_txt, -50);
        query(statement, types.length - 1);
        assertEquals(0, column(rows, R.id.me_act_deal_statement_item_type).size());
    }

    @Test
    public void statementDatesOutsideTheRulesAreRefused() {
        signUp("10.00");
        DealStatementActivity statement = open(DealStatementActivity.class);
        String start = text(statement, R.id.me_act_deal_statement_date_start_txt);
        String end = text(statement, R.id.me_act_deal_statement_date_end_txt);

        // A start date 181 days back is refused with a toast.
        pickDate(statement, R.id.me_act_deal_statement_date_start_txt, -181);
        assertEquals(string(R.string.me_act_deal_statement_illegal_start_date), ShadowToast.getTextOfLatestToast());
        // An end date after today is refused, and so is an end date 31 days back, each with its
        // own message.
        pickDate(statement, R.id.me_act_deal_statement_date_end_txt, 1);
        assertEquals(string(R.string.me_act_deal_statement_illegal_end_date), ShadowToast.getTextOfLatestToast());
        pickDate(statement, R.id.me_act_deal_statement_date_end_txt, -31);
        assertEquals(string(R.string.me_act_deal_statement_invalid_end_date), ShadowToast.getTextOfLatestToast());
        // After each refused pick, both date fields keep the texts they had when the screen
        // opened.
        assertEquals(start, text(statement, R.id.me_act_deal_statement_date_start_txt));
        assertEquals(end, text(statement, R.id.me_act_deal_statement_date_end_txt));

        // The end date 10 days back is accepted, so a start date 5 days back then lies after the
        // end and is refused.
        pickDate(statement, R.id.me_act_deal_statement_date_end_txt, -10);
        pickDate(statement, R.id.me_act_deal_statement_date_start_txt, -5);
        assertEquals(string(R.string.me_act_deal_statement_invalid_start_date), ShadowToast.getTextOfLatestToast());
        assertEquals(start, text(statement, R.id.me_act_deal_statement_date_start_txt));
    }

    /** The user opens the date field's picker, picks the day that many days from today, taps OK. */
    private static void pickDate(Activity statement, int field, int days) {
        statement.findViewById(field).performClick();
        // The picker is the latest dialog, the one the click on the field opened.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        // Calendar and DatePicker both number months from 0, so the fields are passed through
        // unchanged.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Calling onClick with the positive button runs the date-set listener, as tapping OK
        // would.
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
    }

    private static void query(Activity statement, int type) {
        ((Spinner) statement.findViewById(R.id.me_act_deal_statement_type_spinner)).setSelection(type);
        View confirm = statement.findViewById(R.id.me_act_deal_statement_btn_confirm);
        // The confirm button is disabled while the query runs; waiting for it to be enabled again
        // means the response has arrived.
        confirm.performClick();
        assertTrue(StartApp.runUntil(confirm::isEnabled));
        // Idling the main looper runs the list updates posted after the response, so column sees
        // the new rows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A bundle bought on another screen of the app: the same request, as the top-up tab sends it. */
    private static void buyBundleThroughTheApi() {
        // A one-element array lets the lambdas record either the response or the error, and either
        // one ends the wait.
        Object[] done = new Object[1];
        // The same purchase request the app sends, signed with MD5Utils.getSign over the bundle id
        // and the mobile number.
        HttpHandler.getInstance().getRequest().purchaseBundle("solredex", ME, "1", MD5Utils.getSign("1", ME))
                .compose(new HttpTransformer<>())
                .subscribe(update -> done[0] = update, e -> done[0] = e);
        assertTrue(StartApp.runUntil(() -> done[0] != null));
        // 10.00 less the bundle's 4.99 leaves 5.01 in the backend.
        assertEquals(new BigDecimal("5.01"), backendBalance(ME));
    }

    @Test
    public void supportShowsTheFaqThePolicyPagesByLanguageAndTheContactLinks() throws Exception {
        signUp("5.00");
        SupportActivity support = open(SupportActivity.class);

        support.findViewById(R.id.me_act_support_faq).performClick();
        FaqActivity faq = StartApp.opened(FaqActivity.class);
        String[] questions = app.getResources().getStringArray(R.array.faq_question);
        // The answer array must be as long as the question array, since each question pairs with
        // the answer at the same index.
        assertEquals(questions.length, app.getResources().getStringArray(R.array.faq_answer).length);
        assertEquals(List.of(questions), column(list(faq, R.id.com_act_faq_rv), R.id.com_act_faq_item_question));

        // The policy page's URL is chosen from the default locale, so the locale is switched
        // before each tap.
        Locale.setDefault(Locale.FRENCH);
        support.findViewById(R.id.me_act_support_privacy_policy).performClick();
        WebView privacy = StartApp.opened(PrivacyPolicyActivity.class).findViewById(R.id.com_act_privacy_policy_wv);
        assertEquals("https://test1.phone-app.example/webapi10/app/jsp/fr/privacy_policys.jsp", shadowOf(privacy).getLastLoadedUrl());
        Locale.setDefault(new Locale("es"));
        support.findViewById(R.id.me_act_support_terms_and_conditions).performClick();
        WebView terms = StartApp.opened(TermsAndConditionsActivity.class).findViewById(R.id.com_act_terms_conditions_wv);
        assertEquals("https://test1.app-server.example/webapi10/app/jsp/ex/terms.jsp", shadowOf(terms).getLastLoadedUrl());

        support.findViewById(R.id.me_act_support_skype).performClick();
        // With no app installed for that contact link, the tap shows a toast.
        assertEquals(string(R.string.me_act_support_no_skypeapp), ShadowToast.getTextOfLatestToast());
        // After a package with the messaging app's name is installed, the tap starts a SENDTO
        // intent aimed at that package.
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsapp);
        support.findViewById(R.id.me_act_support_whatsapp).performClick();
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, chat.getAction());
        assertEquals("com.whatsapp", chat.getPackage());
        support.findViewById(R.id.me_act_support_website).performClick();
        assertEquals("https://www.company.example", shadowOf(app).getNextStartedActivity().getDataString());
        // After the website link, no other started activity is left queued.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
