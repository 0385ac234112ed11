/*
 * Shows the signed-in user's call statements for the current month and the two before it, one
 * pager tab per month, each tab holding its own CallStatementFragment. Data is fetched on demand:
 * onStart asks for month 0, and selecting a tab asks for that tab's month, both through
 * requestCallStatements. That method checks the network and the per-month flag, cancels any
 * request still running, shows the progress dialog and subscribes to the server query. The
 * response dismisses the dialog and hands a copy of the list to the matching fragment. Only one
 * request is held at a time, in the shared subscription field, which onDestroy cancels.
 */
package com.solredex.phone.me;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.solredex.phone.AppManager;
import com.solredex.phone.R;
import com.solredex.phone.activities.LinphoneGenericActivity;
import com.solredex.phone.model.CallStatement;
import com.solredex.phone.model.user.UserInfo;
import com.solredex.phone.rest.HttpHandler;
import com.solredex.phone.rest.HttpResponse;
import com.solredex.phone.rest.HttpTransformer;
import com.solredex.phone.utils.CrashHandler;
import com.solredex.phone.utils.MD5Utils;
import com.solredex.phone.utils.NetUtils;
import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import rx.Subscriber;
import rx.Subscription;

/**
 * 我页面中的通话结单子页面
 */
public class CallStatementActivity extends LinphoneGenericActivity {

    /**
     * Built on first use by showProgressDialog and reused for every request; dismissed by either
     * response callback or by onDestroy.
     */
    private Dialog mProgressDlg;
    /**
     * Image inside the progress dialog whose animated vector drawable is restarted each time the
     * dialog is shown.
     */
    private ImageView mProgressImage;

    /**
     * Page for offset 0, the current month; fragment1 and fragment2 hold offsets 1 and 2. The
     * response callbacks write to these directly, so each fragment's index must match the month
     * argument of the request.
     */
    private CallStatementFragment fragment0;
    private CallStatementFragment fragment1;
    private CallStatementFragment fragment2;

    /**
     * Read once in onCreate; its mobile number is sent with every request and signed together with
     * the month offset.
     */
    private UserInfo userInfo;

    /**
     * The one request in flight, if any. A new request unsubscribes the old one first, so
     * switching tabs mid-load drops the earlier month's answer and leaves that month unmarked.
     */
    private Subscription subscription;

    /**
     * <code>hasRequestedMonth0</code>用于标记本月数据是否已经从服务器请求过，如果请求过，则显示本地数据
     * <p>
     * <code>hasRequestedMonth1</code>用于标记上一个月数据是否已经从服务器请求过，如果请求过，则显示本地数据
     * <p>
     * <code>hasRequestedMonth2</code>用于标记上上一个月数据是否已经从服务器请求过，如果请求过，则显示本地数据
     */
    private boolean hasRequestedMonth0 = false;
    /**
     * Each flag is set only when a response arrives for its month. It is never cleared, so each
     * month is fetched once per activity instance; a failed month is asked again when its tab is
     * next selected.
     */
    private boolean hasRequestedMonth1 = false;
    private boolean hasRequestedMonth2 = false;

    /**
     * Last list each month received, or an empty list after an error, stored as a fresh copy of
     * the response.
     */
    private List<CallStatement> callStatementForMonth0;
    private List<CallStatement> callStatementForMonth1;
    private List<CallStatement> callStatementForMonth2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_act_call_statement);

        userInfo = AppManager.getInstance().getUserInfo();

        Toolbar toolbar = findViewById(R.id.me_act_call_statement_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener((view -> finish()));

        TabLayout tabLayout = findViewById(R.id.me_act_call_statement_tablayout);
        ViewPager viewPager = findViewById(R.id.me_act_call_statement_viewpager);
        // Only the visible page is resumed. Pages are added in month-offset order, so tab index i
        // shows offset i.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

        fragment0 = new CallStatementFragment();
        fragment1 = new CallStatementFragment();
        fragment2 = new CallStatementFragment();

        // Tab titles are the yyyy-MM strings from getMonth; onTabSelected later identifies a tab
        // by comparing its title with these strings again.
        adapter.addFragment(fragment0, getMonth(0));
        adapter.addFragment(fragment1, getMonth(1));
        adapter.addFragment(fragment2, getMonth(2));
        viewPager.setAdapter(adapter);

        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Maps the tab back to a month offset by its title. The flag is read here and
                // passed by value, so requestCallStatements sees its state at selection time.
                if ( getMonth(0).contentEquals(tab.getText())) {
                    Log.i("call statement","click tab: 1st month");
                    requestCallStatements(0, hasRequestedMonth0);
                } else if (getMonth(1).contentEquals(tab.getText())) {
                    Log.i("call statement","click tab: 2nd month");
                    requestCallStatements(1, hasRequestedMonth1);
                } else if (getMonth(2).contentEquals(tab.getText())) {
                    Log.i("call statement","click tab: 3rd month");
                    requestCallStatements(2, hasRequestedMonth2);
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The tab listener is added after setup, so the first tab, selected from the start, is
        // never reported to it; this call loads it instead. It runs on every start, but once month
        // 0 has loaded the flag makes it a no-op apart from the network check.
        requestCallStatements(0, hasRequestedMonth0);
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
        if (subscription != null && !subscription.isUnsubscribed()) subscription.unsubscribe();
        // A dialog still showing when the activity goes away would leak its window, so it is
        // dismissed before super.onDestroy.
        if (mProgressDlg != null && mProgressDlg.isShowing()) mProgressDlg.dismiss();

        super.onDestroy();
        this.subscription = null;
    }

    /**
     * Returns the yyyy-MM label for the month the given number of months before now. Calendar.add
     * rolls the year over, so offset 2 taken in January gives November of the previous year. Used
     * both to title the tabs and to recognise them.
     */
    private String getMonth(int month) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
        Calendar calendar = Calendar.getInstance();
        Date curDate = new Date();
        calendar.setTime(curDate);
        calendar.add(Calendar.MONTH, -month);

        return sdf.format(calendar.getTime());
    }

    private void requestCallStatements(final int month, final boolean hasRequestedMonth) {
        // The network check runs before the flag check, so with no network the toast and the
        // report appear even for a month already loaded.
        if (!NetUtils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(CallStatementActivity.this, getString(R.string.com_toast_no_network), Toast.LENGTH_SHORT).show();
            // 网络不可用时单独上报
            CrashHandler.getInstance().uploadExceptionMessage("No internet network");
            return;
        }

        // An already-loaded month keeps the list its fragment holds: no dialog and no new request.
        if (hasRequestedMonth == true) {
            return;
        }

        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }

        showProgressDialog();

        final String mobile = userInfo.getMobile();
        // The signature covers the mobile number and the month offset, the same two values sent in
        // the query.
        String sign = MD5Utils.getSign(mobile, String.valueOf(month));
        // The query takes the month as an offset of 0, 1 or 2 from the current month, matching the
        // tab order, not as a calendar month.
        subscription = HttpHandler.getInstance().getRequest()
                .queryCallStatementByMonth("YOUR_APP_ID", mobile, month, sign)
                .compose(new HttpTransformer<>())
                .subscribe(new Subscriber<List<CallStatement>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (mProgressDlg != null && mProgressDlg.isShowing()) {
                            mProgressDlg.dismiss();
                        }
                        // Shows the description carried by the error before the month's table is
                        // emptied.
                        Toast.makeText(CallStatementActivity.this, ((HttpResponse) e).getRespDesc(), Toast.LENGTH_SHORT).show();
                        // An error shows an empty list but leaves the month unmarked, so it is
                        // asked again when its tab is next selected.
                        if (month == 0) {
                            callStatementForMonth0 = new ArrayList<>();
                            fragment0.setCallStatementList(callStatementForMonth0);
                        } else if (month == 1) {
                            callStatementForMonth1 = new ArrayList<>();
                            fragment1.setCallStatementList(callStatementForMonth1);
                        } else if (month == 2) {
                            callStatementForMonth2 = new ArrayList<>();
                            fragment2.setCallStatementList(callStatementForMonth2);
                        }
                    }

                    @Override
                    public void onNext(List<CallStatement> callStatements) {
                        if (mProgressDlg != null && mProgressDlg.isShowing()) {
                            mProgressDlg.dismiss();
                        }
                        if (month == 0) {
                            // Setting the flag only here means a month counts as loaded once any
                            // answer has arrived, even an empty list.
                            hasRequestedMonth0 = true;
                            callStatementForMonth0 = new ArrayList<>(callStatements);
                            fragment0.setCallStatementList(callStatementForMonth0);
                        } else if (month == 1) {
                            hasRequestedMonth1 = true;
                            callStatementForMonth1 = new ArrayList<>(callStatements);
                            fragment1.setCallStatementList(callStatementForMonth1);
                        } else if (month == 2) {
                            hasRequestedMonth2 = true;
                            callStatementForMonth2 = new ArrayList<>(callStatements);
                            fragment2.setCallStatementList(callStatementForMonth2);
                        }
                    }
                });

    }

    private void showProgressDialog() {
        if (mProgressDlg == null) {
            // Built on first use only; later calls reuse the same dialog and image.
            mProgressDlg = new Dialog(CallStatementActivity.this, R.style.progress_dialog);
            @SuppressLint("InflateParams")
            View v = LayoutInflater.from(CallStatementActivity.this).inflate(R.layout.com_dlg_progress, null);
            mProgressImage = v.findViewById(R.id.com_dlg_progress_iv);
            mProgressDlg.setCanceledOnTouchOutside(false);
            mProgressDlg.setContentView(v);
        }
        // Back and outside touches cannot close it, so it stays up until a response arrives or the
        // activity is destroyed.
        mProgressDlg.setCancelable(false);

        // The same drawable is reused across shows, so its animation is started again each time.
        AnimatedVectorDrawable drawable = (AnimatedVectorDrawable) mProgressImage.getDrawable();
        drawable.start();
        mProgressDlg.show();
    }

}
