/*
 * Backs a RecyclerView of account cards: position 0 shows the balance, and each later position
 * shows one of the user's bundles, or a single no-bundle card when there are none. The constructor
 * and the setters store copies of the given list, and each setter that changes data calls
 * notifyDataSetChanged. getItemViewType picks the card kind from the position, and
 * onCreateViewHolder inflates a layout sized to half the usable screen width. The holder keeps its
 * type so onBindViewHolder knows which views it has. Country names for bundle titles come from the
 * country list held by AppManager.
 */
package com.solredex.phone.topup.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solredex.phone.AppManager;
import com.solredex.phone.R;
import com.solredex.phone.model.CountryInfo;
import com.solredex.phone.model.user.UserBundle;

import java.util.ArrayList;
import java.util.List;

public class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.AccountViewHolder> {

    private static final int TYPE_BALANCE = 10000;
    private static final int TYPE_BUNDLE_ITEM  = 10001;
    private static final int TYPE_BUNDLE_NONE = 10002;

    private Context mContext;
    /**
     * Never null after the constructor or a setter; each replaces it with a fresh copy, so later
     * changes to the caller's list do not show here.
     */
    private List<UserBundle> mBundles = new ArrayList<>();
    /**
     * Shown after '$ ' on the balance card; setBalance only accepts non-empty text, and
     * setUserAccount writes '0.00' for empty text.
     */
    private String mBalance;
    /**
     * Half of the screen width after 48dp is taken off: at 1080px and density 3, 48dp is 144px and
     * each card is (1080 - 144) / 2 = 468px wide.
     */
    private int mItemWidth;

    public AccountAdapter(Context context, String balance, List<UserBundle> bundles) {
        if (bundles != null && bundles.size() > 0) {
            mBundles = new ArrayList<>(bundles);
        }

        mBalance = balance;
        mContext = context;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int widthPixels = dm.widthPixels;
        mItemWidth = (widthPixels - dip2px(mContext, 48)) / 2;
    }

    private int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 48dp at density 1.33 is
        // 63.84, plus 0.5 is 64.34, cast to 64.
        return (int) (dpValue * scale + 0.5f);
    }

    public void setBalance(String balance) {
        // An empty balance is ignored here, so the card keeps its last value.
        if (TextUtils.isEmpty(balance)) {
            return;
        }

        mBalance = balance;
        notifyDataSetChanged();
    }

    /**
     * Null or empty input leaves an empty list, which makes getItemCount report 2: the balance
     * card and the no-bundle card.
     */
    public void setBundles(List<UserBundle> bundles) {
        if (bundles != null && bundles.size() != 0) {
            mBundles.clear();
            mBundles = null;
            mBundles = new ArrayList<>(bundles);
            notifyDataSetChanged();
        } else {
            mBundles.clear();
            mBundles = null;
            mBundles = new ArrayList<>();
            notifyDataSetChanged();
        }
    }

    /**
     * Sets both parts and notifies once, rather than once per setter.
     */
    public void setUserAccount(String balance, List<UserBundle> bundles) {
        if(TextUtils.isEmpty(balance)){
            mBalance = "0.00";
        }else {
            mBalance = balance;
        }

        if (bundles != null && bundles.size() != 0) {
            mBundles.clear();
            mBundles = null;
            mBundles = new ArrayList<>(bundles);
        } else {
            mBundles.clear();
            mBundles = null;
            mBundles = new ArrayList<>();
        }

        notifyDataSetChanged();
    }

    @Override
    public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_BALANCE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.com_item_account_balance, parent, false);
            // Each card gets the computed width and a 16dp right margin as the gap to the next
            // card.
            view.getLayoutParams().width = mItemWidth;
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
            layoutParams.rightMargin = dip2px(mContext, 16);
            return new AccountViewHolder(view, viewType);
        }else if(viewType == TYPE_BUNDLE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.com_item_account_bundle, parent, false);
            view.getLayoutParams().width = mItemWidth;
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
            layoutParams.rightMargin = dip2px(mContext, 16);
            return new AccountViewHolder(view, viewType);
        }else {    //display none if no bundle
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.com_item_account_bundle_none, parent, false);
            view.getLayoutParams().width = mItemWidth;
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
            layoutParams.rightMargin = dip2px(mContext, 16);
            return new AccountViewHolder(view, viewType);
        }
    }

    @Override
    public void onBindViewHolder(final AccountViewHolder holder, final int position) {
        if (holder.viewType == TYPE_BALANCE) {
            holder.mBalanceSubtitle.setText(String.format("$ %s", mBalance));
            // Dims the card only when the text is exactly '0.00', as written by setUserAccount;
            // other spellings of zero such as '0' stay fully opaque.
            if(mBalance.equals("0.00")){
                holder.itemView.setAlpha(0.3f);
            }else {
                holder.itemView.setAlpha(1.0f);
            }
        } else {
            if (holder.viewType == TYPE_BUNDLE_ITEM) {
                // Minus one because position 0 is the balance card.
                UserBundle bundle = mBundles.get(position - 1);

                int rmngMin = bundle.getRmngMin();
                int rmngDays = bundle.getRmngDay();
                String minRmngFmt = mContext.getString(R.string.com_item_account_bundle_rmng_minutes);
                holder.mBundleSubtitle.setText(String.format(minRmngFmt, rmngMin));

                // Bundle type 1 uses the gift icon and strings, type 0 the commercial ones; any
                // other type shows no title, terms or icon, whatever bundle the holder last showed.
                holder.mBundleImage.setImageDrawable(null);
                holder.mBundleTitle.setText(null);
                holder.mBundleTerms.setText(null);
                int ctrySize = bundle.getCtryList().size();
                if (bundle.getType() == 1) {
                    holder.mBundleImage.setImageResource(R.drawable.ic_bundle_gift);
                    // A bundle with an empty country list shows neither the title nor the terms
                    // text.
                    if (ctrySize == 1) {//single country
                        String titleFmt = mContext.getString(R.string.com_item_account_bundle_type_gift);
                        String countryName = getCountryNameFromIso(bundle.getCtryList().get(0));
                        holder.mBundleTitle.setText(String.format(titleFmt, countryName));

                        String termFmt = mContext.getString(R.string.com_item_account_bundle_term);
                        holder.mBundleTerms.setText(String.format(termFmt, countryName, rmngDays));
                    } else if (ctrySize > 1) {//multiple countries
                        String titleFmt = mContext.getString(R.string.com_item_account_bundle_type_multi_gift);
                        // The country count fills the title, and the terms get the count and the
                        // remaining days.
                        holder.mBundleTitle.setText(String.format(titleFmt, ctrySize));

                        String termFmt = mContext.getString(R.string.com_item_account_bundle_term_multi);
                        holder.mBundleTerms.setText(String.format(termFmt, ctrySize, rmngDays));
                    }
                } else if (bundle.getType() == 0) {
                    holder.mBundleImage.setImageResource(R.drawable.ic_bundle_commercial);
                    if (ctrySize == 1) {//single country
                        String titleFmt = mContext.getString(R.string.com_item_account_bundle_type_commercial);
                        String countryName = getCountryNameFromIso(bundle.getCtryList().get(0));
                        holder.mBundleTitle.setText(String.format(titleFmt, countryName));

                        String termFmt = mContext.getString(R.string.com_item_account_bundle_term);
                        holder.mBundleTerms.setText(String.format(termFmt, countryName, rmngDays));
                    } else if (ctrySize > 1) {//multiple countries
                        String titleFmt = mContext.getString(R.string.com_item_account_bundle_type_multi_commercial);
                        holder.mBundleTitle.setText(String.format(titleFmt, ctrySize));

                        String termFmt = mContext.getString(R.string.com_item_account_bundle_term_multi);
                        holder.mBundleTerms.setText(String.format(termFmt, ctrySize, rmngDays));
                    }
                }
            }else if(holder.viewType == TYPE_BUNDLE_NONE)   {   //no bundle
                    // With an empty list getItemCount returns 2 and position 1 gets this type, so
                    // the card shows; it is hidden whenever bundles exist.
                    if(mBundles.size() > 0){
                        holder.itemView.setVisibility(View.GONE);
                    }else {
                        holder.itemView.setVisibility(View.VISIBLE);
                    }
                }
        }
    }

    @Override
    public int getItemCount() {
        // One card per bundle plus the balance card; with no bundles, 2 leaves room for the
        // no-bundle card. Example: 3 bundles give 4 items, 0 bundles give 2.
        return (mBundles != null && mBundles.size() != 0) ? mBundles.size() + 1 : 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_BALANCE;
        } else if(position > 0 && position < mBundles.size()+1){
            return TYPE_BUNDLE_ITEM;
        }else {
            return TYPE_BUNDLE_NONE;
        }
    }

    /**
     * Looks up only the views its layout has, so fields for the other types stay null; viewType
     * tells onBindViewHolder which ones are set.
     */
    static class AccountViewHolder extends RecyclerView.ViewHolder {

        private TextView mBalanceSubtitle;
        private TextView mBundleTitle;
        private TextView mBundleSubtitle;
        private TextView mBundleTerms;
        private ImageView mBundleImage;
        private int viewType;

        AccountViewHolder(View itemView, int type) {
            super(itemView);
            if (type == TYPE_BALANCE) {
                mBalanceSubtitle = itemView.findViewById(R.id.com_item_account_balance_sub_title);
                viewType = type;
            } else if (type == TYPE_BUNDLE_ITEM){
                mBundleTitle = itemView.findViewById(R.id.com_item_account_bundle_title);
                mBundleSubtitle = itemView.findViewById(R.id.com_item_account_bundle_sub_title);
                mBundleTerms = itemView.findViewById(R.id.com_item_account_bundle_terms);
                mBundleImage = itemView.findViewById(R.id.com_item_account_bundle_iv);
                viewType = type;
            }else if(type == TYPE_BUNDLE_NONE){

                viewType = type;
            }
        }
    }

    /**
     * get full country name from iso code
     */
    private String getCountryNameFromIso(String iso) {
        // Returns null for a missing code, an empty country list or no match; the comparison
        // ignores case and the first match wins.
        if (iso == null || iso.isEmpty()) {
            return null;
        }
        String ctryName = null;
        List<CountryInfo> countries = AppManager.getInstance().getCountryInfoList();
        if (countries.isEmpty()) return null;

        for (CountryInfo country : countries) {
            if (country.getCountryIso().equalsIgnoreCase(iso)) {
                ctryName = country.getCountryName();
                break;
            }
        }

        return ctryName;
    }
}
