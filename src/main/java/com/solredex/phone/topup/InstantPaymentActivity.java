/*
 * Lets the user pay for a selected phone card. It shows the card and its price, loads the payment
 * channels offered for a country, and creates an online order whose response decides which gateway
 * activity opens. The country starts from the user's stored mobile number and can be changed
 * through ChooseCountryActivity; each change, and each onStart, runs requestPaymentChannel, which
 * serves a per-country list from mChannelMap or fetches it. The purchase button is enabled only
 * while both term checkboxes are ticked. Both network calls share one Subscription field and the
 * same progress dialog, and a gateway activity that returns RESULT_OK closes this screen.
 */
package com.solredex.phone.topup;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solredex.phone.AppManager;
import com.solredex.phone.R;
import com.solredex.phone.activities.ChooseCountryActivity;
import com.solredex.phone.activities.LinphoneGenericActivity;
import com.solredex.phone.activities.PrivacyPolicyActivity;
import com.solredex.phone.activities.TermsAndConditionsActivity;
import com.solredex.phone.model.CountryInfo;
import com.solredex.phone.model.OnlinePO;
import com.solredex.phone.model.PaymentChannel;
import com.solredex.phone.rest.HttpHandler;
import com.solredex.phone.rest.HttpResponse;
import com.solredex.phone.rest.HttpTransformer;
import com.solredex.phone.topup.adapter.ChannelAdapter;
import com.solredex.phone.topup.gateway.AdyenActivity;
import com.solredex.phone.topup.gateway.PaypalActivity;
import com.solredex.phone.topup.gateway.PayssionActivity;
import com.solredex.phone.topup.gateway.StripeActivity;
import com.solredex.phone.utils.CrashHandler;
import com.solredex.phone.utils.MD5Utils;
import com.solredex.phone.utils.NetUtils;
import com.solredex.phone.utils.PhoneUtils;
import com.solredex.phone.view.widgets.GridSpacingItemDecoration;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import rx.Subscriber;
import rx.Subscription;

public class InstantPaymentActivity extends LinphoneGenericActivity {
    /**
     * Request codes let onActivityResult tell the country picker apart from the four gateway
     * activities, so each value must stay distinct from the others.
     */
    private static final int REQUEST_COUNTRY = 10000;
    private static final int REQUEST_PAYPAL_TOPUP = 10001;
    private static final int REQUEST_PAYSSION_TOPUP = 10002;
    private static final int REQUEST_ADYEN_TOPUP = 10003;
    private static final int REQUEST_STRIPE_TOPUP = 10004;

    private RecyclerView mPaymentChannelRv;
    private PhoneCard mPhoneCard;
    /**
     * Layout managers are kept in fields for reuse: a linear one when no channel is listed, and a
     * three-column grid when channels exist.
     */
    private LinearLayoutManager mLinearLayoutManager;
    private GridLayoutManager mGridLayoutManager;
    /**
     * Added to the RecyclerView at most once. RecyclerView keeps every decoration it is given, so
     * a second one would add its spacing again.
     */
    private GridSpacingItemDecoration mGridSpacingItemDecoration;

    /**
     * Each flag mirrors one term checkbox, and the purchase button is enabled only when both are
     * true.
     */
    private boolean mAcceptPrivacyTerm = false;
    private boolean mAcceptRefundTerm = false;
    /**
     * Caches channel lists by country ISO. An empty list records that the server returned none, so
     * that country is not fetched again; a failed fetch leaves no entry and is retried later.
     */
    private HashMap<String, List<PaymentChannel>> mChannelMap = new HashMap<>();
    /**
     * Built on first use by showProgressDialog and then reused; every request callback dismisses
     * it if it is showing.
     */
    private Dialog mProgressDlg;
    private ImageView mProgressImage;
    private TextView mSelectedCountry;
    /**
     * Country used both for the channel lookup and for the order. It is set from the user's mobile
     * number and replaced when another country is picked.
     */
    private String mCurrentIso;
    /**
     * Shared by the channel request and the order request, and each new request unsubscribes the
     * previous one if it is still active.
     */
    private Subscription subscription;
    private String mMobile;
    private Button mBtnGoto;
    /**
     * Replaced on every channel load; createPurchaseOrder reads the channel count and the selected
     * channel from whichever adapter is current.
     */
    private ChannelAdapter mChannelAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.topup_act_instant_payment);

        // The stored mobile is parsed against the known country list, and the returned map
        // supplies the initial country ISO and display name.
        mMobile = AppManager.getInstance().getUserInfo().getMobile();
        HashMap<String, String> phoneInfo = PhoneUtils.parsePhoneNumber(mMobile, AppManager.getInstance().getCountryInfoList());
        mCurrentIso = phoneInfo.get("country_iso");
        String countryName = phoneInfo.get("country_name");

        Toolbar toolbar = findViewById(R.id.topup_act_instant_payment_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> InstantPaymentActivity.this.finish());

        // The caller must pass the chosen card as JSON under this extra. The card supplies the
        // image, the displayed price and the cost sent with the order.
        String phoneCardJson = getIntent().getStringExtra("selected_phonecard");
        mPhoneCard = new Gson().fromJson(phoneCardJson, PhoneCard.class);
        ((ImageView) findViewById(R.id.topup_act_instant_payment_phone_card_image)).setImageResource(mPhoneCard.getImageId());
        ((TextView) findViewById(R.id.topup_act_instant_payment_price)).setText(String.format("$ %s", mPhoneCard.getPriceStr()));

        CheckedTextView termPrivacy = findViewById(R.id.topup_act_instant_payment_term_privacy);
        termPrivacy.setChecked(false);
        // CheckedTextView does not toggle itself on a click, so the handler flips it and copies
        // the state. mBtnGoto is assigned further down, but the lambda only reads it when clicked,
        // by which time it is set.
        termPrivacy.setOnClickListener(v -> {
            termPrivacy.toggle();
            mAcceptPrivacyTerm = termPrivacy.isChecked();
            mBtnGoto.setEnabled(mAcceptPrivacyTerm && mAcceptRefundTerm);
        });
        // 显示为带颜色和下划线的文本
        showPrivacyTerm(termPrivacy);

        CheckedTextView termRefund = findViewById(R.id.topup_act_instant_payment_term_refund);
        termRefund.setChecked(false);
        termRefund.setOnClickListener(v -> {
            termRefund.toggle();
            mAcceptRefundTerm = termRefund.isChecked();
            mBtnGoto.setEnabled(mAcceptPrivacyTerm && mAcceptRefundTerm);
        });
        showRefundTerm(termRefund);

        mBtnGoto = findViewById(R.id.topup_act_instant_payment_btn_go_to);
        // Starts disabled because both acceptance flags are still false at this point.
        mBtnGoto.setEnabled(mAcceptPrivacyTerm && mAcceptRefundTerm);
        mBtnGoto.setOnClickListener(v -> {
            createPurchaseOrder();
        });
        mSelectedCountry = findViewById(R.id.topup_act_instant_payment_select_country);
        // The picked country comes back through onActivityResult under REQUEST_COUNTRY.
        mSelectedCountry.setOnClickListener(v -> {
            Intent intent = new Intent(InstantPaymentActivity.this, ChooseCountryActivity.class);
            startActivityForResult(intent, REQUEST_COUNTRY);
        });
        mSelectedCountry.setText(countryName);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The channel list is reloaded on every start, including on return from a gateway or a
        // policy page. A cached country re-renders from mChannelMap without a network call.
        mPaymentChannelRv = findViewById(R.id.topup_act_instant_payment_rv);
        mPaymentChannelRv.setHasFixedSize(true);

        // 根据国家ISO，请求对应的支付渠道
        requestPaymentChannel(mMobile, mCurrentIso);
    }

    /**
     * These lifecycle overrides only call through to the superclass.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_COUNTRY && resultCode == RESULT_OK) {
            // A result without extras leaves the current country unchanged.
            if (null == data || null == data.getExtras()) {
                return;
            }

            CountryInfo info = data.getExtras().getParcelable("countryInfo");
            // A missing or empty country also leaves the selection untouched.
            if (info == null || info.isEmpty()) {
                return;
            }

            // The comparison ignores case. For example, a current ISO of "US" and a picked "us"
            // match, so no reload happens.
            if (mCurrentIso.equalsIgnoreCase(info.getCountryIso())) {
                return;
            }

            // onStart has already run with the old country by the time the result arrives, so the
            // channel list for the new country is loaded here.
            mCurrentIso = info.getCountryIso();
            mSelectedCountry.setText(info.getCountryName());
            requestPaymentChannel(mMobile, mCurrentIso);
        }

        // For the gateway results, RESULT_OK closes this screen. Any other result keeps it open,
        // and onNext has already re-enabled the button so the user can try again.
        if (requestCode == REQUEST_PAYPAL_TOPUP && resultCode == RESULT_OK) {
            finish();
        }

        if (requestCode == REQUEST_PAYSSION_TOPUP && resultCode == RESULT_OK) {
            finish();
        }

        if (requestCode == REQUEST_ADYEN_TOPUP && resultCode == RESULT_OK) {
            finish();
        }

        if (requestCode == REQUEST_STRIPE_TOPUP && resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * Validates the input, then creates an order for the selected card and channel. The checks run
     * in the order network, channel count, selection, and the first failure shows a toast and
     * stops.
     */
    private void createPurchaseOrder() {
        // Without a network, the failure is also reported through CrashHandler before returning.
        if (!NetUtils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(InstantPaymentActivity.this, getString(R.string.com_toast_no_network), Toast.LENGTH_SHORT).show();
            CrashHandler.getInstance().uploadExceptionMessage("No internet network");
            return;
        }

        // Having no channels at all and having channels with none chosen get separate messages.
        if (mChannelAdapter.getPaymentChannelCount() == 0) {
            Toast.makeText(getApplicationContext(), R.string.topup_act_instant_payment_no_channel_available, Toast.LENGTH_SHORT).show();
            return;
        }

        if (null == mChannelAdapter.getSelectedChannel()) {
            Toast.makeText(getApplicationContext(), R.string.topup_act_instant_payment_select_channel, Toast.LENGTH_SHORT).show();
            return;
        }

        // The order carries the card's price string, the country, the mobile, the fixed type
        // "instant" and the selected channel's name.
        String cost = mPhoneCard.getPriceStr();
        String paymentMethod = mChannelAdapter.getSelectedChannel().getName();
        String type = "instant";

        // 创建在线交易订单
        String sign = MD5Utils.getSign(cost, mCurrentIso, mMobile, type, paymentMethod);
        // Disabled while the request runs, so a double tap cannot start a second order; both
        // callbacks enable it again.
        mBtnGoto.setEnabled(false);
        showProgressDialog();
        // Cancels any pending request on the shared subscription, including a channel load still
        // in flight, whose callbacks then do not run.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        // HttpTransformer is applied before subscribing. Failures reach onError, where
        // HttpResponse instances carry the server's response code.
        subscription = HttpHandler.getInstance().getRequest().createOnlinePoReference("solredex", paymentMethod, mMobile, type, cost, mCurrentIso, sign)
                .compose(new HttpTransformer<OnlinePO>())
                .subscribe(new Subscriber<OnlinePO>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (mProgressDlg != null && mProgressDlg.isShowing()) {
                            mProgressDlg.dismiss();
                        }

                        mBtnGoto.setEnabled(true);
                        // Errors that are not an HttpResponse show no message; the dialog is
                        // already gone and the button is enabled again.
                        if (!(e instanceof HttpResponse)) {
                            return;
                        }
                        String respCode = ((HttpResponse) e).getRespCode();
                        // Only these two response codes have their own toast, and any other code
                        // passes silently.
                        if (respCode.equalsIgnoreCase("02520")) {
                            Toast.makeText(InstantPaymentActivity.this, R.string.resp_code_02520_desc, Toast.LENGTH_SHORT).show();
                        } else if (respCode.equalsIgnoreCase("00502")) {
                            Toast.makeText(InstantPaymentActivity.this, R.string.topup_act_adyen_blokced, Toast.LENGTH_SHORT).show();
                        }

                        // The subscription is ended once the single result or error has been
                        // handled.
                        if (subscription != null && !subscription.isUnsubscribed()) {
                            subscription.unsubscribe();
                        }
                    }

                    @Override
                    public void onNext(OnlinePO reference) {
                        if (mProgressDlg != null && mProgressDlg.isShowing()) {
                            mProgressDlg.dismiss();
                        }

                        mBtnGoto.setEnabled(true);
                        // 不同交易，跳转到不同的支付页面
                        String type = reference.getType();
                        switch (type) {
                            case "01": // 贝宝支付类型
                                Intent intentPaypal = new Intent(InstantPaymentActivity.this, PaypalActivity.class);
                                // PaypalActivity and PayssionActivity receive the order's obj
                                // value under key_url, together with the price.
                                intentPaypal.putExtra("key_url", reference.getObj());
                                intentPaypal.putExtra("key_amount", mPhoneCard.getPriceStr());
                                startActivityForResult(intentPaypal, REQUEST_PAYPAL_TOPUP);
                                break;
                            case "02": // 拍硕
                                Intent intentPayssion = new Intent(InstantPaymentActivity.this, PayssionActivity.class);
                                intentPayssion.putExtra("key_url", reference.getObj());
                                intentPayssion.putExtra("key_amount", mPhoneCard.getPriceStr());
                                startActivityForResult(intentPayssion, REQUEST_PAYSSION_TOPUP);
                                break;
                            case "03": // adyen
                                Intent intentAdyen = new Intent(InstantPaymentActivity.this, AdyenActivity.class);
                                // AdyenActivity receives the order's data field instead of obj,
                                // under key_method_data.
                                intentAdyen.putExtra("key_method_data", reference.getData());
                                intentAdyen.putExtra("key_amount", mPhoneCard.getPriceStr());
                                startActivityForResult(intentAdyen, REQUEST_ADYEN_TOPUP);
                                break;
                            case "04": // stripe
                                Intent intentStripe = new Intent(InstantPaymentActivity.this, StripeActivity.class);
                                // StripeActivity uses the same key_method_data key as the previous
                                // case, but is given obj rather than data.
                                intentStripe.putExtra("key_method_data", reference.getObj());
                                intentStripe.putExtra("key_amount", mPhoneCard.getPriceStr());
                                startActivityForResult(intentStripe, REQUEST_STRIPE_TOPUP);
                                break;
                        }

                        if (subscription != null && !subscription.isUnsubscribed()) {
                            subscription.unsubscribe();
                        }
                    }
                });
    }

    /**
     * Shows the payment channels for countryIso by one of three paths: no network, a cached list
     * in mChannelMap, or a server fetch that fills the cache.
     */
    private void requestPaymentChannel(String mobile, String countryIso) {
        // Without a network, the adapter is replaced with one built from null, so an earlier
        // country's channels are not left selectable.
        if (!NetUtils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(InstantPaymentActivity.this, getString(R.string.com_toast_no_network), Toast.LENGTH_SHORT).show();

            if (null == mLinearLayoutManager) {
                mLinearLayoutManager = new LinearLayoutManager(this);
                mPaymentChannelRv.setLayoutManager(mLinearLayoutManager);
            }
            mChannelAdapter = new ChannelAdapter(this, null);
            mPaymentChannelRv.setAdapter(mChannelAdapter);

            CrashHandler.getInstance().uploadExceptionMessage("No internet network");
            return;
        }

        // A null value means this country has never been loaded successfully.
        List<PaymentChannel> list = mChannelMap.get(countryIso);
        if (list != null) {
            // A cached empty list means the server returned no channels for this country.
            if (list.size() > 0) {
                // 根据支付渠道数据，重新创建新的ChannelAdapter
                mGridLayoutManager = new GridLayoutManager(this, 3);
                mPaymentChannelRv.setLayoutManager(mGridLayoutManager);

                if (mGridSpacingItemDecoration == null) {
                    mGridSpacingItemDecoration = new GridSpacingItemDecoration(3, getResources().getDimensionPixelOffset(R.dimen.dimen8dp), true);
                    mPaymentChannelRv.addItemDecoration(mGridSpacingItemDecoration);
                }

                // Cached channel objects keep their selected flag from earlier use, so the flags
                // are cleared to give the fresh adapter no selection.
                for (PaymentChannel channel : list) {
                    channel.setSelected(false);
                }
                mChannelAdapter = new ChannelAdapter(this, list);
            } else {
                mLinearLayoutManager = new LinearLayoutManager(this);
                mPaymentChannelRv.setLayoutManager(mLinearLayoutManager);
                mChannelAdapter = new ChannelAdapter(this, null);
            }
            mPaymentChannelRv.setAdapter(mChannelAdapter);
        } else {
            // 请求新的支付渠道
            if (subscription != null && !subscription.isUnsubscribed()) {
                // The shared subscription is cancelled first, which also drops a pending order
                // request.
                subscription.unsubscribe();
            }
            showProgressDialog();

            // The sign is built from the country ISO and the mobile, the same values the request
            // carries.
            String sign = MD5Utils.getSign(countryIso, mobile);
            subscription = HttpHandler.getInstance().getRequest().getPaymentMethodsInCountry("solredex", countryIso, mobile, sign)
                    .compose(new HttpTransformer<List<PaymentChannel>>())
                    .subscribe(new Subscriber<List<PaymentChannel>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            if (mProgressDlg != null && mProgressDlg.isShowing()) {
                                mProgressDlg.dismiss();
                            }

                            // On error nothing is cached, so the next start or country change asks
                            // the server again.
                            if (null == mLinearLayoutManager) {
                                mLinearLayoutManager = new LinearLayoutManager(InstantPaymentActivity.this);
                                mPaymentChannelRv.setLayoutManager(mLinearLayoutManager);
                            }
                            mChannelAdapter = new ChannelAdapter(InstantPaymentActivity.this, null);
                            mPaymentChannelRv.setAdapter(mChannelAdapter);

                            // Set to null after unsubscribing, so the next request's check skips
                            // it.
                            if (subscription != null && !subscription.isUnsubscribed()) {
                                subscription.unsubscribe();
                                subscription = null;
                            }
                        }

                        @Override
                        public void onNext(List<PaymentChannel> paymentChannels) {
                            if (mProgressDlg != null && mProgressDlg.isShowing()) {
                                mProgressDlg.dismiss();
                            }

                            // A null response and an empty response are treated the same, and both
                            // are cached as an empty list.
                            if (paymentChannels != null && paymentChannels.size() > 0) {
                                // The grid manager is created and attached only when none exists
                                // yet.
                                if (null == mGridLayoutManager) {
                                    mGridLayoutManager = new GridLayoutManager(InstantPaymentActivity.this, 3);
                                    mPaymentChannelRv.setLayoutManager(mGridLayoutManager);
                                }

                                if (mGridSpacingItemDecoration == null) {
                                    mGridSpacingItemDecoration = new GridSpacingItemDecoration(3, getResources().getDimensionPixelOffset(R.dimen.dimen8dp), true);
                                    mPaymentChannelRv.addItemDecoration(mGridSpacingItemDecoration);
                                }
                                mChannelAdapter = new ChannelAdapter(InstantPaymentActivity.this, paymentChannels);
                                mPaymentChannelRv.setAdapter(mChannelAdapter);
                                // Cached only after it is shown, so later visits to this country
                                // take the cached path.
                                mChannelMap.put(countryIso, paymentChannels);
                            } else {
                                if (null == mLinearLayoutManager) {
                                    mLinearLayoutManager = new LinearLayoutManager(InstantPaymentActivity.this);
                                    mPaymentChannelRv.setLayoutManager(mLinearLayoutManager);
                                }
                                mChannelAdapter = new ChannelAdapter(InstantPaymentActivity.this, null);
                                mPaymentChannelRv.setAdapter(mChannelAdapter);
                                mChannelMap.put(countryIso, new ArrayList<PaymentChannel>());
                            }

                            if (subscription != null && !subscription.isUnsubscribed()) {
                                subscription.unsubscribe();
                                subscription = null;
                            }
                        }
                    });
        }
    }

    /**
     * Builds the dialog on the first call, then on each call restarts the spinner animation and
     * shows it. It cannot be dismissed by back or by an outside touch, so every request path must
     * dismiss it in its callbacks.
     */
    private void showProgressDialog() {
        if (mProgressDlg == null) {
            mProgressDlg = new Dialog(InstantPaymentActivity.this, R.style.progress_dialog);
            View view = LayoutInflater.from(InstantPaymentActivity.this).inflate(R.layout.com_dlg_progress, null);
            mProgressImage = view.findViewById(R.id.com_dlg_progress_iv);
            mProgressDlg.setCanceledOnTouchOutside(false);
            mProgressDlg.setContentView(view);
        }

        mProgressDlg.setCancelable(false);
        // The progress layout's image must hold an AnimatedVectorDrawable, or this cast fails.
        AnimatedVectorDrawable drawable = (AnimatedVectorDrawable) mProgressImage.getDrawable();
        drawable.start();
        mProgressDlg.show();
    }

    /**
     * Turns the localized privacy-policy phrase inside the checkbox text into a blue, underlined
     * link that opens PrivacyPolicyActivity.
     */
    private void showPrivacyTerm(CheckedTextView textView) {
        // 隐私和保护政策
        String src;
        String info = getString(R.string.topup_act_instant_payment_term_privacy_policy);
        SpannableStringBuilder spanntStr = new SpannableStringBuilder(info);

        // The phrase to link is chosen by the device language and searched in the string resource,
        // where it must appear word for word. For example, English text containing "privacy and
        // protection" (22 characters) at index 13 gets a span from 13 to 35.
        String language = Locale.getDefault().getLanguage();
        int startMetaIndex = 0;
        int endMetaIndex = 0;
        switch (language) {
            case "zh":
                src = "隐私和保护策略";
                startMetaIndex = info.indexOf(src);
                endMetaIndex = startMetaIndex + src.length();
                break;
            case "ar":
                src = "تقبل سياسة الخصوصية";
                startMetaIndex = info.indexOf(src);
                endMetaIndex = startMetaIndex + src.length();
                break;
            case "de":
                src = "Datenschutz- und Schutzrichtlinien";
                startMetaIndex = info.indexOf(src);
                endMetaIndex = startMetaIndex + src.length();
                break;
            case "es":
                src = "política de privacidad y protección";
                startMetaIndex = info.indexOf(src);
                endMetaIndex = startMetaIndex + src.length();
                break;
            case "fr":
                src = "politique de protection de la vie privée";
                startMetaIndex = info.indexOf(src);
                endMetaIndex = startMetaIndex + src.length();
                break;
            case "pt":
                src = "política de privacidade e proteção";
                startMetaIndex = info.indexOf(src);
                endMetaIndex = startMetaIndex + src.length();
                break;
            default:
                src = "privacy and protection";
                startMetaIndex = info.indexOf(src);
                endMetaIndex = startMetaIndex + src.length();
                break;
        }

        // If the phrase is not found, nothing is linked and the checkbox keeps its layout text,
        // because setText below is never reached.
        if (startMetaIndex == -1) {
            return;
        }

        // The span uses exclusive bounds, so text inserted at either edge would not join the link.
        spanntStr.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // 跳转到隐私和保护政策页面
                Intent intent = new Intent(InstantPaymentActivity.this, PrivacyPolicyActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // Color and underline are applied after the default draw state, so they override
                // it.
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.color_blue));
                ds.setUnderlineText(true);
            }
        }, startMetaIndex, endMetaIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 取消CheckedTextView默认的点击背景
        textView.setHighlightColor(Color.TRANSPARENT);
        // The spanned text replaces the resource text shown by the layout.
        textView.setText(spanntStr);
        // LinkMovementMethod is what lets the ClickableSpan receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Works like showPrivacyTerm, but links the refund-policy phrase to
     * TermsAndConditionsActivity.
     */
    private void showRefundTerm(CheckedTextView textView) {
        // 退款和注销政策
        String src;
        String info = getString(R.string.topup_act_instant_payment_term_refund_policy);
        SpannableStringBuilder spanntStr = new SpannableStringBuilder(info);
        int startMetaIndex;
        int endMetaIndex;

        // For example, English text containing "refund and cancellation policy" (30 characters) at
        // index 10 gets a span from 10 to 40.
        String language = Locale.getDefault().getLanguage();
        switch (language) {
            case "zh":
                src = "退款和取消政策";
                startMetaIndex = info.indexOf(src);
                endMetaIndex = startMetaIndex + src.length();
                break;
            case "ar":
                src = "سياسة الاسترداد والإلغاء";
                startMetaIndex = info.indexOf(src);
                endMetaIndex = startMetaIndex + src.length();
                break;
            case "de":
                src = "Sie Rückerstattungs- und Stornierungsbedingungen";
                startMetaIndex = info.indexOf(src);
                endMetaIndex = startMetaIndex + src.length();
                break;
            case "es":
                src = "política de reembolso y cancelación";
                startMetaIndex = info.indexOf(src);
                endMetaIndex = startMetaIndex + src.length();
                break;
            case "fr":
                src = "politique de remboursement et d'annulation";
                startMetaIndex = info.indexOf(src);
                endMetaIndex = startMetaIndex + src.length();
                break;
            case "pt":
                src = "política de reembolso e cancelamento";
                startMetaIndex = info.indexOf(src);
                endMetaIndex = startMetaIndex + src.length();
                break;
            default:
                src = "refund and cancellation policy";
                startMetaIndex = info.indexOf(src);
                endMetaIndex = startMetaIndex + src.length();
                break;
        }

        // A phrase missing from the resource leaves the checkbox unlinked and with its layout
        // text.
        if (startMetaIndex == -1) {
            return;
        }

        // Tapping the linked phrase opens the terms page without changing the checkbox state held
        // in mAcceptRefundTerm.
        spanntStr.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // 跳转到退款和注销政策页面
                Intent intent = new Intent(InstantPaymentActivity.this, TermsAndConditionsActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.color_blue));
                ds.setUnderlineText(true);
            }
        }, startMetaIndex, endMetaIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // A transparent highlight hides the selection color that Android draws over a pressed
        // link.
        textView.setHighlightColor(Color.TRANSPARENT);
        textView.setText(spanntStr);
        // The movement method must be set here as well, or the refund link would not react to
        // taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
