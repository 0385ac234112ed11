/*
 * Launcher screen that decides where the app goes when it starts. onStart shows a permission
 * disclosure dialog on first launch, then requests contacts, phone-state and camera permissions
 * through EasyPermissions. Once they are held, it starts LinphoneService and waits for it, or
 * calls onServiceReady at once if the service is already ready. onServiceReady reads the stored
 * SIP account count: with none it opens phone-number registration, with one it enables
 * registration and sends a login request, and with any other count it ends the app. The login
 * result opens CallActivity, shows an update dialog, or sends the user back to registration, and
 * mSubscription holds that single in-flight login.
 */
package com.solredex.phone.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.solredex.phone.AppManager;
import com.solredex.phone.LinphoneContext;
import com.solredex.phone.LinphoneManager;
import com.solredex.phone.LinphonePreferences;
import com.solredex.phone.R;
import com.solredex.phone.activities.adapter.ProminentDisclosureAdapter;
import com.solredex.phone.call.CallActivity;
import com.solredex.phone.call.CallLogManager;
import com.solredex.phone.compatibility.Compatibility;
import com.solredex.phone.model.CountryInfo;
import com.solredex.phone.model.user.RegInfo;
import com.solredex.phone.model.user.UserInfo;
import com.solredex.phone.registration.EnterPhoneNumberActivity;
import com.solredex.phone.rest.HttpHandler;
import com.solredex.phone.rest.HttpResponse;
import com.solredex.phone.rest.HttpTransformer;
import com.solredex.phone.service.LinphoneService;
import com.solredex.phone.service.ServiceWaitThread;
import com.solredex.phone.service.ServiceWaitThreadListener;
import com.solredex.phone.utils.CrashHandler;
import com.solredex.phone.utils.DeviceUtils;
import com.solredex.phone.utils.LinphoneUtils;
import com.solredex.phone.utils.MD5Utils;
import com.solredex.phone.utils.NetUtils;
import com.solredex.phone.utils.PhoneUtils;
import com.solredex.phone.utils.SharedPreferencesUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.linphone.core.Core;
import org.linphone.core.ProxyConfig;
import org.linphone.core.tools.Log;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

import rx.Subscriber;
import rx.Subscription;

/**
 * 启动activity
 * */
public class LinphoneLauncherActivity extends Activity implements ServiceWaitThreadListener
        , EasyPermissions.PermissionCallbacks
        , EasyPermissions.RationaleCallbacks {

    private static final int PERMISSION_REQUEST_CODE = 10001;

    /**
     * Login request started in onServiceReady, kept so that a repeat call or onDestroy can cancel
     * it before its callbacks reach this activity.
     */
    private Subscription mSubscription;
    /**
     * Builder for the update dialog, replaced by a new one on each doUpdateAndLogin call.
     */
    private MaterialAlertDialogBuilder mUpdateDlg;
    /**
     * Disclosure dialog, created on first need and reused if onStart shows it again.
     */
    private Dialog mProminentDisclosureDlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reg_act_splash_screen);

        // The device name is stored on every create, which runs before onStart can start the
        // service.
        String deviceName = Compatibility.getDeviceName(getApplicationContext());
         LinphonePreferences.instance().setDeviceName(deviceName);


    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Builds the dialog only on the first call, and later calls just show the same view again. The
     * dialog cannot be cancelled, so Accept is the only way out; Accept dismisses it and moves on
     * to the permission request.
     */
    private void showProminentDisclosureDlg() {
        if (mProminentDisclosureDlg == null) {
            mProminentDisclosureDlg = new Dialog(LinphoneLauncherActivity.this
                    , R.style.alert_dialog);
            View view = LayoutInflater.from(LinphoneLauncherActivity.this)
                    .inflate(R.layout.com_dlg_prominent_disclosure_main, null);
            ExpandableListView expandableListView = view.findViewById(R.id.com_dlg_prominent_disclosure_expandable_listview);
            // Maps each group title to its child lines for the expandable list. The key set of
            // this map later becomes the group list.
            HashMap<String, List<String>> map = new HashMap<>();

            List<String> contact = new ArrayList<>();
            contact.add(getString(R.string.com_dlg_prominent_disclosure_contact_read));
            contact.add(getString(R.string.com_dlg_prominent_disclosure_contact_write));
            contact.add(getString(R.string.com_dlg_prominent_disclosure_contact_friend));
            contact.add(getString(R.string.com_dlg_prominent_disclosure_contact_mob));


            List<String> storage = new ArrayList<>();
            storage.add(getString(R.string.com_dlg_prominent_disclosure_storage_read));
            storage.add(getString(R.string.com_dlg_prominent_disclosure_storage_write));

            List<String> camera = new ArrayList<>();
            camera.add(getString(R.string.com_dlg_prominent_disclosure_camera_item));

            List<String> microphone = new ArrayList<>();
            microphone.add(getString(R.string.com_dlg_prominent_disclosure_microphone_item));

            List<String> device = new ArrayList<>();
            device.add(getString(R.string.com_dlg_prominent_disclosure_device_id));

            // Group
            map.put(getString(R.string.com_dlg_prominent_disclosure_contact), contact);
            map.put(getString(R.string.com_dlg_prominent_disclosure_storage), storage);
            map.put(getString(R.string.com_dlg_prominent_disclosure_camera), camera);
            map.put(getString(R.string.com_dlg_prominent_disclosure_microphone), microphone);
            map.put(getString(R.string.com_dlg_prominent_disclosure_device), device);

            // Group order follows the HashMap's key iteration, so it need not match the order of
            // the put calls above.
            ArrayList<String> list = new ArrayList<>(map.keySet());

            ProminentDisclosureAdapter adapter = new ProminentDisclosureAdapter(getApplicationContext()
                    , list, map);
            expandableListView.setAdapter(adapter);
            Button btnAccept = view.findViewById(R.id.com_dlg_prominent_disclosure_btn_accept);
            btnAccept.setOnClickListener(v -> {
                mProminentDisclosureDlg.dismiss();
                // request access permissions.
                doAfterAllPermissionsGranted();
            });
            mProminentDisclosureDlg.setContentView(view);
        }
        mProminentDisclosureDlg.setCancelable(false);
        mProminentDisclosureDlg.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On first launch the disclosure dialog comes before any permission prompt, and on later
        // starts the permission check runs directly. This runs on every onStart, so coming back
        // from another app or from the settings screen enters the flow again.
        if (SharedPreferencesUtils.isFirstLaunch(getApplicationContext())) {
            showProminentDisclosureDlg();
        } else {
            doAfterAllPermissionsGranted();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops the login callbacks from starting activities or touching fields after
        // the activity is destroyed.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
            mSubscription = null;
        }

        // Only the references are dropped here; neither dialog is dismissed by this method.
        if (mUpdateDlg != null) {
            mUpdateDlg = null;
        }

        if (mProminentDisclosureDlg != null) {
            mProminentDisclosureDlg = null;
        }

        super.onDestroy();
    }

    @Override
    public void onServiceReady() {
        final String TAG = "Launcher";
        // This runs only after doAfterAllPermissionsGranted found every permission held, so the
        // first-launch record is written only once the disclosure and permission steps are
        // through.
        SharedPreferencesUtils.firstLaunchSuccessful(getApplicationContext());
        LinphonePreferences preferences = LinphonePreferences.instance();
        // Branches on the stored account count. A count of 0 goes to registration, 1 logs in, and
        // any other count, such as 2, ends the app through handleAbnormalAccount.
        int accountCount = preferences.getAccountCount();
        Log.i(TAG, "the linphone account count: " + accountCount);
        if (accountCount == 0) {
            // fetchContactsSync is called before the next screen is scheduled, here and on each
            // later path that leaves this screen for another.
            LinphoneContext.instance().getContactsManager().fetchContactsSync();
            final Intent intent = new Intent(LinphoneLauncherActivity.this
                    , EnterPhoneNumberActivity.class);
            // Registration starts after a 2000 ms delay, while the splash layout stays on screen.
            // This delayed step, like those below, is skipped once this screen is finishing: an
            // earlier start already moved on, or the user left with Back.
            LinphoneUtils.dispatchOnUIThreadAfter(
                    () -> { if (!isFinishing()) { startActivity(intent); finish(); } }
                    , 2000
            );
        } else if (accountCount == 1) {
            String username = preferences.getAccountUsername(0);
            Log.i(TAG, "the existing username: " + username);
            // A null username for the single account is handled like a bad count, by closing the
            // app.
            if (username != null) {
                // Only usernames with this six-character prefix are handled here; any other
                // username goes to handleAbnormalAccount and the app closes. The substring(6) below
                // depends on this prefix being exactly six characters long.
                if (username.startsWith("005555")) {

                    // requireNonNull throws a NullPointerException right here if there is no core,
                    // rather than failing inside the loop.
                    Core core = LinphoneManager.getCore();
                    Objects.requireNonNull(core);
                    // Each proxy config is changed between edit and done, the Linphone pattern for
                    // applying settings, so registration is switched on for every config before
                    // the login call.
                    for (ProxyConfig proxyConfig : core.getProxyConfigList()) {
                        proxyConfig.edit();
                        proxyConfig.enableRegister(true);
                        proxyConfig.done();
                    }

                    CallLogManager.initCallLog();

                    // With no network the login is not attempted and nothing is scheduled. The
                    // splash stays up until a later onStart reaches this point again.
                    if (!NetUtils.isNetworkAvailable(getApplicationContext())) {
                        Toast.makeText(LinphoneLauncherActivity.this
                                , getString(R.string.com_toast_no_network)
                                , Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // strip the 6-digit account prefix
                    String mobile = username.substring(6);
                    String deviceModel =  Compatibility.getDeviceName(getApplicationContext());
                    String fcmToken = SharedPreferencesUtils.getFCMToken(getApplicationContext());
                    // The sign is built from the model, the token and the mobile, the same three
                    // values sent with the login call.
                    String sign = MD5Utils.getSign(deviceModel, fcmToken, mobile);
                    // Any earlier login request is cancelled before the field is replaced, so only
                    // one login subscription is ever active. onServiceReady can run again because
                    // onStart calls doAfterAllPermissionsGranted every time the activity becomes
                    // visible.
                    if (mSubscription != null && !mSubscription.isUnsubscribed()) {
                        mSubscription.unsubscribe();
                    }

                    // The request passes through HttpTransformer, and its results land in the
                    // Subscriber below. onCompleted has nothing to do, since onNext and onError
                    // handle every outcome.
                    mSubscription = HttpHandler.getInstance()
                            .getRequest()
                            .login("solredex"
                                    , deviceModel
                                    , mobile
                                    , fcmToken
                                    , sign)
                            .compose(new HttpTransformer<>())
                            .subscribe(new Subscriber<UserInfo>() {
                                @Override
                                public void onCompleted() {

                                }

                                @Override
                                public void onError(Throwable e) {
                                    // HttpTransformer hands every failure over as an
                                    // HttpResponse, a transport failure with code FAILURE.
                                    if (!(e instanceof HttpResponse)) return;
                                    HttpResponse response = (HttpResponse) e;
                                    String responseCode = response.getRespCode();
                                    Log.i(TAG, "the respose code: "
                                            + responseCode);
                                    // Only 00203 and 00202 move on. Any other response code,
                                    // FAILURE included, shows its message and the splash screen
                                    // stays up until the next onStart tries again.
                                    if (responseCode.equalsIgnoreCase("00203")) {
                                        // login with a new device: go through registration again
                                        UserInfo userInfo = (UserInfo) response.getRespObj();
                                        // Builds a RegInfo from the server's nickname and avatar
                                        // plus the parts of the mobile number, split against the
                                        // known country list, and saves it through AppManager
                                        // before registration opens.
                                        String nickName = userInfo.getNickName();
                                        String avatar = userInfo.getAvatar();
                                        List<CountryInfo> countryInfoList = AppManager.getInstance()
                                                .getCountryInfoList();
                                        // parsePhoneNumber returns its parts under string keys.
                                        // Any key it does not fill comes back as null from
                                        // map.get, and that null is stored in RegInfo as is.
                                        HashMap<String, String> map = PhoneUtils.parsePhoneNumber(mobile
                                                , countryInfoList);
                                        String countryCode = map.get("country_code");
                                        String countryName = map.get("country_name");
                                        String localNumber = map.get("local_number");
                                        String countryIso = map.get("country_iso");

                                        RegInfo regInfo = new RegInfo();
                                        regInfo.setCountryCode(countryCode);
                                        regInfo.setCountryIso(countryIso);
                                        regInfo.setCountryName(countryName);
                                        regInfo.setLocalNumber(localNumber);
                                        regInfo.setNickName(nickName);
                                        regInfo.setAvatar(avatar);
                                        AppManager.getInstance().saveRegInfo(regInfo);

                                        // Sets the boolean under the key login_with_new_device to
                                        // true; nothing in this file reads it back.
                                        SharedPreferencesUtils.setBoolValues(getApplicationContext()
                                                , true
                                                , "login_with_new_device");
                                        LinphoneContext.instance().getContactsManager().fetchContactsSync();

                                        final Intent intent = new Intent(LinphoneLauncherActivity.this
                                                , EnterPhoneNumberActivity.class);

                                        // Uses a 500 ms delay here, shorter than the 2000 ms used
                                        // on the no-account path.
                                        LinphoneUtils.dispatchOnUIThreadAfter(
                                                () -> { if (!isFinishing()) { startActivity(intent); finish(); } }
                                                ,500

                                        );

                                        if (mSubscription.isUnsubscribed()) {
                                            mSubscription.unsubscribe();
                                            mSubscription = null;
                                        }
                                    }  else if (responseCode.equalsIgnoreCase("00202")) {
                                        // replace the default proxy config with null
                                        Core core = LinphoneManager.getCore();
                                        if (core != null) {
                                            core.setDefaultProxyConfig(null);
                                            core.clearAllAuthInfo();
                                            core.clearProxyConfig();
                                        }

                                        LinphoneContext.instance().getContactsManager().fetchContactsSync();
                                        final Intent intent = new Intent(LinphoneLauncherActivity.this
                                                , EnterPhoneNumberActivity.class);

                                        LinphoneUtils.dispatchOnUIThreadAfter(
                                                () -> { if (!isFinishing()) { startActivity(intent); finish(); } }
                                                ,500

                                        );

                                        if (mSubscription.isUnsubscribed()) {
                                            mSubscription.unsubscribe();
                                            mSubscription = null;
                                        }
                                    } else {
                                        // The getRespDesc text from the response is shown as it
                                        // comes.
                                        Toast.makeText(LinphoneLauncherActivity.this
                                                , response.getRespDesc()
                                                , Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onNext(UserInfo userInfo) {
                                    // check the app version before going on.
                                    int currentVersionCode = DeviceUtils.getVersionCode(getApplicationContext());
                                    // Checks against appInfo in order. Below min_version_code the
                                    // update is forced; below google_version_code it is forced or
                                    // optional depending on isForceUpdate; otherwise the user goes
                                    // on. For example, current 30 with min 35 is always forced;
                                    // current 40 with min 35, google 42 and isForceUpdate false
                                    // gives the optional dialog; current 42 goes straight on.
                                    if (currentVersionCode < userInfo.getAppInfo().getMin_version_code()) {
                                        // not allow to use
                                        doUpdateAndLogin(true, userInfo);
                                    } else if ((currentVersionCode < userInfo.getAppInfo().getGoogle_version_code())
                                            && (userInfo.getAppInfo().isForceUpdate())) {
                                        doUpdateAndLogin(true, userInfo);
                                    } else if ((currentVersionCode < userInfo.getAppInfo().getGoogle_version_code())
                                            && (!userInfo.getAppInfo().isForceUpdate())) {
                                        doUpdateAndLogin(false, userInfo);
                                    } else {
                                        // The user info is saved, and it is also passed to
                                        // CallActivity as JSON under KEY_USER_INFO.
                                        AppManager.getInstance().saveUserInfo(userInfo);
                                        LinphoneContext.instance().getContactsManager().fetchContactsSync();

                                        final Intent intent = new Intent(LinphoneLauncherActivity.this
                                                , CallActivity.class);
                                        intent.putExtra("KEY_USER_INFO"
                                                , new Gson().toJson(userInfo));

                                        LinphoneUtils.dispatchOnUIThreadAfter(
                                                () -> { if (!isFinishing()) { startActivity(intent); finish(); } }
                                                ,500

                                        );

                                    }

                                    if (mSubscription.isUnsubscribed()) {
                                        mSubscription.unsubscribe();
                                        mSubscription = null;
                                    }
                                }
                            });
                } else {
                    // intl error
                    handleAbnormalAccount();
                }
            } else {
                // username error
                handleAbnormalAccount();
            }
        } else {
            // count error(more than 1)
            handleAbnormalAccount();
        }
    }

    /**
     * Shows an update dialog that cannot be cancelled. When forced, the negative button closes the
     * task. When optional, Later saves the user info and opens CallActivity, the same as the
     * up-to-date path. In both cases Update opens the store without finishing this activity, so
     * coming back runs onStart and a new login request.
     */
    private void doUpdateAndLogin(boolean isForceUpdate, final UserInfo userInfo) {
        mUpdateDlg = new MaterialAlertDialogBuilder(LinphoneLauncherActivity.this
                , R.style.alert_dialog);
        mUpdateDlg.setTitle(R.string.reg_dlg_update_version_title);
        if (isForceUpdate) {
            mUpdateDlg.setMessage(R.string.reg_dlg_update_version_mandatory_message);
            mUpdateDlg.setNegativeButton(R.string.com_dlg_negative_btn_cancel
                    , (dialog, which) -> {
                        dialog.dismiss();

                        // finishAndRemoveTask finishes the activity and also removes its task from
                        // the recents list.
                        finishAndRemoveTask();
                    });
        } else {
            mUpdateDlg.setMessage(R.string.reg_dlg_update_version_optional_message);
            mUpdateDlg.setNegativeButton(R.string.com_dlg_negative_btn_later
                    , (dialog, which) -> {
                        dialog.dismiss();
                        AppManager.getInstance().saveUserInfo(userInfo);
                        LinphoneContext.instance().getContactsManager().fetchContactsSync();

                        final Intent intent = new Intent(LinphoneLauncherActivity.this
                                , CallActivity.class);
                        intent.putExtra("KEY_USER_INFO"
                                , new Gson().toJson(userInfo));
                        LinphoneUtils.dispatchOnUIThreadAfter(
                                () -> { if (!isFinishing()) { startActivity(intent); finish(); } }
                                ,500
                        );
                    });
        }

        mUpdateDlg.setPositiveButton(R.string.com_dlg_positive_btn_update
                , (dialog, which) -> {
                    dialog.dismiss();
                    // jump to google play
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.solredex.phone"));
                    // resolveActivity returns null when nothing on the device handles the market
                    // URI. In that case the https store page is used so that a browser can open
                    // it. setData replaces the URI given to the constructor.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        // google play
                        String uri = "market://details?id=com.solredex.phone";
                        intent.setData(Uri.parse(uri));
                    } else {
                        // browser
                        String uri = "https://play.google.com/store/apps/details?id=com.solredex.phone";
                        intent.setData(Uri.parse(uri));
                    }
                    startActivity(intent);
                });


        mUpdateDlg.setCancelable(false);
        mUpdateDlg.show();
    }

    private void handleAbnormalAccount() {
        // show a toast and finish the app.
        new Thread(() -> {
            Looper.prepare();
            // A Toast needs a Looper on the thread that shows it, so this new thread prepares one
            // first. The task is closed 2000 ms later on the UI thread, independently of the
            // toast.
            Toast.makeText(getApplicationContext()
                    , getString(R.string.solredex_app_crash_message)
                    , Toast.LENGTH_SHORT)
                    .show();
            Looper.loop();
        }).start();

        LinphoneUtils.dispatchOnUIThreadAfter(
                this::finishAndRemoveTask
                ,2000
        );
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the results to EasyPermissions. It then calls onPermissionsGranted or
        // onPermissionsDenied, and also the annotated method for this request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:

                // Checks each reported permission again with PackageManager and keeps only those
                // that are still not granted.
                List<String> permsDenied = new ArrayList<>();
                for (String perm : perms) {
                    if (getPackageManager()
                            .checkPermission(perm, getPackageName())
                            != PackageManager.PERMISSION_GRANTED) {
                        permsDenied.add(perm);
                    }
                }

                // A permanently denied permission can only be granted in the system settings. So
                // the settings dialog is shown, and its result comes back to onActivityResult;
                // otherwise the app closes after 2000 ms.
                if (EasyPermissions.somePermissionPermanentlyDenied(this, permsDenied)) {
                    new AppSettingsDialog.Builder(this).build().show();
                } else {
                    // finish after 2s.
                    LinphoneUtils.dispatchOnUIThreadAfter(
                            this::finishAndRemoveTask,2000
                    );
                }
                break;
            default:
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Coming back from the settings screen, the app closes if any required permission is still
        // missing. This uses the same list, chosen by SDK level, as doAfterAllPermissionsGranted.
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            // finish if the permissions are still missing
            final String[] allNeededPerms = {
                    Manifest.permission.WRITE_CONTACTS,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_PHONE_NUMBERS,
                    Manifest.permission.CAMERA
            };

            final String[] lowVersionPerms = {
                    Manifest.permission.WRITE_CONTACTS,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.CAMERA
            };

            // Below API 26 the list leaves out READ_PHONE_NUMBERS, since that permission exists
            // only from Android O. When every listed permission is held, nothing happens here.
            boolean has = EasyPermissions.hasPermissions(this
                    , Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? lowVersionPerms : allNeededPerms);
            if (!has) {
                finishAndRemoveTask();
            }

        }
    }

    /**
     * Left empty: when every requested permission is granted, EasyPermissions calls the annotated
     * doAfterAllPermissionsGranted instead.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    /**
     * Nothing to do here; after the rationale is accepted, the system permission prompt follows.
     */
    @Override
    public void onRationaleAccepted(int requestCode) {}

    @Override
    public void onRationaleDenied(int requestCode) {
        // user deny again
        finishAndRemoveTask();
    }


    /**
     * Called from onStart and from the disclosure Accept button. EasyPermissions also calls it
     * again after a grant under PERMISSION_REQUEST_CODE, because it is annotated. When permissions
     * are missing, it shows the rationale and requests them. When all are held, it calls
     * onServiceReady directly if the service is ready, or it starts the service and lets
     * ServiceWaitThread report back through this listener.
     */
    @AfterPermissionGranted(PERMISSION_REQUEST_CODE)
    private void doAfterAllPermissionsGranted() {
        final String[] allNeededPerms = {
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS,
                Manifest.permission.CAMERA
        };

        final String[] lowVersionPerms = {
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA
        };

        // For example, API 25 uses the four-entry list, and API 26 or higher uses all five
        // permissions.
        String[] perms = (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? lowVersionPerms : allNeededPerms);
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(new PermissionRequest.Builder(
                    this, PERMISSION_REQUEST_CODE, perms
            ).setRationale(R.string.com_permission_rationale)
                    .setPositiveButtonText(R.string.com_dlg_positive_btn_accept)
                    .setNegativeButtonText(R.string.com_dlg_negative_btn_cancel)
                    .setTheme(R.style.alert_dialog)
                    .build()
            );
        } else {
            if (LinphoneService.isReady()) {
                onServiceReady();
            } else {
                try {
                    // startService can throw an IllegalStateException, for example where Android O
                    // and later do not allow the app to start a background service. The exception
                    // is logged and passed to CrashHandler.
                    startService(new Intent().setClass(this, LinphoneService.class));
                    new ServiceWaitThread(this).start();
                } catch (IllegalStateException e) {
                    Log.e("Launcher", "exception raised while starting linphone service: " + e);
                    CrashHandler.getInstance().uploadExceptionAndExit(e);
                }
            }
        }
    }


}
