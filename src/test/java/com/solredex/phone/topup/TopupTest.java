/*
 * Runs the top-up tab, the payment screens, credit transfers, marketing offers and socket pushes
 * end to end under Robolectric against BackendServer. Each test calls signIn, directly or through
 * openShareCredit. signIn starts the backend, saves the user's record as the signed-in user and
 * creates LinphoneService into sService; signOut destroys that service and releases
 * WebSocketManager, so a test that skipped signIn would fail in signOut. waitUntil is the common
 * wait: it idles the main looper between checks, which is how posted callbacks, pushes and toasts
 * reach the screens. Balances are read three ways: the strip's first row, the saved UserInfo and
 * the backend's record.
 */
package com.solredex.phone.topup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solredex.phone.AppManager;
import com.solredex.phone.LinphoneContext;
import com.solredex.phone.R;
import com.solredex.phone.activities.ChooseCountryActivity;
import com.solredex.phone.activities.ShareCreditActivity;
import com.solredex.phone.backend.BackendServer;
import com.solredex.phone.model.CountryInfo;
import com.solredex.phone.me.MeActivity;
import com.solredex.phone.model.user.UserInfo;
import com.solredex.phone.notifications.MarketingNotificationActivity;
import com.solredex.phone.rest.HttpHandler;
import com.solredex.phone.rest.WebSocketManager;
import com.solredex.phone.service.LinphoneService;
import com.solredex.phone.service.PushMessagingService;
import com.solredex.phone.topup.adapter.ChannelAdapter;
import com.solredex.phone.topup.gateway.AdyenActivity;
import com.solredex.phone.topup.gateway.PayssionActivity;
import com.solredex.phone.utils.MD5Utils;
import com.solredex.phone.view.widgets.editspinner.EditSpinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.contacts.ContactsProvider;

import java.math.BigDecimal;
import java.util.function.BooleanSupplier;

/**
 * The top-up tab, the payment screens, credit transfer, the marketing offer and the pushed notices,
 * run as the app joins them, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TopupTest {
    private static final String ALICE = "8613800000001";
    private static final String BOB = "12025550123";
    private static final String CAROL = "8613800000003";
    private static ServiceController<LinphoneService> sService;

    /** Starts the backend, signs the user in on this device and runs the app's service. */
    private static void signIn(String mobile) {
        BackendServer.start();
        AppManager.getInstance().saveUserInfo(new Gson().fromJson(BackendServer.userInfo(mobile), UserInfo.class));
        sService = Robolectric.buildService(LinphoneService.class).create();
    }

    @After
    public void signOut() {
        sService.destroy();
        WebSocketManager.release();
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The condition is tested once before any sleep, so one already true costs nothing;
        // otherwise up to 3000 rounds of 10 ms, about 30 seconds, each idling the main looper
        // before testing again.
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 3000 && !met; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }

    private static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** Taps the button and waits for the toast that answers it. */
    private static String toastAfter(View button) throws InterruptedException {
        // Cleared first so a toast left by an earlier step is not taken as this button's answer.
        ShadowToast.reset();
        button.performClick();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Opens a tab screen and waits for its pushed-message socket. */
    private static TopupActivity openTopup(String mobile) throws InterruptedException {
        TopupActivity topup = Robolectric.buildActivity(TopupActivity.class).setup().get();
        // The screen opens its socket on its own; waiting until the backend counts it open means
        // any push sent afterwards has a listener.
        waitUntil(() -> BackendServer.openSockets(mobile) > 0);
        return topup;
    }

    /** The activity the last one started, run as the system runs it. */
    private static <T extends Activity> T next(Activity from, Class<T> cls) throws InterruptedException {
        // A one-element array because the lambda cannot assign a local variable; it receives the
        // matching intent.
        Intent[] started = new Intent[1];
        waitUntil(() -> {
            Intent intent;
            // Starts of other classes are taken off the queue and dropped while searching; if the
            // queue empties first, waitUntil idles and looks again.
            while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
                if (cls.getName().equals(intent.getComponent().getClassName())) {
                    started[0] = intent;
                    return true;
                }
            }
            return false;
        });
        // The matching intent is run through a full setup, so the new screen reads it as a real
        // start would deliver it.
        return Robolectric.buildActivity(cls, started[0]).setup().get();
    }

    private static View row(RecyclerView list, int position) {
        // A RecyclerView with no layout pass has no children, so it is measured and laid out in a
        // 1000 by 2000 box first; position is then a child index, which matches the adapter
        // position only for rows that fit in that box.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.getChildAt(position);
    }

    private static String balanceShown(Activity tab) {
        RecyclerView strip = tab.findViewById(R.id.topup_frag_main_account_rv);
        // The first row of the account strip is the one showing the balance, in the "$ 20.00" form
        // the tests compare.
        return ((TextView) row(strip, 0).findViewById(R.id.com_item_account_balance_sub_title)).getText().toString();
    }

    private static BigDecimal balanceSaved() {
        return AppManager.getInstance().getUserInfo().getUserAccount().getBalance();
    }

    private static BigDecimal backendBalance(String mobile) {
        // Parses the backend's own record, so this reflects what the server holds whatever the app
        // has saved.
        return new Gson().fromJson(BackendServer.userInfo(mobile), UserInfo.class).getBalance();
    }

    /** The text of the notice shown with that title, or null. */
    private static String notice(int title) {
        // Notices are matched on their title text, and the first match wins.
        for (Notification notification : shadowOf(notifications()).getAllNotifications()) {
            if (string(title).equals(shadowOf(notification).getContentTitle().toString())) {
                return shadowOf(notification).getContentText().toString();
            }
        }
        return null;
    }

    private static String redeem(TopupActivity topup, String voucher) throws InterruptedException {
        ((EditText) topup.findViewById(R.id.topup_frag_voucher_sno)).setText(voucher);
        return toastAfter(topup.findViewById(R.id.topup_frag_voucher_btn_redeem));
    }

    private static JsonObject lastOrder() {
        // The newest order is the last element of the backend's list; with no orders this throws.
        return BackendServer.orders().get(BackendServer.orders().size() - 1).getAsJsonObject();
    }

    /** From the instant tab: the $5 card, then the payment screen with the user's country. */
    private static InstantPaymentActivity startInstantTopup(TopupActivity topup) throws InterruptedException {
        row(topup.findViewById(R.id.topup_frag_instant_rv), 0).performClick();
        topup.findViewById(R.id.topup_frag_instant_btn_continue).performClick();
        InstantPaymentActivity payment = next(topup, InstantPaymentActivity.class);
        // The channels load after the screen opens; both term items are tapped once they are in,
        // before any order is placed.
        waitUntil(() -> channels(payment).getPaymentChannelCount() > 0);
        payment.findViewById(R.id.topup_act_instant_payment_term_privacy).performClick();
        payment.findViewById(R.id.topup_act_instant_payment_term_refund).performClick();
        return payment;
    }

    private static ChannelAdapter channels(InstantPaymentActivity payment) {
        RecyclerView list = payment.findViewById(R.id.topup_act_instant_payment_rv);
        // Until the list has its ChannelAdapter, a fresh one with no channel data is returned, so
        // callers can test the count before the list is filled.
        return list.getAdapter() instanceof ChannelAdapter ? (ChannelAdapter) list.getAdapter() : new ChannelAdapter(payment, null);
    }

    private static void order(InstantPaymentActivity payment, int channel) {
        // The channel row is selected before the go-to button is tapped; channel is a child index,
        // as laid out by row.
        row(payment.findViewById(R.id.topup_act_instant_payment_rv), channel).performClick();
        payment.findViewById(R.id.topup_act_instant_payment_btn_go_to).performClick();
    }

    @Test
    public void voucherRaisesTheBalanceShown() throws Exception {
        signIn(ALICE);
        TopupActivity topup = openTopup(ALICE);
        assertEquals("$ 20.00", balanceShown(topup));
        // typed as printed on the card, in groups of four
        EditText voucher = topup.findViewById(R.id.topup_frag_voucher_sno);
        voucher.setText("1111 2222 3333 4444 5555");
        // The field reformats what is typed: "1111 2222 3333 4444 5555" is shown as
        // "1111-2222-3333-4444-5555".
        assertEquals("1111-2222-3333-4444-5555", voucher.getText().toString());

        // The redeem itself is typed as 20 plain digits; 20.00 becoming 30.00 shows this voucher
        // adds 10.00, both on screen and in the saved user.
        assertEquals(string(R.string.topup_frag_voucher_success), redeem(topup, "11112222333344445555"));
        assertEquals("$ 30.00", balanceShown(topup));
        assertEquals(0, new BigDecimal("30.00").compareTo(balanceSaved()));
    }

    @Test
    public void usedOrUnknownVoucherIsRefusedWithItsMessage() throws Exception {
        signIn(ALICE);
        TopupActivity topup = openTopup(ALICE);
        // The first redeem of this voucher is expected to succeed and is not checked; sending the
        // same number again is refused as used.
        redeem(topup, "22223333444455556666");

        assertEquals(string(R.string.resp_code_02302_desc), redeem(topup, "22223333444455556666"));
        assertEquals(string(R.string.resp_code_02301_desc), redeem(topup, "99998888777766665555"));
        // Only the first redeem counted, so this voucher is worth 5.00: 20.00 + 5.00 = 25.00.
        assertEquals("$ 25.00", balanceShown(topup));

        // closed while a redeem is on its way: its progress goes with it
        ActivityController<TopupActivity> closed = Robolectric.buildActivity(TopupActivity.class).setup();
        ((EditText) closed.get().findViewById(R.id.topup_frag_voucher_sno)).setText("33334444555566667777");
        closed.get().findViewById(R.id.topup_frag_voucher_btn_redeem).performClick();
        closed.destroy();
        // Destroying the screen while its request is in flight has to dismiss the progress dialog
        // it showed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void instantTopUpOpensTheGatewayOfItsOrderAndThePaidOrderIsPushed() throws Exception {
        signIn(ALICE);
        TopupActivity topup = openTopup(ALICE);
        InstantPaymentActivity payment = startInstantTopup(topup);

        // China's first channel goes through Payssion: its page at the gateway, left unpaid
        order(payment, 0);
        PayssionActivity payssion = next(payment, PayssionActivity.class);
        // The gateway page is the backend address, then "pay/", then the reference of the order
        // just created.
        assertEquals(BackendServer.url() + "pay/" + lastOrder().get("reference").getAsString(),
                shadowOf((WebView) payssion.findViewById(R.id.topup_act_gateway_webview)).getLastLoadedUrl());
        payssion.finish();
        // The gateway screen finishes with no result data and its result is handed back by hand;
        // the payment screen stays open for another try.
        shadowOf(payment).receiveResult(payssion.getIntent(), shadowOf(payssion).getResultCode(), null);
        assertFalse(payment.isFinishing());

        // the card channel goes through Adyen, whose payment the backend leaves unpaid
        order(payment, 1);
        AdyenActivity adyen = next(payment, AdyenActivity.class);
        ViewGroup card = adyen.findViewById(R.id.topup_act_adyen_cardview);
        String[] typed = {"4111 1111 1111 1111", "12/39", "737", "Alice"};
        // The card view's first four children are filled in order: number, expiry, security code
        // and holder name.
        for (int i = 0; i < typed.length; i++) {
            ((EditText) card.getChildAt(i)).setText(typed[i]);
        }
        assertEquals(string(R.string.resp_code_04521_desc), toastAfter(adyen.findViewById(R.id.topup_act_adyen_btn_checkout)));
        JsonObject cardOrder = lastOrder();
        assertEquals("unpaid", cardOrder.get("status").getAsString());
        // The order is kept unpaid for the card's 5.00, and the tab still shows 20.00.
        assertEquals("5.00", cardOrder.get("amount").getAsString());
        assertEquals("$ 20.00", balanceShown(topup));
        // the bank's return link reaches the screen made anew: its details go with the order
        ActivityController<AdyenActivity> remade = Robolectric.buildActivity(AdyenActivity.class, adyen.getIntent()).setup();
        ShadowToast.reset();
        remade.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("adyencheckout://return?redirectResult=R1")));
        waitUntil(() -> string(R.string.resp_code_04521_desc).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("{\"redirectResult\":\"R1\"}", lastOrder().get("adyen-details").getAsString());
        // closed while sending them: its progress goes with it
        remade.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("adyencheckout://return?redirectResult=R2"))).destroy();
        // The screen is destroyed right after the second link arrives; the dialog shown for
        // sending it has to be gone.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // once paid, the backend pushes 00221
        BackendServer.markOrderPaid(cardOrder.get("reference").getAsString());
        // The push alone raises the tab to 20.00 + 5.00 = 25.00, with no request from the screen;
        // the saved balance and the notice follow.
        waitUntil(() -> "$ 25.00".equals(balanceShown(topup)));
        assertEquals(0, new BigDecimal("25.00").compareTo(balanceSaved()));
        assertEquals("Your account was topped up with $5.00. Balance: $25.00", notice(R.string.notif_topup_title));
    }

    @Test
    public void channelsOfANewlyPickedCountryAreShownAndOrdered() throws Exception {
        signIn(ALICE);
        // The screen is opened directly with a 5.00 phone card passed as JSON under
        // selected_phonecard.
        ActivityController<InstantPaymentActivity> controller = Robolectric.buildActivity(InstantPaymentActivity.class,
                new Intent().putExtra("selected_phonecard", new Gson().toJson(new PhoneCard(5.00, "$5.00", R.drawable.ic_phone_card_nominal_5))))
                .setup();
        InstantPaymentActivity payment = controller.get();
        waitUntil(() -> channels(payment).getPaymentChannelCount() > 0);
        payment.findViewById(R.id.topup_act_instant_payment_term_privacy).performClick();
        payment.findViewById(R.id.topup_act_instant_payment_term_refund).performClick();

        // the user picks the United States; back on this screen it restarts, then gets the answer
        payment.findViewById(R.id.topup_act_instant_payment_select_country).performClick();
        // The picker is only recorded as started, never run; the test builds its answer itself.
        Intent pick = shadowOf(payment).getNextStartedActivity();
        assertEquals(ChooseCountryActivity.class.getName(), pick.getComponent().getClassName());
        // The United States entry is taken from the app's own country list; were it missing, null
        // would be sent as the picked country.
        CountryInfo us = null;
        for (CountryInfo country : AppManager.getInstance().getCountryInfoList()) {
            if ("US".equals(country.getCountryIso())) {
                us = country;
            }
        }
        // Pause, stop and restart before the result, then resume after it: the order in which
        // Android delivers a result to an activity that another one covered.
        controller.pause().stop().restart();
        shadowOf(payment).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(ChooseCountryActivity.KEY_COUNTRY_INFO, us));
        controller.resume();
        // The channel count is already above zero from the first country, so the wait also needs
        // the progress dialog gone before the reloaded list is read.
        waitUntil(() -> channels(payment).getPaymentChannelCount() > 0 && !ShadowDialog.getLatestDialog().isShowing());

        // the first US channel is the card, through Adyen
        order(payment, 0);
        next(payment, AdyenActivity.class);
        // The order records the country picked on this screen, not the user's own country.
        assertEquals("US", lastOrder().get("country_iso").getAsString());
        assertEquals("Credit card", lastOrder().get("pymt_name").getAsString());
    }

    @Test
    public void bundleBoughtFromTheTopupTabIsAdded() throws Exception {
        signIn(ALICE);
        TopupActivity topup = openTopup(ALICE);
        TabLayout tabs = topup.findViewById(R.id.topup_frag_main_tablayout);
        // Index 2 is the third tab, the one holding the bundle list read below.
        tabs.getTabAt(2).select();
        RecyclerView bundles = topup.findViewById(R.id.topup_frag_bundle_rv);
        // More than one bundle has to be loaded before row 0 is tapped.
        waitUntil(() -> bundles.getAdapter() != null && bundles.getAdapter().getItemCount() > 1);

        row(bundles, 0).performClick();
        topup.findViewById(R.id.topup_frag_bundle_btn_continue).performClick();
        // Continue opens a confirm dialog; the toast is the answer to its accept button.
        String toast = toastAfter(ShadowDialog.getLatestDialog().findViewById(R.id.me_dlg_product_payment_btn_accept));

        assertEquals(string(R.string.topup_frag_bundle_success), toast);
        // 20.00 less the first bundle's price leaves 15.01, so it costs 4.99; the strip has 3 rows
        // with 2 bundles held, one balance row plus one row per bundle.
        assertEquals("$ 15.01", balanceShown(topup));
        RecyclerView strip = topup.findViewById(R.id.topup_frag_main_account_rv);
        assertEquals(3, strip.getAdapter().getItemCount());
        assertEquals(2, AppManager.getInstance().getUserInfo().getUserAccount().getBundle().size());
    }

    /** Firebase delivers an offer to the app's push service; the user opens its notice's screen. */
    private static MarketingNotificationActivity pushedOffer(String detail, String amount) {
        // The data bundle carries the offer's title, detail, type and amount under the activity's
        // own keys.
        Bundle data = new Bundle();
        data.putString(MarketingNotificationActivity.KEY_TITLE, "Reward");
        data.putString(MarketingNotificationActivity.KEY_DETAIL, detail);
        data.putString(MarketingNotificationActivity.KEY_TYPE, "02");
        data.putString(MarketingNotificationActivity.KEY_AMOUNT, amount);
        // A fresh PushMessagingService is handed the message directly, the way Firebase Messaging
        // calls it.
        Robolectric.buildService(PushMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // The first notification's content intent is unwrapped to the Intent it holds, and the
        // offer screen is launched from that.
        Intent offer = shadowOf(shadowOf(notifications()).getAllNotifications().get(0).contentIntent).getSavedIntent();
        return Robolectric.buildActivity(MarketingNotificationActivity.class, offer).setup().get();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void pushedOfferAcceptedCreditsTheBalanceAndDeclinedDoesNot() throws Exception {
        signIn(ALICE);
        MarketingNotificationActivity screen = pushedOffer("Take $1.00 of credit", "1.00");
        assertEquals("Take $1.00 of credit", ((TextView) screen.findViewById(R.id.notif_act_marketing_message)).getText().toString());

        String toast = toastAfter(screen.findViewById(R.id.notif_act_marketing_btn_confirm));

        // Accepting credits 1.00, so 20.00 becomes 21.00, and the toast is formatted with that new
        // balance.
        assertEquals(string(R.string.notif_act_marketing_type02_success, "21.00"), toast);
        assertEquals(0, new BigDecimal("21.00").compareTo(balanceSaved()));
        assertTrue(screen.isFinishing());

        screen = pushedOffer("Take $2.00 of credit", "2.00");
        screen.findViewById(R.id.notif_act_marketing_btn_decline).performClick();
        assertTrue(screen.isFinishing());
        // Declining finishes the screen, leaves no notification and keeps the backend balance at
        // 21.00.
        assertEquals(0, shadowOf(notifications()).size());
        assertEquals(0, new BigDecimal("21.00").compareTo(backendBalance(ALICE)));
    }

    /** The contacts on the device, two of them app users, and the transfer screen opened from Me. */
    private static ShareCreditActivity openShareCredit() throws InterruptedException {
        // The provider, the permission and both contacts are in place before signIn, so the
        // service started there can read them.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContactsProvider.addContact(resolver, "Carol", "+86 138 0000 0003");
        ContactsProvider.addContact(resolver, "Bob", "+1 202 555 0123");
        signIn(ALICE);
        // Waits until both contacts have been recognised as app users before the Me screen is
        // opened.
        waitUntil(() -> LinphoneContext.instance().getContactsManager().getSolredexContacts().size() == 2);
        MeActivity me = Robolectric.buildActivity(MeActivity.class).setup().get();
        me.findViewById(R.id.me_frag_main_btn_transfer_credit).performClick();
        return next(me, ShareCreditActivity.class);
    }

    @Test
    public void transferLowersTheSenderAndRaisesTheReceiver() throws Exception {
        ShareCreditActivity share = openShareCredit();
        EditSpinner receiver = share.findViewById(R.id.com_act_share_credit_editspinner_receiver);
        // typing narrows the list to Carol, who is picked from it
        receiver.getEditView().setText("+86");
        // The popup read is the latest one the application showed; exactly one entry remains for
        // "+86", and tapping it picks that contact.
        ListPopupWindow list = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
        assertEquals(1, list.getListView().getCount());
        list.performItemClick(0);
        ((EditText) share.findViewById(R.id.com_act_share_credit_et_amount)).setText("5");

        // The sender's saved balance drops from 20.00 to 15.00 once the toast confirms the
        // transfer.
        assertEquals(string(R.string.com_act_share_credit_success), toastAfter(share.findViewById(R.id.com_act_share_credit_btn_accept)));
        assertEquals(0, new BigDecimal("15.00").compareTo(balanceSaved()));
        // The amount hint is refreshed with the remaining balance.
        assertEquals(string(R.string.com_act_share_credit_amount_hint, "15.00"),
                ((EditText) share.findViewById(R.id.com_act_share_credit_et_amount)).getHint().toString());
        // CAROL's 55.00 means she held 50.00 before; BOB stays at 5.00, so only the picked contact
        // was credited.
        assertEquals(0, new BigDecimal("55.00").compareTo(backendBalance(CAROL)));
        assertEquals(0, new BigDecimal("5.00").compareTo(backendBalance(BOB)));
    }

    @Test
    public void transferAboveTheBalanceOrWithoutReceiverIsRefused() throws Exception {
        ShareCreditActivity share = openShareCredit();
        EditSpinner receiver = share.findViewById(R.id.com_act_share_credit_editspinner_receiver);
        EditText amount = share.findViewById(R.id.com_act_share_credit_et_amount);
        View accept = share.findViewById(R.id.com_act_share_credit_btn_accept);

        amount.setText("5");
        assertEquals(string(R.string.com_act_share_credit_no_recevier), toastAfter(accept));
        // This time the receiver is typed straight into the field instead of picked from the list.
        receiver.setText("+1 2025550123");
        amount.setText("20.01");
        // 20.01 is one cent above the 20.00 balance and is refused; the unchanged balance and the
        // backend's empty transaction list show that nothing was sent.
        assertEquals(string(R.string.com_act_share_credit_max_amount), toastAfter(accept));
        assertEquals(0, new BigDecimal("20.00").compareTo(balanceSaved()));
        assertEquals(0, BackendServer.transactions(ALICE).size());
    }

    @Test
    public void creditReceivedIsPushedToTheReceiver() throws Exception {
        signIn(BOB);
        TopupActivity topup = openTopup(BOB);

        // Alice sends Bob 2.50 from her phone
        HttpHandler.getInstance().getRequest()
                .transferCredit("solredex", ALICE, BOB, 2.5, MD5Utils.getSign("2.5", ALICE, BOB))
                .subscribe(balance -> { }, error -> { });

        // The transfer above goes straight through the request interface, and both its outcomes
        // are ignored, since only the push to BOB is checked; BOB's 5.00 + 2.50 shows as 7.50.
        waitUntil(() -> "$ 7.50".equals(balanceShown(topup)));
        assertEquals(0, new BigDecimal("7.50").compareTo(balanceSaved()));
        assertEquals("You received $2.50 from " + ALICE + ". Balance: $7.50", notice(R.string.notif_transfer_in_title));
    }

    @Test
    public void changedAccountIsPushedWithItsBundles() throws Exception {
        signIn(ALICE);
        TopupActivity topup = openTopup(ALICE);
        // the backend granted a second bundle and charged for it
        JsonObject account = new JsonObject();
        // The pushed account sets the balance to 12.5 along with its bundle list.
        account.addProperty("balance", 12.5);
        // The list sent is ALICE's current bundles from the backend plus one new entry, so the
        // push carries the whole list, not just the addition.
        JsonArray bundles = new Gson().fromJson(BackendServer.userInfo(ALICE), JsonObject.class)
                .getAsJsonObject("userAccount").getAsJsonArray("bundle");
        bundles.add(new Gson().fromJson("{\"id\":\"UB9\",\"name\":\"United Kingdom 60 minutes\",\"type\":0,"
                + "\"rmngMin\":60,\"rmngDay\":30,\"rentFee\":7.5,\"ctryList\":[\"GB\"],\"codeList\":[\"44\"]}", JsonObject.class));
        account.add("bundle", bundles);

        // Sent over the socket that openTopup waited for.
        BackendServer.push(ALICE, "00466", account);

        waitUntil(() -> "$ 12.50".equals(balanceShown(topup)));
        // Two bundles, not three: the pushed list replaces the saved one rather than being added
        // to it, and the strip shows 3 rows.
        assertEquals(2, AppManager.getInstance().getUserInfo().getUserAccount().getBundle().size());
        RecyclerView strip = topup.findViewById(R.id.topup_frag_main_account_rv);
        assertEquals(3, strip.getAdapter().getItemCount());
    }

    @Test
    public void forcedSignOutClosesTheScreensAndTheNextSignInGetsPushes() throws Exception {
        signIn(ALICE);
        TopupActivity topup = openTopup(ALICE);
        InstantPaymentActivity payment = startInstantTopup(topup);

        // An empty body with this code is enough to finish the tab and the payment screen opened
        // over it.
        BackendServer.push(ALICE, "00561", new JsonObject());
        waitUntil(() -> topup.isFinishing() && payment.isFinishing());

        // signed in again in the same process: the tab's socket is open again, and pushes arrive
        TopupActivity again = openTopup(ALICE);
        waitUntil(() -> WebSocketManager.getInstance().isConnected());
        HttpHandler.getInstance().getRequest()
                .transferCredit("solredex", BOB, ALICE, 2.5, MD5Utils.getSign("2.5", BOB, ALICE))
                .subscribe(balance -> { }, error -> { });
        // 20.00 + 2.50 = 22.50 on the new screen shows that pushes reach the second sign-in.
        waitUntil(() -> "$ 22.50".equals(balanceShown(again)));
    }
}
