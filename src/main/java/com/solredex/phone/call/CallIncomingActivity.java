/*
 * Shows the ringing screen for an incoming call over the lock screen, lets the user answer or
 * decline, and writes a call log entry when the call ends without being answered. onResume
 * registers a core listener, takes the first call in an incoming state, and fills both the views
 * and a CallInfo record from the caller's number and any matching contact; onPause unregisters the
 * listener. Answer hands the call to the call manager, while decline, Back and Home terminate it,
 * after which the listener sees Released, logs the call, opens CallActivity and finishes. Audio,
 * phone state and, when needed, camera permissions are requested on each start.
 */
package com.solredex.phone.call;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.solredex.phone.AppManager;
import com.solredex.phone.LinphoneContext;
import com.solredex.phone.LinphoneManager;
import com.solredex.phone.LinphonePreferences;
import com.solredex.phone.R;
import com.solredex.phone.activities.LinphoneGenericActivity;
import com.solredex.phone.compatibility.Compatibility;
import com.solredex.phone.contacts.ContactsManager;
import com.solredex.phone.contacts.PhoneContact;
import com.solredex.phone.model.call.CallInfo;
import com.solredex.phone.model.call.CallState;
import com.solredex.phone.model.call.CallType;
import com.solredex.phone.model.user.UserInfo;
import com.solredex.phone.utils.GlideUtils;
import com.solredex.phone.utils.LinphoneUtils;
import com.solredex.phone.utils.PhoneUtils;
import com.solredex.phone.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Reason;
import org.linphone.core.tools.Log;

public class CallIncomingActivity extends LinphoneGenericActivity {
    private TextView mName;
    private TextView mNumber;
    /**
     * The incoming call this screen handles; set by lookupCurrentCall, cleared at the start of
     * each resume and after the call is logged, so null means there is no call to act on.
     */
    private Call mCall;
    private CoreListenerStub mListener;
    /**
     * Set by the first answer or decline tap and reset on each resume; until then later taps on
     * either button return at once.
     */
    private boolean mAlreadyAcceptedOrDeniedCall;
    private ImageView mAvatar;

    private UserInfo mUserInfo;
    /**
     * Built up over the screen's life: onResume fills number, name, type and local number, and the
     * listener adds state, direction and time before handing it to CallLogManager.
     */
    private CallInfo mCallInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeping the screen on, showing above the lock screen and waking the display make a
        // ringing call visible without unlocking.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Compatibility.setShowWhenLocked(this, true);
        Compatibility.setTurnScreenOn(this, true);

        setContentView(R.layout.call_act_incoming);

        // The signed-in user's details; its mobile number becomes the local number of the log
        // entry.
        mUserInfo = AppManager.getInstance().getUserInfo();
        mCallInfo = new CallInfo();

        mName = findViewById(R.id.call_act_incoming_tv_name);
        mNumber = findViewById(R.id.call_act_incoming_tv_number);

        ImageButton answer = findViewById(R.id.call_act_incoming_ib_answer);
        ImageButton decline = findViewById(R.id.call_act_incoming_ib_decline);
        mAvatar = findViewById(R.id.call_act_incoming_iv_avatar);
        // 查找当前进来的呼叫。
        lookupCurrentCall();

        answer.setOnClickListener(view -> answer());

        decline.setOnClickListener(view -> decline());

        // Only created here; it is registered with the core in onResume and removed in onPause, so
        // call state changes are seen only while this screen is in the foreground.
        mListener =
                new CoreListenerStub() {
                    @Override
                    public void onCallStateChanged(
                            Core core, final Call call, Call.State state, String message) {
                        // A call whose remote username equals the username of the first account is
                        // ignored entirely and never logged.
                        String sipNumber = LinphonePreferences.instance().getAccountUsername(0);
                        String destSipNumber = call.getRemoteAddress().getUsername();
                        if ( sipNumber.equals( destSipNumber ) )
                            return;

                        // Released is the final state; a Declined reason means the call was
                        // refused, any other reason is logged as missed. An answered call leaves
                        // this screen through the call manager, so only unanswered endings reach
                        // here. Other calls ending meanwhile are not this screen's.
                        if (state == Call.State.Released && call == mCall) {
                            // 判断当前通话的状态
                            if ( call.getErrorInfo().getReason() == Reason.Declined) {
                                mCallInfo.setCallState(CallState.INCOMING_DECLINED);
                            } else {
                                mCallInfo.setCallState(CallState.INCOMING_MISSED);
                            }
                            mCallInfo.setCallDir(Call.Dir.Incoming);
                            // Epoch milliseconds at the moment of release, stored as the record's
                            // start-or-end time.
                            mCallInfo.setStartOrEndTime(System.currentTimeMillis());
                            // 依据呼叫状态 生成呼叫记录
                            Log.i("call info", "call info is: "+mCallInfo);
                            // CallLogManager drops the record without storing it if any required
                            // field, such as name, display number or country code, is empty.
                            CallLogManager.addCallInfo(mCallInfo);
                            Intent intent = new Intent(CallIncomingActivity.this, CallActivity.class);
                            startActivity(intent);
                            // Cleared after logging so a later Back or Home press has no call to
                            // terminate.
                            mCall = null;
                            finish();
                        }
                    }
                };
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so a permission refused earlier is requested again each time this
        // screen appears; mCall here comes from onCreate or the previous resume, since onStart
        // precedes onResume.
        checkAndRequestCallPermissions();
    }

    @Override
    protected void onResume() {
        super.onResume();

       // 在此活动处理来电。
        Core core = LinphoneManager.getCore();
        if (core != null) {
            // Paired with removeListener in onPause; with no core, the screen gets no state
            // updates and never logs the call.
            core.addListener(mListener);
        }

        mAlreadyAcceptedOrDeniedCall = false;

        // Cleared so the lookup below decides afresh; if no call is in an incoming state, the
        // screen closes at once.
        mCall = null;
        // 查找当前呼入的通话
        lookupCurrentCall();
        if (mCall == null) {
            Log.d( "Couldn't find incoming call");
            finish();
            return;
        }

        String remoteUsername = mCall.getRemoteAddress().getUsername();
        // Every plus sign is removed, then the app prefix; e.g. "+005555123" becomes "005555123"
        // and remoteNumber "123", while a number without the prefix is kept as is after the plus
        // is dropped.
        remoteUsername = remoteUsername.replace("+","");

        // 去掉 APP 号码前缀
        String remoteNumber = remoteUsername;
        if ( remoteUsername.startsWith("005555") )
            remoteNumber = remoteUsername.substring(6);

        // 保存远方号码
        mCallInfo.setRemoteNumber(remoteNumber);
        // The returned map is read by the keys "country_code" and "local_number"; the display
        // number joins them as "+code local", with the local part formatted by StringUtils.
        HashMap<String, String> map = PhoneUtils.parsePhoneNumber(remoteNumber, AppManager.getInstance().getCountryInfoList());

        String callerNcc = map.get("country_code");

        // +中国 186 1234 5678
        String callerDisplayNumber = "+" + callerNcc + " " + StringUtils.formatDisplayNumber( map.get("local_number"));

        mCallInfo.setRemoteDisplayNumber( callerDisplayNumber );

        // The caller's country code goes into the callee-NCC field, which addCallInfo requires to
        // be non-empty.
        mCallInfo.setCalleeNcc(callerNcc);

        mCallInfo.setLoacalNumber(mUserInfo.getMobile());
        // 查找来电联系人
        PhoneContact callerContact =  ContactsManager.getInstance().findContactFromPhoneNumber( remoteNumber );
        // 判断是否为应用
        if ( remoteUsername.startsWith("005555") ) {
            // App 头像显示
            mAvatar.setBackgroundResource(R.drawable.ic_shape_solredex_user);
            // 应用用户
            if ( callerContact!=null ) {
                // Known app callers get their head image loaded through Glide with the app request
                // option and the offline head as placeholder; unknown ones get the default head,
                // and their display number is used as the record's name.
                Glide.with(this).load( callerContact.getHeadImage() ).apply( GlideUtils.getAppRequestOption(this,R.drawable.ic_default_head_offline_48dp) ).into(mAvatar);
                mName.setText( callerContact.getFullName() );
                mCallInfo.setIsFriend(true);
                mCallInfo.setRemoteName( callerContact.getFullName() );
                mCallInfo.setRemoteHeadImage( callerContact.getHeadImage() );
            } else {
                mAvatar.setImageResource(R.drawable.ic_default_head_offline_48dp);
                mName.setText( R.string.call_act_incoming_name_unknown );
                mCallInfo.setIsFriend(false);
                mCallInfo.setRemoteName( callerDisplayNumber );
            }
            mNumber.setText( callerDisplayNumber );
            // Any caller whose number carries the prefix is logged as APP_TO_APP, known contact or
            // not.
            mCallInfo.setCallType(CallType.APP_TO_APP);
        } else {
            // 非APP 通话
            if ( callerContact!=null ) {
                // Same handling as the app branch, except that the image uses the PSTN request
                // option.
                Glide.with(this).load( callerContact.getHeadImage() ).apply( GlideUtils.getPstnRequestOption(this,R.drawable.ic_default_head_offline_48dp) ).into(mAvatar);
                mName.setText( callerContact.getFullName() );
                mCallInfo.setIsFriend(true);
                mCallInfo.setRemoteName( callerContact.getFullName() );
                mCallInfo.setRemoteHeadImage( callerContact.getHeadImage() );
            } else {
                mAvatar.setImageResource(R.drawable.ic_default_head_offline_48dp);
                mName.setText( R.string.call_act_incoming_name_unknown );
                mCallInfo.setIsFriend(false);
                mCallInfo.setRemoteName( callerDisplayNumber );
            }
            mNumber.setText( callerDisplayNumber );
            // Every caller without the prefix is logged as APP_TO_PSTN.
            mCallInfo.setCallType(CallType.APP_TO_PSTN);
        }
    }

    @Override
    protected void onPause() {
        Core core = LinphoneManager.getCore();
        if (core != null) {
            core.removeListener(mListener);
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops references to views, the call and the listener once the screen is gone.
        mName = null;
        mNumber = null;
        mCall = null;
        mListener = null;
        super.onDestroy();
    }

    /**
     * Back and Home end a ringing call instead of leaving the screen; with no call, or before
     * LinphoneContext is ready, the key gets the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (LinphoneContext.isReady()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_HOME:
                case KeyEvent.KEYCODE_BACK:
                    if (mCall != null) {
                        mCall.terminate();
                        // As with decline, the screen closes once the call is released.
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    // 查找当前呼入的通话
    private void lookupCurrentCall() {
        if (LinphoneManager.getCore() == null) return;
        // Takes the first call in IncomingReceived or IncomingEarlyMedia; if several are ringing,
        // the earliest in the core's list wins, and mCall is left unchanged when none match.
        for (Call call : LinphoneManager.getCore().getCalls()) {
            if (Call.State.IncomingReceived == call.getState()
                    || Call.State.IncomingEarlyMedia == call.getState()) {
                mCall = call;
                break;
            }
        }
    }


    // 主动拒绝 电话
    private void decline() {
        // Guard shared with answer: once either has run, both do nothing until the next resume.
        if (mAlreadyAcceptedOrDeniedCall) {
            return;
        }
        mAlreadyAcceptedOrDeniedCall = true;

        // The screen closes once the declined call is released, so the listener is still
        // there to log it.
        if (mCall != null) {
            mCall.terminate();
        } else {
            // With no call found there is nothing to log, so the screen closes at once.
            finish();
        }
    }

    // 接听电话
    private void answer() {

        if (mAlreadyAcceptedOrDeniedCall) {
            return;
        }

        mAlreadyAcceptedOrDeniedCall = true;

        // acceptCall reports failure by returning false; the flag stays set, so both buttons stay
        // inactive until the next resume.
        if ( !LinphoneManager.getCallManager().acceptCall(mCall) ) {
            Toast.makeText( this, "can't accept the call." , Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Collects each missing permission and asks for all of them in one request with code 0; the
     * camera is added only when video requests are accepted automatically and the current call's
     * remote side offers video.
     */
    private void checkAndRequestCallPermissions() {
        ArrayList<String> permissionsList = new ArrayList<>();
        // 是否拥有RECORD_AUDIO 权限
        int recordAudio =
                getPackageManager()
                        .checkPermission(Manifest.permission.RECORD_AUDIO, getPackageName());
        Log.i(
                "[Permission] Record audio permission is "
                        + (recordAudio == PackageManager.PERMISSION_GRANTED
                        ? "granted"
                        : "denied"));
        // 是否拥有 CAMRRA 权限
        int camera =
                getPackageManager().checkPermission(Manifest.permission.CAMERA, getPackageName());
        Log.i(
                "[Permission] Camera permission is "
                        + (camera == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));

        // 是否拥有 READ_PHONE_STATE
        int readPhoneState =
                getPackageManager()
                        .checkPermission(Manifest.permission.READ_PHONE_STATE, getPackageName());
        Log.i(
                "[Permission] Read phone state permission is "
                        + (readPhoneState == PackageManager.PERMISSION_GRANTED
                        ? "granted"
                        : "denied"));

        if (recordAudio != PackageManager.PERMISSION_GRANTED) {
            Log.i("[Permission] Asking for record audio");
            permissionsList.add(Manifest.permission.RECORD_AUDIO);
        }

        if (readPhoneState != PackageManager.PERMISSION_GRANTED) {
            Log.i("[Permission] Asking for read phone state");
            permissionsList.add(Manifest.permission.READ_PHONE_STATE);
        }

        // If video is enabled, ask for camera permission
        if (LinphonePreferences.instance().shouldAutomaticallyAcceptVideoRequests()) {
            if (mCall != null && mCall.getRemoteParams() != null) {
                if (mCall.getRemoteParams().videoEnabled()
                        && camera != PackageManager.PERMISSION_GRANTED) {
                    Log.i("[Permission] Asking for camera");
                    permissionsList.add(Manifest.permission.CAMERA);
                }
            }
        }

        // No request is made when every needed permission is already granted.
        if (permissionsList.size() > 0) {
            String[] permissions = new String[permissionsList.size()];
            permissions = permissionsList.toArray(permissions);

            ActivityCompat.requestPermissions(this, permissions, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each result is logged; a granted camera permission reloads the video devices so the
        // camera can be picked up.
        for (int i = 0; i < permissions.length; i++) {
            Log.i(
                    "[Permission] "
                            + permissions[i]
                            + " is "
                            + (grantResults[i] == PackageManager.PERMISSION_GRANTED
                            ? "granted"
                            : "denied"));
            if (permissions[i].equals(Manifest.permission.CAMERA)
                    && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                LinphoneUtils.reloadVideoDevices();
            }
        }
    }
}
