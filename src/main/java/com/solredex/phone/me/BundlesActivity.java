/*
 * Shows the user's purchased bundles in a vertical list and the bundles on sale in a two-column
 * grid, and lets the user buy one. onCreate fills the purchased list from the user info cached in
 * AppManager, then starts a network load of the offers. The single mSubscription field holds
 * whichever request is running, so starting a load or a purchase cancels the one before it.
 * Tapping a grid card selects it and enables the continue button, which opens a payment dialog
 * that either sends the user to top-up or calls doPurchase. A successful purchase appends the new
 * bundle to the cached user, saves it and refreshes the purchased list, and each adapter ends with
 * a placeholder row that shows only when its list is empty.
 */
package com.solredex.phone.me;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solredex.phone.AppManager;
import com.solredex.phone.LinphoneContext;
import com.solredex.phone.R;
import com.solredex.phone.activities.LinphoneGenericActivity;
import com.solredex.phone.model.BundleForSale;
import com.solredex.phone.model.CountryInfo;
import com.solredex.phone.model.user.UserBundle;
import com.solredex.phone.model.user.UserInfo;
import com.solredex.phone.model.user.UserUpdate;
import com.solredex.phone.rest.HttpHandler;
import com.solredex.phone.rest.HttpResponse;
import com.solredex.phone.rest.HttpTransformer;
import com.solredex.phone.topup.TopupActivity;
import com.solredex.phone.utils.CrashHandler;
import com.solredex.phone.utils.MD5Utils;
import com.solredex.phone.utils.NetUtils;
import com.solredex.phone.view.widgets.GridSpacingItemDecoration;
import com.solredex.phone.view.widgets.XDividerItemDecoration;
import com.google.gson.Gson;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;
import rx.Subscription;

public class BundlesActivity extends LinphoneGenericActivity {
    /**
     * Application context set in onCreate, used for toasts, string lookups and the detail-screen
     * intent.
     */
    private Context mContext;
    private PurchasedAdapter mPurchasedAdapter;
    /**
     * Stays null until the first load of offers answers, either with data or with an error.
     */
    private SellingAdapter mSellingAdapter;
    /**
     * Shared by the offer load and the purchase request, so at most one of them is tracked at a
     * time; each callback unsubscribes it when it finishes, leaving nothing for the next request
     * or onDestroy to cancel.
     */
    private Subscription mSubscription;
    /**
     * Built on first use by showProgressDialog and reused after that; mProgressImage is the
     * animated image inside it.
     */
    private Dialog mProgressDlg;
    private ImageView mProgressImage;
    /**
     * Re-read from AppManager each time the payment dialog opens, and read again by the purchase
     * success callback to record the new bundle and balance.
     */
    private UserInfo mUserInfo;

    private Button mBtnContinue;
    private RecyclerView mSellingRV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_act_bundle_main);

        mContext = getApplicationContext();

        UserInfo userInfo = AppManager.getInstance().getUserInfo();
        // The purchased list shown at start comes from the cached account, not from the network.
        List<UserBundle> bundles = userInfo.getUserAccount().getBundle();

        Toolbar toolbar = findViewById(R.id.me_act_bundle_main_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        RecyclerView purchasedRV = findViewById(R.id.me_act_bundle_main_rv_purchased);
        purchasedRV.setHasFixedSize(true);
        purchasedRV.setLayoutManager(new LinearLayoutManager(this));
        XDividerItemDecoration decoration = new XDividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        Drawable drawable = getResources().getDrawable(R.drawable.shape_line_vertical_dd_1px, getTheme());
        decoration.setDrawable(drawable);
        purchasedRV.addItemDecoration(decoration);

        // The adapter copies the list it is given. Later purchases reach it only through
        // setBundles.
        mPurchasedAdapter = new PurchasedAdapter(bundles);
        mPurchasedAdapter.notifyDataSetChanged();
        purchasedRV.setAdapter(mPurchasedAdapter);

        mSellingRV = findViewById(R.id.me_act_bundle_main_rv_available);
        mSellingRV.setHasFixedSize(true);
        mSellingRV.setLayoutManager(new GridLayoutManager(this, 2));
        // Uses the same column count as the grid layout manager above.
        mSellingRV.addItemDecoration(new GridSpacingItemDecoration(2,
                getResources().getDimensionPixelOffset(R.dimen.dimen8dp), true));

        // The offers arrive later through the subscriber callbacks, which replace the grid's
        // adapter.
        requestSellingBundles();

        mBtnContinue = findViewById(R.id.me_act_bundle_main_btn_continue);
        mBtnContinue.setEnabled(false);
        // The button starts disabled and only the selection handler in SellingAdapter enables it,
        // so a click always follows a selection in a loaded adapter.
        mBtnContinue.setOnClickListener(v -> purchaseBundle(mSellingAdapter.getSelectedBundle()));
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
    protected void onDestroy() {
        // Stops a load or purchase still in flight so its answer cannot touch this closed screen.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) mSubscription.unsubscribe();
        if (mProgressDlg != null && mProgressDlg.isShowing()) mProgressDlg.dismiss();

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finds a country name by a case-insensitive match on its ISO code, for example "fr" matches
     * an entry coded "FR", by a linear scan of AppManager's country list. Returns null for a null
     * or empty code, an empty country list, or no match.
     */
    private String getCountryNameFromIso(String iso) {
        if (iso == null || iso.isEmpty()) {
            return null;
        }
        String name = null;
        List<CountryInfo> countryInfoList = AppManager.getInstance().getCountryInfoList();
        if (countryInfoList.isEmpty()) {
            return null;
        }
        for (CountryInfo countryInfo : countryInfoList) {
            if (countryInfo.getCountryIso().equalsIgnoreCase(iso)) {
                name = countryInfo.getCountryName();
                break;
            }
        }
        return name;
    }

    /**
     * Loads the offers for the grid. Without a network it shows a toast, reports the message
     * through CrashHandler and sets no adapter, so the grid stays blank. Otherwise it shows the
     * progress dialog, cancels any running request and subscribes to the new one.
     */
    private void requestSellingBundles() {
        if (!NetUtils.isNetworkAvailable(this.getApplicationContext())) {
            Toast.makeText(mContext, getString(R.string.com_toast_no_network), Toast.LENGTH_SHORT).show();
            CrashHandler.getInstance().uploadExceptionMessage("No internet network");
        } else {
            showProgressDialog();
            if (mSubscription != null && !mSubscription.isUnsubscribed()) {
                mSubscription.unsubscribe();
            }
            // The request carries the app id and a signature from MD5Utils.getSign.
            mSubscription = HttpHandler.getInstance().getRequest()
                    .getAvailableBundlesForSale("YOUR_APP_ID", MD5Utils.getSign())
                    .compose(new HttpTransformer<>())
                    .subscribe(new Subscriber<List<BundleForSale>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            if (mProgressDlg != null && mProgressDlg.isShowing()) {
                                mProgressDlg.dismiss();
                            }
                            // On error the grid gets an adapter built from null, which the
                            // constructor turns into an empty list, so only the empty-offers
                            // placeholder is shown.
                            mSellingAdapter = new SellingAdapter(null);
                            mSellingRV.setAdapter(mSellingAdapter);

                            if (mSubscription != null && !mSubscription.isUnsubscribed()) {
                                mSubscription.unsubscribe();
                            }
                        }

                        @Override
                        public void onNext(List<BundleForSale> bundleForSaleList) {
                            if (mProgressDlg != null && mProgressDlg.isShowing()) {
                                mProgressDlg.dismiss();
                            }
                            // A fresh adapter is built rather than reusing one through setBundles,
                            // so the selection starts cleared at position -1.
                            mSellingAdapter = new SellingAdapter(bundleForSaleList);
                            mSellingRV.setAdapter(mSellingAdapter);
                            if (mSubscription != null && !mSubscription.isUnsubscribed()) {
                                mSubscription.unsubscribe();
                            }
                        }
                    });
        }

    }

    /**
     * Builds the dialog once and shows it again on later calls. It cannot be dismissed by back or
     * an outside touch, so only the request callbacks or onDestroy close it. The cast needs the
     * layout's image to hold an AnimatedVectorDrawable, which is restarted on every show.
     */
    private void showProgressDialog() {
        if (mProgressDlg == null) {
            mProgressDlg = new Dialog(this, R.style.progress_dialog);
            View view = LayoutInflater.from(this).inflate(R.layout.com_dlg_progress, null);
            mProgressImage = view.findViewById(R.id.com_dlg_progress_iv);
            mProgressDlg.setCanceledOnTouchOutside(false);
            mProgressDlg.setContentView(view);
        }
        mProgressDlg.setCancelable(false);
        ((AnimatedVectorDrawable) mProgressImage.getDrawable()).start();
        mProgressDlg.show();
    }

    /**
     * Opens the payment dialog for the chosen bundle; the caller passes the grid's selected
     * bundle. The price and the current balance are shown, and the accept button either opens
     * top-up or buys.
     */
    private void purchaseBundle(BundleForSale bundle) {
        final Dialog mDlg = new Dialog(this, R.style.alert_dialog);
        View view = LayoutInflater.from(this).inflate(R.layout.me_dlg_product_payment, null);

        TextView tvTitle = view.findViewById(R.id.me_dlg_product_payment_tv_title);
        String topupBundle = getString(R.string.topup_frag_bundle_purchase_title);
        String title = String.format(getString(R.string.me_dlg_product_payment_title), topupBundle);
        tvTitle.setText(title);
        TextView tvPrice = view.findViewById(R.id.me_dlg_product_payment_price_txt);
        BigDecimal price = bundle.getCost();
        tvPrice.setText(String.format("$ %s", price));

        mUserInfo = AppManager.getInstance().getUserInfo();
        TextView tvBalance = view.findViewById(R.id.me_dlg_product_payment_balance_txt);
        // The balance text uses getBalance(2), while the top-up check below compares against
        // getBalance().
        tvBalance.setText(String.format("$ %s", mUserInfo.getBalance(2)));

        Button btn = view.findViewById(R.id.me_dlg_product_payment_btn_accept);
        // The comparison is strict, so a price equal to the balance can be bought. For example, a
        // price of 5.00 with a balance of 4.99 gives needTopup true and the top-up label; 5.00
        // against 5.00 gives false and the accept label.
        final boolean needTopup = price.doubleValue() > mUserInfo.getBalance().doubleValue();
        if (needTopup) {
            btn.setText(getString(R.string.me_dlg_product_payment_btn_topup));
        } else {
            btn.setText(getString(R.string.me_dlg_product_payment_btn_accetp));
        }
        btn.setOnClickListener(v -> {
            if (needTopup) {
                mDlg.dismiss();
                // The top-up screen is started without waiting for a result, and this screen does
                // not refresh on return. The next payment dialog re-reads the user info from
                // AppManager instead.
                Intent intent = new Intent(this, TopupActivity.class);
                startActivity(intent);
            } else {
                mDlg.dismiss();
                // doPurchase shows the progress dialog itself, only when it sends the request.
                doPurchase(mUserInfo.getMobile(), String.valueOf(bundle.getId()));
            }
        });

        Button cancel = view.findViewById(R.id.me_dlg_product_payment_btn_cancel);
        cancel.setOnClickListener(v -> mDlg.dismiss());

        mDlg.setContentView(view);
        mDlg.show();
    }

    /**
     * Sends the purchase for one bundle. It takes the same no-network path as
     * requestSellingBundles. Otherwise it cancels any running request, shows progress and signs
     * the request with the bundle id and mobile number.
     */
    private void doPurchase(String mobile, String bundleId) {
        if (!NetUtils.isNetworkAvailable(this.getApplicationContext())) {
            Toast.makeText(mContext, getString(R.string.com_toast_no_network), Toast.LENGTH_SHORT).show();
            CrashHandler.getInstance().uploadExceptionMessage("No internet network");
        } else {
            if (mSubscription != null && !mSubscription.isUnsubscribed()) {
                mSubscription.unsubscribe();
            }
            showProgressDialog();
            String sign = MD5Utils.getSign(bundleId, mobile);
            mSubscription = HttpHandler.getInstance().getRequest()
                    .purchaseBundle("YOUR_APP_ID", mobile, bundleId, sign)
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

                            if (mSubscription != null && !mSubscription.isUnsubscribed()) {
                                mSubscription.unsubscribe();
                            }
                            // The error is treated as an HttpResponse whose description is an int,
                            // which Toast.makeText reads as a string resource id.
                            HttpResponse response = (HttpResponse) e;
                            response.getRespCode();
                            int info = response.getRespDesc();
                            Toast.makeText(mContext, info, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onNext(UserUpdate userUpdate) {
                            if (mProgressDlg != null && mProgressDlg.isShowing()) {
                                mProgressDlg.dismiss();
                            }
                            // Updates the cached user in this order: append the returned bundle,
                            // set the new balance, save through AppManager, then hand the list to
                            // the purchased adapter, which copies it and redraws.
                            mUserInfo.getUserAccount().getBundle().add(userUpdate.getBundle());
                            mUserInfo.getUserAccount().setBalance(userUpdate.getBalance());
                            AppManager.getInstance().saveUserInfo(mUserInfo);
                            mPurchasedAdapter.setBundles(mUserInfo.getUserAccount().getBundle());
                            LinphoneContext.instance().updateUserInfo();
                            if (mSubscription != null && !mSubscription.isUnsubscribed()) {
                                mSubscription.unsubscribe();
                            }
                            Toast.makeText(mContext, R.string.topup_frag_voucher_success, Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }


    /**
     * Grid adapter for the bundles on sale. Rows 0 to n-1 are bundles and one trailing row is the
     * empty-offers placeholder. The selection is kept twice, as selectedPosition and as each
     * bundle's selected flag, and the click handler updates both together.
     */
    class SellingAdapter extends RecyclerView.Adapter<SellingAdapter.SellingViewHolder> {
        private static final int TYPE_ITEM = 1;
        private static final int TYPE_NONE = 2;
        private List<BundleForSale> bundles;

        /**
         * -1 means nothing is selected; otherwise this is an index into bundles.
         */
        private int selectedPosition = -1;

        /**
         * The adapter keeps its own copy of the list, and a null or empty argument yields an empty
         * list.
         */
        SellingAdapter(List<BundleForSale> list) {
            bundles = new ArrayList<>();
            if (list != null && list.size() != 0) {
                bundles = new ArrayList<>(list);
            } else {
                bundles.clear();
                bundles = null;
                bundles = new ArrayList<>();
            }

        }

        /**
         * Replaces the list with a copy, or an empty list for null or empty input, and redraws
         * every row; selectedPosition is left as it was.
         */
        public void setBundles(List<BundleForSale> list) {
            if (list != null && list.size() != 0) {
                bundles.clear();
                bundles = null;
                bundles = new ArrayList<>(list);
            } else {
                bundles.clear();
                bundles = null;
                bundles = new ArrayList<>();
            }
            this.notifyDataSetChanged();
        }

        @NonNull
        @Override
        public SellingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each view type inflates its own layout, and the holder records the type so binding
            // can branch on it.
            if (viewType == TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.com_item_bundle_for_sale, parent, false);
                return new SellingViewHolder(view, viewType);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.com_item_bundle_for_sale_none, parent, false);
                return new SellingViewHolder(view, viewType);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull SellingViewHolder holder, int position) {
            if (holder.viewType == TYPE_ITEM) {
                // There is no header row here, so the adapter position is the list index directly.
                BundleForSale bundle = bundles.get(position);
                holder.bundleType.setImageResource(R.drawable.ic_bundle_commercial);

                String breakOut = bundle.getBreakout();
                // A breakout of exactly two characters is read as a single country ISO code and
                // named through getCountryNameFromIso. Any other value is split on ";" and only
                // the count is shown; for example "FR;DE;IT" yields 3 countries.
                if (breakOut.length() == 2) {
                    String countryName = getCountryNameFromIso(breakOut);
                    int days = bundle.getInitDays();
                    holder.bundleName.setText(String.format(getString(R.string.com_bundle_single_country_name), countryName));
                    holder.bundleDescription.setText(String.format(
                            getString(R.string.com_bundle_usage_terms_single_country), countryName, days));
                } else {
                    String[] list = breakOut.split(";");
                    int days = bundle.getInitDays();
                    holder.bundleName.setText(String.format(getString(R.string.com_bundle_multiple_country_name), list.length));
                    holder.bundleDescription.setText(String.format(
                            getString(R.string.com_bundle_usage_terms_multiple_country), list.length, days));
                }
                int minute = bundle.getInitMinutes();
                String cost = bundle.getCostStr();
                holder.bundlePrice.setText(String.format(getString(R.string.com_bundle_price), cost, minute));
                // Recycled holders are bound again, so the check image is set in both states
                // rather than only when selected.
                if (!bundle.isSelected()) {
                    holder.bundleSelected.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                } else {
                    holder.bundleSelected.setImageResource(R.drawable.ic_check_box_black_24dp);
                }

                // Handles three cases. When card 2 is selected and card 0 is tapped, card 2 is
                // cleared, card 0 is selected and the button stays enabled. When nothing is
                // selected and card 1 is tapped, it is selected and the button is enabled. Tapping
                // the selected card again clears its flag, resets the position to -1 and disables
                // the button. Each case redraws every row so that the captured position stays
                // current.
                holder.itemView.setOnClickListener(v -> {
                    if (selectedPosition != position && selectedPosition != -1) {
                        bundles.get(selectedPosition).setSelected(false);
                        bundle.setSelected(true);
                        selectedPosition = position;
                        notifyDataSetChanged();
                    } else if (selectedPosition != position) {
                        bundle.setSelected(true);
                        selectedPosition = position;
                        mBtnContinue.setEnabled(true);
                        notifyDataSetChanged();
                    } else {
                        bundle.setSelected(!bundle.isSelected());
                        selectedPosition = -1;
                        mBtnContinue.setEnabled(false);
                        notifyDataSetChanged();
                    }
                });
            } else if (holder.viewType == TYPE_NONE) {
                // With any bundles the placeholder row collapses to GONE; with none it shows. For
                // example, 3 bundles give 4 rows and row 3 is hidden.
                if (bundles.size() > 0) {
                    holder.itemView.setVisibility(View.GONE);
                } else {
                    holder.itemView.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Returns null when nothing is selected, otherwise the bundle at the selected index.
         */
        public BundleForSale getSelectedBundle() {
            if (selectedPosition == -1) {
                return null;
            } else {
                return bundles.get(selectedPosition);
            }
        }

        @Override
        public int getItemCount() {
            // The count is bundles plus one placeholder, so an empty list still yields 1 row.
            int size = 1;
            if (bundles != null) {
                size += bundles.size();
            }
            return size;
        }

        @Override
        public int getItemViewType(int position) {
            // Positions past the last bundle, which is only the trailing row, map to the
            // placeholder.
            if (position >= 0 && position < bundles.size()) {
                return TYPE_ITEM;
            } else {
                return TYPE_NONE;
            }
        }

        /**
         * The five item views are looked up only for item rows and stay null in a placeholder
         * holder; viewType tells onBindViewHolder which case it holds.
         */
        class SellingViewHolder extends RecyclerView.ViewHolder {
            private ImageView bundleType;
            private ImageView bundleSelected;
            private TextView bundleName;
            private TextView bundleDescription;
            private TextView bundlePrice;

            private int viewType;

            SellingViewHolder(@NonNull View itemView, int type) {
                super(itemView);
                if (type == TYPE_ITEM) {
                    bundleType = itemView.findViewById(R.id.com_item_bundle_iv_type);
                    bundleSelected = itemView.findViewById(R.id.com_item_bundle_iv_check);
                    bundleName = itemView.findViewById(R.id.com_item_bundle_tv_name);
                    bundlePrice = itemView.findViewById(R.id.com_item_bundle_tv_cost);
                    bundleDescription = itemView.findViewById(R.id.com_item_bundle_tv_description);
                    this.viewType = TYPE_ITEM;
                } else if (type == TYPE_NONE) {
                    this.viewType = TYPE_NONE;
                }
            }
        }
    }

    /**
     * List adapter for purchased bundles. Row 0 is a column header, rows 1 to n are bundles and
     * row n+1 is the no-purchases placeholder.
     */
    class PurchasedAdapter extends RecyclerView.Adapter<PurchasedAdapter.PurchasedViewHolder> {
        private static final int TYPE_HEAD = 0;
        private static final int TYPE_ITEM = 1;
        private static final int TYPE_NONE = 2;

        private List<UserBundle> mBundles;

        /**
         * The adapter keeps its own copy of the list, and a null or empty argument yields an empty
         * list.
         */
        PurchasedAdapter(List<UserBundle> bundles) {
            mBundles = new ArrayList<>();
            if (bundles != null && bundles.size() != 0) {
                mBundles.clear();
                mBundles = null;
                mBundles = new ArrayList<>(bundles);
            } else {
                mBundles.clear();
                mBundles = null;
                mBundles = new ArrayList<>();
            }
        }

        /**
         * Called after a purchase with the updated account list. The list is copied, so later
         * changes to the caller's list do not show until the next call.
         */
        public void setBundles(List<UserBundle> list) {
            if (list != null && list.size() != 0) {
                mBundles.clear();
                mBundles = null;
                mBundles = new ArrayList<>(list);
            } else {
                mBundles.clear();
                mBundles = null;
                mBundles = new ArrayList<>();
            }
            this.notifyDataSetChanged();
        }

        @NonNull
        @Override
        public PurchasedViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.me_act_bundle_main_purchased_item, parent, false);
                return new PurchasedViewHolder(view, viewType);
            } else if (viewType == TYPE_HEAD) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.me_act_bundle_main_purchased_head, parent, false);
                return new PurchasedViewHolder(view, viewType);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.me_act_bundle_main_purchased_none, parent, false);
                return new PurchasedViewHolder(view, viewType);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull PurchasedViewHolder holder, int position) {
            if (holder.viewType == TYPE_ITEM) {
                // Row 0 is the header, so row p shows bundle p-1, and the serial number shown is
                // p, which numbers the first bundle 1.
                UserBundle bundle = mBundles.get(position - 1);
                holder.mItemSn.setText(String.valueOf(position));
                int size = bundle.getCtryList().size();
                String name;
                // Type 1 is a free (gift) bundle and type 0 a commercial one. Any other type, or
                // an empty country list, leaves the name empty on this recycled view.
                holder.mItemName.setText(null);
                if (bundle.getType() == 1) { //Free bundle.
                    if (size == 1) {
                        name = mContext.getString(R.string.me_act_bundle_main_type_gift);
                        String ctyName = getCountryNameFromIso(bundle.getCtryList().get(0));
                        holder.mItemName.setText(String.format(name, ctyName));
                    } else if (size > 1) {
                        name = mContext.getString(R.string.me_act_bundle_main_type_multi_gift);
                        holder.mItemName.setText(String.format(name, size));
                    }
                } else if (bundle.getType() == 0) {
                    if (size == 1) {
                        name = mContext.getString(R.string.me_act_bundle_main_type_commercial);
                        String ctyName = getCountryNameFromIso(bundle.getCtryList().get(0));
                        holder.mItemName.setText(String.format(name, ctyName));
                    } else if (size > 1) {
                        name = mContext.getString(R.string.me_act_bundle_main_type_multi_commercial);
                        holder.mItemName.setText(String.format(name, size));
                    }
                }

                holder.mItemDetails.setText(R.string.me_act_bundle_main_rv_purchased_details);
                // The detail screen receives the bundle as JSON under "clicked_bundle" and, under
                // "bundle_title", the name this row is showing when it is tapped.
                holder.mItemDetails.setOnClickListener(v -> {
                    Intent intent = new Intent(mContext, BundleDetailActivity.class);
                    String clickedBundle = new Gson().toJson(bundle);
                    intent.putExtra("clicked_bundle", clickedBundle);
                    intent.putExtra("bundle_title", holder.mItemName.getText());
                    startActivity(intent);
                });
            } else if (holder.viewType == TYPE_HEAD) {
                holder.mHeadSn.setText(R.string.me_act_bundle_main_rv_purchased_head_sn);
                holder.mHeadName.setText(R.string.me_act_bundle_main_rv_purchased_head_name);
                holder.mHeadDetails.setText(R.string.me_act_bundle_main_rv_purchased_head_details);
            } else if (holder.viewType == TYPE_NONE) {
                // The placeholder shows its image and message only when there are no purchased
                // bundles; otherwise both are hidden.
                if (mBundles.size() == 0) {
                    holder.mNoneImage.setVisibility(View.VISIBLE);
                    holder.mNoneDescription.setVisibility(View.VISIBLE);
                    holder.mNoneDescription.setText(R.string.me_act_bundle_main_no_purchased_bundle);
                } else {
                    holder.mNoneImage.setVisibility(View.GONE);
                    holder.mNoneDescription.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            // The two fixed rows are the header and the placeholder. For example, 3 bundles give 5
            // rows: 0 header, 1 to 3 bundles and 4 placeholder.
            int size = 2;
            if (mBundles != null) {
                size += mBundles.size();
            }
            return size;
        }

        @Override
        public int getItemViewType(int position) {
            // This mapping must agree with getItemCount and with the position-1 index used in
            // onBindViewHolder.
            if (position == 0) {
                return TYPE_HEAD;
            } else if (position > 0 && position < mBundles.size() + 1) {
                return TYPE_ITEM;
            } else {
                return TYPE_NONE;
            }
        }

        /**
         * Only the group of views matching the holder's type is looked up; the other fields stay
         * null, so binding must branch on viewType before using them.
         */
        class PurchasedViewHolder extends RecyclerView.ViewHolder {
            private TextView mItemSn;
            private TextView mItemName;
            private TextView mItemDetails;
            private TextView mHeadSn;
            private TextView mHeadName;
            private TextView mHeadDetails;
            private ImageView mNoneImage;
            private TextView mNoneDescription;

            private int viewType;

            PurchasedViewHolder(@NonNull View itemView, int type) {
                super(itemView);

                if (type == TYPE_ITEM) {
                    mItemSn = itemView.findViewById(R.id.me_act_bundle_main_item_purchased_sn);
                    mItemName = itemView.findViewById(R.id.me_act_bundle_main_item_purchased_name);
                    mItemDetails = itemView.findViewById(R.id.me_act_bundle_main_item_purchased_details);
                    viewType = TYPE_ITEM;
                } else if (type == TYPE_HEAD) {
                    mHeadSn = itemView.findViewById(R.id.me_act_bundle_main_purchased_head_sn);
                    mHeadName = itemView.findViewById(R.id.me_act_bundle_main_purchased_head_name);
                    mHeadDetails = itemView.findViewById(R.id.me_act_bundle_main_purchased_head_details);
                    viewType = TYPE_HEAD;
                } else if (type == TYPE_NONE) {
                    mNoneImage = itemView.findViewById(R.id.me_act_bundle_main_purchased_none_iv);
                    mNoneDescription = itemView.findViewById(R.id.me_act_bundle_main_purchased_none_description);
                    viewType = TYPE_NONE;
                }
            }
        }
    }

}
