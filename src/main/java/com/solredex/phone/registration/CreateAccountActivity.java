/*
 * Finishes phone-number registration. It collects a nickname and an optional avatar, then either
 * logs in or creates the user over an RxJava HTTP call; on success it sets up a SIP account and
 * opens the next screen. Country code, local number, nickname and avatar are read from
 * AppManager's RegInfo in onCreate, the verification code comes from the launching intent, and a
 * channel code may arrive at any time through the OpenInstall callbacks into mChannelId. The
 * avatar flow runs camera or gallery, then a crop, through onActivityResult, and leaves the
 * cropped file in mPhotoOutputUri for the request methods to read. mSubscription holds at most one
 * live request: each new request cancels the previous one, and onDestroy cancels whatever remains.
 */
package com.solredex.phone.registration;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.solredex.phone.AppManager;
import com.solredex.phone.LinphoneContext;
import com.solredex.phone.LinphoneManager;
import com.solredex.phone.LinphonePreferences;
import com.solredex.phone.R;
import com.solredex.phone.activities.LinphoneGenericActivity;
import com.solredex.phone.call.CallActivity;
import com.solredex.phone.model.CountryInfo;
import com.solredex.phone.model.user.RegInfo;
import com.solredex.phone.model.user.UserBundle;
import com.solredex.phone.model.user.UserInfo;
import com.solredex.phone.model.user.UserPhone;
import com.solredex.phone.rest.HttpHandler;
import com.solredex.phone.rest.HttpResponse;
import com.solredex.phone.rest.HttpTransformer;
import com.solredex.phone.utils.CrashHandler;
import com.solredex.phone.utils.MD5Utils;
import com.solredex.phone.utils.NetUtils;
import com.solredex.phone.utils.SharedPreferencesUtils;
import com.solredex.phone.utils.StringUtils;
import com.solredex.phone.utils.ViewUtils;
import com.fm.openinstall.OpenInstall;
import com.fm.openinstall.listener.AppInstallAdapter;
import com.fm.openinstall.listener.AppWakeUpAdapter;
import com.fm.openinstall.model.AppData;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.linphone.core.AccountCreator;
import org.linphone.core.Core;
import org.linphone.core.DialPlan;
import org.linphone.core.Factory;
import org.linphone.core.ProxyConfig;
import org.linphone.core.TransportType;

import pub.devrel.easypermissions.EasyPermissions;

import rx.Subscriber;
import rx.Subscription;

/**
 * Permission results reach onPermissionsGranted because onRequestPermissionsResult hands them to
 * EasyPermissions. onFocusChange swaps the nickname hint.
 */
public class CreateAccountActivity extends LinphoneGenericActivity implements EasyPermissions.PermissionCallbacks, View.OnFocusChangeListener {

    /**
     * Permission codes (0, 1) go through EasyPermissions and activity codes (3, 4, 5) go through
     * onActivityResult, so each channel only has to keep its own codes distinct.
     */
    private static final int TAKE_PHOTO_PERMISSION_REQUEST_CODE = 0;
    private static final int WRITE_SDCARD_PERMISSION_REQUEST_CODE = 1;
    private static final int TAKE_PHOTO_REQUEST_CODE = 3;
    private static final int CHOICE_FROM_ALBUM_REQUEST_CODE = 4;
    private static final int CROP_PHOTO_REQUEST_CODE = 5;

    private EditText mEtNickName;
    private Button mBtnStart;
    private ImageView mIvAvatar;

    private Subscription mSubscription;
    /**
     * mIsoForGiftBundle is set by createUser or loginUser before the request goes out, and goNext
     * later matches gift bundles against it. Every request must therefore set it first.
     */
    private String mCountryCode, mLocalNumber, mNickName, mAvatar, mVerificationCode, mIsoForGiftBundle;

    /**
     * Target of the camera capture. It is read back when the camera returns
     * TAKE_PHOTO_REQUEST_CODE and then passed on to the crop step.
     */
    private Uri mPhotoUri = null;
    private Uri mPhotoOutputUri = null;

    /**
     * Both flags are true only when RegInfo already held a nickname. isReLogin (together with the
     * new-device flag) picks login over creation, and isExistingUser picks CallActivity over
     * WelcomeActivity in goNext.
     */
    private boolean isExistingUser = false, isReLogin = false;
    /**
     * Stays 0 unless goNext finds a matching time-gift bundle, and is passed to WelcomeActivity as
     * the gift minutes.
     */
    private int mGiftMinute;
    /**
     * Starts as an empty string, so the signature and the request always get a non-null channel
     * until a callback supplies one.
     */
    private String mChannelId = "";

    /**
     * A wake-up that carries no channel keeps whatever channel is already stored.
     */
    AppWakeUpAdapter mWakeUpAdapter = new AppWakeUpAdapter() {
        @Override
        public void onWakeUp(AppData appData) {
            String channelCode = appData.getChannel();
            if (appData.getChannel() != null) {
                mChannelId = channelCode;
            }
        }
    };

    /**
     * Writes the same field as the wake-up adapter, so whichever callback reports a channel last
     * wins.
     */
    AppInstallAdapter mInstallAdapter = new AppInstallAdapter() {
        @Override
        public void onInstall(AppData appData) {
            String channelCode = appData.getChannel();
            if (appData.getChannel() != null) {
                mChannelId = channelCode;
            }
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The activity is reused here, so wake-up data has to be read from the new intent rather
        // than from getIntent().
        OpenInstall.getWakeUp(intent, mWakeUpAdapter);
        OpenInstall.getInstall(mInstallAdapter);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reg_act_create_account);

        OpenInstall.getWakeUp(getIntent(), mWakeUpAdapter);
        OpenInstall.getInstall(mInstallAdapter);

        // May be null if the extra is absent. It is passed unchanged into both the signature and
        // createUser.
        mVerificationCode = getIntent().getStringExtra("verification_code");

        RegInfo regInfo = AppManager.getInstance().getRegInfo();
        mCountryCode = regInfo.getCountryCode();
        mLocalNumber = regInfo.getLocalNumber();
        mNickName = regInfo.getNickName();
        mAvatar = regInfo.getAvatar();

        // Read once here and captured by the click lambda. Deleting the preference on a later tap
        // does not change this value, so every tap in this activity instance keeps taking the same
        // branch.
        boolean isNewDevice = SharedPreferencesUtils.getBoolValues(getApplicationContext(), "login_with_new_device");
        if(!StringUtils.isEmptyOrNull(mNickName)) {
            isReLogin = true;
        }

        mBtnStart = findViewById(R.id.reg_act_create_account_btn_start);
        mBtnStart.setOnClickListener(view -> {
            // Ignores repeat taps within 500 ms. The button stays disabled while the request runs;
            // a request that fails or cannot be sent enables it again.
            if(ViewUtils.isClickFast(500)) return;
            mBtnStart.setEnabled(false);
            // Nickname preset and same device leads to login. Any other case, such as no nickname
            // or a new device, creates the user, and on a new device the stored flag is cleared
            // first.
            if(isReLogin && !isNewDevice) {
                loginUser();
            } else {
                if(isNewDevice) {
                    SharedPreferencesUtils.delBoolValues(getApplicationContext(), "login_with_new_device");
                }
                createUser();
            }
        });

        mEtNickName = findViewById(R.id.reg_act_create_account_et_nick_name);
        // With no stored nickname the field is editable and Start stays disabled until the text
        // watcher sees non-blank text. Otherwise the stored value is URL-decoded, so "Ann%20Lee"
        // or "Ann+Lee" becomes "Ann Lee", and the field is locked.
        if(mNickName == null || mNickName.isEmpty()) {
            mEtNickName.setEnabled(true);
            mEtNickName.requestFocus();
            mBtnStart.setEnabled(false);
        } else {
            try { mEtNickName.setText(URLDecoder.decode(mNickName, "utf-8")); } catch (UnsupportedEncodingException e) { e.printStackTrace(); }
            mEtNickName.setEnabled(false);
            isExistingUser = true;
        }

        mEtNickName.setOnClickListener(view -> {
            mEtNickName.setCursorVisible(true);
        });

        mEtNickName.setOnEditorActionListener((v, actionId, event) -> {
            // The cursor is hidden only when Done is pressed with non-blank text.
            if(actionId == EditorInfo.IME_ACTION_DONE && !TextUtils.isEmpty(mEtNickName.getText().toString().trim())) {
                mEtNickName.setCursorVisible(false);
            }
            // Returning false leaves the event unconsumed, so the editor's default Done handling
            // still runs.
            return false;
        });

        mEtNickName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable) {
                // Enable the button only when a nickname is entered
                String name = mEtNickName.getText().toString().trim();
                mBtnStart.setEnabled(name.length() > 0);
            }
        });

        mIvAvatar = findViewById(R.id.reg_act_create_account_iv_default_avatar);
        mIvAvatar.setOnClickListener(view -> {
            setPopupWindow();
        });

        // The stored avatar may be a local path or something else Glide can load. An existing file
        // is loaded through its file URI, and anything else is handed to Glide as a plain string.
        if(mAvatar != null && !mAvatar.isEmpty()) {
            File imageFile = new File(mAvatar);
            // Caching is off in both the memory and disk layers, so a file rewritten at the same
            // path is reloaded instead of served from cache. A failed load shows the default
            // avatar.
            RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).circleCrop().error(R.drawable.ic_default_account_avatar);
            if(imageFile.exists()) {
                Glide.with(getApplicationContext()).load(imageFile.toURI()).apply(options).into(mIvAvatar);
            } else Glide.with(getApplicationContext()).load(mAvatar).apply(options).into(mIvAvatar);
        }

        ImageView photoCamera = findViewById(R.id.reg_act_create_account_iv_camera);
        photoCamera.setOnClickListener(v -> {
            setPopupWindow();
        });

        // Storage permissions are asked for on every start without them. onPermissionsDenied does
        // nothing, so a refusal has no further effect here.
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

        if(!EasyPermissions.hasPermissions(CreateAccountActivity.this, perms)) {
            EasyPermissions.requestPermissions(CreateAccountActivity.this, getString(R.string.com_permission_rationale), WRITE_SDCARD_PERMISSION_REQUEST_CODE, perms);
        }
    }

    /**
     * Sends the full registration (avatar, nickname, device, token, verification code, channel,
     * gift country) with a signature over the same values. It hands the resulting UserInfo to
     * goNext.
     */
    private void createUser() {
        if(!NetUtils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(this, getString(R.string.com_toast_no_network), Toast.LENGTH_SHORT).show();
            CrashHandler.getInstance().uploadExceptionMessage("No internet network");
            // The click handler disabled Start before calling here, so every early return must
            // enable it again or the screen stays stuck.
            mBtnStart.setEnabled(true);
            return;
        }

        // Cancels any in-flight request so that only one response can reach goNext.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }

        // The avatar sent is the cropped file path or "". This replaces the RegInfo avatar loaded
        // in onCreate, so that value is not sent.
        mAvatar = mPhotoOutputUri != null ? mPhotoOutputUri.getPath() : "";

        Context context = getApplicationContext();

        String deviceId = LinphonePreferences.instance().getDeviceName(context);
        String deviceToken = SharedPreferencesUtils.getFCMToken(context);
        String phoneNumber = mCountryCode + mLocalNumber;
        // The nickname is taken untrimmed, although the button was enabled by checking the trimmed
        // text.
        mNickName = mEtNickName.getText().toString();

        // The chosen ISO is also saved as the default call country, and goNext reuses it for
        // bundle matching.
        mIsoForGiftBundle = getIsoForGiftBundle(mCountryCode);
        SharedPreferencesUtils.setDefaultCallCountry(context, mIsoForGiftBundle);
        Log.i("CreateAccountActivity", "the iso for gift bundle is: " + mIsoForGiftBundle);
        // The install query answers through a callback. The one-second block that follows gives
        // that callback a chance to fill mChannelId before the signature reads it.
        if (mChannelId == null || mChannelId.isEmpty()) {
            OpenInstall.getInstall(mInstallAdapter);
        }
        try {
            // This blocks the calling thread for one second. If the callback has not run by then,
            // an empty channel is signed and sent.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The signature covers the same nine values the request sends, though in its own order.
        // Any change to a request field must be made in both calls or the two no longer match.
        String sign = MD5Utils.getSign(mAvatar, mChannelId, mCountryCode, deviceId, deviceToken, phoneNumber, mNickName, mVerificationCode, mIsoForGiftBundle);
        // HttpTransformer sits between the raw call and this subscriber, and server errors reach
        // onError as HttpResponse. onNext receives the parsed UserInfo.
        mSubscription = HttpHandler.getInstance().getRequest()
                        .createUser("solredex", mAvatar, mCountryCode, deviceId, deviceToken, phoneNumber, mNickName, mVerificationCode, mIsoForGiftBundle, mChannelId, sign)
                        .compose(new HttpTransformer<>())
                        .subscribe(new Subscriber<UserInfo>() {
                            @Override
                            public void onCompleted() { }

                            @Override
                            public void onError(Throwable e) {
                                // Only HttpResponse errors carry a string resource id to show.
                                // Other failures show nothing; both enable the button again.
                                if(e instanceof HttpResponse) {
                                    int errDescId = ((HttpResponse) e).getRespDesc();
                                    String errDesc = getString(errDescId);
                                    Toast.makeText(CreateAccountActivity.this, errDesc, Toast.LENGTH_SHORT).show();
                                }
                                mBtnStart.setEnabled(true);

                                // Clears the field after a finished request, so the next call's
                                // cancel check sees nothing live.
                                if (mSubscription != null && !mSubscription.isUnsubscribed()) {
                                    mSubscription.unsubscribe();
                                    mSubscription = null;
                                }
                            }

                            @Override
                            public void onNext(UserInfo userInfo) {
                                // goNext runs before the subscription is released.
                                goNext(userInfo);

                                if (mSubscription != null && !mSubscription.isUnsubscribed()) {
                                    mSubscription.unsubscribe();
                                    mSubscription = null;
                                }
                            }
                        });
    }

    /**
     * Logs in an existing user with only the device id, phone number and push token. It signs
     * those three in sign order, which differs from the request order, and shares createUser's
     * error and success handling.
     */
    private void loginUser() {
        if(!NetUtils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(this, getString(R.string.com_toast_no_network), Toast.LENGTH_SHORT).show();
            CrashHandler.getInstance().uploadExceptionMessage("No internet network");
            mBtnStart.setEnabled(true);
            return;
        }

        // Same single-request rule as createUser.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }

        mAvatar = mPhotoOutputUri != null ? mPhotoOutputUri.getPath() : "";

        Context context = getApplicationContext();

        String deviceId = LinphonePreferences.instance().getDeviceName(context);
        String deviceToken = SharedPreferencesUtils.getFCMToken(context);
        String phoneNumber = mCountryCode + mLocalNumber;

        mIsoForGiftBundle = getIsoForGiftBundle(mCountryCode);
        SharedPreferencesUtils.setDefaultCallCountry(context, mIsoForGiftBundle);
        // The signature takes (deviceId, deviceToken, phoneNumber), while login receives
        // phoneNumber before deviceToken.
        String sign = MD5Utils.getSign(deviceId, deviceToken, phoneNumber);

        mIsoForGiftBundle = getIsoForGiftBundle(mCountryCode);
        SharedPreferencesUtils.setDefaultCallCountry(context, mIsoForGiftBundle);
        // A success leads into goNext, which uses mIsoForGiftBundle as set above.
        mSubscription = HttpHandler.getInstance().getRequest()
                .login("solredex", deviceId, phoneNumber, deviceToken, sign)
                .compose(new HttpTransformer<>())
                .subscribe(new Subscriber<UserInfo>() {
                    @Override
                    public void onCompleted() { }

                    @Override
                    public void onError(Throwable e) {
                        if(e instanceof HttpResponse) {
                            int errDescId = ((HttpResponse) e).getRespDesc();
                            String errDesc = getString(errDescId);
                            Toast.makeText(CreateAccountActivity.this, errDesc, Toast.LENGTH_SHORT).show();
                        }
                        mBtnStart.setEnabled(true);

                        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
                            mSubscription.unsubscribe();
                            mSubscription = null;
                        }
                    }

                    @Override
                    public void onNext(UserInfo userInfo) {
                        goNext(userInfo);

                        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
                            mSubscription.unsubscribe();
                            mSubscription = null;
                        }
                    }
                });
    }

    /**
     * Navigation happens only when both the UserInfo and its UserPhone are present. Otherwise this
     * returns without opening any screen.
     */
    private void goNext(UserInfo info) {
        if (info == null) return;

        UserPhone userPhone = info.getUserPhone();
        if (userPhone == null) return;

        // Create the SIP account if none exists yet
        if (LinphonePreferences.instance().getAccountCount() == 0) {
            // A SIP account is created only when no account exists yet, so on later logins the
            // existing account is kept even if the server's id, IP or PIN differ. The UserPhone
            // id, server IP and PIN become the username, domain and password, sent over UDP.
            AccountCreator accountCreator = LinphoneManager.getInstance().getAccountCreator();
            accountCreator.setUsername(userPhone.getId());
            accountCreator.setDomain(userPhone.getSvrIP());
            accountCreator.setPassword(userPhone.getPin());
            accountCreator.setTransport(TransportType.Udp);

            // createProxyConfig may return null, so each use of config is guarded.
            ProxyConfig config = accountCreator.createProxyConfig();
            if (config != null) {
                config.setPushNotificationAllowed(false);
            }

            // Turns on the service notification and starts the foreground notification once the
            // account is set up.
            LinphonePreferences.instance().setServiceNotificationVisibility(true);
            LinphoneContext.instance().getNotificationManager().startForeground();

            // Only a config with no dial prefix gets one, taken from the network country's dial
            // plan. If no plan matches, the prefix stays unset.
            if (config != null && config.getDialPrefix() == null) {
                DialPlan dialPlan = getDialPlanForCurrentCountry();
                if (dialPlan != null) config.setDialPrefix(dialPlan.getCountryCallingCode());
            }
        }

        Core core = LinphoneManager.getCore();
        // Asks the core to register again right away, whether the account was just created or
        // already existed.
        if (core != null) core.refreshRegisters();

        // Determine if the user is eligible for initial gift bundle
        List<UserBundle> bundles = info.getUserAccount().getBundle();
        // getUserAccount() is used without a null check, so the response must include an account.
        // Each bundle's country list is likewise used without a check.
        if(bundles != null && bundles.size() != 0) {
            for (UserBundle bundle : bundles) {
                int type = bundle.getType(); // bundle type 1: time gift
                List<String> country = bundle.getCtryList();
                // When several time-gift bundles cover the chosen country, the last one in the
                // list wins. For example, bundles [type 1, 30 min] then [type 1, 10 min] both
                // covering it give 10.
                if (type == 1 && country.contains(mIsoForGiftBundle)) mGiftMinute = bundle.getRmngMin(); // remaining minutes
            }
        }

        // The user is saved through AppManager and also passed as JSON in the intent of whichever
        // screen opens next.
        AppManager.getInstance().saveUserInfo(info);

        // A nickname that was not preset means a new user. That path goes to WelcomeActivity with
        // the gift minutes and the country name, and otherwise the app goes straight to
        // CallActivity.
        if(!isExistingUser) {
            Intent intent = new Intent(CreateAccountActivity.this, WelcomeActivity.class);
            intent.putExtra("bundle_minutes", mGiftMinute);
            intent.putExtra("bundle_supported_country", getCountryNameFromIso(mIsoForGiftBundle));
            intent.putExtra("KEY_USER_INFO", new Gson().toJson(info));
            startActivity(intent);
        } else {
            Intent intent = new Intent(CreateAccountActivity.this, CallActivity.class);
            intent.putExtra("KEY_USER_INFO", new Gson().toJson(info));
            startActivity(intent);
        }
    }

    // use the network country to pick a default dial plan
    DialPlan getDialPlanForCurrentCountry() {
        // Any exception, such as a null TelephonyManager, is logged and swallowed, so callers only
        // ever see a plan or null.
        DialPlan dialPlan = null;
        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String countryNameCode = tm.getNetworkCountryIso();
            dialPlan = getDialPlanFromCountryCode(countryNameCode);
        } catch (Exception e) {
            org.linphone.core.tools.Log.e("[Assistant] " + e);
        }
        return dialPlan;
    }

    /**
     * Returns the first plan whose ISO code matches regardless of case, so "ke" matches "KE". A
     * null, empty or unknown code gives null.
     */
    private DialPlan getDialPlanFromCountryCode(String countryNameCode) {
        if (countryNameCode != null && !countryNameCode.isEmpty()) {
            for (DialPlan plan : Factory.instance().getDialPlans()) {
                if (countryNameCode.equalsIgnoreCase(plan.getIsoCountryCode())) {
                    return plan;
                }
            }
        }
        return null;
    }

    /**
     * There are three outcomes: null for a null or empty ISO or an empty country list, "" when no
     * country matches, and the country name on a match.
     */
    private String getCountryNameFromIso(String countryIso) {
        if (countryIso != null && !countryIso.isEmpty()) {
            List<CountryInfo> countryInfoList = AppManager.getInstance().getCountryInfoList();
            if (countryInfoList.isEmpty()) return null;

            for(CountryInfo info : countryInfoList) {
                if(info.getCountryIso().equalsIgnoreCase(countryIso)) {
                    return info.getCountryName();
                }
            }
            return "";
        }
        return null;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Cancels a request still running so its callbacks cannot touch this destroyed activity, then
     * drops the wake-up adapter.
     */
    @Override
    protected void onDestroy() {
        if(mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
            mSubscription = null;
        }
        mWakeUpAdapter = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Shows a bottom dialog as wide as the screen, offering camera, gallery or cancel. It is
     * reached from both the avatar and the camera icon.
     */
    private void setPopupWindow() {
        Dialog dialog = new Dialog(this, R.style.bottom_popup_dialog);
        LinearLayout popupLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.reg_dlg_avatar_popup, null);

        TextView takePhoto = popupLayout.findViewById(R.id.reg_dlg_avatar_popup_tv_take_photo);
        // With the camera permission already granted the camera starts at once. Otherwise the
        // permission is requested and onPermissionsGranted starts the camera. The dialog closes in
        // both cases.
        takePhoto.setOnClickListener(view -> {
            String[] perms = {Manifest.permission.CAMERA};
            if(!EasyPermissions.hasPermissions(CreateAccountActivity.this, perms)) {
                EasyPermissions.requestPermissions(CreateAccountActivity.this, getString(R.string.com_permission_rationale), TAKE_PHOTO_PERMISSION_REQUEST_CODE, perms);
            } else {
                startCamera();
            }
            dialog.dismiss();
        });

        TextView choosePhoto = popupLayout.findViewById(R.id.reg_dlg_avatar_popup_tv_choose_photo);
        choosePhoto.setOnClickListener(view -> {
            choiceFromAlbum();
            dialog.dismiss();
        });

        TextView cancel = popupLayout.findViewById(R.id.reg_dlg_avatar_popup_tv_cancel);
        cancel.setOnClickListener(view -> {
            dialog.dismiss();
        });

        dialog.setContentView(popupLayout);

        Window dialogWindow = dialog.getWindow();
        if(dialogWindow != null) {
            dialogWindow.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            lp.width = metrics.widthPixels;
            dialogWindow.setAttributes(lp);
        }
        dialog.show();
    }

    private void startCamera() {
        // Uses a fixed file in the external cache, so each capture overwrites the previous one.
        File photo = new File(getExternalCacheDir(), "image.jpg");
        try {
            if (photo.exists()) {
                // An existing file is deleted. If that fails, createNewFile returns false for a
                // file that already exists, so the method gives up without opening the camera.
                if (!photo.delete()) {
                    if (!photo.createNewFile()) {
                        return;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mPhotoUri = FileProvider.getUriForFile(this, "com.solredex.provider", photo);
        } else {
            mPhotoUri = Uri.fromFile(photo);
        }

        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
        startActivityForResult(takePhotoIntent, TAKE_PHOTO_REQUEST_CODE);
    }

    /**
     * Lets any app that offers image content return a picked image. The result arrives as
     * CHOICE_FROM_ALBUM_REQUEST_CODE with the URI in data.
     */
    private void choiceFromAlbum() {
        Intent albumIntent = new Intent(Intent.ACTION_GET_CONTENT);
        albumIntent.setType("image/*");
        startActivityForResult(albumIntent, CHOICE_FROM_ALBUM_REQUEST_CODE);
    }

    /**
     * Sends the captured or picked image to a crop activity. The crop result is written to a fixed
     * file whose location is remembered for onActivityResult.
     */
    private void cropPhoto(Uri uri) {
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setDataAndType(uri, "image/*");
        // Grants the crop app read access to the source URI, which is needed when that URI is a
        // content URI.
        cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Get cropped image: the crop app writes it into this app's cache through the file
        // provider, with write access granted for that one file; it is read back from the file.
        File output = new File(getExternalCacheDir(), "image_output.jpg");
        // Set before launching so the CROP_PHOTO_REQUEST_CODE result, and later the requests, can
        // read the local path.
        mPhotoOutputUri = Uri.fromFile(output);
        Uri outputUri = FileProvider.getUriForFile(this, "com.solredex.provider", output);
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        // The ClipData entry makes the write grant below cover the output URI as well as the data
        // URI.
        cropIntent.setClipData(ClipData.newRawUri(null, outputUri));
        cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(cropIntent, CROP_PHOTO_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, leaving the previous avatar and URIs unchanged.
        if(resultCode == RESULT_OK) {
            switch (requestCode) {
                case TAKE_PHOTO_REQUEST_CODE:
                    cropPhoto(mPhotoUri);
                    break;
                case CHOICE_FROM_ALBUM_REQUEST_CODE:
                    // A RESULT_OK from the picker is assumed to carry data with a URI.
                    Uri pickedUri = data.getData();
                    cropPhoto(pickedUri);
                    break;
                case CROP_PHOTO_REQUEST_CODE:
                    // Shows the crop only if the file really exists. Otherwise a toast reports the
                    // missing image, and mPhotoOutputUri still points at the path, which the
                    // requests then send.
                    String imagePath = mPhotoOutputUri.getPath();
                    Objects.requireNonNull(imagePath);
                    if(new File(imagePath).exists()) {
                        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).circleCrop().error(R.drawable.ic_default_account_avatar);
                        Glide.with(getApplicationContext()).load(mPhotoOutputUri.getPath()).apply(options).into(mIvAvatar);
                    } else {
                        Toast.makeText(this, getString(R.string.com_toast_can_not_find_image), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }

        // super runs after this handling and for every result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only the camera request code leads to an action. A storage grant needs nothing further.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if(requestCode == TAKE_PHOTO_PERMISSION_REQUEST_CODE) {
            startCamera();
        }
    }

    /**
     * A denial is not acted on, so the camera is simply not started.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) { }

    /**
     * Picks the ISO code of the country that the most foreign contact numbers belong to, judged
     * by calling-code prefix; with no contacts or no match, it returns "KE".
     */
    private String getIsoForGiftBundle(final String currentCountryCode) {  //returns the country Iso for the gift bundle
        // Example: home code "44", contacts ["447…", "2348…", "2331…", "2349…"], countries NG
        // "234" and GH "233" give {NG: 2, GH: 1}, so the result is NG.
        List<String> contactNumbersList = LinphoneContext.instance().getContactsManager().getNumbers();
        final List<CountryInfo> countryInfoList = AppManager.getInstance().getCountryInfoList();

        final Map<String, Integer> callsMap = new HashMap<>();

        // Contacts that start with the user's own country code are skipped, so only foreign
        // numbers are counted.
        for (String number: contactNumbersList) {
            if(number.startsWith(currentCountryCode)) continue; // home call

            for (CountryInfo country: countryInfoList) {
                String code = country.getCountryIso();
                // A number is counted for every country whose calling code prefixes it, so
                // overlapping codes such as "1" and "1876" both score for the same contact.
                if (number.startsWith(country.getCountryCode())) {
                    if(callsMap.containsKey(code)) {
                        int count = callsMap.get(code);
                        callsMap.put(code, ++count);
                    } else {
                        callsMap.put(code, 1);
                    }
                }
            }
        }

        if(callsMap.size() > 0) {
            List<Map.Entry<String, Integer>> list = new ArrayList<>(callsMap.entrySet());
            // Sorted by count, highest first. Ties are settled by HashMap iteration order, which
            // is unspecified.
            Collections.sort(list, (o1, o2) -> o2.getValue() - (o1.getValue()));

            return list.get(0).getKey();  //returns the country iso matched by the most contact numbers
        }

        // This fallback applies both when there are no contacts and when no contact matched any
        // country code.
        return "KE";
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The hint is cleared while the field has focus and restored when it loses focus.
        if (hasFocus) {
            mEtNickName.setHint("");
        } else {
            mEtNickName.setHint(R.string.reg_act_create_account_et_nick_name_hint);
        }
    }
}
