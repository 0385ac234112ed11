/*
 * Shows the per-operator call rates for one country. onCreate rebuilds the country from the JSON
 * string passed under SELECTED_COUNTRY, then sets the toolbar title and the flag. Each onStart
 * runs queryOperators. That method sends the country ISO code, with a sign derived from it, to the
 * operator query. On success it fills the list with a CountryTariffAdapter and sets the
 * billing-cycle label. mSubscription holds the one query in flight: a new query cancels the old
 * one, and onDestroy cancels whatever is left.
 */
package com.solredex.phone.call;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.solredex.phone.R;
import com.solredex.phone.activities.LinphoneGenericActivity;
import com.solredex.phone.call.adapter.CountryTariffAdapter;
import com.solredex.phone.model.CountryInfo;
import com.solredex.phone.model.TelecomOperator;
import com.solredex.phone.rest.HttpHandler;
import com.solredex.phone.rest.HttpResponse;
import com.solredex.phone.rest.HttpTransformer;
import com.solredex.phone.utils.MD5Utils;
import com.solredex.phone.utils.NetUtils;
import com.solredex.phone.view.widgets.XDividerItemDecoration;
import com.google.gson.Gson;

import java.util.List;

import rx.Subscriber;
import rx.Subscription;

public class CountryTariffActivity extends LinphoneGenericActivity {

    /**
     * Intent extra key; its value must be a CountryInfo serialized with Gson, the form
     * A2ZTariffAdapter sends.
     */
    public static final String SELECTED_COUNTRY = "selected_country";
    /**
     * The current operator query; null before the first query, and unsubscribed once a response,
     * an error or destroy ends it.
     */
    private Subscription mSubscription;
    private RecyclerView mTariffRv;
    private TextView mBillingCycle;

    private CountryInfo mCountryInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_act_country_tariff);

        String countryJson = getIntent().getStringExtra(SELECTED_COUNTRY);
        // The extra must hold CountryInfo JSON, because mCountryInfo is used below for the title
        // and flag and by every query.
        mCountryInfo = new Gson().fromJson(countryJson, CountryInfo.class);
        Toolbar toolbar = findViewById(R.id.call_act_country_tariff_toolbar);
        toolbar.setTitle(mCountryInfo.getCountryName());
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        ImageView countryFlag = findViewById(R.id.call_act_country_tariff_flag);
        Glide.with(this).load(mCountryInfo.getRoundImageByte()).into(countryFlag);

        // The list is only looked up here; its layout manager, divider and adapter are set in
        // onNext when a response arrives.
        mTariffRv = findViewById(R.id.call_act_country_tariff_rv);
        mBillingCycle = findViewById(R.id.call_act_country_tariff_billing_cycle);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so coming back to the screen reloads the rates.
        queryOperators();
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
        // Stops a query still in flight so its result cannot touch the views after destroy.
        if (null != mSubscription && !mSubscription.isUnsubscribed()) mSubscription.unsubscribe();

        super.onDestroy();
    }

    private void queryOperators() {
        // With no network nothing is sent, and the list keeps whatever it showed before.
        if (!NetUtils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(this, getString(R.string.com_toast_no_network), Toast.LENGTH_SHORT).show();
            return;
        }
        // Cancels an earlier query that is still running, so only one response can reach the
        // views.
        if (null != mSubscription && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }

        // The sign is computed from the same ISO code that is sent in the request.
        String sign = MD5Utils.getSign(mCountryInfo.getCountryIso());
        mSubscription = HttpHandler.getInstance().getRequest()
                .queryOperatorInCountry("YOUR_APP_ID", mCountryInfo.getCountryIso(), sign)
                .compose(new HttpTransformer<>())
                .subscribe(new Subscriber<List<TelecomOperator>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // The failure's message is shown and the list is left unchanged.
                        Toast.makeText(CountryTariffActivity.this, ((HttpResponse) e).getRespDesc(), Toast.LENGTH_SHORT).show();
                        if (null != mSubscription && !mSubscription.isUnsubscribed()) {
                            mSubscription.unsubscribe();
                        }
                    }

                    @Override
                    public void onNext(List<TelecomOperator> operators) {
                        // Setup runs on each response; the divider decoration is added only by
                        // the first, so the dividers do not pile up on later starts.
                        mTariffRv.setHasFixedSize(true);
                        mTariffRv.setLayoutManager(new LinearLayoutManager(CountryTariffActivity.this));
                        XDividerItemDecoration dividerItemDecoration = new XDividerItemDecoration(CountryTariffActivity.this, XDividerItemDecoration.VERTICAL);
                        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.shape_line_vertical_dd_1px, getTheme()));
                        if (0 == mTariffRv.getItemDecorationCount()) {
                            mTariffRv.addItemDecoration(dividerItemDecoration);
                        }
                        CountryTariffAdapter tariffAdapter = new CountryTariffAdapter(operators);
                        mTariffRv.setAdapter(tariffAdapter);
                        // The label follows only the first operator: a billing cycle of 1 selects
                        // the per-second text and any other value the per-minute text; with an
                        // empty list the label is left as it was.
                        if (0 != operators.size()) {
                            if (operators.get(0).getBillingCycle() == 1) {
                                mBillingCycle.setText(R.string.call_act_country_tariff_second_billing_cycle);
                            } else {
                                mBillingCycle.setText(R.string.call_act_country_tariff_minute_billing_cycle);
                            }
                        }

                        // The subscription is dropped once the list is shown, leaving nothing for
                        // onDestroy to cancel.
                        if (null != mSubscription && !mSubscription.isUnsubscribed()) {
                            mSubscription.unsubscribe();
                        }
                    }
                });
    }
}
