/*
 * Lets the signed-in user send part of their account balance to another app user. onCreate loads
 * the cached user info and sets up the amount field. It fills the receiver spinner either from the
 * single contact passed in the intent as JSON or from the contact manager's list. The accept
 * button runs doTransfer, which checks network, receiver and amount, shows a blocking progress
 * dialog and sends a signed transfer request; on success the returned balance is saved and
 * broadcast. Contact and user-info listeners refresh the receiver list and the balance hint while
 * the screen exists.
 */
package com.solredex.phone.activities;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.solredex.phone.AppManager;
import com.solredex.phone.LinphoneContext;
import com.solredex.phone.R;
import com.solredex.phone.contacts.ContactsUpdatedListener;
import com.solredex.phone.contacts.PhoneContact;
import com.solredex.phone.contacts.PhoneNumber;
import com.solredex.phone.model.user.UserInfo;
import com.solredex.phone.model.user.UserInfoUpdatedListener;
import com.solredex.phone.rest.HttpHandler;
import com.solredex.phone.rest.HttpResponse;
import com.solredex.phone.rest.HttpTransformer;
import com.solredex.phone.utils.MD5Utils;
import com.solredex.phone.utils.NetUtils;
import com.solredex.phone.view.widgets.AmountInputFilter;
import com.solredex.phone.view.widgets.editspinner.EditSpinner;
import com.google.gson.Gson;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;
import rx.Subscription;

/**
 * 分享余额界面
 */
public class ShareCreditActivity extends LinphoneGenericActivity implements ContactsUpdatedListener, UserInfoUpdatedListener {

    /**
     * Amount field; once non-empty its text carries a leading "$", which doTransfer strips before
     * parsing.
     */
    private EditText mEtAmount;
    private Context mContext;
    /**
     * Built on the first transfer and reused; the reply callbacks, onContactsUpdated and onDestroy
     * dismiss it.
     */
    private Dialog mProgressDlg;
    private ImageView mProgressImage;
    /**
     * Pending transfer request; doTransfer cancels an older one before starting a new one, and
     * onDestroy cancels it.
     */
    private Subscription mSubscription;
    /**
     * Read for the balance and the sender's mobile, replaced in onUserInfoUpdated, and its balance
     * is overwritten after a successful transfer.
     */
    private UserInfo mUserInfo;
    /**
     * Source of the receiver list: either the one contact decoded from the intent or the contact
     * manager's list.
     */
    private List<PhoneContact> mSolredexContacts;
    private EditSpinner mEditSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_act_share_credit);

        mContext = getApplicationContext();
        mUserInfo = AppManager.getInstance().getUserInfo();

        final Toolbar toolbar = findViewById(R.id.com_act_share_credit_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        mEditSpinner = findViewById(R.id.com_act_share_credit_editspinner_receiver);
        // The click listener does nothing; doTransfer reads the receiver from the spinner's text
        // instead.
        mEditSpinner.setOnItemClickListener((parent, view, position, id) -> {
        });

        mEtAmount = findViewById(R.id.com_act_share_credit_et_amount);
        // The pattern allows an optional "$", up to five integer digits and at most two decimals:
        // "$12345", "$12." and "$12.34" fit, "$123456" and "$1.234" do not.
        mEtAmount.setFilters(new InputFilter[]{new AmountInputFilter("(\\$?\\d{1,5}\\.{1})|(\\$?\\d{0,5})|(\\$?\\d{1,5}\\.{1}\\d{1,2})")});
        // getBalance(2) supplies the balance shown in the hint; onUserInfoUpdated rebuilds it when
        // user info changes.
        mEtAmount.setHint(String.format(getString(R.string.com_act_share_credit_amount_hint), mUserInfo.getBalance(2)));
        mEtAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text is left alone, so clearing the field also removes the "$".
                if (s.length() > 0) {
                    String stringToBeAdded = "$";
                    String currentText = s.toString();
                    // s.insert fires afterTextChanged again. On that second pass the text already
                    // starts with "$", so the check stops the recursion. The filter set above
                    // must also accept the "$" prefix.
                    if (!currentText.startsWith(stringToBeAdded)) {
                        s.insert(0, stringToBeAdded);
                    }
                }
            }
        });

        Button btnAccept = findViewById(R.id.com_act_share_credit_btn_accept);
        btnAccept.setOnClickListener(v -> doTransfer());

        // When this flag is set, the contact arrives as JSON under "phone_contact".
        boolean isFromContact = getIntent().getBooleanExtra("call_from_contact", false);
        if (isFromContact) {
            //从联系人里点击过来的号码
            String contactJson = getIntent().getStringExtra("phone_contact");
            PhoneContact phoneContact = new Gson().fromJson(contactJson, PhoneContact.class);
            mSolredexContacts = new ArrayList<>();
            mSolredexContacts.add(phoneContact);
        } else {
            mSolredexContacts = LinphoneContext.instance()
                    .getContactsManager()
                    .getSolredexContacts();
        }

        // The flag lets a contact with a single app number lock the receiver field.
        initEditSpinner(isFromContact);
    }

    //余额转账
    private void doTransfer() {
        // Checked first, so no dialog or validation runs while offline.
        if (!NetUtils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(mContext, getString(R.string.com_toast_no_network), Toast.LENGTH_SHORT).show();
            return;
        }

        // "+" and all whitespace are stripped, so "+1 555 0100" becomes "15550100". The
        // self-transfer check below compares against this stripped form.
        String receiveUser = mEditSpinner.getText().replaceAll("\\+", "");
        receiveUser = receiveUser.replaceAll("\\s", "");

        if (TextUtils.isEmpty(receiveUser)) {
            Toast.makeText(this, R.string.com_act_share_credit_no_recevier, Toast.LENGTH_SHORT).show();
            return;
        }

        // A trailing dot is dropped, so "$12." becomes "12"; a field holding only "$" becomes
        // empty and gets the no-amount toast.
        String amount = mEtAmount.getText().toString().replaceFirst("\\$", "");
        if (amount.endsWith(".")) {
            amount = amount.replace(".", "");
        }
        if (TextUtils.isEmpty(amount)) {
            Toast.makeText(this, R.string.com_act_share_credit_no_amount, Toast.LENGTH_SHORT).show();
            return;
        }

        double dAmount = Double.parseDouble(amount);
        // Anything below one cent, such as "0" or "0.00", is refused.
        if (dAmount < 0.01) {
            Toast.makeText(this, R.string.com_act_share_credit_min_amount, Toast.LENGTH_SHORT).show();
            return;
        }

        // Only an amount strictly above the balance is refused: with a balance of 10.00, 10 passes
        // and 10.01 does not.
        int compare = Double.compare(dAmount, mUserInfo.getBalance().doubleValue());
        if (compare > 0) {
            Toast.makeText(this, R.string.com_act_share_credit_max_amount, Toast.LENGTH_SHORT).show();
            return;
        }

        String sendUser = mUserInfo.getMobile();
        // Exact string equality with the stripped receiver, so it matches only when the stored
        // mobile has the same digits-only form.
        if (receiveUser.equals(sendUser)) {
            Toast.makeText(this, R.string.com_act_share_credit_self_account, Toast.LENGTH_SHORT).show();
            return;
        }

        showProgressDialog();
        // The amount becomes text by double concatenation, so 5 gives "5.0" and 12.5 gives "12.5";
        // that string, sender and receiver feed the signature sent with the request.
        String sign = MD5Utils.getSign(dAmount + "", sendUser, receiveUser);
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {//如果还有访问转账，先取消
            mSubscription.unsubscribe();
        }

        // The subscriber receives the new balance as a BigDecimal in onNext; failures reach
        // onError.
        mSubscription = HttpHandler.getInstance()
                .getRequest()
                .transferCredit("solredex", sendUser, receiveUser, dAmount, sign)
                .compose(new HttpTransformer<>())
                .subscribe(new Subscriber<BigDecimal>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Only HttpResponse errors carry a response code; other errors end here.
                        if (!(e instanceof HttpResponse)) {
                            return;
                        }
                        String respCode = ((HttpResponse) e).getRespCode();
                        if (mProgressDlg != null && mProgressDlg.isShowing()) {
                            mProgressDlg.dismiss();
                        }

                        // Two codes get their own message, "00502" and "02508"; any other code
                        // shows the generic failure toast.
                        switch (respCode) {
                            case "00502": //00502 受限账户
                                Toast.makeText(ShareCreditActivity.this, R.string.com_act_share_credit_failure_blocked, Toast.LENGTH_SHORT).show();
                                break;

                            case "02508":
                                Toast.makeText(ShareCreditActivity.this, R.string.resp_code_02508_desc, Toast.LENGTH_SHORT).show();
                                break;

                            default:
                                Toast.makeText(ShareCreditActivity.this, R.string.com_act_share_credit_failure, Toast.LENGTH_SHORT).show();
                                break;
                        }

                        if (mSubscription != null && !mSubscription.isUnsubscribed()) {//如果还有访问转账，先取消
                            mSubscription.unsubscribe();
                        }
                    }

                    @Override
                    public void onNext(BigDecimal data) {
                        if (mProgressDlg != null && mProgressDlg.isShowing()) {
                            mProgressDlg.dismiss();
                        }
                        Toast.makeText(ShareCreditActivity.this, R.string.com_act_share_credit_success, Toast.LENGTH_SHORT).show();

                        // The server's returned balance replaces the local one, is saved, then
                        // broadcast, which in turn refreshes the hint through onUserInfoUpdated.
                        mUserInfo.getUserAccount().setBalance(data);
                        AppManager.getInstance().saveUserInfo(mUserInfo);
                        LinphoneContext.instance().updateUserInfo();
                    }
                });
        // Registers for contact and user-info updates, as onResume also does.
        LinphoneContext.instance().getContactsManager().addContactsListener(this);
        LinphoneContext.instance().addUserInfoListener(this);
    }

    /**
     * Adds one entry per app number (isAppNumber) of each contact, pairing it with the contact's
     * full name; contacts without numbers are skipped, and a contact with two app numbers gives
     * two entries.
     */
    private void initEditSpinner(boolean isFromContact) {
        //设置显示联系人的号码
        List<CreditReceiver> receivers = new ArrayList<>();
        if (mSolredexContacts != null && mSolredexContacts.size() > 0) {
            for (PhoneContact contact : mSolredexContacts) {
                List<PhoneNumber> phoneNumbers = contact.getPhoneNumbers();
                if (phoneNumbers == null || phoneNumbers.size() == 0) {
                    continue;
                }

                String name = contact.getFullName();
                for (PhoneNumber number : phoneNumbers) {
                    if (!number.isAppNumber()) {
                        continue;
                    }

                    CreditReceiver receiver = new CreditReceiver();
                    receiver.setName(name);
                    receiver.setDisplayNumber(number.getDisplayNumber());
                    receivers.add(receiver);
                }
            }
        }

        // Opened from a contact with exactly one app number, the field is disabled and prefilled
        // so the receiver can't change; with zero or several numbers the list is shown instead.
        if (isFromContact) {
            if (receivers.size() == 1) {
                mEditSpinner.getEditView().setEnabled(false);
                String displayNumber = receivers.get(0).getDisplayNumber();
                mEditSpinner.setText(displayNumber);
            } else {
                mEditSpinner.setItemData(receivers);
            }
        } else {
            mEditSpinner.setItemData(receivers);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listeners are added on every resume and removed only in onDestroy.
        LinphoneContext.instance()
                .getContactsManager()
                .addContactsListener(this);
        LinphoneContext.instance().addUserInfoListener(this);
    }

    @Override
    protected void onDestroy() {
        // Stops a transfer reply still pending so it cannot touch the dialog or show toasts after
        // the activity is gone.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) mSubscription.unsubscribe();
        if (mProgressDlg != null && mProgressDlg.isShowing()) mProgressDlg.dismiss();

        super.onDestroy();
        LinphoneContext.instance().removeUserInfoListener(this);
        LinphoneContext.instance().getContactsManager().removeContactsListener(this);
    }

    @Override
    public void onContactsUpdated() {
        if (mProgressDlg != null && mProgressDlg.isShowing()) {
            mProgressDlg.dismiss();
        }

        // Always reloads the manager's list and passes false, so a screen opened for one contact
        // switches to the full list via setItemData.
        mSolredexContacts = LinphoneContext.instance()
                .getContactsManager()
                .getSolredexContacts();
        initEditSpinner(false);
    }

    @Override
    public void onUserInfoUpdated() {
        // Posted to the main thread so the hint is updated there whichever thread calls the
        // listener.
        runOnUiThread(() -> {
            mUserInfo = AppManager.getInstance().getUserInfo();
            mEtAmount.setHint(String.format(getString(R.string.com_act_share_credit_amount_hint), mUserInfo.getBalance(2)));
        });
    }

    //显示加载提示框
    private void showProgressDialog() {
        // Created once per activity; later calls reuse the dialog and mProgressImage.
        if (mProgressDlg == null) {
            mProgressDlg = new Dialog(this, R.style.progress_dialog);
            View progressView = LayoutInflater.from(this).inflate(R.layout.com_dlg_progress, null);
            mProgressImage = progressView.findViewById(R.id.com_dlg_progress_iv);
            mProgressDlg.setCanceledOnTouchOutside(false);
            mProgressDlg.setContentView(progressView);
        }
        // Back key and outside touches can't close it, so only the reply callbacks,
        // onContactsUpdated or onDestroy dismiss it.
        mProgressDlg.setCancelable(false);
        // The cast expects the layout's image to hold an AnimatedVectorDrawable; the animation
        // restarts on each show.
        AnimatedVectorDrawable drawable = (AnimatedVectorDrawable) mProgressImage.getDrawable();
        drawable.start();
        mProgressDlg.show();
    }

    /**
     * Spinner item holding a contact's name and one app display number; initEditSpinner sets only
     * those two, never the span builder.
     */
    public static class CreditReceiver {
        private String displayNumber;
        private String name;
        private SpannableStringBuilder spannableStringBuilder;

        CreditReceiver() {
        }

        void setDisplayNumber(String displayNumber) {
            this.displayNumber = displayNumber;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDisplayNumber() {
            return displayNumber;
        }

        public String getName() {
            return name;
        }

        public SpannableStringBuilder getSpannableStringBuilder() {
            return spannableStringBuilder;
        }

        public void setSpannableStringBuilder(SpannableStringBuilder spannableStringBuilder) {
            this.spannableStringBuilder = spannableStringBuilder;
        }
    }
}
