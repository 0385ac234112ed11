/*
 * Shows the signed-in user's transaction records for a chosen date range and transaction type. On
 * creation it fills the date fields with a 30-day window ending today, wires two date pickers that
 * check each pick against the other field and a fixed limit, and fires a first query. Each query
 * reads the date fields and the spinner, signs the parameters and subscribes to a remote call
 * whose result replaces the adapter's list. The inner adapter lays that list out as a header row,
 * one row per transaction, and a trailing row that shows an empty state only when the list is
 * empty. A progress dialog and a disabled confirm button cover the time between request and
 * response.
 */
package com.solredex.phone.me;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solredex.phone.AppManager;
import com.solredex.phone.R;
import com.solredex.phone.activities.LinphoneGenericActivity;
import com.solredex.phone.model.Transaction;
import com.solredex.phone.model.user.UserInfo;
import com.solredex.phone.rest.HttpHandler;
import com.solredex.phone.rest.HttpTransformer;
import com.solredex.phone.utils.CrashHandler;
import com.solredex.phone.utils.DateUtils;
import com.solredex.phone.utils.MD5Utils;
import com.solredex.phone.utils.NetUtils;
import com.solredex.phone.view.widgets.XDividerItemDecoration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rx.Subscriber;
import rx.Subscription;

public class DealStatementActivity extends LinphoneGenericActivity {

    private Button btnRequest;
    private Spinner typeSpinner;

    private DealStatementAdapter mDealStatementAdapter;
    private Context mContext = null;
    private Dialog mProgressDlg;
    private ImageView mProgressImage;
    private UserInfo userInfo = null;
    private TextView mDateStart;
    private TextView mDateEnd;
    private DatePickerDialog mDateStartDlg;
    private DatePickerDialog mDateEndDlg;

    /**
     * Holds the latest query call; it is replaced on every request and unsubscribed before a new
     * one starts and in onDestroy, so an older call stops delivering into the list.
     */
    private Subscription subscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.me_act_deal_statement);

        // The application context is used for toasts and the spinner adapter, while the dialogs
        // are built with the activity itself.
        mContext = getApplicationContext();
        AppManager appManager = AppManager.getInstance();
        userInfo = appManager.getUserInfo();

        Toolbar mToolbar = findViewById(R.id.me_act_deal_statement_toolbar);
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationOnClickListener(v -> finish());


        // 查询条件
        String todayString = getCalendarDayBeforeToday(0);
        // Today's date is split into year, month and day only to seed both pickers; each click
        // handler below resets the picker with updateDate before showing it.
        String[] dateStrs = todayString.split("-");
        String year = dateStrs[0];
        String month = dateStrs[1];
        String day = dateStrs[2];
        int mYear = Integer.parseInt(year);
        int mMonth = Integer.parseInt(month);
        int mDay = Integer.parseInt(day);

        mDateStartDlg = new DatePickerDialog(this, (view, pickedYear, pickedMonth, dayOfMonth) -> {
            // DatePickerDialog reports months zero-based, so the month is shifted to 1–12 before
            // padding; e.g. index 2 becomes 3 and is padded to "03".
            pickedMonth++;
            String monthString;
            String dayString;
            if(pickedMonth > 9) {
                monthString = String.valueOf(pickedMonth);
            } else {
                monthString = String.format("0%d", pickedMonth);
            }
            if(dayOfMonth > 9) {
                dayString = String.valueOf(dayOfMonth);
            } else {
                dayString = String.format("0%d", dayOfMonth);
            }
            String inputString = String.format("%d-%s-%s", pickedYear, monthString, dayString);

            // Removing the dashes turns the zero-padded yyyy-MM-dd text into an int in yyyyMMdd
            // form, whose numeric order matches calendar order; the padding above is what keeps
            // that true.
            int startDateInt = Integer.parseInt(inputString.replace("-", ""));
            int endDateInt = Integer.parseInt(mDateEnd.getText().toString().replace("-", ""));

            // The earliest allowed start is 180 days before now: 3600 * 1000 * 24 * 180 =
            // 15,552,000,000 ms, which only fits because the 3600L literal makes the product a
            // long.
            String beforeTimeString = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - 3600L * 1000 * 24 * 180));
            int beforeTimeInt = Integer.parseInt(beforeTimeString);
            // A rejected pick only shows a toast and leaves the field unchanged; the checks run in
            // order, so a date both too old and after the end date reports only the first.
            if(startDateInt < beforeTimeInt) {
                Toast.makeText(mContext, R.string.me_act_deal_statement_illegal_start_date, Toast.LENGTH_SHORT).show();
            }else if(startDateInt > endDateInt) {
                Toast.makeText(mContext, R.string.me_act_deal_statement_invalid_start_date, Toast.LENGTH_SHORT).show();
            }else {
                mDateStart.setText(inputString);
            }
        }, mYear, mMonth, mDay);

        // Same formatting as the start picker; here the limits are today and the current start
        // date.
        mDateEndDlg = new DatePickerDialog(this, (view, pickedYear, pickedMonth, dayOfMonth) -> {
            pickedMonth++;
            String monthString;
            String dayString;
            if(pickedMonth > 9) {
                monthString = String.valueOf(pickedMonth);
            } else {
                monthString = String.format("0%d", pickedMonth);
            }
            if(dayOfMonth > 9) {
                dayString = String.valueOf(dayOfMonth);
            } else {
                dayString = String.format("0%d", dayOfMonth);
            }
            String inputString = String.format("%d-%s-%s", pickedYear, monthString, dayString);

            int startDateInt = Integer.parseInt(mDateStart.getText().toString().replace("-", ""));
            int endDateInt = Integer.parseInt(inputString.replace("-", ""));

            String todayTimeString = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis()));
            int todayTimeInt = Integer.parseInt(todayTimeString);
            // An end after today is refused first, then an end before the start; otherwise the
            // field is updated.
            if(endDateInt > todayTimeInt) {
                Toast.makeText(mContext, R.string.me_act_deal_statement_illegal_end_date, Toast.LENGTH_SHORT).show();
            }else if(endDateInt < startDateInt) {
                Toast.makeText(mContext, R.string.me_act_deal_statement_invalid_end_date, Toast.LENGTH_SHORT).show();
            }else {
                mDateEnd.setText(inputString);
            }
        }, mYear, mMonth, mDay);

        // Start defaults to 30 days ago and end to today, a window that satisfies both picker
        // rules for the first query.
        mDateStart = findViewById(R.id.me_act_deal_statement_date_start_txt);
        mDateStart.setText(getCalendarDayBeforeToday(30));
        mDateStart.setOnClickListener(v -> {
            if(mDateStartDlg != null) {
                // The picker opens on the field's current date; the text month is 1-based, so 1 is
                // subtracted for the picker's zero-based month.
                String[] args = mDateStart.getText().toString().split("-");
                mDateStartDlg.updateDate(Integer.parseInt(args[0]),Integer.parseInt(args[1]) - 1, Integer.parseInt(args[2]));
                mDateStartDlg.show();
            }
        });
        mDateEnd = findViewById(R.id.me_act_deal_statement_date_end_txt);
        mDateEnd.setText(getCalendarDayBeforeToday(0));
        mDateEnd.setOnClickListener(v -> {
            if(mDateEndDlg != null) {
                String[] args = mDateEnd.getText().toString().split("-");
                mDateEndDlg.updateDate(Integer.parseInt(args[0]),Integer.parseInt(args[1]) - 1, Integer.parseInt(args[2]));
                mDateEndDlg.show();
            }
        });

        // 交易类型
        String[] type = getResources().getStringArray(R.array.deal_type);
        // The selected position is sent as the type code in the query, and bound rows use each
        // transaction's type as an index into this same array, so reordering it changes both the
        // code sent and the labels shown.
        typeSpinner = findViewById(R.id.me_act_deal_statement_type_spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, type);
        typeSpinner.setAdapter(adapter);
        // The last entry is selected by default.
        typeSpinner.setSelection(type.length-1);
        // 确认按钮
        btnRequest = findViewById(R.id.me_act_deal_statement_btn_confirm);
        btnRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestDealStatement();
            }
        });


        // 消费明细
        RecyclerView mRecyclerView = findViewById(R.id.me_act_deal_statement_rv);
        mRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        XDividerItemDecoration itemDecoration = new XDividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        Drawable shape = getResources().getDrawable(R.drawable.shape_line_vertical_dd_1px, mContext.getTheme());
        itemDecoration.setDrawable(shape);
        mRecyclerView.addItemDecoration(itemDecoration);

        // The adapter starts with an empty list, so before the first response it shows the header
        // and the empty-state row.
        mDealStatementAdapter = new DealStatementAdapter(null);
        mRecyclerView.setAdapter(mDealStatementAdapter);

        // 请求数据
        requestDealStatement();
    }

    /**
     * Returns the date `duration` days before now as yyyy-MM-dd; because duration is a long the
     * product stays in long arithmetic, e.g. 30 days is 2,592,000,000 ms, more than an int holds,
     * and 0 gives today.
     */
    private String getCalendarDayBeforeToday(long duration) {   //返回为String类型的date
        String DAY_FORMAT = "yyyy-MM-dd";
        SimpleDateFormat df = new SimpleDateFormat(DAY_FORMAT);
        Date date = new Date(System.currentTimeMillis() - (duration * 1000 * 3600 * 24));
        return df.format(date);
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
    }

    @Override
    protected void onDestroy() {
        // The query stopped below can no longer dismiss its progress dialog.
        if(mProgressDlg != null && mProgressDlg.isShowing()) {
            mProgressDlg.dismiss();
        }
        super.onDestroy();
        // The picker references are dropped and the query is unsubscribed, so its callbacks stop
        // touching this activity's views.
        if(mDateEndDlg != null) {
            mDateEndDlg = null;
        }
        if(mDateStartDlg != null) {
            mDateStartDlg = null;
        }
        if(subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
            subscription = null;
        }
    }

    private void requestDealStatement() {
        // With no network the method returns before disabling the button or showing progress, so
        // the screen stays usable; the failure is also reported through CrashHandler.
        if(!NetUtils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(mContext, getString(R.string.com_toast_no_network), Toast.LENGTH_SHORT).show();
            CrashHandler.getInstance().uploadExceptionMessage("No internet network");
            return;
        }

        // The button stays disabled until onError or onNext turns it back on; onCompleted does
        // nothing.
        btnRequest.setEnabled(false);
        showProgressDialog();

        // Cancels any query still running so only the latest one can update the list.
        if(subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }

        long startTimeLong = DateUtils.getDateMillis(mDateStart.getText().toString(), "yyyy-MM-dd");
        // One day (86,400,000 ms) is added to the end date, so, with the date parsed to the start
        // of that day, transactions on the end day itself fall inside the range.
        long endTimeLong = DateUtils.getDateMillis(mDateEnd.getText().toString(), "yyyy-MM-dd") + 1000*3600L*24;

        String mobileString = userInfo.getMobile();
        int type = typeSpinner.getSelectedItemPosition();
        String appIdString = "YOUR_APP_ID";
        // The sign covers end time, mobile, start time and type in this order, the same values
        // passed to the query below.
        String sign = MD5Utils.getSign(String.valueOf(endTimeLong), mobileString, String.valueOf(startTimeLong), String.valueOf(type));

        // The returned Subscription is kept so the next request or onDestroy can cancel this call.
        subscription = HttpHandler.getInstance().getRequest().queryTransactionRecord(appIdString, endTimeLong, mobileString, type, startTimeLong, sign)
                .compose(new HttpTransformer<>())
                .subscribe(new Subscriber<List<Transaction>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Cancel loading dialog
                        if(mProgressDlg != null && mProgressDlg.isShowing()) {
                            mProgressDlg.dismiss();
                        }
                        btnRequest.setEnabled(true);

                        // On failure the list is emptied, so the empty-state row shows instead of
                        // stale results.
                        mDealStatementAdapter.setTransactions(null);
                        mDealStatementAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onNext(List<Transaction> transactions) {
                        // Cancel loading dialog
                        if(mProgressDlg != null && mProgressDlg.isShowing()) {
                            mProgressDlg.dismiss();
                        }
                        btnRequest.setEnabled(true);

                        mDealStatementAdapter.setTransactions(transactions);
                        mDealStatementAdapter.notifyDataSetChanged();
                    }
                });
    }

    private void showProgressDialog() {
        // The dialog and its image view are built once on first use and reused for later requests.
        if(mProgressDlg == null) {
            mProgressDlg = new Dialog(this, R.style.progress_dialog);
            LayoutInflater mLayoutInflater = LayoutInflater.from(this);
            View mView = mLayoutInflater.inflate(R.layout.com_dlg_progress, null);
            mProgressImage = mView.findViewById(R.id.com_dlg_progress_iv);

            mProgressDlg.setCanceledOnTouchOutside(false);
            mProgressDlg.setContentView(mView);

        }

        // Not cancelable by back or by an outside touch, so only a response callback or onDestroy
        // closes it.
        mProgressDlg.setCancelable(false);
        // The animation is restarted on every show; the cast throws ClassCastException if the
        // layout's image is not an AnimatedVectorDrawable.
        Drawable drawable = mProgressImage.getDrawable();
        ((AnimatedVectorDrawable) drawable).start();
        mProgressDlg.show();
    }

    class DealStatementAdapter extends RecyclerView.Adapter<DealStatementAdapter.DealStatementViewHolder> {
        /**
         * Non-null after construction and always a private copy, never the caller's list.
         */
        private List<Transaction> mTransactions;
        private static final int TYPE_HEAD = 0;
        private static final int TYPE_ITEM = 1;
        private static final int TYPE_NONE = 2;

        /**
         * Records which of the three row kinds it holds, so binding can branch on it; header
         * holders keep no view references.
         */
        class DealStatementViewHolder extends RecyclerView.ViewHolder {
            private int viewType;

            private TextView mItemSn;
            private TextView mItemDate;
            private TextView mItemTime;
            private TextView mItemAmount;
            private TextView mItemType;

            private ImageView mNoneImage;
            private TextView mNoneDescription;

            public DealStatementViewHolder(View itemView, int type) {
                super(itemView);
                if(type == TYPE_HEAD) {
                    viewType = TYPE_HEAD;
                } else if(type == TYPE_ITEM) {
                    mItemSn = itemView.findViewById(R.id.me_act_deal_statement_item_sn);
                    mItemDate = itemView.findViewById(R.id.me_act_deal_statement_item_date);
                    mItemTime = itemView.findViewById(R.id.me_act_deal_statement_item_time);
                    mItemAmount = itemView.findViewById(R.id.me_act_deal_statement_item_amount);
                    mItemType = itemView.findViewById(R.id.me_act_deal_statement_item_type);
                    viewType = TYPE_ITEM;
                } else if(type == TYPE_NONE) {
                    mNoneImage = itemView.findViewById(R.id.me_act_deal_statement_none_iv);
                    mNoneDescription = itemView.findViewById(R.id.me_act_deal_statement_none_description);
                    viewType = TYPE_NONE;
                }
            }
        }

        /**
         * Null or empty input gives an empty list; otherwise the elements are copied, so later
         * changes to the caller's list don't alter the rows.
         */
        public DealStatementAdapter(List<Transaction> transactions) {
            if(transactions == null || transactions.size() == 0) {
                mTransactions = new ArrayList<>();
            } else {
                mTransactions = new ArrayList<>(transactions);
            }
        }

        /**
         * Replaces the list with a fresh copy, or an empty list for null or empty input; the
         * caller must notify the adapter afterwards, as both response callbacks do.
         */
        public void setTransactions(List<Transaction> transactions) {
            if(transactions == null || transactions.size() == 0) {
                mTransactions.clear();
                mTransactions = null;
                mTransactions = new ArrayList<>();
            } else {
                mTransactions.clear();
                mTransactions = null;
                mTransactions = new ArrayList<>(transactions);
            }

        }

        @Override
        public DealStatementViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            DealStatementViewHolder mStatementViewHolder = null;

            if(viewType == TYPE_ITEM) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.me_act_deal_statement_item, viewGroup, false);
                mStatementViewHolder = new DealStatementViewHolder(view, viewType);
            } else if(viewType == TYPE_HEAD) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.me_act_deal_statement_head, viewGroup, false);
                mStatementViewHolder = new DealStatementViewHolder(view, viewType);
            } else if(viewType == TYPE_NONE) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.me_act_deal_statement_none, viewGroup, false);
                mStatementViewHolder = new DealStatementViewHolder(view, viewType);
            }

            return mStatementViewHolder;
        }

        @Override
        public void onBindViewHolder(DealStatementViewHolder holder, int position) {
            if(holder.viewType == TYPE_ITEM) {
                // Rows are offset by the header: position 1 shows element 0, and the serial number
                // shown is the position itself, so serials start at 1.
                Transaction transaction = mTransactions.get(position - 1);

                holder.mItemSn.setText(String.valueOf(position));
                // The formatted time is split at spaces; the first part is shown as the date and
                // the second as the time.
                String[] dateStrings = DateUtils.getLocalTime(transaction.getTime()).split(" ");
                holder.mItemDate.setText(dateStrings[0]);
                holder.mItemTime.setText(dateStrings[1]);
                holder.mItemAmount.setText(String.format("$ %s", transaction.getAmountStr()));
                String[] type = getResources().getStringArray(R.array.deal_type);
                // The transaction's type is used directly as an index into the deal_type array.
                holder.mItemType.setText(type[transaction.getType()]);
            } else if(holder.viewType == TYPE_NONE) {
                // The trailing row is always present; its image and text appear only when there
                // are no transactions and are set to GONE otherwise.
                if(mTransactions.size() == 0) {
                    holder.mNoneImage.setVisibility(View.VISIBLE);
                    holder.mNoneDescription.setVisibility(View.VISIBLE);
                }else {
                    holder.mNoneImage.setVisibility(View.GONE);
                    holder.mNoneDescription.setVisibility(View.GONE);
                }
            }

        }

        @Override
        public int getItemCount() {
            // This null branch is defensive: setTransactions and the constructor never leave the
            // list null.
            if(mTransactions != null) {
                // Header plus trailing row add two; e.g. 3 transactions give 5 rows.
                return mTransactions.size() + 2;
            }

            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // With 3 transactions, position 0 is the header, 1–3 are items and 4 is the trailing
            // row; with none, 0 is the header and 1 the trailing row.
            if(position == 0) {
                return TYPE_HEAD;
            } else if(position > 0 && position < mTransactions.size() + 1) {
                return TYPE_ITEM;
            } else {
                // 没有交易明细
                return TYPE_NONE;
            }
        }
    }
}
