/*
 * Shows one contact, decoded from JSON in the launching intent, with its avatar, its list of
 * numbers, buttons to call, send credit or invite by SMS, and a toolbar menu to edit or delete it.
 * A call starts in doCall. The number is dialled at once, chosen in a dialog, or completed by a
 * country picker whose result onActivityResult turns into a "+"-prefixed number. startCall then
 * runs on a worker thread and checks the network, the Linphone core, registration and the
 * websocket before it opens the outgoing call screen. mSelectedPhoneNumber is shared state: doCall
 * or the choice dialog sets it, and the country picker result reads it later. Edit and delete show
 * a blocking progress dialog that stays until the contacts listener reports an update, which
 * closes the screen; a confirmed SMS invite is logged with the server through the Rx subscription
 * held in mSubscription.
 */
package com.solredex.phone.contacts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.solredex.phone.AppManager;
import com.solredex.phone.LinphoneContext;
import com.solredex.phone.LinphoneManager;
import com.solredex.phone.R;
import com.solredex.phone.activities.ChooseCountryActivity;
import com.solredex.phone.activities.LinphoneGenericActivity;
import com.solredex.phone.activities.ShareCreditActivity;
import com.solredex.phone.call.CallOutgoingActivity;
import com.solredex.phone.contacts.adapter.NumberAdapter;
import com.solredex.phone.model.CountryInfo;
import com.solredex.phone.model.call.CallInfo;
import com.solredex.phone.model.user.UserDID;
import com.solredex.phone.model.user.UserInfo;
import com.solredex.phone.rest.HttpHandler;
import com.solredex.phone.rest.HttpTransformer;
import com.solredex.phone.rest.WebSocketManager;
import com.solredex.phone.utils.CrashHandler;
import com.solredex.phone.utils.GlideUtils;
import com.solredex.phone.utils.MD5Utils;
import com.solredex.phone.utils.NetUtils;
import com.solredex.phone.utils.StringUtils;
import com.solredex.phone.view.widgets.XDividerItemDecoration;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;

import java.util.List;

import org.linphone.core.Core;
import org.linphone.core.DialPlan;
import org.linphone.core.Factory;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.linphone.core.tools.Log;

import rx.Subscriber;
import rx.Subscription;

/**
 * Implements ContactsUpdatedListener so that a change in the contact store, such as one caused by
 * an edit or delete started here, ends this screen.
 */
public class ContactDetailsActivity extends LinphoneGenericActivity implements ContactsUpdatedListener {
    /**
     * Request codes let onActivityResult tell the editor, SMS app and country picker results
     * apart, so the three values must stay distinct.
     */
    private static final int EDIT_CONTACT_REQUEST_CODE = 10000;
    private static final int SEND_SMS_REQUEST_CODE = 10001;

    private ImageButton mBtnCall;
    private ImageButton mBtnTransfer;
    private ImageButton mBtnInvite;

    /**
     * The single pending invitation-log request; a new request cancels the old one, and destroy
     * cancels whatever is still running.
     */
    private Subscription mSubscription;

    /**
     * Set once in onCreate from the intent JSON; most methods dereference it without a null check.
     */
    private PhoneContact mPhoneContact;
    /**
     * The number the user picked. It must be set before the add-country-code dialog is shown,
     * because the picker result builds the dialled number from it.
     */
    private PhoneNumber mSelectedPhoneNumber;

    /**
     * Created lazily on first use and reused; mProgressImage is the animated image inside it.
     */
    private Dialog mProgressDlg;
    private ImageView mProgressImage;

    private static final int REQUEST_ADD_COUNTRY_CODE = 20000;
    /**
     * Kept so the dialog's title, message and buttons are configured only once; each show builds a
     * new dialog from it.
     */
    private MaterialAlertDialogBuilder mAddCountryCodeDlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cont_act_details);
        // Glide gets the application context, so its loads follow the app's lifecycle rather than
        // this screen's.
        Context context = getApplicationContext();

        // get contact details related data
        Intent intent = getIntent();
        // The launching intent must carry the contact as JSON under this key; the title line below
        // uses the result without a null check.
        String contactJson = intent.getStringExtra(ContactsManager.SELECTED_PHONE_CONTACT);
        mPhoneContact = (new Gson()).fromJson(contactJson, PhoneContact.class);

        // initialize the top bar
        Toolbar toolbar = findViewById(R.id.cont_act_details_toolbar);
        toolbar.setTitle(mPhoneContact.getFullName());
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(v -> {
            finish();
        });

        // load avatar image.
        ImageView imageView = findViewById(R.id.cont_act_details_iv_avatar);
        // Solredex contacts and PSTN contacts use different avatar backgrounds and Glide request
        // options. Both fall back to the same offline head image.
        if (mPhoneContact.isSolredexContact()) {
            imageView.setBackground(getDrawable(R.drawable.ic_shape_solredex_user));
            Glide.with(context)
                    .load(mPhoneContact.getHeadImage())
                    .apply(GlideUtils.getAppRequestOption(context, R.drawable.ic_default_head_offline_80dp))
                    .into(imageView);
        } else {
            imageView.setBackground(getDrawable(R.drawable.ic_shape_pstn_user));
            Glide.with(context)
                    .load(mPhoneContact.getHeadImage())
                    .apply(GlideUtils.getPstnRequestOption(context,R.drawable.ic_default_head_offline_80dp))
                    .into(imageView);
        }

        // initialize mBtnCall button
        mBtnCall = findViewById(R.id.cont_act_details_ib_call);
        mBtnCall.setOnClickListener(v -> doCall());

        // initialize mBtnTransfer button
        mBtnTransfer = findViewById(R.id.cont_act_details_ib_transfer);
        // Hands the whole contact to the credit-sharing screen as JSON, with a flag saying it was
        // opened from a contact.
        mBtnTransfer.setOnClickListener(v -> {
            Intent it = new Intent(ContactDetailsActivity.this, ShareCreditActivity.class);
            it.putExtra("call_from_contact", true);
            it.putExtra("phone_contact", (new Gson()).toJson(mPhoneContact));
            startActivity(it);
        });

        // initialize mBtnInvite button
        mBtnInvite = findViewById(R.id.cont_act_details_ib_invite);
        mBtnInvite.setOnClickListener(v -> {
            showSmsCostDialog();
        });

        // Must run after the three buttons are looked up, since it enables or disables them.
        initImageButton();

        // initialize recycle view for phone numbers.
        RecyclerView recyclerView = findViewById(R.id.cont_act_details_fee_rv);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        XDividerItemDecoration itemDecoration = new XDividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.shape_line_vertical_dd_1px, getTheme()));
        recyclerView.addItemDecoration(itemDecoration);

        // The adapter gets the contact's own number list, so it shows the same numbers doCall
        // chooses from.
        NumberAdapter adapter = new NumberAdapter(mPhoneContact.getPhoneNumbers());
        recyclerView.setAdapter(adapter);
    }

    /**
     * With no numbers nothing happens; initImageButton has already disabled the button in that
     * case. One number skips the choice dialog, and several numbers always go through it.
     */
    private void doCall() {
        List<PhoneNumber> phoneNumberList = mPhoneContact.getPhoneNumbers();

        if (phoneNumberList == null || phoneNumberList.size() == 0) {
            return;
        }

        if (phoneNumberList.size() == 1) {
            mSelectedPhoneNumber = phoneNumberList.get(0);

            if (mSelectedPhoneNumber.isE164()) {
                // startCall sleeps while it waits for services, so it gets its own thread instead
                // of the main one.
                new Thread(() -> startCall(mSelectedPhoneNumber.getDisplayNumber())).start();
            } else {
                // show the add country code dialog
                showAddCountryCodeDialog();
            }
        } else {
            // show select number dialog.
            showSelectNumberDialog();
        }
    }

    /**
     * Lists the display numbers as single-choice items; the selected index is tracked in
     * mSelectedPhoneNumber rather than read from the dialog.
     */
    private void showSelectNumberDialog() {
        if (mPhoneContact == null || mPhoneContact.getPhoneNumbers() == null || mPhoneContact.getPhoneNumbers().size() == 0) {
            return;
        }

        List<PhoneNumber> phoneNumberList = mPhoneContact.getPhoneNumbers();
        CharSequence[] items = new CharSequence[phoneNumberList.size()];
        for(int i = 0; i < phoneNumberList.size(); ++ i)
        {
            items[i] = phoneNumberList.get(i).getDisplayNumber();
        }

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.alert_dialog);
        builder.setTitle(R.string.cont_dlg_select_number_title);
        builder.setPositiveButton(R.string.com_dlg_positive_btn_accept, (dialog, which) -> {
            // E164 numbers and app numbers are dialled as they are; any other number first needs a
            // country code from the picker.
            if (mSelectedPhoneNumber.isE164() || mSelectedPhoneNumber.isAppNumber()) {
                new Thread(() -> startCall(mSelectedPhoneNumber.getDisplayNumber())).start();
            } else {
                showAddCountryCodeDialog();
            }
        });

        builder.setNegativeButton(R.string.com_dlg_negative_btn_cancel, (dialog, which) -> {
            dialog.dismiss();
        });

        // Preselects the first number, matching the checked item 0, so Accept without a tap dials
        // the first entry.
        mSelectedPhoneNumber = phoneNumberList.get(0);
        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mSelectedPhoneNumber = phoneNumberList.get(which);
            }
        });

        builder.show();
    }

    private void showAddCountryCodeDialog() {
        if (mAddCountryCodeDlg == null) {
            mAddCountryCodeDlg = new MaterialAlertDialogBuilder(this, R.style.alert_dialog);

            mAddCountryCodeDlg.setTitle(R.string.com_dlg_add_country_code_title);
            mAddCountryCodeDlg.setMessage(R.string.com_dlg_add_country_code_message);

            // The chosen country comes back through onActivityResult under
            // REQUEST_ADD_COUNTRY_CODE.
            mAddCountryCodeDlg.setPositiveButton(R.string.com_dlg_positive_btn_confirm, (dialog, which) -> {
                Intent intent = new Intent(this, ChooseCountryActivity.class);
                // The title is passed as a string resource id, an int, not as text.
                intent.putExtra("title", R.string.reg_act_choose_country_topbar_title);
                startActivityForResult(intent, REQUEST_ADD_COUNTRY_CODE);
                dialog.dismiss();
            });

            mAddCountryCodeDlg.setNegativeButton(R.string.com_dlg_negative_btn_cancel, (dialog, which) -> {
                dialog.dismiss();
            });
        }

        mAddCountryCodeDlg.show();
    }

    /**
     * Returns true if the number equals the user's mobile or any of their DID numbers. The test is
     * an exact string match, so startCall passes the number with '+' and spaces already removed.
     */
    private boolean callSelf(String number) {
        UserInfo userInfo = AppManager.getInstance().getUserInfo();

        if(number.equals(userInfo.getMobile())) {
            return true;
        }

        List<UserDID> didList = userInfo.getUserDID();
        if(didList == null) {
            return false;
        }

        for(UserDID did : didList) {
            if(number.equals(did.getNumber())) {
                return true;
            }
        }

        return false;
    }

    private void startCall(String number) {
        // Runs on a worker thread, as its waits would freeze the screen; toasts and the outgoing
        // screen are handed to the main thread.
        // Each failed precondition shows a toast, reports the cause to CrashHandler and aborts, so
        // no outgoing call screen opens in that case.
        if(!NetUtils.isNetworkAvailable(getApplicationContext())) {
            runOnUiThread(() -> Toast.makeText(this, getString(R.string.com_toast_no_network), Toast.LENGTH_SHORT).show());
            CrashHandler.getInstance().uploadExceptionMessage("No internet network");
            return;
        }

        // The core can be null when the Linphone service is not running; it is started, given
        // three seconds, and checked once more.
        Core core = LinphoneManager.getCore();

        if(core == null) {
            LinphoneContext.instance().start(false);
            try {
                Thread.sleep(3000);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }

            core = LinphoneManager.getCore();
            if(core == null) {
                runOnUiThread(() -> Toast.makeText(this, R.string.com_service_not_availabe, Toast.LENGTH_SHORT).show());
                CrashHandler.getInstance().uploadExceptionMessage("Failed to start the linphone core.");
                return;
            }
        }

        // Calling needs at least one proxy config, and only the first one is examined.
        ProxyConfig[] cfgList = core.getProxyConfigList();
        if(cfgList == null || cfgList.length == 0) {
            runOnUiThread(() -> Toast.makeText(this, R.string.com_service_not_availabe, Toast.LENGTH_SHORT).show());
            CrashHandler.getInstance().uploadExceptionMessage("null proxyconfig error.");
            return;
        }

        // When the first config is not registered, it looks for a dial plan whose ISO code matches
        // the network country, ignoring case, and lets the last match win. It then re-registers
        // with the user's phone, waits five seconds and checks again. With no match, a null dial
        // plan is passed.
        if (cfgList[0].getState() != RegistrationState.Ok) {
            DialPlan dialPlan = null;

            try {
                TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
                String simCountry = telephonyManager.getNetworkCountryIso();
                if (simCountry != null && !simCountry.isEmpty()) {
                    for (DialPlan plan : Factory.instance().getDialPlans()) {
                        if (simCountry.equalsIgnoreCase(plan.getIsoCountryCode())) {
                            dialPlan = plan;
                        }
                    }
                }

                LinphoneManager.getInstance().reRegister(AppManager.getInstance().getUserInfo().getUserPhone(), dialPlan);

                Thread.sleep(5000);
            }
            catch (Exception e) {
                Log.e("[Assistant] " + e);
            }

            if (core.getProxyConfigList()[0].getState() != RegistrationState.Ok) {
                runOnUiThread(() -> Toast.makeText(this, R.string.com_service_not_availabe, Toast.LENGTH_SHORT).show());
                CrashHandler.getInstance().uploadExceptionMessage("Failed to connnect to the softswitch");
                return;
            }
        }

        // An unreachable network is only reported, and the call goes ahead.
        if (!core.isNetworkReachable()) {
            CrashHandler.getInstance().uploadExceptionMessage("network is not reachable");
        }

        // The websocket gets one reconnect and three seconds to come up. Added to the earlier
        // waits, the user can wait up to eleven seconds before the call screen opens.
        if(!WebSocketManager.getInstance().isConnected()) {
            WebSocketManager.getInstance().reconnect();

            try {
                Thread.sleep(3000);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }

            if(!WebSocketManager.getInstance().isConnected()) {
                runOnUiThread(() -> Toast.makeText(this, R.string.com_service_not_availabe, Toast.LENGTH_SHORT).show());
                CrashHandler.getInstance().uploadExceptionMessage("Failed to connnect to the websocket");
                return;
            }
        }

        android.util.Log.i("Contacts", "The called number is: "+ number);
        // Only '+' and spaces are removed; other characters stay. For example, "+1 555 0100"
        // becomes "15550100", which is the remote number, while the original string is kept for
        // display.
        String strippedNumber = number.replace("+", "");
        String normalizedNumber = strippedNumber.replace(" ", "");
        // The self-call check comes after the service checks, so it only runs once the call could
        // otherwise proceed.
        if (callSelf(normalizedNumber)) {
            runOnUiThread(() -> Toast.makeText(this, R.string.call_act_dialpad_cannt_call_self, Toast.LENGTH_SHORT).show());
            return;
        }

        CallInfo callInfo = new CallInfo();
        callInfo.setRemoteNumber(normalizedNumber);
        callInfo.setRemoteDisplayNumber(number);

        Gson gson = new Gson();
        String callInfoJson = gson.toJson(callInfo);

        Intent intent = new Intent(this, CallOutgoingActivity.class);
        intent.putExtra("key_call_info", callInfoJson);
        // The intent is built on the worker thread, but the activity is started on the main
        // thread.
        runOnUiThread(() -> startActivity(intent));
    }

    /**
     * Sets the call, transfer and invite buttons from the number count and contact type. With no
     * numbers all three are disabled. A non-Solredex contact can be called and invited but not sent
     * credit. A Solredex contact with one number can be called and sent credit but not invited.
     */
    private void initImageButton() {
        // With no contact the buttons keep the state set by the layout.
        if (mPhoneContact == null) {
            return;
        }

        List<PhoneNumber> list = mPhoneContact.getPhoneNumbers();
        if (list == null || list.size() == 0) {
            mBtnCall.setEnabled(false);
            mBtnTransfer.setEnabled(false);
            mBtnInvite.setEnabled(false);
            return;
        }

        if (list.size() == 1) {
            if (mPhoneContact.isSolredexContact() == false) {
                mBtnCall.setEnabled(true);
                mBtnTransfer.setEnabled(false);
                mBtnInvite.setEnabled(true);
            } else {
                mBtnCall.setEnabled(true);
                mBtnTransfer.setEnabled(true);
                mBtnInvite.setEnabled(false);
            }
        } else {
            // With several numbers, a non-Solredex contact gets the same button state as with one
            // number.
            if (mPhoneContact.isSolredexContact() == false) {
                mBtnCall.setEnabled(true);
                mBtnTransfer.setEnabled(false);
                mBtnInvite.setEnabled(true);
            } else {
                // A Solredex contact with several numbers enables all three buttons only if at
                // least one number is not an app number. Otherwise the buttons keep their layout
                // state.
                boolean result = false;
                // Stops at the first number that is not an app number.
                for (PhoneNumber phoneNumber : list) {
                    if (phoneNumber.isAppNumber() == false) {
                        result = true;
                        break;
                    }
                }

                if (result) {
                    mBtnCall.setEnabled(true);
                    mBtnTransfer.setEnabled(true);
                    mBtnInvite.setEnabled(true);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The contacts listener stays registered from the first resume until the screen is
        // destroyed, so the save made while the contacts editor is on top is heard too. Any
        // contacts update that arrives in that window closes this screen.
        LinphoneContext.instance().getContactsManager().addContactsListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops listening and cancels any pending invitation request before the activity is torn
        // down.
        LinphoneContext.instance().getContactsManager().removeContactsListener(this);
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    /**
     * Any update from the contacts manager closes the screen, not only one about this contact.
     * This is the only place the progress dialog is dismissed, and that dialog cannot be
     * cancelled, so edit and delete rely on this callback.
     */
    @Override
    public void onContactsUpdated() {
        // dismiss the process dialog and finish the activity.
        if (mProgressDlg != null && mProgressDlg.isShowing()) {
            mProgressDlg.dismiss();
        }

        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.cont_act_detials_toolbar, menu);

        // initialize the edit menu item.
        MenuItem editItem = menu.findItem(R.id.cont_act_details_toolbar_edit);
        editItem.setOnMenuItemClickListener(item -> {
            android.util.Log.i("contact details", "click edit contact");

            // Opens the system contacts editor for this contact's id;
            // "finishActivityOnSaveCompleted" asks the editor to return here after saving.
            Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse("content://com.android.contacts/contacts/" + mPhoneContact.getContactId()));
            intent.putExtra("finishActivityOnSaveCompleted", true);
            startActivityForResult(intent, EDIT_CONTACT_REQUEST_CODE);

            return true;
        });

        // initialize the delete menu item.
        MenuItem deleteItem = menu.findItem(R.id.cont_act_details_toolbar_delete);
        deleteItem.setOnMenuItemClickListener(item -> {
            android.util.Log.i("contact details", "click delete contact");
            showDeleteContactDialog();

            return true;
        });

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == EDIT_CONTACT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // A successful edit shows the progress dialog until onContactsUpdated closes the
            // screen.
            showProgressDialog();
        }

        if (requestCode == SEND_SMS_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Logging runs only when the SMS app reports RESULT_OK.
            saveSmsInvitation();
        }

        // The picker must return a "countryInfo" parcelable in its extras, otherwise nothing is
        // dialled.
        if (requestCode == REQUEST_ADD_COUNTRY_CODE && resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
            CountryInfo countryInfo = data.getExtras().getParcelable("countryInfo");

            if (countryInfo != null && !countryInfo.isEmpty()) {
                // Only one leading zero is dropped before the country code is added. For example,
                // with "0201234" and country code "44", the result is "+44" followed by the
                // formatted "201234"; startCall later strips the '+' and spaces again.
                String sourceNumber = mSelectedPhoneNumber.getNormalizedNumber();
                String normalizedNumber = sourceNumber.startsWith("0") ? sourceNumber.substring(1) : sourceNumber;

                String calledNumber = "+" + countryInfo.getCountryCode() + StringUtils.formatDisplayNumber(normalizedNumber);
                new Thread(() -> startCall(calledNumber)).start();
            }
        }
    }

    private void saveSmsInvitation() {
        // Called on the main thread from onActivityResult, so the toast is shown directly.
        if (!NetUtils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(this, getString(R.string.com_toast_no_network), Toast.LENGTH_SHORT).show();
            CrashHandler.getInstance().uploadExceptionMessage("No internet network");
            return;
        }

        // An empty invitee list, as when every number is an app number, sends nothing.
        String invitee = getInvitee();
        if (TextUtils.isEmpty(invitee)) {
            return;
        }

        String inviter = AppManager.getInstance().getUserInfo().getMobile();
        // The request is signed from the invitee and inviter strings, so both must be final before
        // this line.
        String sign = MD5Utils.getSign(invitee, inviter);

        // Cancels any earlier request still in flight, so only one log request runs at a time.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }

        // Success and error are handled the same way: the subscription is released and nothing is
        // shown to the user.
        mSubscription = HttpHandler.getInstance().getRequest().logSmsInvitation("YOUR_APP_ID", inviter, invitee, sign)
                .compose(new HttpTransformer<>())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
                            mSubscription.unsubscribe();
                        }

                        mSubscription = null;
                    }

                    @Override
                    public void onNext(String s) {
                        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
                            mSubscription.unsubscribe();
                        }

                        mSubscription = null;
                    }
                });
    }

    /**
     * Built once, then re-shown. Back and outside taps cannot close it, and the animation is
     * restarted on every show.
     */
    private void showProgressDialog() {
        if (mProgressDlg == null) {
            mProgressDlg = new Dialog(this, R.style.progress_dialog);

            LayoutInflater inflater = LayoutInflater.from(this);
            View v = inflater.inflate(R.layout.com_dlg_progress, null);

            mProgressImage = v.findViewById(R.id.com_dlg_progress_iv);


            mProgressDlg.setCanceledOnTouchOutside(false);
            mProgressDlg.setContentView(v);
        }

        mProgressDlg.setCancelable(false);

        // The progress layout's image must hold an AnimatedVectorDrawable, or this cast throws.
        AnimatedVectorDrawable drawable = (AnimatedVectorDrawable)mProgressImage.getDrawable();
        drawable.start();

        mProgressDlg.show();
    }

    private void showDeleteContactDialog() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.alert_dialog);

        builder.setTitle(R.string.cont_act_details_dlg_delete_contact_title);
        // The description string must take the contact's full name as its single format argument.
        String message = String.format(getString(R.string.cont_act_details_dlg_delete_contact_description), mPhoneContact.getFullName());
        builder.setMessage(message);
        builder.setPositiveButton(R.string.com_dlg_positive_btn_accept, (dialog, which) -> {
            // Asks the contacts manager to delete by contact id; the screen stays behind the
            // progress dialog until the resulting update closes it.
            LinphoneContext.instance().getContactsManager().delete(mPhoneContact.getContactId());

            // show process
            showProgressDialog();
        });

        builder.setNegativeButton(R.string.com_dlg_negative_btn_cancel, (dialog, which) -> {
            dialog.dismiss();
        });

        builder.show();
    }

    private void showSmsCostDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.alert_dialog);
        builder.setTitle(R.string.cont_act_details_dlg_sms_cost_title);
        builder.setMessage(R.string.cont_act_details_dlg_sms_cost_description);
        builder.setPositiveButton(R.string.com_dlg_positive_btn_accept, (dialog, which) -> {
            dialog.dismiss();

            // The smsto URI addresses every invitee at once, separated by ';', and the message
            // body is prefilled; the SMS app's result comes back under SEND_SMS_REQUEST_CODE.
            Uri uri = Uri.parse("smsto:" + getInvitee());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.putExtra("sms_body", getString(R.string.cont_act_details_sms_content));
            startActivityForResult(intent, SEND_SMS_REQUEST_CODE);
        });

        builder.setNegativeButton(R.string.com_dlg_negative_btn_cancel, (dialog, which) -> {
            dialog.dismiss();
        });

        AlertDialog dialog = builder.create();
        dialog.show();

        // The buttons are fetched after show because an AlertDialog creates them only when it is
        // shown.
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setTextColor(Color.BLUE);
        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeButton.setTextColor(Color.BLUE);
    }

    /**
     * Joins every non-app number with ';', adding '+' to E164 numbers and writing others as
     * stored. For example, an app number, an E164 "15550100" and a local "5550101" give
     * "+15550100;5550101". The final substring drops the trailing ';'.
     */
    private String getInvitee() {
        List<PhoneNumber> phoneNumberList = mPhoneContact.getPhoneNumbers();
        StringBuilder builder = new StringBuilder();

        if (phoneNumberList != null && phoneNumberList.size() != 0) {
            for (PhoneNumber phone : phoneNumberList) {
                if (phone.isAppNumber()) {
                    continue;
                }

                if (phone.isE164()) {
                    builder.append("+");
                    builder.append(phone.getNormalizedNumber());
                    builder.append(";");
                } else {
                    builder.append(phone.getNormalizedNumber());
                    builder.append(";");
                }
            }

            // every number is an app number, nobody to invite
            if (builder.length() == 0) {
                return "";
            }

            return builder.substring(0, builder.length() - 1);
        } else {
            return "";
        }
    }
}
