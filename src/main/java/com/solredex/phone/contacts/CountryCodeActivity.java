/*
 * Lets the user pick a country code for a phone number passed in as JSON, then places an
 * international call to it. The activity shows the country list from AppManager, sorted by name,
 * and filters it on a background thread as the search text changes. A tap on a country builds
 * "+code digits" and hands it to a worker thread. That thread checks the core, network, SIP
 * registration and websocket in turn before opening the outgoing-call screen. A global layout
 * listener keeps the list's bottom margin equal to the soft keyboard height so that no rows are
 * hidden.
 */
package com.solredex.phone.contacts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.solredex.phone.AppManager;
import com.solredex.phone.LinphoneContext;
import com.solredex.phone.LinphoneManager;
import com.solredex.phone.R;
import com.solredex.phone.activities.LinphoneGenericActivity;
import com.solredex.phone.activities.adapter.ChooseCountryAdapter;
import com.solredex.phone.call.CallOutgoingActivity;
import com.solredex.phone.model.CountryComparator;
import com.solredex.phone.model.CountryInfo;
import com.solredex.phone.model.call.CallInfo;
import com.solredex.phone.model.user.UserDID;
import com.solredex.phone.model.user.UserInfo;
import com.solredex.phone.rest.WebSocketManager;
import com.solredex.phone.utils.CrashHandler;
import com.solredex.phone.utils.NetUtils;
import com.solredex.phone.utils.ViewUtils;
import com.solredex.phone.view.widgets.XItemDecoration;
import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.linphone.core.Core;
import org.linphone.core.DialPlan;
import org.linphone.core.Factory;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CountryCodeActivity extends LinphoneGenericActivity implements View.OnClickListener,
        SearchView.OnQueryTextListener,
        ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Intent extra holding a PhoneNumber serialized to JSON by Gson; onCreate reads it back.
     */
    public static final String KEY_PHONE_NUMBER = "key_phone_number";

    /**
     * Null when AppManager has no list; searching is then a no-op.
     */
    private List<CountryInfo> mCountryInfolist;
    private ChooseCountryAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private PhoneNumber mPhoneNumber;
    /**
     * Current filter job; each query change cancels and replaces it, and onDestroy cancels it.
     */
    private Subscription mSubscription;
    /**
     * Visible-frame bottom seen on the last layout pass, so the margin is recomputed only when it
     * moves.
     */
    protected int mWindowCurrentVisibleBottom = 0;
    /**
     * Reused on each layout pass instead of allocating a new Rect.
     */
    private final Rect mRect = new Rect();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_act_choose_country);
        Intent intent = getIntent();
        String phoneNumberStr = intent.getStringExtra(KEY_PHONE_NUMBER);
        // PhoneNumber has no no-argument constructor, so Gson fills its fields straight from the
        // JSON and normalize() does not run again; the normalized digits are whatever the sender
        // serialized.
        mPhoneNumber = new Gson().fromJson(phoneNumberStr, PhoneNumber.class);
        Toolbar toolbar = findViewById(R.id.com_act_choose_country_toolbar);
        toolbar.setTitle(R.string.reg_act_choose_country_topbar_title);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> CountryCodeActivity.this.finish());
        initRecyclerView();
        // Paired with the removal in onDestroy.
        mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    protected void onDestroy() {
        // Stops a pending filter from delivering to the adapter after the screen is gone.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
        mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Taps that ViewUtils.isClickFast(500) flags are dropped before anything else, including
        // finish, happens.
        if (ViewUtils.isClickFast(500)) {
            return;
        }
        // Only views tagged with a CountryInfo start a call; a tap on any other view just closes
        // the screen.
        if (v.getTag() != null) {
            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // Hides the keyboard the search field may have opened before the screen closes.
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            }
            CountryInfo countryInfo = (CountryInfo) v.getTag();
            String normalizedNumber = mPhoneNumber.getNormalizedNumber();
            // One leading trunk zero is dropped from the number's digits before the country code
            // is put in front, e.g. "(0123) 456" with code "44" gives "+44 123456".
            if (normalizedNumber.startsWith("0")) {
                normalizedNumber = normalizedNumber.substring(1);
            }
            String phoneNumber = "+" + countryInfo.getCountryCode() + " " + normalizedNumber;
            // startCall blocks for seconds, so it runs off the main thread and keeps going after
            // finish() below; its toasts and startActivity are posted back with runOnUiThread.
            new Thread(() -> startCall(phoneNumber)).start();
        }
        // Runs whether or not a call was started.
        CountryCodeActivity.this.finish();
    }

    @Override
    public void onGlobalLayout() {
        // Fills mRect with the part of the window not covered by the keyboard or system bars.
        mRecyclerView.getWindowVisibleDisplayFrame(mRect);
        if (mRect.bottom == mWindowCurrentVisibleBottom) {
            return;
        }
        int keyboardHeight = 0;
        // For example, a list ending at 1800 px with the visible frame ending at 1100 px gives
        // 700; once the keyboard closes the value is zero or negative and the margin drops to 0.
        keyboardHeight = mRecyclerView.getBottom() - mRect.bottom;
        // The cast holds only while the RecyclerView's parent is a CoordinatorLayout.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) mRecyclerView.getLayoutParams();
        params.bottomMargin = Math.max(keyboardHeight, 0);
        mRecyclerView.setLayoutParams(params);
        mWindowCurrentVisibleBottom = mRect.bottom;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Submitting does nothing extra, because every change to the text already refilters.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (mCountryInfolist == null) {
            return true;
        }
        updateAdapter(newText);
        return true;
    }

    private void updateAdapter(final String searchText) {
        // Cancelling the older filter keeps a slower, stale result from overwriting the list for
        // newer text.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
        // The filter runs on the io scheduler and the result reaches the adapter on the main
        // thread, with the search text passed along for it.
        mSubscription = Observable.create((Observable.OnSubscribe<List<CountryInfo>>) subscriber -> {
            if (TextUtils.isEmpty(searchText)) {
                subscriber.onNext(mCountryInfolist);
            } else {
                String codeSearch = searchText;
                // "+44" searches codes for "44"; the name match still uses the raw text, plus sign
                // included.
                if (searchText.startsWith("+")) {
                    codeSearch = searchText.replaceFirst("\\+", "");
                }
                String finalCodeSearch = codeSearch;
                List<CountryInfo> results = Stream.of(mCountryInfolist)
                        .filter(p -> {
                            // Both matches are substring tests, so "4" matches codes "44" and
                            // "1242", and "ger" matches "Germany" whatever the letter case.
                            boolean isNameContains = p.getCountryName().toLowerCase().contains(searchText.toLowerCase());
                            boolean isCodeContains = p.getCountryCode().contains(finalCodeSearch);
                            return isNameContains || isCodeContains;
                        })
                        .collect(Collectors.toList());
                subscriber.onNext(results);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> mAdapter.upDataList(list, searchText));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.com_act_choose_country_toolbar, menu);
        MenuItem searchItem = menu.findItem(R.id.com_act_choose_country_toolbar_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        ImageView searchButton = searchView.findViewById(R.id.search_button);
        // A long press on the search icon is consumed and does nothing.
        searchButton.setLongClickable(false);
        searchButton.setOnLongClickListener(v -> true);
        searchButton.setImageResource(R.drawable.ic_search_black_24dp);
        SearchView.SearchAutoComplete searchEdit = searchView.findViewById(R.id.search_src_text);
        try {
            // Sets the cursor drawable through TextView's private field; if the field cannot be
            // reached, the error is printed and the default cursor stays.
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchEdit, R.drawable.cursor_color);
        } catch (Exception e) {
            e.printStackTrace();
        }

        searchView.setOnSearchClickListener(view -> Log.i("ChooseCountry", "click search."));
        searchView.setOnCloseListener(() -> {
            Log.i("ChooseCountry", "click close");
            return false;
        });
        searchView.setOnQueryTextListener(this);
        // Returning true makes the inflated menu show.
        return true;
    }

    private void initRecyclerView() {
        // The adapter reports taps through setClickListener, which routes them to onClick.
        mAdapter = new ChooseCountryAdapter(getApplicationContext());
        mRecyclerView = findViewById(R.id.com_act_choose_country_rv_countries);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        XItemDecoration pressDecor = new XItemDecoration(this);
        mRecyclerView.addItemDecoration(pressDecor);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setClickListener(this);
        mCountryInfolist = AppManager.getInstance().getCountryInfoList();
        if (mCountryInfolist != null) {
            // The picker sorts its own copy by name; the list AppManager shares keeps its order.
            mCountryInfolist = new ArrayList<>(mCountryInfolist);
            Collections.sort(mCountryInfolist, new CountryComparator());
        }
        // An empty search text is passed for the initial full list; the list may be null here.
        mAdapter.upDataList(mCountryInfolist, "");
    }

    /**
     * This can sleep for up to 3 s, 5 s and 3 s in turn while it waits for the core, registration
     * and websocket, so it runs on a worker thread; toasts and the outgoing screen are handed to
     * the main thread.
     */
    private void startCall(String remoteNumber) {
        Core core = LinphoneManager.getCore();
        String networkCountryISO = "";
        // With no core, the Linphone context is started and given 3 s to create one before giving
        // up.
        if (core == null) {
            LinphoneContext.instance().start(false);

            try {
                Thread.sleep(3000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            core = LinphoneManager.getCore();

            if (core == null) {
                runOnUiThread(() -> Toast.makeText(CountryCodeActivity.this, R.string.com_service_not_availabe, Toast.LENGTH_SHORT).show());
                // Each failure path shows a toast and also reports a message through CrashHandler.
                CrashHandler.getInstance().uploadExceptionMessage("Failed to start the linphone core.");
                return;
            }
        }

        if (NetUtils.isNetworkAvailable(this) == false) {
            runOnUiThread(() -> Toast.makeText(CountryCodeActivity.this, getString(R.string.com_toast_no_network), Toast.LENGTH_SHORT).show());
            CrashHandler.getInstance().uploadExceptionMessage("No internet network");
            return;
        }

        ProxyConfig[] proxyConfigList = core.getProxyConfigList();

        // Without a proxy config there is no account to call from, so the call is abandoned.
        if (proxyConfigList == null || proxyConfigList.length == 0) {
            runOnUiThread(() -> Toast.makeText(CountryCodeActivity.this, R.string.com_service_not_availabe, Toast.LENGTH_SHORT).show());
            CrashHandler.getInstance().uploadExceptionMessage("null proxyconfig error.");
            return;
        }

        // Only the first proxy config's registration is checked and retried.
        if (proxyConfigList[0].getState() != RegistrationState.Ok) {
            DialPlan currentDial = null;
            try {
                TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
                networkCountryISO = tm.getNetworkCountryIso();

                // Looks for the dial plan whose ISO code matches the network country, ignoring
                // case; a later match replaces an earlier one, and with no match or no network ISO
                // a null plan is passed.
                if (networkCountryISO != null && !networkCountryISO.isEmpty()) {
                    for (DialPlan dp : Factory.instance().getDialPlans()) {
                        if (networkCountryISO.equalsIgnoreCase(dp.getIsoCountryCode())) {
                            currentDial = dp;
                        }
                    }
                }
                // Re-registers with the user's phone, then waits 5 s before the state is checked
                // again.
                LinphoneManager.getInstance().reRegister(AppManager.getInstance().getUserInfo().getUserPhone(), currentDial);
                Thread.sleep(5000L);
            } catch (Exception e) {
                // Any exception, including an interrupted sleep, is only logged; the registration
                // state below still decides.
                org.linphone.core.tools.Log.e("[Assistant] " + e);
            }
            if (core.getProxyConfigList()[0].getState() != RegistrationState.Ok) {
                runOnUiThread(() -> Toast.makeText(CountryCodeActivity.this, R.string.com_service_not_availabe, Toast.LENGTH_SHORT).show());
                CrashHandler.getInstance().uploadExceptionMessage("Failed to connnect to the softswitch");
                return;
            }
        }

        // An unreachable network is only reported; the call still goes ahead.
        if (!core.isNetworkReachable()) {
            CrashHandler.getInstance().uploadExceptionMessage("network is not reachable");
        }

        if (!WebSocketManager.getInstance().isConnected()) {
            // Gives the reconnect 3 s; if the socket is still down the call is abandoned.
            WebSocketManager.getInstance().reconnect();
            try {
                Thread.sleep(3000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (!WebSocketManager.getInstance().isConnected()) {
                runOnUiThread(() -> Toast.makeText(CountryCodeActivity.this, R.string.com_service_not_availabe, Toast.LENGTH_SHORT).show());
                CrashHandler.getInstance().uploadExceptionMessage("Failed to connnect to the websocket");
                return;
            }
        }

        Log.i("Contacts", "The called number is: " + remoteNumber);
        // For example "+44 123456" becomes "44123456" for the call, while the display number keeps
        // the original form.
        String strippedNumber = remoteNumber.replace("+", "");
        String phoneNumber = strippedNumber.replace(" ", "");

        // Calls to the user's own mobile or DID numbers are refused with a toast.
        if (callSelf(phoneNumber)) {
            runOnUiThread(() -> Toast.makeText(CountryCodeActivity.this, R.string.call_act_dialpad_cannt_call_self, Toast.LENGTH_SHORT).show());
            return;
        }

        CallInfo callInfo = new CallInfo();
        callInfo.setRemoteNumber(phoneNumber);
        // The intent extra carries the CallInfo as JSON under "key_call_info".
        callInfo.setRemoteDisplayNumber(remoteNumber);
        String json = new Gson().toJson(callInfo);
        Intent intent = new Intent(CountryCodeActivity.this, CallOutgoingActivity.class);
        intent.putExtra("key_call_info", json);
        runOnUiThread(() -> startActivity(intent));
    }

    /**
     * Exact string match of the bare digits against the user's mobile and against each DID number;
     * a null DID list counts as no match.
     */
    private boolean callSelf(String remoteNumber) {
        UserInfo userInfo = AppManager.getInstance().getUserInfo();

        if (remoteNumber.equals(userInfo.getMobile())) {
            return true;
        }

        List<UserDID> didList = userInfo.getUserDID();

        if (didList == null) {
            return false;
        }

        Iterator<UserDID> it = didList.iterator();
        while (it.hasNext()) {
            UserDID did = it.next();
            if (remoteNumber.equals(did.getNumber())) {
                return true;
            }
        }

        return false;
    }

}
