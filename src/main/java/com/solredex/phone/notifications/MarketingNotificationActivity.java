/*
 * Shows a pushed marketing message over the lock screen, turning the screen on and keeping it on,
 * with accept and decline buttons. Intent extras supply title, detail, type and amount. Both
 * onStart and onNewIntent read these extras, so a new intent sent to a running instance refreshes
 * the text and the values used on accept. Both buttons dismiss the marketing notification and
 * finish. Accept first starts a signed HTTP request for the stored user, and a result becomes the
 * saved account balance shown in a type-specific toast.
 */
package com.solredex.phone.notifications;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.solredex.phone.AppManager;
import com.solredex.phone.LinphoneContext;
import com.solredex.phone.R;
import com.solredex.phone.activities.LinphoneGenericActivity;
import com.solredex.phone.compatibility.Compatibility;
import com.solredex.phone.model.MarketingResult;
import com.solredex.phone.model.user.UserInfo;
import com.solredex.phone.rest.HttpHandler;
import com.solredex.phone.rest.HttpTransformer;
import com.solredex.phone.utils.CrashHandler;
import com.solredex.phone.utils.MD5Utils;
import com.solredex.phone.utils.NetUtils;

import java.math.BigDecimal;

import rx.Subscriber;
import rx.Subscription;

/**
 * 推送消息处理界面
 */
public class MarketingNotificationActivity extends LinphoneGenericActivity {

    /**
     * Senders must put extras under these exact constants, since each key is read back by its
     * literal string.
     */
    public final static String KEY_TITLE = "key_title";
    public final static String KEY_DETAIL = "key_detail";
    public final static String KEY_TYPE = "key_type";
    public final static String KEY_AMOUNT = "key+amount";

    private TextView mTitle;
    private TextView mMessage;
    private Button mBtnAccept;
    private Button mBtnDecline;

    /**
     * Latest accept request, null until the first accept; kept so a repeat accept or a finished
     * request can unsubscribe it.
     */
    private Subscription mSubscription;

    /**
     * Read from the field when the button is clicked, not captured earlier, so values delivered by
     * onNewIntent are the ones sent.
     */
    private String mType;
    private String mAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 保持屏幕常亮（不熄屏）
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 锁屏时显示
        Compatibility.setShowWhenLocked(this, true);
        // 点亮屏幕
        Compatibility.setTurnScreenOn(this, true);

        // The views below must be found here because onStart and onNewIntent write to them.
        setContentView(R.layout.notif_act_marketing);

        mTitle = findViewById(R.id.notif_act_marketing_title);
        mMessage = findViewById(R.id.notif_act_marketing_message);
        mBtnAccept = findViewById(R.id.notif_act_marketing_btn_confirm);
        mBtnDecline = findViewById(R.id.notif_act_marketing_btn_decline);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A missing extra yields null here, and nothing is checked before use.
        String title = getIntent().getStringExtra(KEY_TITLE);
        mTitle.setText(title);
        String detail = getIntent().getStringExtra(KEY_DETAIL);
        mMessage.setText(detail);
        mType = getIntent().getStringExtra(KEY_TYPE);
        mAmount = getIntent().getStringExtra(KEY_AMOUNT);

        // Listeners are set again on every start. finish() runs right after the request is
        // started, so its callbacks can arrive after the activity is finishing.
        mBtnAccept.setOnClickListener(v -> {
            LinphoneContext.instance().getNotificationManager().dismissMarketingNotification();
            acceptMarketingAction(mType, mAmount);
            finish();
        });

        mBtnDecline.setOnClickListener(v -> {
            LinphoneContext.instance().getNotificationManager().dismissMarketingNotification();
            finish();
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls, including the next onStart, see
        // the new extras.
        setIntent(intent);

        String title = getIntent().getStringExtra(KEY_TITLE);
        mTitle.setText(title);
        String detail = getIntent().getStringExtra(KEY_DETAIL);
        mMessage.setText(detail);
        mType = getIntent().getStringExtra(KEY_TYPE);
        mAmount = getIntent().getStringExtra(KEY_AMOUNT);
    }

    /**
     * Returns early without a request when no network is reported (after a toast and an uploaded
     * message) or when no user is stored.
     */
    private void acceptMarketingAction(String type, String amount) {
        if (!NetUtils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.com_toast_no_network), Toast.LENGTH_SHORT).show();
            CrashHandler.getInstance().uploadExceptionMessage("No internet network");
            return;
        }
        // Cancels a still-running earlier request, so only the latest accept can change the
        // balance.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
        UserInfo userInfo = AppManager.getInstance().getUserInfo();
        if (userInfo == null) {
            return;
        }
        String mobile = userInfo.getMobile();
        // The sign is built from amount, mobile and type in that order, while the request takes
        // mobile, type and amount.
        String sign = MD5Utils.getSign(amount, mobile, type);
        mSubscription = HttpHandler.getInstance().getRequest()
                .acceptMarketingAction("solredex", mobile, type, amount, sign)
                .compose(new HttpTransformer<>())
                .subscribe(new Subscriber<MarketingResult>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // On failure the stored balance is left unchanged and only a failure toast
                        // is shown.
                        Toast.makeText(MarketingNotificationActivity.this, R.string.notif_act_marketing_failure, Toast.LENGTH_SHORT).show();
                        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
                            mSubscription.unsubscribe();
                        }
                    }

                    @Override
                    public void onNext(MarketingResult marketingResult) {
                        // The result amount is rounded to two decimals, half down: 12.345 becomes
                        // 12.34 and 12.346 becomes 12.35. The rounded value is set as the account
                        // balance.
                        BigDecimal balance = marketingResult.getAmount().setScale(2, BigDecimal.ROUND_HALF_DOWN);
                        userInfo.getUserAccount().setBalance(balance);
                        // The user is saved with the new balance before the shared user info is
                        // refreshed.
                        AppManager.getInstance().saveUserInfo(userInfo);
                        LinphoneContext.instance().updateUserInfo();
                        // Only types "02" and "03" get a success toast, each formatting the
                        // balance into its own string. Other types update the balance silently.
                        if ("02".equals(type)) {
                            Toast.makeText(MarketingNotificationActivity.this,
                                    String.format(getString(R.string.notif_act_marketing_type02_success), balance), Toast.LENGTH_SHORT).show();
                        } else if ("03".equals(type)) {
                            Toast.makeText(MarketingNotificationActivity.this,
                                    String.format(getString(R.string.notif_act_marketing_type03_success), balance), Toast.LENGTH_SHORT).show();
                        }
                        // Unsubscribing after the first result ends the request.
                        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
                            mSubscription.unsubscribe();
                        }
                    }
                });
    }
}
