/*
 * Takes a card payment through the Adyen Checkout card component and the app backend. On start, a
 * CardComponent is built from the payment-method JSON in the intent and attached to the card view;
 * its state updates enable Checkout. Checkout sends the encrypted card fields, amount, mobile and
 * an MD5 sign to the backend. An error whose code is 04520 carries an Adyen action, which is
 * routed to a 3DS2 or redirect component. mActionComponentData uploads that component's result
 * details together with the saved paymentData, and the backend may answer with yet another action.
 * Only one request runs at a time through mSubscription, under a progress dialog. Success sets
 * RESULT_OK and closes the screen.
 */
package com.solredex.phone.topup.gateway;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;

import com.adyen.checkout.adyen3ds2.Adyen3DS2Component;
import com.adyen.checkout.base.ActionComponentData;
import com.adyen.checkout.base.model.paymentmethods.PaymentMethod;
import com.adyen.checkout.base.model.payments.request.CardPaymentMethod;
import com.adyen.checkout.base.model.payments.response.Action;
import com.adyen.checkout.base.model.payments.response.RedirectAction;
import com.adyen.checkout.card.CardComponent;
import com.adyen.checkout.card.CardComponentState;
import com.adyen.checkout.card.CardConfiguration;
import com.adyen.checkout.card.CardView;
import com.adyen.checkout.core.api.Environment;
import com.adyen.checkout.redirect.RedirectComponent;
import com.solredex.phone.AppManager;
import com.solredex.phone.R;
import com.solredex.phone.activities.LinphoneGenericActivity;
import com.solredex.phone.rest.HttpHandler;
import com.solredex.phone.rest.HttpResponse;
import com.solredex.phone.rest.HttpTransformer;
import com.solredex.phone.utils.CrashHandler;
import com.solredex.phone.utils.MD5Utils;
import com.solredex.phone.utils.NetUtils;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;
import rx.Subscription;

public class AdyenActivity extends LinphoneGenericActivity implements Observer<CardComponentState> {

    /**
     * Intent extra keys: the amount string and the serialized payment-method JSON read in
     * initCardView.
     */
    public static final String KEY_PO_AMOUNT = "key_amount";
    public static final String KEY_PO_DATA = "key_method_data";

    private Button mBtnCheckout;
    private CardView mCardView;

    private Adyen3DS2Component mAdyen3DS2Component;
    /**
     * Set from the latest 3DS2 or redirect action and sent back with that action's details in
     * uploadPaymentDetails.
     */
    private String mPaymentData;

    //setup your publicKey
    public static final String ADYEN_PUBLIC_KEY = "YOUR_ADYEN_PUBLIC_KEY";
    /**
     * The latest state reported by the card component; null until the first callback, and read
     * when Checkout is tapped.
     */
    private CardComponentState mCardComponentState;
    private String mPoAmount;
    private RedirectComponent mRedirectComponent;
    private String mMobile;
    /**
     * Holds the one request in flight; each new request unsubscribes the previous one first.
     */
    private Subscription mSubscription;
    private Dialog mProgressDlg;
    private ImageView mProgressImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.topup_act_adyen);
        // Read once and reused both as a request field and inside every sign.
        mMobile = AppManager.getInstance().getUserInfo().getMobile();
        Toolbar toolbar = findViewById(R.id.topup_act_adyen_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        mCardView = findViewById(R.id.topup_act_adyen_cardview);
        mBtnCheckout = findViewById(R.id.topup_act_adyen_btn_checkout);
        mBtnCheckout.setOnClickListener(v -> processAdyenPayment());
        // Stays disabled until onChanged reports a valid card state.
        mBtnCheckout.setEnabled(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so each return to this screen reads the extras again and attaches a
        // new CardComponent.
        initCardView();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        // Stops a request still in flight so its answer cannot touch this closed screen.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) mSubscription.unsubscribe();
        // Dismissing here keeps the dialog from outliving its destroyed window.
        if (mProgressDlg != null && mProgressDlg.isShowing()) mProgressDlg.dismiss();

        super.onDestroy();
    }

    private void initCardView() {
        String poData = getIntent().getStringExtra(KEY_PO_DATA);
        mPoAmount = getIntent().getStringExtra(KEY_PO_AMOUNT);
        // The holder name field is required, so a card state counts as valid only when a name is
        // entered.
        CardConfiguration cardConfiguration = new CardConfiguration.Builder(this, ADYEN_PUBLIC_KEY)
                .setEnvironment(Environment.EUROPE)
                .setHolderNameRequire(true)
                .build();

        try {
            JSONObject detailsJson = new JSONObject(poData);
            PaymentMethod paymentMethod = PaymentMethod.SERIALIZER.deserialize(detailsJson);
            CardComponent cardComponent = CardComponent.PROVIDER.get(this, paymentMethod, cardConfiguration);
            mCardView.attach(cardComponent, this);
            cardComponent.observe(this, this);
        } catch (JSONException e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public void onChanged(CardComponentState cardComponentState) {
        mCardComponentState = cardComponentState;
        // Checkout is enabled only while the component reports valid input.
        mBtnCheckout.setEnabled(cardComponentState.isValid());
    }

    private void processThreeds2Action(Action action) {
        mPaymentData =  action.getPaymentData();
        // Created the first time it is needed and reused for later 3DS2 actions.
        if (mAdyen3DS2Component == null) {
            mAdyen3DS2Component = Adyen3DS2Component.PROVIDER.get(this);
        }
        mAdyen3DS2Component.handleAction(this, action);
        mAdyen3DS2Component.observe(this, mActionComponentData);
    }

    private void processAdyenPayment() {

        // Without a network no request is sent; the user gets a toast and the event is reported
        // through CrashHandler.
        if (!NetUtils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(this, getString(R.string.com_toast_no_network), Toast.LENGTH_SHORT).show();
            CrashHandler.getInstance().uploadExceptionMessage("No internet network");
            return;
        }

        // Guards against a tap that arrives before a valid state or a payment method exists.
        if (mCardComponentState == null || !mCardComponentState.isValid() || mCardComponentState.getData().getPaymentMethod() == null) {
            return;
        }

        // send data to backend
        String mEncryptedSecurityCode = ((CardPaymentMethod) mCardComponentState.getData().getPaymentMethod()).getEncryptedSecurityCode();
        String mEncryptedExpiryMonth = ((CardPaymentMethod) mCardComponentState.getData().getPaymentMethod()).getEncryptedExpiryMonth();
        String mEncryptedCardNumber = ((CardPaymentMethod) mCardComponentState.getData().getPaymentMethod()).getEncryptedCardNumber();
        String mEncryptedExpiryYear = ((CardPaymentMethod) mCardComponentState.getData().getPaymentMethod()).getEncryptedExpiryYear();
        String mHolderName = ((CardPaymentMethod) mCardComponentState.getData().getPaymentMethod()).getHolderName();

        // The sign covers the same amount, encrypted fields, holder name and mobile that are sent
        // in the request below.
        String mSign = MD5Utils.getSign(mPoAmount, mEncryptedSecurityCode, mEncryptedExpiryMonth, mEncryptedCardNumber, mEncryptedExpiryYear, mHolderName, mMobile);

        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }

        // The progress dialog stays up until onError or onNext dismisses it.
        showProgressDialog();

        mSubscription = HttpHandler.getInstance().getRequest().processAdyenPayments("YOUR_ACCESS_KEY", mPoAmount, mMobile, mHolderName, mEncryptedCardNumber, mEncryptedExpiryYear, mEncryptedExpiryMonth, mEncryptedSecurityCode, mSign)
        .compose(new HttpTransformer<String>())
        .subscribe(new Subscriber<String>() {
            @Override
            public void onCompleted() { }

            @Override
            public void onError(Throwable e) {
                if (mProgressDlg != null && mProgressDlg.isShowing()) {
                    mProgressDlg.dismiss();
                }

                // Errors that are not HttpResponse only close the dialog, with no message to the
                // user.
                if (!(e instanceof HttpResponse)) {
                    return;
                }

                HttpResponse errResp = (HttpResponse) e;
                String respCode = errResp.getRespCode();

                // Code 04520 carries an Adyen action as a JSON string in getRespObj, which
                // doAdditionalAction handles; 00502 shows its own string; any other code shows the
                // string resource id returned by getRespDesc.
                if (respCode.equals("04520")) {
                    String adyenResp = (String) errResp.getRespObj();
                    doAdditionalAction(adyenResp);
                } else if (respCode.equals("00502")) {
                    Toast.makeText(AdyenActivity.this, R.string.topup_act_adyen_blokced, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), getString(errResp.getRespDesc()), Toast.LENGTH_LONG).show();
                }

                if (mSubscription != null && !mSubscription.isUnsubscribed()) {
                    mSubscription.unsubscribe();
                }
            }

            @Override
            public void onNext(String s) {
                if (mProgressDlg != null && mProgressDlg.isShowing()) {
                    mProgressDlg.dismiss();
                }

                Toast.makeText(getApplicationContext(), R.string.com_topup_succeed, Toast.LENGTH_LONG).show();
                // RESULT_OK tells the calling screen that the top-up went through before this
                // screen closes.
                AdyenActivity.this.setResult(Activity.RESULT_OK);
                AdyenActivity.this.finish();
                if (mSubscription != null && !mSubscription.isUnsubscribed()) {
                    mSubscription.unsubscribe();
                }

            }
        });
    }

    private void uploadPaymentDetails(String paymentDetails, String paymentData) {
        if (!NetUtils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(this, getString(R.string.com_toast_no_network), Toast.LENGTH_SHORT).show();
            CrashHandler.getInstance().uploadExceptionMessage("No internet network");
            return;
        }

        // The sign covers the action details, the mobile and the saved paymentData, the same
        // values sent below.
        String mSign = MD5Utils.getSign(paymentDetails, mMobile, paymentData);

        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }

        showProgressDialog();

        mSubscription = HttpHandler.getInstance().getRequest().uploadAdyenPaymentDetails("YOUR_ACCESS_KEY", mMobile, paymentDetails, paymentData, mSign)
                .compose(new HttpTransformer<String>())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() { }

                    @Override
                    public void onError(Throwable e) {

                        if (mProgressDlg != null && mProgressDlg.isShowing()) {
                            mProgressDlg.dismiss();
                        }

                        if (!(e instanceof HttpResponse)) {
                            return;
                        }

                        HttpResponse errResp = (HttpResponse) e;
                        String respCode = errResp.getRespCode();

                        // A further action can come back here too, so fingerprint, challenge and
                        // redirect steps can chain until the backend returns success.
                        if (respCode.equals("04520")) {
                            String adyenResp = (String) errResp.getRespObj();
                            doAdditionalAction(adyenResp);
                        } else {
                            Toast.makeText(getApplicationContext(), getString(errResp.getRespDesc()), Toast.LENGTH_LONG).show();
                        }

                        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
                            mSubscription.unsubscribe();
                        }
                    }

                    @Override
                    public void onNext(String s) {
                        if (mProgressDlg != null && mProgressDlg.isShowing()) {
                            mProgressDlg.dismiss();
                        }

                        Toast.makeText(getApplicationContext(), R.string.com_topup_succeed, Toast.LENGTH_LONG).show();
                        AdyenActivity.this.setResult(Activity.RESULT_OK);
                        AdyenActivity.this.finish();
                        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
                            mSubscription.unsubscribe();
                        }

                    }
                });
    }


    /**
     * Reads the action's "type": both 3DS2 types go to the 3DS2 component, "redirect" goes to the
     * redirect component, and any other type is ignored. Unparseable JSON shows the
     * resp_code_00000_desc toast.
     */
    private void doAdditionalAction(String stringAction) {
        try {
            JSONObject json = new JSONObject(stringAction);
            String actionType = json.getString("type");
            if ("threeDS2Fingerprint".equals(actionType) || "threeDS2Challenge".equals(actionType)) {
                Action action = Action.SERIALIZER.deserialize(json);
                processThreeds2Action(action);
            } else if ("redirect".equals(actionType)) {
                RedirectAction redirectAction = RedirectAction.SERIALIZER.deserialize(json);
                processRedirectAction(redirectAction);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.resp_code_00000_desc, Toast.LENGTH_SHORT).show();
        }
    }


    private void processRedirectAction(RedirectAction action) {
        mPaymentData = action.getPaymentData();
        if (mRedirectComponent == null) {
            mRedirectComponent = RedirectComponent.PROVIDER.get(this);
        }

        // handleAction opens the redirect, and its result comes back later through onNewIntent.
        mRedirectComponent.handleAction(this, action);
        mRedirectComponent.observe(this, mActionComponentData);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Uri data = intent.getData();
        if (data != null) {
            String uriString = data.toString();
            if (uriString.startsWith("adyencheckout://")) {
                // A screen made anew while the user was at the redirect page has no component yet.
                if (mRedirectComponent == null) {
                    mRedirectComponent = RedirectComponent.PROVIDER.get(this);
                    mRedirectComponent.observe(this, mActionComponentData);
                }
                mRedirectComponent.handleRedirectResponse(intent.getData());
            }
        }
    }

    /**
     * Fires for both the 3DS2 and the redirect component; results with null details upload
     * nothing.
     */
    private Observer<ActionComponentData> mActionComponentData = new Observer<ActionComponentData>() {
        @Override
        public void onChanged(ActionComponentData actionComponentData) {
            if (actionComponentData.getDetails() != null) {
                uploadPaymentDetails(actionComponentData.getDetails().toString(), mPaymentData);
            }
        }
    };

    private void showProgressDialog() {
        // Built once and reused; the same dialog is shown for each request.
        if (mProgressDlg == null) {
            mProgressDlg = new Dialog(AdyenActivity.this, R.style.progress_dialog);
            View view = LayoutInflater.from(AdyenActivity.this).inflate(R.layout.com_dlg_progress, null);
            mProgressImage = view.findViewById(R.id.com_dlg_progress_iv);
            mProgressDlg.setCanceledOnTouchOutside(false);
            mProgressDlg.setContentView(view);
        }
        // It cannot be closed by the back key or by a touch outside, so the user waits for the
        // request callback to dismiss it.
        mProgressDlg.setCancelable(false);
        ((AnimatedVectorDrawable) mProgressImage.getDrawable()).start();
        mProgressDlg.show();
    }

}
