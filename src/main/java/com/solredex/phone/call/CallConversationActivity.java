/*
 * Shows an ongoing call: the remote party's name, number and avatar, a running call timer, and
 * mute, speaker and hang-up controls. onCreate reads a CallInfo from a JSON intent extra, or
 * starts an empty one, and builds a core listener that onStart registers. Once media streams run,
 * the listener fills in the caller details and starts the timer. When the call ends, it completes
 * the CallInfo with direction, answered state and end time, stores it through CallLogManager,
 * opens CallActivity and finishes. mCallInfo is the state that setCurrentCallContactInformation
 * fills and the end-of-call handler records.
 */
package com.solredex.phone.call;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.solredex.phone.AppManager;
import com.solredex.phone.LinphoneContext;
import com.solredex.phone.LinphoneManager;
import com.solredex.phone.LinphonePreferences;
import com.solredex.phone.R;
import com.solredex.phone.activities.LinphoneGenericActivity;
import com.solredex.phone.contacts.ContactsManager;
import com.solredex.phone.contacts.ContactsUpdatedListener;
import com.solredex.phone.contacts.PhoneContact;
import com.solredex.phone.model.call.CallInfo;
import com.solredex.phone.model.call.CallState;
import com.solredex.phone.model.call.CallType;
import com.solredex.phone.model.user.UserInfo;
import com.solredex.phone.utils.GlideUtils;
import com.solredex.phone.utils.LinphoneUtils;
import com.solredex.phone.utils.PhoneUtils;
import com.solredex.phone.utils.StringUtils;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.linphone.core.Call;
import org.linphone.core.ChatMessage;
import org.linphone.core.ChatRoom;
import org.linphone.core.Core;
import org.linphone.core.CoreListener;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.tools.Log;

/**
 * Contact changes refresh the caller details through ContactsUpdatedListener, and
 * CallActivityInterface exposes the in-call control refresh and the control-hiding timer.
 */
public class CallConversationActivity extends LinphoneGenericActivity implements ContactsUpdatedListener, CallActivityInterface {

    /**
     * The intent extra under this key must hold a CallInfo serialized as JSON by Gson; a null or
     * empty value gives a blank CallInfo instead.
     */
    public static final String KEY_CALL_INFO = "key_call_info";
    private static final int MILLIS_BEFORE_HIDING_CONTROLS = 4000;
    /**
     * Request code for the batch request made in onStart; onRequestPermissionsResult acts on each
     * granted entry of that request separately.
     */
    private static final int ALL_PERMISSIONS = 4;
    /**
     * Request code for the single RECORD_AUDIO request made when mute is pressed without the
     * permission; a grant completes the pending toggle.
     */
    private static final int MIC_TO_DISABLE_MUTE = 1;

    private Core mCore;
    private Chronometer mCallTimer;
    private TextView mName;
    private TextView mNumber;
    private ImageView mAvatar;
    private ToggleButton mMicro;
    private ToggleButton mSpeaker;
    private CoreListener mListener;
    /**
     * Call record that is filled during the call and added to the call log on End; a remote number
     * or display number already set from the intent is kept, not replaced.
     */
    private CallInfo mCallInfo;
    private UserInfo mUserInfo;
    private AndroidAudioManager mAudioManager;
    /**
     * Call duration in seconds, seeded from the live call or restored from saved state.
     */
    private long mCallDuration = 0;
    /**
     * One shared instance lets removeFromUIThreadDispatcher cancel exactly the task that was
     * posted earlier.
     */
    private final HideControlsRunnable mHideControlsRunnable = new HideControlsRunnable(this);


    /**
     * Holds the activity through a WeakReference, so a pending delayed task does not keep a
     * finished activity strongly reachable.
     */
    private static class HideControlsRunnable implements Runnable {
        private WeakReference<CallConversationActivity> mWeakCallActivity;

        public HideControlsRunnable(CallConversationActivity callActivity) {
            mWeakCallActivity = new WeakReference<>(callActivity);
        }

        @Override
        public void run() {
            // Returns without touching the core until LinphoneContext reports it is ready.
            if (!LinphoneContext.isReady()) return;

            Call call = LinphoneManager.getCore().getCurrentCall();
            // Acts only for a current call whose negotiated parameters have video enabled.
            if (call != null && call.getCurrentParams().videoEnabled()) {
                CallConversationActivity activity = mWeakCallActivity.get();
            }
        }
    }

    @Override
    public void refreshInCallActions() {
        // Selected means muted, so the state is the inverse of micEnabled; the speaker toggle is
        // selected while audio is routed to the speaker.
        mMicro.setSelected(!mCore.micEnabled());
        mSpeaker.setSelected(mAudioManager.isAudioRoutedToSpeaker());
        updateAudioRouteButtons();

        // The speaker toggle is hidden while a Bluetooth headset is connected and shown again once
        // it disconnects.
        boolean bluetoothHeadsetConnected = mAudioManager.isBluetoothHeadsetConnected();
        mSpeaker.setVisibility(bluetoothHeadsetConnected ? View.GONE : View.VISIBLE);
    }

    @Override
    public void resetCallControlsHidingTimer() {
        // Removing first keeps at most one pending hide task, so each call restarts the delay of
        // MILLIS_BEFORE_HIDING_CONTROLS milliseconds.
        LinphoneUtils.removeFromUIThreadDispatcher(mHideControlsRunnable);
        LinphoneUtils.dispatchOnUIThreadAfter(mHideControlsRunnable, MILLIS_BEFORE_HIDING_CONTROLS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for the whole call and lets the activity appear over the lock
        // screen, turning the display on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.call_act_conversation);

        // With a missing or empty extra the blank CallInfo gets its remote number and display
        // number from the live call later.
        String callInfoJson = getIntent().getStringExtra(KEY_CALL_INFO);
        if (callInfoJson != null && !callInfoJson.isEmpty()) {
            mCallInfo = new Gson().fromJson(callInfoJson, CallInfo.class);
        }else {
            mCallInfo = new CallInfo();
        }

        mCore = LinphoneManager.getCore();
        if (mCore != null) {
            // Without RECORD_AUDIO the call goes on muted; pressing the mute button later asks for
            // the permission.
            if (!checkPermission()) {
                Log.w("[Call Activity] RECORD_AUDIO permission denied, muting microphone");
                mCore.enableMic(false);
            }

            // Seeds mCallDuration with the live call's duration; onRestoreInstanceState may
            // overwrite it later. The timer itself counts from the call's own duration.
            if (mCore.getCurrentCall() != null) {
                mCallDuration = mCore.getCurrentCall().getDuration();
            }
            android.util.Log.i("call duration", "call duration is: " + mCallDuration);
        }

        // The local user's profile supplies the local number stored in each call record.
        mUserInfo = AppManager.getInstance().getUserInfo();

        mCallTimer = findViewById(R.id.call_act_conversation_cm_billing_timer);
        mName = findViewById(R.id.call_act_conversation_tv_name);
        mNumber = findViewById(R.id.call_act_conversation_tv_number);
        mAvatar = findViewById(R.id.call_act_conversation_iv_avatar);

        mMicro = findViewById(R.id.call_act_conversation_tb_mute);
        mMicro.setOnClickListener(v -> {
            // When the permission is missing, a request is sent and the toggle happens in the
            // result callback under MIC_TO_DISABLE_MUTE.
            if (checkAndRequestPermission()) {
                toggleMic();
            }
        });

        mSpeaker = findViewById(R.id.call_act_conversation_tb_speaker);
        mSpeaker.setOnClickListener(v -> toggleSpeaker());

        ImageButton hangup = findViewById(R.id.call_act_conversation_ib_hangup);
        // Hang-up goes through the call manager; logging the call and leaving the screen happen in
        // the listener when the call reaches End.
        hangup.setOnClickListener(v -> LinphoneManager.getCallManager().terminateCurrentCallOrConferenceOrAll());


        mListener = new CoreListenerStub() {
            @Override
            public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
                // A self call is one whose remote username equals the first account's username;
                // that username must be non-null, since equals is called on it.
                boolean isSelfCall = LinphonePreferences.instance().getAccountUsername(0).equals(call.getRemoteAddress().getUsername());
                // A self call is logged as outgoing answered whatever the call's own direction;
                // other calls keep their direction with the matching answered state.
                if (state == Call.State.End) {
                    if (!isSelfCall){
                        mCallInfo.setCallDir(call.getDir());
                        if(call.getDir() == Call.Dir.Incoming){
                            mCallInfo.setCallState(CallState.INCOMING_ANSWERED);
                        }else if(call.getDir() == Call.Dir.Outgoing){
                            mCallInfo.setCallState(CallState.OUTGOING_ANSWERED);
                        }
                    }else {
                        mCallInfo.setCallDir(Call.Dir.Outgoing);
                        mCallInfo.setCallState(CallState.OUTGOING_ANSWERED);
                    }

                    // The end time is wall-clock milliseconds taken when the End state arrives.
                    mCallInfo.setStartOrEndTime(System.currentTimeMillis());
                    android.util.Log.i("call info", "call info is: "+mCallInfo);

                    // The record is stored before CallActivity starts and this activity finishes,
                    // so the call log already holds it when the next screen opens.
                    CallLogManager.addCallInfo(mCallInfo);
                    Intent intent = new Intent(CallConversationActivity.this, CallActivity.class);
                    startActivity(intent);

                    finish();
                } else if (state == Call.State.Released) {
                    // Released closes the screen only when no calls remain; with another call
                    // still active the activity stays open.
                    if (core.getCallsNb() == 0) {
                        finish();
                    }
                } else if (state == Call.State.StreamsRunning) {
                    // Once media flows, the timer and caller details are refreshed from the live
                    // call; self calls only log the call count.
                    if (!isSelfCall) {
                        updateCurrentCallTimer();
                        setCurrentCallContactInformation();
                        android.util.Log.i("call", "call numbers is: "+core.getCallsNb());
                    } else {
                        android.util.Log.i("call duration", "call numbers is: "+core.getCallsNb());
                    }
                } else if (state == Call.State.UpdatedByRemote) {
                    // Accept the update without video when video is disabled in the preferences
                    if (!LinphonePreferences.instance().isVideoEnabled()) {
                        acceptCallUpdate(false);
                        // Returning here skips the button and call list refresh below for this
                        // event.
                        return;
                    }
                }

                // Every state except the video-disabled update reaches this refresh, End and
                // Released included, even after finish has been called.
                updateButtons();
                updateCallsList();
            }

            @Override
            public void onMessageReceived(Core core, ChatRoom room, ChatMessage message) {

            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Missing permissions are asked for each time the activity becomes visible.
        checkAndRequestCallPermissions();

        mCore = LinphoneManager.getCore();
        if (mCore != null) {
            // The listener is added in onStart and removed only in onDestroy. Call events can
            // therefore still arrive while the activity is stopped. Removing it first keeps a
            // stop and start from adding it twice.
            mCore.removeListener(mListener);
            mCore.addListener(mListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The audio manager is first fetched here, so toggleSpeaker, onKeyDown and
        // refreshInCallActions depend on onResume having run.
        mAudioManager = LinphoneManager.getAudioManager();

        mMicro.setSelected(!mCore.micEnabled());
        mSpeaker.setSelected(mAudioManager.isAudioRoutedToSpeaker());

        // Refreshes the timer and contact details in case the call moved on while the activity was
        // not in front.
        updateCallsList();
        ContactsManager.getInstance().addContactsListener(this);

        // With no call left, the activity closes instead of showing controls for a call that no
        // longer exists.
        if (mCore.getCallsNb() == 0) {
            Log.w("[Call Activity] Resuming but no call found...");
            finish();
            return;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This stores the seconds the chronometer has counted under "call_duration". On restore
        // they go into mCallDuration, in the same unit the live call's duration is seeded with.
        outState.putLong("call_duration", (SystemClock.elapsedRealtime() - mCallTimer.getBase()) / 1000);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getLong returns 0 when the key is absent.
        mCallDuration = savedInstanceState.getLong("call_duration");
    }

    @Override
    protected void onPause() {
        // Contact updates are followed only while resumed; onResume adds the listener back.
        ContactsManager.getInstance().removeContactsListener(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The core is fetched again here rather than taken from mCore, so the listener is removed
        // from whichever core is current at destroy time.
        Core core = LinphoneManager.getCore();
        if (core != null) {
            core.removeListener(mListener);
        }
        // Stops the chronometer before the view references are dropped.
        mCallTimer.stop();

        mCallTimer = null;
        mListener = null;
        mMicro = null;
        mSpeaker = null;

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys the audio manager handles are consumed; all other keys go to the default
        // handling.
        if (mAudioManager.onKeyVolumeAdjust(keyCode)) return true;
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Several permissions can be granted at once: a granted RECORD_AUDIO toggles the
        // microphone, a granted CAMERA reloads video devices, and denied entries are ignored.
        if (requestCode == ALL_PERMISSIONS) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    String permission = permissions[i];
                    if (android.Manifest.permission.RECORD_AUDIO.equals(permission)) {
                        toggleMic();
                    } else if (android.Manifest.permission.CAMERA.equals(permission)) {
                        LinphoneUtils.reloadVideoDevices();
                    }
                }
            }
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == MIC_TO_DISABLE_MUTE) {
                toggleMic();
            }
        }
    }

    private void toggleMic() {
        // Flips the core mic state, then reads it back, so the button shows the core's actual
        // state, with selected meaning muted.
        mCore.enableMic(!mCore.micEnabled());
        mMicro.setSelected(!mCore.micEnabled());
    }

    private void toggleSpeaker() {
        // Switches only between speaker and earpiece; the button then shows the route read back
        // from the audio manager.
        if (mAudioManager.isAudioRoutedToSpeaker()) {
            mAudioManager.routeAudioToEarPiece();
        } else {
            mAudioManager.routeAudioToSpeaker();
        }
        mSpeaker.setSelected(mAudioManager.isAudioRoutedToSpeaker());
    }

    private boolean checkPermission() {
        // The package manager check reports the current grant without prompting the user.
        int granted = getPackageManager().checkPermission(android.Manifest.permission.RECORD_AUDIO, getPackageName());
        Log.i("[Permission] " + Manifest.permission.RECORD_AUDIO + " permission is " + (granted == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
        return granted == PackageManager.PERMISSION_GRANTED;
    }

    private boolean checkAndRequestPermission() {
        // Returns true only when RECORD_AUDIO is already granted; otherwise it starts a request
        // and returns false.
        if (!checkPermission()) {
            Log.i("[Permission] Asking for " + Manifest.permission.RECORD_AUDIO);
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, MIC_TO_DISABLE_MUTE);
            return false;
        }
        return true;
    }

    /**
     * Puts record audio and read phone state into one request under ALL_PERMISSIONS when either is
     * missing; nothing is requested when both are granted.
     */
    private void checkAndRequestCallPermissions() {
        ArrayList<String> permissionsList = new ArrayList<>();

        int recordAudio = getPackageManager().checkPermission(android.Manifest.permission.RECORD_AUDIO, getPackageName());
        Log.i("[Permission] Record audio permission is " + (recordAudio == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
        int camera = getPackageManager().checkPermission(android.Manifest.permission.CAMERA, getPackageName());
        Log.i("[Permission] Camera permission is " + (camera == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
        int readPhoneState = getPackageManager().checkPermission(android.Manifest.permission.READ_PHONE_STATE, getPackageName());
        Log.i("[Permission] Read phone state permission is " + (readPhoneState == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));

        if (recordAudio != PackageManager.PERMISSION_GRANTED) {
            Log.i("[Permission] Asking for record audio");
            permissionsList.add(Manifest.permission.RECORD_AUDIO);
        }

        if (readPhoneState != PackageManager.PERMISSION_GRANTED) {
            Log.i("[Permission] Asking for read phone state");
            permissionsList.add(android.Manifest.permission.READ_PHONE_STATE);
        }

        if (permissionsList.size() > 0) {
            String[] permissions = new String[permissionsList.size()];
            permissions = permissionsList.toArray(permissions);
            ActivityCompat.requestPermissions(this, permissions, ALL_PERMISSIONS);
        }
    }

    @Override
    public void onContactsUpdated() {
        // A changed address book may now match the remote number, so the name and avatar are
        // looked up again.
        setCurrentCallContactInformation();
    }

    private void updateButtons() {
        // The null checks let this run from the core listener after onDestroy has cleared the
        // views, or before onResume has set the audio manager.
        if (mMicro != null && mCore != null) {
            mMicro.setSelected(!mCore.micEnabled());
        }

        if (mSpeaker != null && mAudioManager != null) {
            mSpeaker.setSelected(mAudioManager.isAudioRoutedToSpeaker());
        }
        updateAudioRouteButtons();
    }

    private void updateAudioRouteButtons() {
    }

    private void acceptCallUpdate(boolean accept) {
        LinphoneManager.getCallManager().acceptCallUpdate(accept);
    }

    /**
     * Derives the remote number from the live call, fills missing CallInfo fields, and shows
     * either the matching contact or an unknown caller.
     */
    private void setCurrentCallContactInformation() {
        Call currentCall = mCore.getCurrentCall();

        if (currentCall == null) {
            return;
        }

        boolean isSelfCall = LinphonePreferences.instance().getAccountUsername(0).equals(currentCall.getRemoteAddress().getUsername());

        String originRemoteNumber = currentCall.getRemoteAddress().getUsername();
        // For a self call the remote username is the user's own, so the number carried in from the
        // intent's CallInfo is used when present.
        if (isSelfCall) {
            if (mCallInfo.getRemoteNumber() != null){
                originRemoteNumber = mCallInfo.getRemoteNumber();
            }
        }

        // Plus signs are removed before the prefix check and the contact lookup.
        final String originRemoteNumberFixed = originRemoteNumber.replace("+", "");

        String remoteNumber;
        // Numbers starting with 005555 take the app-to-app path with those six digits removed, so
        // +0055551234 becomes 0055551234 and then 1234; other numbers are kept whole.
        if (originRemoteNumberFixed.startsWith("005555")) {
            remoteNumber = originRemoteNumberFixed.substring(6);
        } else {
            remoteNumber = originRemoteNumberFixed;
        }

        // A number passed in through the intent wins; only a missing or empty one is replaced.
        if (mCallInfo.getRemoteNumber() == null || mCallInfo.getRemoteNumber().isEmpty()) {
            mCallInfo.setRemoteNumber(remoteNumber);
        }

        String remoteDisplayNumber;
        if (mCallInfo.getRemoteDisplayNumber() == null || mCallInfo.getRemoteDisplayNumber().isEmpty()) {
            // Splits the number into a country code and a local part using the country list; the
            // display form is a plus, the code, a space, then the formatted local number.
            HashMap<String, String> result = PhoneUtils.parsePhoneNumber(remoteNumber, AppManager.getInstance().getCountryInfoList());
            String ncc = result.get("country_code");

            remoteDisplayNumber = "+" + ncc + " " + StringUtils.formatDisplayNumber(result.get("local_number"));
            mCallInfo.setRemoteDisplayNumber(remoteDisplayNumber);
            mCallInfo.setCalleeNcc(ncc);
        }


        // The local number is taken from the user profile each time this runs.
        mCallInfo.setLoacalNumber(mUserInfo.getMobile());

        // The contact lookup uses the number with the prefix already removed.
        PhoneContact phoneContact = ContactsManager.getInstance().findContactFromPhoneNumber(remoteNumber);

        // The app-to-app and PSTN branches differ only in the Glide request options, the
        // avatar background, and the call type recorded.
        if (originRemoteNumberFixed.startsWith("005555")) {
            mAvatar.setBackgroundResource(R.drawable.ic_shape_solredex_user);
            if (phoneContact != null) {
                Glide.with(this)
                        .load(phoneContact.getHeadImage())
                        .apply(GlideUtils.getAppRequestOption(this, R.drawable.ic_default_head_offline_48dp))
                        .into(mAvatar);

                mName.setText(phoneContact.getFullName());
                mCallInfo.setIsFriend(true);
                mCallInfo.setRemoteName(phoneContact.getFullName());
                mCallInfo.setRemoteHeadImage(phoneContact.getHeadImage());
            } else {
                mAvatar.setImageResource(R.drawable.ic_default_head_offline_48dp);
                mName.setText(R.string.call_act_incoming_name_unknown);
                mCallInfo.setIsFriend(false);
                // Unknown callers are logged with their display number as the name.
                mCallInfo.setRemoteName(mCallInfo.getRemoteDisplayNumber());
            }

            mNumber.setText(mCallInfo.getRemoteDisplayNumber());
            mCallInfo.setCallType(CallType.APP_TO_APP);
        } else {
            if (phoneContact != null) {
                Glide.with(this)
                        .load(phoneContact.getHeadImage())
                        .apply(GlideUtils.getPstnRequestOption(this, R.drawable.ic_default_head_offline_48dp))
                        .into(mAvatar);
                mName.setText(phoneContact.getFullName());
                mCallInfo.setIsFriend(true);
                mCallInfo.setRemoteName(phoneContact.getFullName());
                mCallInfo.setRemoteHeadImage(phoneContact.getHeadImage());
            } else {
                mAvatar.setImageResource(R.drawable.ic_default_head_offline_48dp);
                mName.setText(R.string.call_act_incoming_name_unknown);
                mCallInfo.setIsFriend(false);
                mCallInfo.setRemoteName(mCallInfo.getRemoteDisplayNumber());
            }

            mNumber.setText(mCallInfo.getRemoteDisplayNumber());
            mCallInfo.setCallType(CallType.APP_TO_PSTN);
        }
    }

    //开启通话时计时
    private void updateCurrentCallTimer() {
        Call currentCall = mCore.getCurrentCall();
        if (currentCall == null) return;
        //自定义base秒数，可以看成以base为起点计时
        mCallTimer.setBase(SystemClock.elapsedRealtime() - currentCall.getDuration() * 1000);
        mCallTimer.start();
    }

    private void updateCallsList() {
        Call currentCall = mCore.getCurrentCall();
        // Without a current call nothing changes; otherwise the timer and caller details are
        // refreshed together.
        if (currentCall == null) return;

        updateCurrentCallTimer();
        setCurrentCallContactInformation();
    }

}
