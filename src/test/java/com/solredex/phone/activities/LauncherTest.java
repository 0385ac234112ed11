/*
 * Drives the app from its launcher activity using StartApp's helpers for the device's and the
 * user's part. BackendServer starts before each test, and the app's service is stopped after it. A
 * fresh start goes through the disclosure and the permission request. The stored-account cases go
 * through launchWithAccount instead: it grants the permissions, marks first launch as done, runs
 * the service and creates one account before launching. Each of those cases then follows the login
 * to the screen it leads to, or to the failure it reports, sometimes with BackendServer stopped
 * partway.
 */
package com.solredex.phone.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.solredex.phone.AppManager;
import com.solredex.phone.LinphoneManager;
import com.solredex.phone.R;
import com.solredex.phone.StartApp;
import com.solredex.phone.backend.BackendServer;
import com.solredex.phone.call.CallActivity;
import com.solredex.phone.compatibility.Compatibility;
import com.solredex.phone.model.user.RegInfo;
import com.solredex.phone.registration.EnterPhoneNumberActivity;
import com.solredex.phone.service.LinphoneService;
import com.solredex.phone.utils.SharedPreferencesUtils;
import com.solredex.phone.view.widgets.VerificationCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.AccountCreator;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.time.Duration;

/** The launcher: first start, and the routes of a stored account's login. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * These permissions are granted in launchWithAccount and returned as denied, index for index,
     * in deniedPermissionsCloseTheApp.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_CONTACTS
            , Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE
            , Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.CAMERA};

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Started before every test; the failure cases stop it themselves.
        BackendServer.start();
    }

    @After
    public void tearDown() {
        StartApp.stopService();
    }

    @Test
    public void firstStartShowsDisclosureThenPhoneNumberScreen() throws Exception {
        Activity launcher = StartApp.launch();
        Dialog disclosure = ShadowDialog.getLatestDialog();
        assertTrue(disclosure.isShowing());
        ExpandableListView groups = disclosure.findViewById(R.id.com_dlg_prominent_disclosure_expandable_listview);
        assertEquals(5, groups.getExpandableListAdapter().getGroupCount());

        disclosure.findViewById(R.id.com_dlg_prominent_disclosure_btn_accept).performClick();
        StartApp.allowRequestedPermissions(launcher);
        // runUntil keeps running the service and the main looper for up to 30 s until the
        // first-launch flag flips after Accept and the grant.
        assertTrue(StartApp.runUntil(() -> !SharedPreferencesUtils.isFirstLaunch(mApp)));
        // the user leaves and comes back while the splash screen waits
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Stopping, restarting and starting the activity by hand plays the user leaving and
        // returning while the splash screen is up.
        instrumentation.callActivityOnStop(launcher);
        instrumentation.callActivityOnRestart(launcher);
        instrumentation.callActivityOnStart(launcher);

        assertTrue(StartApp.next(launcher) instanceof EnterPhoneNumberActivity);
        // Back on the phone-number screen leaves the app: the launcher is not left under it
        assertTrue(launcher.isFinishing());
        // Advancing the main looper three seconds lets any pending delayed task run. The launcher
        // must still start no second screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void deniedPermissionsCloseTheApp() throws Exception {
        Activity launcher = StartApp.launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.com_dlg_prominent_disclosure_btn_accept).performClick();
        // the user taps Deny, without "don't ask again"
        int[] denied = new int[PERMISSIONS.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        for (String permission : PERMISSIONS) {
            // With a rationale allowed for each permission, the denial counts as a plain Deny.
            shadowOf(mApp.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        // The result hook is called directly with request code 10001 and every result denied,
        // instead of going through allowRequestedPermissions.
        launcher.onRequestPermissionsResult(10001, PERMISSIONS, denied);

        assertTrue(StartApp.runUntil(launcher::isFinishing));
        assertFalse(LinphoneService.isReady());
    }

    @Test
    public void storedAccountLogsInToCallTab() throws Exception {
        String mobile = "12025550177";
        // Registers this device's name as reported by Compatibility, unlike the "another-device"
        // case, with a balance of 3.00.
        BackendServer.registerUser(mobile, "Erin", Compatibility.getDeviceName(mApp), new BigDecimal("3.00"));
        Activity screen = StartApp.next(launchWithStoredAccount(mobile));

        assertTrue(screen instanceof CallActivity);
        BottomNavigationView tabs = screen.findViewById(R.id.com_act_main_bottom_navigation);
        assertEquals(R.id.page_call, tabs.getSelectedItemId());
        // The stored username carries the 005555 prefix, yet the user info holds the bare mobile.
        assertEquals(mobile, AppManager.getInstance().getUserInfo().getMobile());
    }

    @Test
    public void knownUserOnNewDeviceGoesBackToSignUp() throws Exception {
        // a user who signed up on another device (code 00203)
        BackendServer.registerUser("8613800000009", "Kenji 100%+", "another-device", BigDecimal.ZERO);
        Activity screen = StartApp.next(launchWithStoredAccount("8613800000009"));

        assertTrue(screen instanceof EnterPhoneNumberActivity);
        RegInfo regInfo = AppManager.getInstance().getRegInfo();
        // The stored "8613800000009" comes back split into country code 86 and local number
        // 13800000009.
        assertEquals("86", regInfo.getCountryCode());
        assertEquals("13800000009", regInfo.getLocalNumber());
        assertTrue(SharedPreferencesUtils.getBoolValues(mApp, "login_with_new_device"));

        // the number and its SMS code again: the profile shows the nickname as it was given
        screen.findViewById(R.id.reg_act_enter_phone_number_btn_next).performClick();
        // Tapping next leads to the verification screen. smsCode reads the last four characters of
        // the latest SMSSDK log entry as the code.
        Activity verify = StartApp.next(screen);
        ((VerificationCode) verify.findViewById(R.id.reg_act_verify_phone_number_vc)).setCodeValues(StartApp.smsCode());
        Activity profile = StartApp.next(verify);
        assertEquals("Kenji 100%+", ((TextView) profile.findViewById(R.id.reg_act_create_account_et_nick_name)).getText().toString());

        // the backend is out of reach: the failure is told and start can be tapped again
        BackendServer.stop();
        View start = profile.findViewById(R.id.reg_act_create_account_btn_start);
        start.performClick();
        // runUntil waits until start is enabled again; then the latest toast must be the
        // resp_code_00000_desc text.
        assertTrue(StartApp.runUntil(start::isEnabled));
        assertEquals(mApp.getString(R.string.resp_code_00000_desc), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedLoginIsToldOnTheSplashScreen() throws Exception {
        // With the backend stopped before launch, login fails. The launcher must show the failure
        // toast and not finish.
        BackendServer.stop();
        Activity launcher = launchWithStoredAccount("12025550177");

        String failure = mApp.getString(R.string.resp_code_00000_desc);
        assertTrue(StartApp.runUntil(() -> failure.equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(launcher.isFinishing());
    }

    @Test
    public void unknownUserLosesTheAccountAndGoesBackToSignUp() throws Exception {
        // code 00202
        Activity screen = StartApp.next(launchWithStoredAccount("15550001111"));

        assertTrue(screen instanceof EnterPhoneNumberActivity);
        // No proxy config is left, so the stored account was removed from the Core.
        assertEquals(0, LinphoneManager.getCore().getProxyConfigList().length);
    }

    @Test
    public void accountOutsideTheAppCloses() throws Exception {
        // Unlike launchWithStoredAccount, the username has no 005555 prefix and the domain is not
        // 127.0.0.1. The launcher finishes without starting another screen.
        Activity launcher = launchWithAccount("alice", "sip.example.org");

        assertTrue(StartApp.runUntil(launcher::isFinishing));
        assertEquals(null, shadowOf(launcher).getNextStartedActivity());
    }

    /** A device where the app runs with one account of the app, and its permissions granted. */
    private Activity launchWithStoredAccount(String mobile) throws Exception {
        // For example, mobile 12025550177 becomes username 00555512025550177 on domain 127.0.0.1.
        return launchWithAccount("005555" + mobile, "127.0.0.1");
    }

    private Activity launchWithAccount(String username, String domain) throws Exception {
        // Granting first and marking first launch as done skips the disclosure and the permission
        // request that firstStartShowsDisclosureThenPhoneNumberScreen goes through.
        shadowOf(mApp).grantPermissions(PERMISSIONS);
        SharedPreferencesUtils.firstLaunchSuccessful(mApp);
        mApp.startService(new Intent(mApp, LinphoneService.class));
        // The service runs before the account is made, so the account goes through the running
        // LinphoneManager and is stored before launch.
        StartApp.runStartedService();
        AccountCreator creator = LinphoneManager.getInstance().getAccountCreator();
        creator.setUsername(username);
        creator.setDomain(domain);
        creator.setPassword("1234");
        creator.createProxyConfig();
        return StartApp.launch();
    }
}
