package com.solredex.phone.registration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.SMSSDK;

import com.solredex.phone.AppManager;
import com.solredex.phone.R;
import com.solredex.phone.activities.ChooseCountryActivity;
import com.solredex.phone.activities.LinphoneGenericActivity;
import com.solredex.phone.model.CountryInfo;
import com.solredex.phone.model.user.RegInfo;
import com.solredex.phone.utils.SharedPreferencesUtils;
import com.solredex.phone.view.widgets.MobileInputFilter;

/**
 * First step of sign-up: the country (picked in ChooseCountryActivity) and the local number. It
 * stores them as the registration draft, asks the SMS service for a code and opens the verify
 * screen. A draft left by an earlier start (a known user on a new device) fills the fields.
 */
public class EnterPhoneNumberActivity extends LinphoneGenericActivity {
    /**
     * Tells a country picked in ChooseCountryActivity apart from other results in
     * onActivityResult.
     */
    private static final int CHOOSE_COUNTRY_REQUEST_CODE = 1;

    private TextView mTvCountry;
    private EditText mEtNumber;
    private CountryInfo mCountryInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reg_act_enter_phone_number);

        mTvCountry = findViewById(R.id.reg_act_enter_phone_number_tv_country);
        mEtNumber = findViewById(R.id.reg_act_enter_phone_number_et_number);
        // local number only: no trunk zero, at most 15 digits
        mEtNumber.setFilters(new InputFilter[]{new MobileInputFilter("[1-9][0-9]{0,14}")});

        // A country kept in the draft wins. Otherwise the network's country is used, which the
        // telephony service gives in lower case, so findCountry compares ignoring case.
        RegInfo regInfo = AppManager.getInstance().getRegInfo();
        String iso = regInfo != null ? regInfo.getCountryIso() : null;
        if (iso == null || iso.isEmpty()) {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            iso = tm != null ? tm.getNetworkCountryIso() : null;
        }
        // With no draft, no network or an unknown ISO this is null. The hint shows and Next
        // refuses until a country is picked.
        showCountry(findCountry(iso));
        if (regInfo != null && regInfo.getLocalNumber() != null) {
            mEtNumber.setText(regInfo.getLocalNumber());
        }

        mTvCountry.setOnClickListener(v -> startActivityForResult(
                new Intent(this, ChooseCountryActivity.class), CHOOSE_COUNTRY_REQUEST_CODE));
        Button btnNext = findViewById(R.id.reg_act_enter_phone_number_btn_next);
        btnNext.setOnClickListener(v -> sendVerificationCode());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CHOOSE_COUNTRY_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            // A cancelled picker keeps the country already shown.
            showCountry(data.getParcelableExtra(ChooseCountryActivity.KEY_COUNTRY_INFO));
        }
    }

    /**
     * Null when the ISO is empty, the country list is not loaded, or no entry matches.
     */
    private CountryInfo findCountry(String iso) {
        if (iso == null || iso.isEmpty() || AppManager.getInstance().getCountryInfoList() == null) return null;
        for (CountryInfo info : AppManager.getInstance().getCountryInfoList()) {
            if (iso.equalsIgnoreCase(info.getCountryIso())) return info;
        }
        return null;
    }

    private void showCountry(CountryInfo countryInfo) {
        mCountryInfo = countryInfo;
        if (countryInfo == null) {
            mTvCountry.setText(R.string.reg_act_enter_phone_number_tv_country_hint);
        } else {
            mTvCountry.setText(getString(R.string.reg_act_enter_phone_number_tv_country
                    , countryInfo.getCountryName(), countryInfo.getCountryCode()));
        }
    }

    private void sendVerificationCode() {
        String localNumber = mEtNumber.getText().toString();
        // Both a country and a number are needed before anything is saved or sent.
        if (mCountryInfo == null || localNumber.isEmpty()) {
            Toast.makeText(this, R.string.reg_act_enter_phone_number_toast_incomplete, Toast.LENGTH_SHORT).show();
            return;
        }
        String countryCode = mCountryInfo.getCountryCode();

        RegInfo regInfo = AppManager.getInstance().getRegInfo();
        if (regInfo == null) regInfo = new RegInfo();
        // a nickname and avatar kept from an earlier start belong to the number they came with
        if (!(countryCode + localNumber).equals(regInfo.getCountryCode() + regInfo.getLocalNumber())) {
            regInfo.setNickName(null);
            regInfo.setAvatar(null);
        }
        regInfo.setCountryCode(countryCode);
        regInfo.setCountryIso(mCountryInfo.getCountryIso());
        regInfo.setCountryName(mCountryInfo.getCountryName());
        regInfo.setLocalNumber(localNumber);
        // Saved before the code is requested, so the verify screen and a later start read the same
        // number.
        AppManager.getInstance().saveRegInfo(regInfo);

        SMSSDK.getVerificationCode(countryCode, localNumber);
        // Each code sent from here starts a new round on the verify screen: the counter reads 1
        // while the SMS code is pending, and the voice-call button raises it to 2.
        String key = countryCode + localNumber;
        // Clearing first makes the count 1 after the add, whatever earlier rounds left.
        SharedPreferencesUtils.clearVerifyTimes(getApplicationContext(), key);
        SharedPreferencesUtils.addVerifyTimes(getApplicationContext(), key);

        // This screen is not finished, so going back from verify returns here with the fields
        // filled.
        startActivity(new Intent(this, VerifyPhoneNumberActivity.class));
    }
}
