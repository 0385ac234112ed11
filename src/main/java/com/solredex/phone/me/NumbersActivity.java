/*
 * Shows the user's own phone numbers and the numbers for sale in one chosen country, and lets the
 * user buy a new number, renew an owned one, or go to top-up when the balance is too low. onCreate
 * works out the starting country from the saved default call country, falling back to the country
 * of the user's mobile number, then builds both lists and starts the sale-list request. Picking
 * another country through ChooseCountryActivity comes back through onActivityResult, which reloads
 * the sale list. A buy or renew tap opens a payment dialog that either opens TopupActivity or
 * calls purchaseDID, whose success updates the cached user info, saves it and refreshes the owned
 * list. Both requests share one subscription slot and one progress dialog.
 */
package com.solredex.phone.me;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solredex.phone.AppManager;
import com.solredex.phone.LinphoneContext;
import com.solredex.phone.R;
import com.solredex.phone.activities.ChooseCountryActivity;
import com.solredex.phone.activities.LinphoneGenericActivity;
import com.solredex.phone.model.CountryInfo;
import com.solredex.phone.model.DIDForSale;
import com.solredex.phone.model.user.UserDID;
import com.solredex.phone.model.user.UserInfo;
import com.solredex.phone.model.user.UserUpdate;
import com.solredex.phone.rest.HttpHandler;
import com.solredex.phone.rest.HttpResponse;
import com.solredex.phone.rest.HttpTransformer;
import com.solredex.phone.topup.TopupActivity;
import com.solredex.phone.utils.CrashHandler;
import com.solredex.phone.utils.DateUtils;
import com.solredex.phone.utils.MD5Utils;
import com.solredex.phone.utils.NetUtils;
import com.solredex.phone.utils.PhoneUtils;
import com.solredex.phone.utils.SharedPreferencesUtils;
import com.solredex.phone.view.widgets.XDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;
import rx.Subscription;

public class NumbersActivity extends LinphoneGenericActivity {
    /**
     * Request code passed when ChooseCountryActivity is started; onActivityResult ignores any
     * result that does not carry this code.
     */
    private static final int REQUEST_COUNTRY_CODE = 10000;

    private Context mContext;

    /**
     * One slot for whichever request is running. requestSellDID and purchaseDID each cancel the
     * request still held here before storing their own, so starting a purchase drops a sale-list
     * load that has not finished, and the other way round.
     */
    private Subscription subscription;
    /**
     * Read once in onCreate. Purchase and renew results change this object in place, and it is
     * then saved back through AppManager.
     */
    private UserInfo mUserInfo;
    /**
     * ISO of the country whose sale list was last requested; onActivityResult compares a new pick
     * against it, ignoring case, so picking the same country again sends no request.
     */
    private String mCurrentCountryIso;

    /**
     * Adapter for the owned numbers; it is set on its RecyclerView in onCreate, so it is never
     * null after that.
     */
    private PurchasedAdapter mPurchasedAdapter;
    /**
     * Sale-list RecyclerView; it gets no adapter until the first sale-list request ends, with or
     * without data.
     */
    private RecyclerView mSellRV;
    /**
     * Created lazily by the first sale-list callback; later callbacks only swap its data.
     */
    private SellAdapter sellAdapter;
    private TextView mCountry;
    /**
     * Built on the first showProgressDialog call and reused afterwards; the request callbacks and
     * onDestroy dismiss it.
     */
    private Dialog mProgressDlg;
    private ImageView mProgressImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_act_number_main);

        // Application context, used for preferences, the network check and the country-picker
        // intent.
        mContext = getApplicationContext();
        String userDefaultCallISOCountry = SharedPreferencesUtils.getDefaultCallCountry(mContext);
        mUserInfo = AppManager.getInstance().getUserInfo();

        Toolbar toolbar = findViewById(R.id.me_act_number_main_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        // country
        CountryInfo countryInfo = getCountryInfoFromIso(userDefaultCallISOCountry);
        if (countryInfo == null) {
            // A saved country not in the list: the country of the user's own number, as the
            // payment screen takes it.
            userDefaultCallISOCountry = PhoneUtils.parsePhoneNumber(mUserInfo.getMobile(),
                    AppManager.getInstance().getCountryInfoList()).get("country_iso");
            countryInfo = getCountryInfoFromIso(userDefaultCallISOCountry);
        }
        // From here on countryInfo is the resolved country, either the saved one or the one found
        // from the mobile number.
        final String countryCode = countryInfo.getCountryCode();
        mCountry = findViewById(R.id.me_act_number_main_select_country);
        String countryName = countryInfo.getCountryName();
        mCountry.setText(countryName); // 默认拨号国家
        // The picker result comes back to onActivityResult under REQUEST_COUNTRY_CODE.
        mCountry.setOnClickListener(v -> startActivityForResult(new Intent(mContext, ChooseCountryActivity.class), REQUEST_COUNTRY_CODE));

        //purchased recycler view
        RecyclerView purchasedRV = findViewById(R.id.me_act_number_main_rv_purchased);
        purchasedRV.setHasFixedSize(true);
        LinearLayoutManager purchasedLayoutManager = new LinearLayoutManager(this);
        purchasedRV.setLayoutManager(purchasedLayoutManager);
        //分割线
        XDividerItemDecoration purchasedDivider = new XDividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        Drawable purchasedDividerDrawable = getResources().getDrawable(R.drawable.shape_line_vertical_dd_1px, getTheme());
        purchasedDivider.setDrawable(purchasedDividerDrawable);
        purchasedRV.addItemDecoration(purchasedDivider);
        // The owned list starts from the numbers already stored in the cached user info; the
        // adapter turns a null or empty list into a fresh empty one.
        mPurchasedAdapter = new PurchasedAdapter(mUserInfo.getUserDID());
        purchasedRV.setAdapter(mPurchasedAdapter);

        //sell recycler view
        mSellRV = findViewById(R.id.me_act_number_main_rv_available);
        mSellRV.setHasFixedSize(true);
        LinearLayoutManager sellLayoutManager = new LinearLayoutManager(this);
        mSellRV.setLayoutManager(sellLayoutManager);
        //分割线
        XDividerItemDecoration sellDivider = new XDividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        Drawable sellDividerDrawable = getResources().getDrawable(R.drawable.shape_line_vertical_dd_1px, getTheme());
        sellDivider.setDrawable(sellDividerDrawable);
        mSellRV.addItemDecoration(sellDivider);

        // Recorded before the request is sent, so a later pick of the same country is skipped even
        // while this first load is still running.
        mCurrentCountryIso = userDefaultCallISOCountry;
        // If there is no network, requestSellDID returns early, sellAdapter stays null and the
        // sale list shows nothing until another country is picked.
        requestSellDID(countryCode, userDefaultCallISOCountry);
    }

    /*请求用户可购买的号码*/
    private void requestSellDID(String countryCode, String countryIso) {
        // Without a network it only shows a toast and reports the message through CrashHandler; no
        // dialog is shown and no request is sent.
        if (!NetUtils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(this, getString(R.string.com_toast_no_network), Toast
                    .LENGTH_SHORT)
                    .show();
            CrashHandler.getInstance().uploadExceptionMessage("No internet network");
            return;
        }
        showProgressDialog();

        // Cancels whatever request is held in the shared slot, including a purchase still waiting,
        // so only the newest request's callbacks run.
        if (subscription != null) {
            if (!subscription.isUnsubscribed()) subscription.unsubscribe();
        }

        final String project = "solredex";
        // The sign is computed from the same country code and ISO that go into the request.
        final String sign = MD5Utils.getSign(countryCode, countryIso);
        subscription = HttpHandler.getInstance()
                .getRequest()
                .getAvailableDidsInCountry(project, countryIso, countryCode, sign)
                .compose(new HttpTransformer<>())
                .subscribe(new Subscriber<List<DIDForSale>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The dialog is dismissed on both paths so that a failed load does not
                        // leave the screen blocked.
                        if (mProgressDlg != null && mProgressDlg.isShowing()) {
                            mProgressDlg.dismiss();
                        }

                        // An error is shown like an empty result: the adapter gets no data and its
                        // last row shows the no-number message.
                        if (sellAdapter == null) {
                            sellAdapter = new SellAdapter(null);
                            mSellRV.setAdapter(sellAdapter);
                        } else {
                            sellAdapter.setDIDsForSale(null);
                            sellAdapter.notifyDataSetChanged();

                        }
                    }

                    @Override
                    public void onNext(List<DIDForSale> didForSales) {
                        if (mProgressDlg != null && mProgressDlg.isShowing()) {
                            mProgressDlg.dismiss();
                        }
                        // The first answer creates the adapter and attaches it; later answers
                        // reuse it and redraw with notifyDataSetChanged, because setDIDsForSale
                        // alone does not refresh the view.
                        if (sellAdapter == null) {
                            sellAdapter = new SellAdapter(didForSales);
                            mSellRV.setAdapter(sellAdapter);
                        } else {
                            sellAdapter.setDIDsForSale(didForSales);
                            sellAdapter.notifyDataSetChanged();
                        }
                    }
                });

    }

    /**
     * Sends a buy or renew request for one number; operation is "new" or "renew", compared
     * ignoring case. On success the returned DID and balance are merged into mUserInfo, which is
     * saved and shown; on failure a toast names the failed operation.
     */
    private void purchaseDID(String country, String number, String operation) {
        if (!NetUtils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(this, getString(R.string.com_toast_no_network), Toast
                    .LENGTH_SHORT)
                    .show();
            CrashHandler.getInstance().uploadExceptionMessage("No internet network");
            return;
        }
        showProgressDialog();

        if (subscription != null) {
            if (!subscription.isUnsubscribed()) subscription.unsubscribe();
        }

        final String project = "solredex";
        // The user's mobile number is sent as the username, and it is also part of the sign
        // together with country, number and operation.
        final String username = mUserInfo.getMobile();
        final String sign = MD5Utils.getSign(country, number, username, operation);

        subscription = HttpHandler.getInstance()
                .getRequest()
                .purchaseDid(project, username, number, country, operation, sign)
                .compose(new HttpTransformer<>())
                .subscribe(new Subscriber<UserUpdate>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (mProgressDlg != null && mProgressDlg.isShowing()) {
                            mProgressDlg.dismiss();
                        }
                        HttpResponse response = (HttpResponse) e;
                        final String respCode = response.getRespCode();
                        response.getRespDesc();
                        // One response code has its own message resource; every other failure
                        // falls through to the message for the operation, and an operation other
                        // than "new" or "renew" gets no toast.
                        if ("00210".equals(respCode)) {
                            Toast.makeText(NumbersActivity.this, getString(R.string
                                    .resp_code_00210_desc), Toast.LENGTH_SHORT).show();

                        } else {
                            if (operation.equalsIgnoreCase("new")) {
                                Toast.makeText(NumbersActivity.this, getString(R.string
                                        .me_act_number_purchase_failure), Toast
                                        .LENGTH_SHORT)
                                        .show();
                            } else if (operation.equalsIgnoreCase("renew")) {
                                Toast.makeText(NumbersActivity.this, getString(R.string
                                        .me_act_number_renew_failure), Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                        // 当请求失败, unsubscribe()
                        if (subscription != null && !subscription.isUnsubscribed()) {
                            subscription.unsubscribe();
                        }
                    }

                    @Override
                    public void onNext(UserUpdate userUpdate) {
                        if (mProgressDlg != null && mProgressDlg.isShowing()) {
                            mProgressDlg.dismiss();
                        }
                        // if purchase a new DID, user info's DID list add the DID
                        if (operation.equalsIgnoreCase("new")) {
                            Toast.makeText(NumbersActivity.this, getString(R.string
                                    .me_act_number_purchase_success), Toast
                                    .LENGTH_SHORT)
                                    .show();
                            mUserInfo.getUserDID().add(userUpdate.getDid());
                            mPurchasedAdapter.setDIDs(mUserInfo.getUserDID());

                        } else if (operation.equalsIgnoreCase("renew")) {
                            // if renew a DID, modify the DID allocate time
                            Toast.makeText(NumbersActivity.this, getString(R.string
                                    .me_act_number_renew_success), Toast.LENGTH_SHORT)
                                    .show();
                            // For a renewal each owned entry whose number equals the returned
                            // DID's number takes its last allocated date, remaining days and
                            // renewable flag. The loop does not stop at the first match, so every
                            // entry with that number is updated.
                            List<UserDID> didList = mUserInfo.getUserDID();
                            for (UserDID did : didList) {
                                if (did.getNumber().equals(userUpdate.getDid().getNumber())) {
                                    did.setLastAllocatedDate(userUpdate.getDid()
                                            .getLastAllocatedDate());
                                    did.setRmngDay(userUpdate.getDid().getRmngDay());
                                    did.setRenewable(userUpdate.getDid().isRenewable());
                                }
                            }
                            mUserInfo.setUserDID(didList);
                            mPurchasedAdapter.setDIDs(didList);
                        }

                        // save user info for userAccount balance
                        mUserInfo.getUserAccount().setBalance(userUpdate.getBalance());
                        AppManager.getInstance().saveUserInfo(mUserInfo);

                        LinphoneContext.instance().updateUserInfo();

                        if (subscription != null && !subscription.isUnsubscribed()) {
                            subscription.unsubscribe();
                        }
                    }
                });
    }

    /**
     * Finds the country whose ISO matches, ignoring case, so "us" matches "US". It returns null
     * for a null or empty ISO, an empty country list, or no match, and returns the first match
     * when several entries share an ISO.
     */
    private CountryInfo getCountryInfoFromIso(String countryIso) {
        if (countryIso == null || countryIso.isEmpty()) {
            return null;
        }
        List<CountryInfo> countryInfos = AppManager.getInstance().getCountryInfoList();
        if (countryInfos.isEmpty()) {
            return null;
        }
        for (CountryInfo countryInfo : countryInfos) {
            String iso = countryInfo.getCountryIso();
            if (iso.equalsIgnoreCase(countryIso)) {
                return countryInfo;
            }
        }
        return null;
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
        // Stops a request still in flight so its answer cannot touch this closed screen.
        if (subscription != null && !subscription.isUnsubscribed()) subscription.unsubscribe();
        // Dismissed here as well, because a cancelled request never reaches the callbacks that
        // would close the dialog.
        if (mProgressDlg != null && mProgressDlg.isShowing()) mProgressDlg.dismiss();

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returns quietly when the picker was cancelled, answered another request, or sent no
        // extras.
        if (requestCode != REQUEST_COUNTRY_CODE || resultCode != Activity.RESULT_OK || data ==
                null || data.getExtras() == null) {
            return;
        }
        CountryInfo countryInfo = data.getExtras().getParcelable("countryInfo");
        // A country that is present but empty, by CountryInfo.isEmpty, is ignored as well.
        if (countryInfo == null || countryInfo.isEmpty()) {
            return;
        }
        if (mCurrentCountryIso.equalsIgnoreCase(countryInfo.getCountryIso())) {
            return;
        }

        final String countryCode = countryInfo.getCountryCode();
        final String countryIso = countryInfo.getCountryIso();
        final String countryName = countryInfo.getCountryName();
        mCountry.setText(countryName);
        // Updated before the request so that a second pick of this country, made while the load
        // runs, is skipped.
        mCurrentCountryIso = countryIso;

        //更新可购买列表
        if (sellAdapter != null) {
            sellAdapter.setDIDsForSale(null);
            sellAdapter.notifyDataSetChanged();
        }
        requestSellDID(countryCode, countryIso);
    }

    /**
     * Shows the modal progress dialog and starts its spinner. The view is inflated once and kept
     * in mProgressDlg and mProgressImage, so later calls only restart the animation and show it
     * again.
     */
    private void showProgressDialog() {
        if (mProgressDlg == null) {
            mProgressDlg = new Dialog(this, R.style.progress_dialog);
            View view = LayoutInflater.from(this).inflate(R.layout.com_dlg_progress, null);
            mProgressImage = view.findViewById(R.id.com_dlg_progress_iv);
            mProgressDlg.setCanceledOnTouchOutside(false);
            mProgressDlg.setContentView(view);
        }

        // Not cancelable, so the back key cannot close it; only the request callbacks or onDestroy
        // dismiss it.
        mProgressDlg.setCancelable(false);
        // start animation
        AnimatedVectorDrawable drawable = (AnimatedVectorDrawable) mProgressImage.getDrawable();
        drawable.start();
        mProgressDlg.show();
    }

    /**
     * Opens the payment dialog for renewing an owned number. It shows the price and current
     * balance, and its accept button either opens top-up or sends a "renew" request.
     */
    private void renewNumber(final UserDID did) {
        final Dialog dlg = new Dialog(this, R.style.alert_dialog);
        View view = LayoutInflater.from(this).inflate(R.layout.me_dlg_product_payment, null);
        TextView title = view.findViewById(R.id.me_dlg_product_payment_tv_title);
        String operation = getString(R.string.me_act_number_main_operatioin_renew);
        String titleText = getString(R.string.me_dlg_product_payment_title);
        title.setText(String.format(titleText, operation));

        TextView amount = view.findViewById(R.id.me_dlg_product_payment_price_txt);
        // The amount text comes from getPrice as it is, with a dollar prefix, for example "$ 3.00"
        // when getPrice returns "3.00".
        amount.setText(String.format("$ %s", did.getPrice()));

        TextView balance = view.findViewById(R.id.me_dlg_product_payment_balance_txt);
        String balanceStr = mUserInfo.getBalance(2);
        balance.setText(String.format("$ %s", balanceStr));

        Button acceptBtn = view.findViewById(R.id.me_dlg_product_payment_btn_accept);
        // Decided once when the dialog opens, from the selling price and the cached balance. With
        // a selling price of 3.00 and a balance of 2.50 this is true, the button reads as top-up
        // and tapping it opens TopupActivity instead of renewing.
        boolean needTopup = did.getSellingPrice().doubleValue() > mUserInfo.getBalance()
                .doubleValue();
        if (needTopup) {
            acceptBtn.setText(getString(R.string.me_dlg_product_payment_btn_topup));

        } else {
            acceptBtn.setText(getString(R.string.me_dlg_product_payment_btn_accetp));
        }
        acceptBtn.setOnClickListener(v -> {
            if (needTopup) {
                dlg.dismiss();
                //跳转至充值界面
                Intent intent = new Intent(NumbersActivity.this, TopupActivity.class);
                startActivity(intent);

            } else {
                dlg.dismiss();
                // The renewal is sent with the DID's own country code, not the country currently
                // selected for the sell list. purchaseDID shows the progress dialog itself, only
                // when it sends the request.
                purchaseDID(did.getCtryCode(), did.getNumber(), "renew");
            }
        });
        Button cancelBtn = view.findViewById(R.id.me_dlg_product_payment_btn_cancel);
        cancelBtn.setOnClickListener(v -> dlg.dismiss());
        dlg.setContentView(view);
        dlg.show();
    }

    /**
     * Opens the payment dialog for buying a number from the sale list; it mirrors renewNumber but
     * takes the price from getCost and sends a "new" request.
     */
    private void purchaseNumber(final DIDForSale didForSale) {
        final Dialog dlg = new Dialog(this, R.style.alert_dialog);
        View view = LayoutInflater.from(this).inflate(R.layout.me_dlg_product_payment, null);
        TextView title = view.findViewById(R.id.me_dlg_product_payment_tv_title);
        String operation = getString(R.string.me_act_number_main_operatioin_buy);
        String titleText = getString(R.string.me_dlg_product_payment_title);
        final String viewTitle = String.format(titleText, operation);
        title.setText(viewTitle);

        TextView amount = view.findViewById(R.id.me_dlg_product_payment_price_txt);
        double a = didForSale.getCost();
        // The double is formatted with %s, so a cost of 5.0 shows as "$ 5.0".
        amount.setText(String.format("$ %s", a));

        TextView balance = view.findViewById(R.id.me_dlg_product_payment_balance_txt);
        String balanceStr = mUserInfo.getBalance(2);
        balance.setText(String.format("$ %s", balanceStr));

        Button acceptBtn = view.findViewById(R.id.me_dlg_product_payment_btn_accept);
        // Strictly greater, so a balance equal to the cost is enough to buy: a cost of 5.0 with a
        // balance of 5.0 gives false and the button buys.
        boolean needTopup = a > mUserInfo.getBalance().doubleValue();
        if (needTopup) {
            acceptBtn.setText(getString(R.string.me_dlg_product_payment_btn_topup));
        } else {
            acceptBtn.setText(getString(R.string.me_dlg_product_payment_btn_accetp));
        }
        acceptBtn.setOnClickListener(v -> {
            if (needTopup) {
                dlg.dismiss();
                //跳转至充值界面
                Intent intent = new Intent(NumbersActivity.this, TopupActivity.class);
                startActivity(intent);

            } else {
                dlg.dismiss();
                // Sent with the country code of the sale item itself, taken from the DIDForSale.
                purchaseDID(didForSale.getCountryCode(), didForSale.getNumber(), "new");
            }
        });
        Button cancelBtn = view.findViewById(R.id.me_dlg_product_payment_btn_cancel);
        cancelBtn.setOnClickListener(v -> dlg.dismiss());
        dlg.setContentView(view);
        dlg.show();
    }

    /**
     * PurchasedDID 展示
     */
    class PurchasedAdapter extends RecyclerView.Adapter<PurchasedAdapter.PurchasedViewHolder> {
        /**
         * The list has three row kinds: a header at position 0, one row per number, and a last row
         * that shows the empty-state picture only when there are no numbers.
         */
        private static final int TYPE_HEAD = 0;
        private static final int TYPE_ITEM = 1;
        private static final int TYPE_NONE = 2;

        /**
         * Never null: the constructor and setDIDs both replace null or empty input with a new
         * empty list.
         */
        private List<UserDID> mDIDs;

        PurchasedAdapter(List<UserDID> dids) {
            if (dids == null || dids.size() == 0) {
                mDIDs = new ArrayList<>();
            } else {
                mDIDs = dids;
            }
        }

        /**
         * Unlike SellAdapter.setDIDsForSale, this method refreshes the view itself.
         */
        public void setDIDs(List<UserDID> dids) {
            if (dids == null || dids.size() == 0) {
                mDIDs = new ArrayList<>();
            } else {
                mDIDs = dids;
            }

            notifyDataSetChanged();
        }

        /**
         * Each holder remembers the row kind it was built for; only the views of that kind are
         * looked up, so the other fields stay null and binding must branch on viewType.
         */
        class PurchasedViewHolder extends RecyclerView.ViewHolder {
            private TextView mHeadNumber;
            private TextView mHeadExpiredDate;
            private TextView mHeadPrice;
            private TextView mHeadOperation;
            private TextView mItemNumber;
            private TextView mItemExpiredDate;
            private TextView mItemPrice;
            private TextView mItemOperation;
            private ImageView mNoneImage;
            private TextView mNoneDescription;
            private int viewType;

            PurchasedViewHolder(View itemView, int viewType) {
                super(itemView);
                if (viewType == TYPE_HEAD) {
                    mHeadNumber = itemView.findViewById(R.id.me_act_number_purchased_head_number);
                    mHeadExpiredDate = itemView.findViewById(R.id
                            .me_act_number_purchased_head_expired_date);
                    mHeadPrice = itemView.findViewById(R.id.me_act_number_purchased_head_cost);
                    mHeadOperation = itemView.findViewById(R.id
                            .me_act_number_purchased_head_operation);
                    this.viewType = TYPE_HEAD;

                } else if (viewType == TYPE_ITEM) {
                    mItemNumber = itemView.findViewById(R.id.me_act_number_purchased_item_number);
                    mItemExpiredDate = itemView.findViewById(R.id
                            .me_act_number_purchased_item_expired_date);
                    mItemPrice = itemView.findViewById(R.id.me_act_number_purchased_item_cost);
                    mItemOperation = itemView.findViewById(R.id
                            .me_act_number_purchased_item_operation);
                    this.viewType = TYPE_ITEM;

                } else if (viewType == TYPE_NONE) {
                    mNoneImage = itemView.findViewById(R.id.me_act_number_main_none_iv);
                    mNoneDescription = itemView.findViewById(R.id.me_act_number_main_none_tv);
                    this.viewType = TYPE_NONE;
                }
            }
        }

        @Override
        public PurchasedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_ITEM) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout
                        .me_act_number_main_purchased_item, parent, false);
                return new PurchasedViewHolder(v, viewType);

            } else if (viewType == TYPE_HEAD) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout
                        .me_act_number_main_purchased_head, parent, false);
                return new PurchasedViewHolder(v, viewType);

            } else {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.me_act_number_main_none, parent, false);
                return new PurchasedViewHolder(v, viewType);
            }
        }

        @Override
        public void onBindViewHolder(PurchasedViewHolder holder, int position) {
            if (holder.viewType == TYPE_ITEM) {
                // Row positions are shifted by one for the header: position 1 shows mDIDs index 0.
                final UserDID didInfo = mDIDs.get(position - 1);
                holder.mItemNumber.setText(String.format("+%s", didInfo.getNumber()));
                // The time in milliseconds from getLastAllocatedDate is shown as yyyy-MM-dd in the
                // expiry column.
                String expiredDate = DateUtils.formatMillisTime(didInfo.getLastAllocatedDate(), "yyyy-MM-dd");
                holder.mItemExpiredDate.setText(expiredDate);
                holder.mItemPrice.setText(didInfo.getPrice());
                boolean renewable = didInfo.isRenewable(); // 是否可以续费
                if (renewable) {
                    holder.mItemOperation.setText(R.string.me_act_number_main_operatioin_renew);
                    // The operation view becomes the renew button only for renewable numbers;
                    // tapping it opens the renew payment dialog for this entry.
                    holder.mItemOperation.setOnClickListener(v -> renewNumber(didInfo));

                } else {
                    holder.mItemOperation.setText(R.string.me_act_number_main_operatioin_none);
                }
            } else if (holder.viewType == TYPE_HEAD) {
                holder.mHeadNumber.setText(R.string.me_act_number_main_purchased_head_number);
                holder.mHeadExpiredDate.setText(R.string
                        .me_act_number_main_purchased_head_expired_date);
                holder.mHeadPrice.setText(R.string.me_act_number_main_purchased_head_cost);
                holder.mHeadOperation.setText(R.string.me_act_number_main_purchased_head_operation);

            } else if (holder.viewType == TYPE_NONE) {
                // The last row is always present; it shows the image and the no-purchased text
                // only when the list is empty and hides both otherwise.
                if (mDIDs.size() == 0) {
                    holder.mNoneImage.setVisibility(View.VISIBLE);
                    holder.mNoneDescription.setVisibility(View.VISIBLE);
                    holder.mNoneDescription.setText(R.string.me_act_number_main_no_purchased);

                } else {
                    holder.mNoneImage.setVisibility(View.GONE);
                    holder.mNoneDescription.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            // The header plus one row per number plus the last row: 3 numbers give 5 rows, an
            // empty list gives 2.
            return mDIDs != null ? mDIDs.size() + 2 : 2;
        }

        @Override
        public int getItemViewType(int position) {
            // With 3 numbers: position 0 is the header, positions 1 to 3 are numbers, and position
            // 4 is the last, hidden row.
            if (position == 0) {
                return TYPE_HEAD;
            } else if (position > 0 && position < mDIDs.size() + 1) {
                return TYPE_ITEM;
            } else {
                return TYPE_NONE;
            }
        }
    }

    /**
     * 可购买 DID展示
     */
    class SellAdapter extends RecyclerView.Adapter<SellAdapter.SellViewHolder> {
        private static final int TYPE_HEAD = 0;
        private static final int TYPE_ITEM = 1;
        private static final int TYPE_NONE = 2;

        /**
         * Kept non-null by the constructor and setDIDsForSale, both of which turn null or empty
         * input into a new empty list.
         */
        private List<DIDForSale> mDIDs;

        /**
         * Only swaps the data; every caller here follows it with notifyDataSetChanged.
         */
        void setDIDsForSale(List<DIDForSale> didForSales) {
            if (didForSales == null || didForSales.size() == 0) {
                mDIDs = new ArrayList<>();
            } else {
                mDIDs = didForSales;
            }
        }

        SellAdapter(final List<DIDForSale> didForSales) {
            if (didForSales == null || didForSales.size() == 0) {
                mDIDs = new ArrayList<>();
            } else {
                mDIDs = didForSales;
            }
        }

        @Override
        public SellViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            if (viewType == TYPE_ITEM) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.me_act_number_main_sell_item, parent, false);
                return new SellViewHolder(v, viewType);

            } else if (viewType == TYPE_HEAD) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.me_act_number_main_sell_head, parent, false);
                return new SellViewHolder(v, viewType);

            } else {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.me_act_number_main_none, parent, false);
                return new SellViewHolder(v, viewType);
            }

        }

        @Override
        public void onBindViewHolder(SellViewHolder holder, int position) {
            if (holder.viewType == TYPE_ITEM) {
                // Position minus one skips the header row to reach the list index.
                final DIDForSale didForSale = mDIDs.get(position - 1);
                holder.mItemNumber.setText(String.format("+%s", didForSale.getNumber()));
                // The serial number is the row position, which is already 1-based because the
                // header takes position 0: the first number shows "1".
                holder.mItemSn.setText(String.valueOf(position));
                holder.mItemPrice.setText(String.valueOf(didForSale.getCost()));
                holder.mItemOperation.setText(R.string.me_act_number_main_operatioin_buy);
                // The buy button opens the purchase payment dialog for this exact sale item.
                holder.mItemOperation.setOnClickListener(v -> purchaseNumber(didForSale));

            } else if (holder.viewType == TYPE_HEAD) {
                holder.mHeadNumber.setText(R.string.me_act_number_main_sell_head_number);
                holder.mHeadSn.setText(R.string.me_act_number_main_sell_head_sn);
                holder.mHeadPrice.setText(R.string.me_act_number_main_sell_head_cost);
                holder.mHeadOperation.setText(R.string.me_act_number_main_sell_head_operatioin);

            } else if (holder.viewType == TYPE_NONE) {
                // When the list is empty, from an empty answer, an error or the clear done on a
                // country change, this row shows the no-number message.
                if (mDIDs.size() == 0) {
                    holder.mNoneImage.setVisibility(View.VISIBLE);
                    holder.mNoneDescription.setVisibility(View.VISIBLE);
                    holder.mNoneDescription.setText(R.string.me_act_number_main_no_number);

                } else {
                    holder.mNoneImage.setVisibility(View.GONE);
                    holder.mNoneDescription.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            // The header plus each number plus the last row, so an empty sale list still shows 2
            // rows.
            return mDIDs != null ? mDIDs.size() + 2 : 2;
        }

        /**
         * Like PurchasedViewHolder, it looks up only the views of its own row kind and keeps that
         * kind for onBindViewHolder.
         */
        class SellViewHolder extends RecyclerView.ViewHolder {
            private TextView mHeadNumber;
            private TextView mHeadSn;
            private TextView mHeadPrice;
            private TextView mHeadOperation;
            private TextView mItemNumber;
            private TextView mItemSn;
            private TextView mItemPrice;
            private TextView mItemOperation;
            private ImageView mNoneImage;
            private TextView mNoneDescription;
            private int viewType;

            SellViewHolder(View itemView, int viewType) {
                super(itemView);
                if (viewType == TYPE_HEAD) {
                    mHeadNumber = itemView.findViewById(R.id.me_act_number_sell_head_number);
                    mHeadSn = itemView.findViewById(R.id.me_act_number_sell_head_sn);
                    mHeadPrice = itemView.findViewById(R.id.me_act_number_sell_head_cost);
                    mHeadOperation = itemView.findViewById(R.id.me_act_number_sell_head_operation);
                    this.viewType = TYPE_HEAD;

                } else if (viewType == TYPE_ITEM) {
                    mItemNumber = itemView.findViewById(R.id.me_act_number_sell_item_number);
                    mItemSn = itemView.findViewById(R.id.me_act_number_sell_item_sn);
                    mItemPrice = itemView.findViewById(R.id.me_act_number_sell_item_cost);
                    mItemOperation = itemView.findViewById(R.id.me_act_number_sell_item_operation);
                    this.viewType = TYPE_ITEM;

                } else if (viewType == TYPE_NONE) {
                    mNoneImage = itemView.findViewById(R.id.me_act_number_main_none_iv);
                    mNoneDescription = itemView.findViewById(R.id.me_act_number_main_none_tv);
                    this.viewType = TYPE_NONE;
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Same mapping as the owned list: position 0 is the header, 1 to size are numbers, and
            // size + 1 is the empty-state row.
            if (position == 0) {
                return TYPE_HEAD;
            } else if (position > 0 && position < mDIDs.size() + 1) {
                return TYPE_ITEM;
            } else {
                return TYPE_NONE;
            }
        }
    }
}
