/*
 * Binds every key of the grid to the number field; the delete button removes the character before
 * the cursor, and the call button runs startCall. startCall normalizes the number, then checks in
 * turn for an empty number, the network, a started core with an account, the first account's
 * registration, and a call to the user's own mobile or DID numbers. The first check that fails
 * shows a toast and stops there. On success it builds a CallInfo with the raw and display numbers,
 * opens CallOutgoingActivity with it as JSON, and closes the dial pad.
 */
package com.solredex.phone.call;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.Toast;

import com.solredex.phone.AppManager;
import com.solredex.phone.LinphoneContext;
import com.solredex.phone.LinphoneManager;
import com.solredex.phone.R;
import com.solredex.phone.activities.LinphoneGenericActivity;
import com.solredex.phone.model.call.CallInfo;
import com.solredex.phone.model.user.UserDID;
import com.solredex.phone.model.user.UserInfo;
import com.solredex.phone.utils.NetUtils;
import com.solredex.phone.utils.PhoneUtils;
import com.solredex.phone.utils.StringUtils;
import com.solredex.phone.view.widgets.DialpadNumberButton;
import com.google.gson.Gson;

import java.util.HashMap;

import org.linphone.core.Core;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;

/**
 * Dial pad opened from the Call tab: the typed number goes to the outgoing-call screen.
 */
public class DialerActivity extends LinphoneGenericActivity {
    private EditText mNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_act_dialpad);

        mNumber = findViewById(R.id.call_act_dialpad_et_number);
        GridLayout keys = findViewById(R.id.call_act_dialpad_keys);
        // Every child of the grid is cast to DialpadNumberButton, and each one writes its digit
        // into mNumber.
        for (int i = 0; i < keys.getChildCount(); i++) {
            ((DialpadNumberButton) keys.getChildAt(i)).bindEditText(mNumber);
        }

        findViewById(R.id.call_act_dialpad_btn_delete).setOnClickListener(v -> {
            // Deletes before the cursor, not at the end of the text; with the cursor at position 0
            // nothing happens.
            int end = mNumber.getSelectionEnd();
            if (end > 0) {
                mNumber.getText().delete(end - 1, end);
            }
        });
        findViewById(R.id.call_act_dialpad_ib_call).setOnClickListener(v -> startCall(mNumber.getText().toString()));
    }

    /**
     * Checks the number, the network, the core and its registration before opening the outgoing
     * screen. Unlike the other call paths it does not wait on the UI thread: a failed check is
     * reported at once and the user tries again.
     */
    private void startCall(String calledNumber) {
        // Every "+" and space is removed; for example, "+1 555 0100" becomes "15550100".
        String number = calledNumber.replace("+", "").replace(" ", "");
        if (number.isEmpty()) {
            Toast.makeText(this, R.string.call_act_dialpad_number_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!NetUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.com_toast_no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        Core core = LinphoneManager.getCore();
        if (core == null) {
            // Tries to start the core on the spot; if it is still missing, the check below stops
            // the call.
            LinphoneContext.instance().start(false);
            core = LinphoneManager.getCore();
        }
        ProxyConfig[] configs = core == null ? null : core.getProxyConfigList();
        if (configs == null || configs.length == 0) {
            Toast.makeText(this, R.string.com_service_not_availabe, Toast.LENGTH_SHORT).show();
            return;
        }
        UserInfo userInfo = AppManager.getInstance().getUserInfo();
        // Only the first account is checked; when it is not registered, re-registration starts and
        // the user has to tap call again later.
        if (configs[0].getState() != RegistrationState.Ok) {
            LinphoneManager.getInstance().reRegister(userInfo.getUserPhone(), null);
            Toast.makeText(this, R.string.com_service_not_availabe, Toast.LENGTH_SHORT).show();
            return;
        }

        // The self check compares the normalized digits with the mobile number and with every DID.
        boolean callSelf = number.equals(userInfo.getMobile());
        if (userInfo.getUserDID() != null) {
            for (UserDID did : userInfo.getUserDID()) {
                // |= keeps the flag true once any DID has matched.
                callSelf |= number.equals(did.getNumber());
            }
        }
        if (callSelf) {
            Toast.makeText(this, R.string.call_act_dialpad_cannt_call_self, Toast.LENGTH_SHORT).show();
            return;
        }

        // "+CC local", as the other screens show a number; an unknown country code shows as typed.
        HashMap<String, String> parsed = PhoneUtils.parsePhoneNumber(number, AppManager.getInstance().getCountryInfoList());
        String displayNumber = "+" + number;
        if (parsed.get("country_code") != null) {
            displayNumber = "+" + parsed.get("country_code") + " " + StringUtils.formatDisplayNumber(parsed.get("local_number"));
        }

        CallInfo callInfo = new CallInfo();
        // The remote number keeps the normalized digits, and the formatted form is stored
        // separately for display.
        callInfo.setRemoteNumber(number);
        callInfo.setRemoteDisplayNumber(displayNumber);
        Intent intent = new Intent(this, CallOutgoingActivity.class);
        intent.putExtra(CallOutgoingActivity.KEY_CALL_INFO, new Gson().toJson(callInfo));
        startActivity(intent);
        // finish() removes the dial pad, so going back from the call screen does not return to it.
        finish();
    }
}
