/*
 * Acts as an abstract base screen with a toolbar, a bottom navigation bar and a fragment
 * container, and subclasses supply mPermissionsToHave and displayMissedCalls. Selecting a tab
 * starts the matching activity and passes the current user info to it as JSON. While the activity
 * is resumed, a Linphone core listener reacts to calls ending and to successful registration. From
 * onStart on, the activity also listens to the shared WebSocketManager. Socket messages show
 * notifications, update and save the stored balance, or stop SIP registration, close the socket
 * and finish every tracked activity. Back with an empty fragment back stack sends the user to the
 * launcher.
 */
package com.solredex.phone.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solredex.phone.AppManager;
import com.solredex.phone.LinphoneContext;
import com.solredex.phone.LinphoneManager;
import com.solredex.phone.LinphonePreferences;
import com.solredex.phone.R;
import com.solredex.phone.call.CallActivity;
import com.solredex.phone.compatibility.Compatibility;
import com.solredex.phone.contacts.ContactsActivity;
import com.solredex.phone.contacts.ContactsManager;
import com.solredex.phone.me.MeActivity;
import com.solredex.phone.model.TopupNotification;
import com.solredex.phone.model.TransferCreditNotification;
import com.solredex.phone.model.user.UserAccount;
import com.solredex.phone.model.user.UserInfo;
import com.solredex.phone.model.ws.WSResponse;
import com.solredex.phone.rest.WebSocketManager;
import com.solredex.phone.rest.WebSocketMessageListener;
import com.solredex.phone.service.LinphoneService;
import com.solredex.phone.topup.TopupActivity;
import com.solredex.phone.utils.DeviceUtils;
import com.solredex.phone.utils.LinphoneUtils;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.linphone.core.Call;
import org.linphone.core.ChatMessage;
import org.linphone.core.ChatRoom;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.linphone.core.tools.Log;

public abstract class MainActivity extends LinphoneGenericActivity implements WebSocketMessageListener {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult never checks it, so
     * every result is handled the same way.
     */
    private static final int MAIN_PERMISSIONS = 1;

    /**
     * Static, so every instance shares it; each onStart reassigns it from getInstance, and the
     * shutdown message path releases it.
     */
    protected static WebSocketManager mWebSocketManager;
    protected BottomNavigationView mBottomNavigation;
    /**
     * When true and the support fragment back stack is empty, Back opens the launcher instead of
     * calling goBack.
     */
    protected boolean mOnBackPressGoHome;
    /**
     * Filled in by subclasses; if it is left null, requestPermissionsIfNotGranted asks for
     * nothing.
     */
    protected String[] mPermissionsToHave;

    /**
     * Loaded from AppManager in onCreate only while still null; the socket handlers change its
     * account in place and save it back through AppManager.
     */
    protected UserInfo mUserInfo;
    /**
     * Built on first use and then reused, so each later Ok registration shows the same dialog
     * instance again.
     */
    private Dialog mDndSettingsDlg;
    private CoreListenerStub mListener;

    private long mCurrentIntervalTime = 1;
    private long mLastIntervalTime = 0;
    private static final long MAX_INTERVAL = 3600;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.com_act_main);

        if (null == mUserInfo) {
            mUserInfo = AppManager.getInstance().getUserInfo();
        }

        Toolbar toolbar = findViewById(R.id.com_act_main_toolbar);
        setSupportActionBar(toolbar);

        mOnBackPressGoHome = true;

        mBottomNavigation = findViewById(R.id.com_act_main_bottom_navigation);
        // Each tab opens a separate activity rather than swapping fragments here; returning true
        // lets the bar mark the item as selected.
        mBottomNavigation.setOnNavigationItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.page_call:
                    Intent call = new Intent(MainActivity.this, CallActivity.class);
                    // The key "KEY_USER_INFO" with a Gson JSON string is the same for all four
                    // tabs, so each target can rebuild UserInfo the same way.
                    call.putExtra("KEY_USER_INFO", new Gson().toJson(mUserInfo));
                    addFlagsToIntent(call);
                    startActivity(call);
                    break;
                case R.id.page_contacts:
                    Intent contacts = new Intent(MainActivity.this, ContactsActivity.class);
                    contacts.putExtra("KEY_USER_INFO", new Gson().toJson(mUserInfo));
                    addFlagsToIntent(contacts);
                    startActivity(contacts);
                    break;
                case R.id.page_topup:
                    Intent topup = new Intent(MainActivity.this, TopupActivity.class);
                    topup.putExtra("KEY_USER_INFO", new Gson().toJson(mUserInfo));
                    addFlagsToIntent(topup);
                    startActivity(topup);
                    break;
                case R.id.page_me:
                    Intent me = new Intent(MainActivity.this, MeActivity.class);
                    me.putExtra("KEY_USER_INFO", new Gson().toJson(mUserInfo));
                    addFlagsToIntent(me);
                    startActivity(me);
                    break;
            }
            return true;
        });

        // Created here but registered only in onResume and removed in onPause, so core events
        // reach it only while this screen is in the foreground.
        mListener = new CoreListenerStub() {
            @Override
            public void onCallStateChanged(
                    Core core,
                    Call call,
                    Call.State state,
                    String message) {
                Log.i("[Main]", "Call state is [" + state + "]");
                // Both End and Released trigger a refresh, so displayMissedCalls can run twice for
                // one call and must tolerate repeated calls.
                if (state == Call.State.End || state == Call.State.Released) {
                    displayMissedCalls();
                }
            }

            @Override
            public void onRegistrationStateChanged(
                    Core core,
                    ProxyConfig proxyConfig,
                    RegistrationState state,
                    String message) {
                // Runs on every Ok registration: the power saver dialog helper is called each
                // time, and the DND dialog only when access is not yet granted.
                if (state == RegistrationState.Ok) {
                    DeviceUtils.displayPowerSaverWhitelistSettingDilaog(MainActivity.this);
                    if (!Compatibility.isDoNotDisturbSettingsAccessGranted(MainActivity.this)) {
                        displayDNDSettingsDialog();
                    }
                }
            }

            @Override
            public void onLogCollectionUploadStateChanged(
                    Core core,
                    Core.LogCollectionUploadState state,
                    String info) {
            }

            @Override
            public void onMessageReceived(
                    Core core,
                    ChatRoom room,
                    ChatMessage message) {
            }

            @Override
            public void onMessageReceivedUnableDecrypt(
                    Core core,
                    ChatRoom room,
                    ChatMessage message) {
            }

            @Override
            public void onChatRoomRead(Core core, ChatRoom chatRoom) {

            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, and only permissions not yet granted are requested, so a denied
        // permission is asked for again on the next start.
        requestRequiredPermissions();

        // The activity is added here and again in onResume, and removed only in onDestroy.
        mWebSocketManager = WebSocketManager.getInstance();
        mWebSocketManager.addWebSocketMessageListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        LinphoneContext.instance().getNotificationManager().removeForegroundServiceNotificationIfPossible();

        Core core = LinphoneManager.getCore();
        if (core != null) {
            core.addListener(mListener);
            // Missed calls are refreshed on each resume because call events that occur while
            // paused are not delivered to mListener.
            displayMissedCalls();
        }

        mWebSocketManager.addWebSocketMessageListener(this);

        // Reflection on the private "menuView" field makes long presses on the tabs do nothing. If
        // the library renames the field, the failure is only logged and long presses work as
        // usual. The field is declared by NavigationBarView, the parent of BottomNavigationView.
        try {
            Field field = mBottomNavigation.getClass().getSuperclass().getDeclaredField("menuView");
            field.setAccessible(true);
            BottomNavigationMenuView menuView = (BottomNavigationMenuView) field.get(mBottomNavigation);
            if (menuView != null) {
                for (int i = 0, childCount = menuView.getChildCount(); i < childCount; i++) {
                    // Returning true consumes the long press, so the view's default long-press
                    // handling never runs.
                    menuView.getChildAt(i).setOnLongClickListener(v -> true);
                }
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        // The listener is removed before super.onPause so no core callback arrives after the pause
        // begins.
        Core core = LinphoneManager.getCore();
        if (core != null) {
            core.removeListener(mListener);
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The core listener was already removed in onPause; only the socket listener still needs
        // removing here.
        mListener = null;
        mWebSocketManager.removeWebSocketMessageListener(this);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // An IllegalStateException from the framework is swallowed, so the state is simply not
        // saved instead of the app crashing.
        try {
            super.onSaveInstanceState(outState);
        } catch (IllegalStateException ise) {
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (IllegalStateException ise) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // This counts the support manager's entries, the ones changeFragment adds. With none
            // and mOnBackPressGoHome set, Back goes to the launcher.
            if (mOnBackPressGoHome && getSupportFragmentManager().getBackStackEntryCount() == 0) {
                goHomeAndClearStack();
                return true;
            }
            // Otherwise goBack runs, which by default finishes the activity; fragment entries are
            // not popped here, though subclasses can call popBackStack.
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Pops synchronously and returns true when an entry was removed, or returns false when the
     * back stack is empty.
     */
    public boolean popBackStack() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStackImmediate();
            return true;
        }
        return false;
    }

    @Override
    public void onMessage(String message) {
        // Any exception, from malformed JSON to a missing respObj, is caught by the outer catch
        // and only printed, so a bad message is dropped.
        try {
            android.util.Log.i("OkHttp", "socket:onMessage()：" + message);
            WSResponse wsResponse = new Gson().fromJson(message, WSResponse.class);
            // Codes not listed here are ignored.
            switch (wsResponse.getRespCode()) {
                case "00410":
                    LinphoneContext.instance().getNotificationManager().displayTransferInNotification(wsResponse.getRespObj());
                    break;
                case "00411":
                    LinphoneContext.instance().getNotificationManager().displayTopupNotification(wsResponse.getRespObj());
                    break;
                case "00221":
                    LinphoneContext.instance().getNotificationManager().displayTopupNotification(wsResponse.getRespObj());
                    // respObj is turned back into JSON and parsed as TopupNotification to read the
                    // balance; if that fails, the old balance stays.
                    try {
                        String balanceJson = new Gson().toJson(wsResponse.getRespObj());
                        TopupNotification topupNotification = new Gson().fromJson(balanceJson, TopupNotification.class);
                        BigDecimal newBalance = topupNotification.getBalance();

                        UserAccount userAccount = mUserInfo.getUserAccount();
                        userAccount.setBalance(newBalance);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Runs even when the balance update above threw, so the unchanged user info is
                    // still saved and the context refreshed.
                    AppManager.getInstance().saveUserInfo(mUserInfo);
                    LinphoneContext.instance().updateUserInfo();
                    break;
                case "00211":
                    LinphoneContext.instance().getNotificationManager().displayTransferInNotification(wsResponse.getRespObj());
                    try {
                        String balanceJson = new Gson().toJson(wsResponse.getRespObj());
                        TransferCreditNotification transferNotification = new Gson().fromJson(balanceJson, TransferCreditNotification.class);
                        BigDecimal newBalance = transferNotification.getBalance();

                        UserAccount userAccount = mUserInfo.getUserAccount();
                        userAccount.setBalance(newBalance);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    AppManager.getInstance().saveUserInfo(mUserInfo);
                    LinphoneContext.instance().updateUserInfo();
                    break;
                case "00466":
                    // No inner try here: a parse failure goes to the outer catch and skips the
                    // save and update below.
                    String userAccountJson = new Gson().toJson(wsResponse.getRespObj());
                    UserAccount newUserAccount = new Gson().fromJson(userAccountJson, UserAccount.class);

                    UserAccount userAccount = mUserInfo.getUserAccount();
                    userAccount.setBalance(newUserAccount.getBalance());
                    // Only balance and bundle are copied; every other field of the stored account
                    // keeps its value.
                    userAccount.setBundle(newUserAccount.getBundle());

                    AppManager.getInstance().saveUserInfo(mUserInfo);
                    LinphoneContext.instance().updateUserInfo();
                    break;
                case "00561":
                case "00266":
                    // Stop registering and close every open activity
                    runOnUiThread(() -> {
                        mWebSocketManager.close();
                        // the next sign-in gets a new manager, which opens its own socket
                        WebSocketManager.release();

                        // In Linphone, edit and done must bracket each proxy config change for the
                        // core to apply it; here registration is turned off on every account.
                        for (ProxyConfig cfg : LinphoneManager.getCore().getProxyConfigList()) {
                            cfg.edit();
                            cfg.enableRegister(false);
                            cfg.done();
                        }

                        // A null activity list is skipped; otherwise every tracked activity,
                        // including this one, is finished.
                        List<Activity> activities = LinphoneService.instance().getActivityMonitor().getActivities();
                        if (activities != null) {
                            for (Activity activity : activities) {
                                activity.finish();
                            }
                        }
                    });
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Public and overridable; the Back key falls through to it when the launcher shortcut does not
     * apply.
     */
    public void goBack() {
        finish();
    }

    //返回系统桌面
    private void goHomeAndClearStack() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // Starting the launcher can fail with IllegalStateException, which is logged instead of
        // crashing the app.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        try {
            startActivity(intent);
        } catch (IllegalStateException e) {
            Log.e("[Main Activity] Can't start home activity: ", e);
        }
    }

    public boolean checkPermission(String permission) {
        // Asks the PackageManager about this app's own package and logs the result every time it
        // is called.
        int res = getPackageManager().checkPermission(permission, getPackageName());
        Log.i("[Permission] " + permission + " permission is " + (res == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
        return res == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissionsIfNotGranted(String[] permissions, int requestCode) {
        ArrayList<String> permissionsNotGranted = new ArrayList<>();
        if (permissions != null) {
            for (String permission : permissions) {
                if (!checkPermission(permission)) {
                    permissionsNotGranted.add(permission);
                }
            }
        }

        // All missing permissions go into one request, which is skipped while the keyguard is
        // showing; the next onStart tries again.
        if (permissionsNotGranted.size() > 0) {
            for (String permission : permissionsNotGranted) {
                Log.i("[Permission] Requesting " + permission + " permission");
            }
            String[] array = new String[permissionsNotGranted.size()];
            array = permissionsNotGranted.toArray(array);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (!keyguardManager.inKeyguardRestrictedInputMode()) {
                ActivityCompat.requestPermissions(this, array, requestCode);
            }
        }
    }

    private void requestRequiredPermissions() {
        requestPermissionsIfNotGranted(mPermissionsToHave, MAIN_PERMISSIONS);
    }

    protected void displayMissedCalls() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty array means the request was interrupted before the user answered, so there is
        // nothing to handle.
        if (permissions.length <= 0) {
            return;
        }

        for (int i = 0; i < permissions.length; i++) {
            Log.i("[Permission] " + permissions[i] + " is " + (grantResults[i] == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));

            if (permissions[i].equals(Manifest.permission.READ_CONTACTS) || permissions[i].equals(Manifest.permission.WRITE_CONTACTS)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    // Contacts are set up only if LinphoneContext is ready; otherwise the grant
                    // has no immediate effect here.
                    if (LinphoneContext.isReady()) {
                        ContactsManager.getInstance().enableContactsAccess();
                        ContactsManager.getInstance().initializeContactManager();
                    }
                }
            } else if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // A denial also writes false, so both the preference and the manager always follow
                // the latest storage answer.
                boolean granted = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                LinphonePreferences.instance().enableDeviceRingtone(granted);
                LinphoneManager.getInstance().enableDeviceRingtone(granted);
            } else if (permissions[i].equals(Manifest.permission.CAMERA)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    // Camera access granted: reload the video devices
                    LinphoneUtils.reloadVideoDevices();
                }
            }
        }
    }

    private void addFlagsToIntent(Intent intent) {
        // REORDER_TO_FRONT brings an existing instance of the target forward instead of stacking a
        // new one; NO_ANIMATION switches with no transition.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
    }

    /**
     * If the top back stack entry has the same tag, it is popped and one entry with that tag is
     * added back, so the same tag never stacks twice. For example, with entries [A, B], calling
     * with tag B and addToBackStack false pops B and re-adds B, leaving [A, B]. Calling with tag C
     * and false adds nothing, so Back cannot undo that replace.
     */
    protected void changeFragment(Fragment newFragment, String tag, boolean addToBackStack) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (transaction.isAddToBackStackAllowed()) {
            int nbBackStack = fragmentManager.getBackStackEntryCount();
            if (nbBackStack > 0) {
                String previousFragmentTag = fragmentManager.getBackStackEntryAt(nbBackStack - 1).getName();
                if (tag.equals(previousFragmentTag)) {
                    fragmentManager.popBackStack();
                    if (!addToBackStack) {
                        transaction.addToBackStack(tag);
                    }
                }
            }
            if (addToBackStack) {
                transaction.addToBackStack(tag);
            }
        }

        // Reordering is disabled so this transaction and the pop above run strictly in order.
        Compatibility.setFragmentTransactionReorderingAllowed(transaction, false);

        transaction.replace(R.id.com_act_main_fragment_container, newFragment, tag);
        // commitAllowingStateLoss avoids an exception after state was saved;
        // executePendingTransactions applies the change before the method returns.
        transaction.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
    }

    private void displayDNDSettingsDialog() {
        // The preference is checked on every call, so the do-not-ask-again box stops all later
        // dialogs.
        if (!LinphonePreferences.instance().isDNDSettingsPopupEnabled()) {
            return;
        }
        
        Log.w("[Permission] Asking user to grant us permission to read DND settings");
        if (mDndSettingsDlg == null) {
            mDndSettingsDlg = new Dialog(this, R.style.alert_dialog);
            View dialogView = LayoutInflater.from(this).inflate(R.layout.com_dlg_dnd_whitelist_setting, null);

            CheckedTextView cb = dialogView.findViewById(R.id.com_dlg_dnd_whitelist_cb_do_not_ask_again);
            // A CheckedTextView does not toggle itself when clicked, so the click listener flips
            // it.
            cb.setOnClickListener(view -> cb.toggle());

            Button btnSettings = dialogView.findViewById(R.id.com_dlg_dnd_whitelist_btn_settings);
            btnSettings.setOnClickListener(view -> {
                try {
                    //跳转至系统settings中的dnd设置列表
                    startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
                } catch (ActivityNotFoundException e) {
                    Log.e("[Main Activity] Activity not found exception: ", e);
                }
                // The dialog is dismissed even when no settings screen could be opened.
                mDndSettingsDlg.dismiss();
            });

            Button btnLater = dialogView.findViewById(R.id.com_dlg_dnd_whitelist_btn_later);
            btnLater.setOnClickListener(view -> {
                // The do-not-ask-again box counts only when closing with Later; the settings
                // button ignores it.
                if (cb.isChecked()) {
                    LinphonePreferences.instance().enableDNDSettingsPopup(false);
                }
                mDndSettingsDlg.dismiss();
            });

            mDndSettingsDlg.setContentView(dialogView);
        }

        // Not cancelable, so Back and outside touches cannot close it; one of the two buttons must
        // be pressed.
        mDndSettingsDlg.setCancelable(false);
        mDndSettingsDlg.show();
    }
}
