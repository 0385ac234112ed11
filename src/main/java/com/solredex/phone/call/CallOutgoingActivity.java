package com.solredex.phone.call;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.solredex.phone.AppManager;
import com.solredex.phone.LinphoneManager;
import com.solredex.phone.LinphonePreferences;
import com.solredex.phone.R;
import com.solredex.phone.activities.LinphoneGenericActivity;
import com.solredex.phone.contacts.ContactsManager;
import com.solredex.phone.contacts.PhoneContact;
import com.solredex.phone.model.call.CallInfo;
import com.solredex.phone.model.call.CallState;
import com.solredex.phone.model.call.CallType;
import com.solredex.phone.model.call.Callee;
import com.solredex.phone.model.user.UserInfo;
import com.solredex.phone.rest.HttpHandler;
import com.solredex.phone.rest.HttpTransformer;
import com.solredex.phone.utils.GlideUtils;
import com.solredex.phone.utils.MD5Utils;
import com.google.gson.Gson;

import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Reason;

import rx.Subscription;

/**
 * Outgoing-call screen, the end of every dial path: asks the backend about the callee
 * (pre_start_call), places the call and waits for the answer. A call that ends unanswered is
 * logged here; an answered one goes on in CallConversationActivity.
 */
public class CallOutgoingActivity extends LinphoneGenericActivity {
    public static final String KEY_CALL_INFO = "key_call_info";

    private CallInfo mCallInfo;
    private Call mCall;
    /**
     * Set by hangUp so the End that follows is logged as canceled, whatever reason the core gives.
     */
    private boolean mHangUp;
    private Subscription mSubscription;
    private TextView mNumber;

    private final CoreListenerStub mListener = new CoreListenerStub() {
        @Override
        public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
            // The core listener sees every call; only the one placed here counts. mCall is null
            // before placeCall and after connect or logging, so later events are ignored.
            if (call != mCall) {
                return;
            }
            if (state == Call.State.Connected) {
                // LinphoneContext opens the in-call screen for every call but those to the user's
                // own SIP account; those get it here, with what is known of the callee.
                if (LinphonePreferences.instance().getAccountUsername(0).equals(call.getRemoteAddress().getUsername())) {
                    Intent intent = new Intent(CallOutgoingActivity.this, CallConversationActivity.class);
                    intent.putExtra(CallConversationActivity.KEY_CALL_INFO, new Gson().toJson(mCallInfo));
                    startActivity(intent);
                }
                // Cleared before finish, so an End of this call after connecting is not logged
                // here.
                mCall = null;
                finish();
            } else if (state == Call.State.End || state == Call.State.Error) {
                // Checked first: a user cancel wins over any reason the core reports.
                if (mHangUp) {
                    logCall(CallState.OUTGOING_CANCELED);
                } else if (call.getErrorInfo().getReason() == Reason.Declined) {
                    logCall(CallState.OUTGOING_DECLINED);
                } else if (call.getErrorInfo().getReason() == Reason.Busy) {
                    logCall(CallState.OUTGOING_BUSY);
                } else if (call.getErrorInfo().getReason() == Reason.NotAnswered) {
                    logCall(CallState.OUTGOING_MISSED);
                } else {
                    // Any other reason, or none, is logged as a failure.
                    logCall(CallState.OUTGOING_FAILURE);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_act_outgoing);

        // KEY_CALL_INFO is required; the next line uses mCallInfo.
        mCallInfo = new Gson().fromJson(getIntent().getStringExtra(KEY_CALL_INFO), CallInfo.class);
        UserInfo userInfo = AppManager.getInstance().getUserInfo();
        mCallInfo.setLoacalNumber(userInfo.getMobile());

        ImageView avatar = findViewById(R.id.call_act_outgoing_iv_avatar);
        // A matching contact replaces the name and picture from the intent and marks the callee as
        // a friend.
        PhoneContact contact = ContactsManager.getInstance().findContactFromPhoneNumber(mCallInfo.getRemoteNumber());
        if (contact != null) {
            mCallInfo.setIsFriend(true);
            mCallInfo.setRemoteName(contact.getFullName());
            mCallInfo.setRemoteHeadImage(contact.getHeadImage());
            Glide.with(this).load(contact.getHeadImage()).apply(GlideUtils.getPstnRequestOption(this, R.drawable.ic_default_head_offline_48dp)).into(avatar);
        } else {
            avatar.setImageResource(R.drawable.ic_default_head_offline_48dp);
            if (TextUtils.isEmpty(mCallInfo.getRemoteName())) {
                // Without a name, the display number is shown as the name.
                mCallInfo.setRemoteName(mCallInfo.getRemoteDisplayNumber());
            }
        }
        ((TextView) findViewById(R.id.call_act_outgoing_tv_name)).setText(mCallInfo.getRemoteName());
        mNumber = findViewById(R.id.call_act_outgoing_tv_number);
        mNumber.setText(mCallInfo.getRemoteDisplayNumber());
        ((TextView) findViewById(R.id.call_act_outgoing_tv_status)).setText(CallState.OUTGOING_CONNECTING.getDescId());

        findViewById(R.id.call_act_outgoing_ib_hangup).setOnClickListener(v -> hangUp());

        // Added before the request is sent, so it is in place when placeCall invites; without a
        // core, placeCall logs a failure.
        Core core = LinphoneManager.getCore();
        if (core != null) {
            core.addListener(mListener);
        }

        // The signature takes the values in the order of their form-field names.
        String callee = mCallInfo.getRemoteNumber();
        mSubscription = HttpHandler.getInstance().getRequest()
                .preStartCall("YOUR_APP_ID", userInfo.getMobile(), callee, MD5Utils.getSign(callee, userInfo.getMobile()))
                .compose(new HttpTransformer<>())
                .subscribe(this::placeCall, e -> {
                    Toast.makeText(this, R.string.com_service_not_availabe, Toast.LENGTH_SHORT).show();
                    finish();
                });
    }

    @Override
    protected void onDestroy() {
        // Stops a pending request, so placeCall never runs after the screen is gone.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
        Core core = LinphoneManager.getCore();
        if (core != null) {
            core.removeListener(mListener);
        }
        super.onDestroy();
    }

    private void placeCall(Callee callee) {
        // The call log takes only entries with the callee's country code.
        mCallInfo.setCalleeNcc(callee.getNcc());
        mCallInfo.setCalleeType(callee.getCalleeType());
        // The backend's display number replaces the shown one only when it is non-empty and
        // differs; the flag records the change.
        if (!TextUtils.isEmpty(callee.getDisplayNumber()) && !callee.getDisplayNumber().equals(mCallInfo.getRemoteDisplayNumber())) {
            mCallInfo.setRemoteDisplayNumber(callee.getDisplayNumber());
            mCallInfo.setDisplayNumberChanged(true);
            mNumber.setText(callee.getDisplayNumber());
        }
        // The backend's number wins; an empty one falls back to the dialed number.
        String number = TextUtils.isEmpty(callee.getNumber()) ? mCallInfo.getRemoteNumber() : callee.getNumber();
        // App users are reached under "005555" + their mobile number.
        mCallInfo.setCallType(number.startsWith("005555") ? CallType.APP_TO_APP : CallType.APP_TO_PSTN);

        Core core = LinphoneManager.getCore();
        // invite gives null when the call cannot be placed; that and a missing core are logged as
        // failures at once.
        mCall = core == null ? null : core.invite(number);
        if (mCall == null) {
            logCall(CallState.OUTGOING_FAILURE);
        }
    }

    private void hangUp() {
        // Set before terminate so the End it causes is logged as canceled.
        mHangUp = true;
        if (mCall != null) {
            mCall.terminate();
        } else {
            // With the request still pending there is no call to end; closing unsubscribes in
            // onDestroy and logs nothing.
            finish();
        }
    }

    private void logCall(CallState state) {
        // Cleared so further events of this call are ignored and the call is not logged twice.
        mCall = null;
        mCallInfo.setCallState(state);
        mCallInfo.setCallDir(Call.Dir.Outgoing);
        mCallInfo.setStartOrEndTime(System.currentTimeMillis());
        CallLogManager.addCallInfo(mCallInfo);
        // After logging, the user is always returned to the Call tab.
        startActivity(new Intent(this, CallActivity.class));
        finish();
    }
}
