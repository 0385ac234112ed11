/*
 * Lets the user pick a country from a sorted, searchable list and returns the choice to the caller
 * as an activity result. onCreate builds the list from AppManager's country data. Each change of
 * the toolbar SearchView query goes through updateAdapter, which filters on an IO thread and
 * refreshes the adapter on the main thread. Tapping a view tagged with a CountryInfo sets
 * RESULT_OK with that info and finishes. A global layout listener keeps the list's bottom margin
 * clear of the hidden part of the window, and onDestroy unregisters it and cancels any pending
 * filter.
 */
package com.solredex.phone.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.solredex.phone.AppManager;
import com.solredex.phone.R;
import com.solredex.phone.activities.adapter.ChooseCountryAdapter;
import com.solredex.phone.model.CountryComparator;
import com.solredex.phone.model.CountryInfo;
import com.solredex.phone.utils.ViewUtils;
import com.solredex.phone.view.widgets.XItemDecoration;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ChooseCountryActivity extends LinphoneGenericActivity implements View.OnClickListener
        , SearchView.OnQueryTextListener, ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Extras key under which the chosen CountryInfo is returned as a Parcelable in the result
     * Intent.
     */
    public static final String KEY_COUNTRY_INFO = "countryInfo";
    public static final String KEY_ACTIVITY_TITLE = "title";

    private ChooseCountryAdapter adapter;
    private RecyclerView recyclerView;
    private List<CountryInfo> list;
    /**
     * Filter work for the latest query; it is replaced on each query and cancelled in onDestroy.
     */
    private Subscription subscription;
    /**
     * Reused on every layout pass so that onGlobalLayout allocates nothing.
     */
    private final Rect visibleFrame = new Rect();
    /**
     * Bottom of the last visible frame that was handled; starting at 0 lets the first layout pass
     * apply a margin.
     */
    protected int windowCurrentVisibleBottom = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_act_choose_country);

        final Toolbar toolbar = findViewById(R.id.com_act_choose_country_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        initRecyclerView();
        // The activity registers itself so that onDestroy can remove the same listener instance.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(this);

    }

    @Override
    protected void onDestroy() {
        if (null != subscription && !subscription.isUnsubscribed()) subscription.unsubscribe();
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Clicks rejected by ViewUtils.isClickFast(500) return before any result is set or the
        // activity finishes.
        if (ViewUtils.isClickFast(500))
            return;
        // Only views tagged with a CountryInfo produce a result; any other click finishes without
        // calling setResult, so the caller gets Android's default cancelled result.
        if (null != v.getTag()) {
            // hide soft input keyboard.
            InputMethodManager manager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (null != manager)
                manager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

            CountryInfo info = (CountryInfo) v.getTag();
            Intent data = new Intent();
            Bundle bundle = new Bundle();
            bundle.putParcelable(KEY_COUNTRY_INFO, info);
            data.putExtras(bundle);

            setResult(RESULT_OK, data);
        }
        finish();
    }

    @Override
    public void onGlobalLayout() {
        // Adjust the bottom margin when the visible window area changes.
        recyclerView.getWindowVisibleDisplayFrame(visibleFrame);

        // If window bottom not change we return.
        if (visibleFrame.bottom == windowCurrentVisibleBottom)
            return;

        // Example: with a list bottom of 1800 and a visible bottom of 1100 while the keyboard is
        // up, the margin is 700; when the frame grows to 1920 the diff is -120 and the margin is
        // clamped to 0.
        int diff = recyclerView.getBottom() - visibleFrame.bottom;
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)recyclerView.getLayoutParams();
        params.bottomMargin = Math.max(diff, 0);
        recyclerView.setLayoutParams(params);
        // Remembered so that later layout passes with the same frame return early instead of
        // setting the layout params again, which would request yet another layout.
        windowCurrentVisibleBottom = visibleFrame.bottom;
    }

    @Override
    public boolean onQueryTextChange(String s) {

        // Before the list is loaded there is nothing to filter, but the query is still reported as
        // handled.
        if (null == list)
            return true;

        updateAdapter(s);

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting does nothing extra because filtering already ran on each change.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.com_act_choose_country_toolbar, menu);

        MenuItem item = menu.findItem(R.id.com_act_choose_country_toolbar_search);
        SearchView searchView = (SearchView) item.getActionView();
        ImageView searchIcon = searchView.findViewById(R.id.search_button);
        // Disable long click on the search icon.
        searchIcon.setLongClickable(false);
        searchIcon.setOnLongClickListener(v -> {
            return true;
        });
        searchIcon.setImageResource(R.drawable.ic_search_black_24dp);

        SearchView.SearchAutoComplete autoComplete = searchView.findViewById(R.id.search_src_text);
        try {
            // Sets TextView's private cursor drawable field by reflection to recolour the search
            // cursor; any exception is caught and printed, and the default cursor stays.
            Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
            field.setAccessible(true);
            field.set(autoComplete, R.drawable.cursor_color);

        } catch (Exception e) {
            e.printStackTrace();
        }



        searchView.setOnSearchClickListener(v -> Log.i("ChooseCountry", "click search."));

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                Log.i("ChooseCountry", "click close");
                return false;
            }
        });

        searchView.setOnQueryTextListener(this);

        // Returning true keeps the inflated menu shown.
        return true;
    }

    private void initRecyclerView() {
        adapter = new ChooseCountryAdapter(getApplicationContext());
        recyclerView = findViewById(R.id.com_act_choose_country_rv_countries);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        recyclerView.addItemDecoration(new XItemDecoration(this));
        recyclerView.setAdapter(adapter);
        adapter.setClickListener(this);

        list = AppManager.getInstance().getCountryInfoList();

        // The picker sorts its own copy by name; the list AppManager shares keeps its order.
        if (null != list) {
            list = new ArrayList<>(list);
            Collections.sort(list, new CountryComparator());
        }

        // An empty key shows the full sorted list, the same list updateAdapter emits for an empty
        // query.
        adapter.upDataList(list, "");

    }

    private void updateAdapter(String key) {
        // Cancelling the earlier query stops a slow filter for an old key from overwriting results
        // for a newer one.
        if (null != subscription && !subscription.isUnsubscribed()) subscription.unsubscribe();

        // The OnSubscribe runs on the IO scheduler and the adapter update runs on the main thread;
        // each query emits exactly one list.
        subscription = Observable.create(new Observable.OnSubscribe<List<CountryInfo>>() {
            @Override
            public void call(Subscriber<? super List<CountryInfo>> subscriber) {
                if (TextUtils.isEmpty(key))
                    subscriber.onNext(list);
                else {
                    String phoneNumber = key;
                    // Only the code match drops the one leading plus; the name match still uses
                    // the raw key. For example, "+44" matches codes containing "44", while "uni"
                    // matches names containing "uni" in any case.
                    if (phoneNumber.startsWith("+"))
                        phoneNumber = phoneNumber.replaceFirst("\\+", "");

                    String finalPhoneNumber = phoneNumber;
                    subscriber.onNext(Stream.of(list).filter(countryInfo -> {
                        boolean isNameMatched = countryInfo.getCountryName().toLowerCase().contains(key.toLowerCase());

                        boolean isCodeMatched = countryInfo.getCountryCode().contains(finalPhoneNumber);

                        return isNameMatched || isCodeMatched;
                    }).collect(Collectors.toList()));
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    // This lambda's list is the filtered result and shadows the field; the key is
                    // passed along with it.
                    adapter.upDataList(list, key);
                });
    }
}
