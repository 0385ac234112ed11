/*
 * Backs a RecyclerView of bundles offered for sale, where the user can pick at most one before
 * continuing. Each bundle gets a card, and one trailing card always follows that is only visible
 * when the list is empty. Selection is kept in two places: selectedPosition in the adapter, and
 * each bundle's own selected flag, which draws the check mark. The click handler updates both,
 * toggles the continue button passed in, and redraws the whole list. getSelectedBundle reads the
 * choice back for the caller.
 */
package com.solredex.phone.topup.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solredex.phone.AppManager;
import com.solredex.phone.R;
import com.solredex.phone.model.BundleForSale;
import com.solredex.phone.model.CountryInfo;

import java.util.ArrayList;
import java.util.List;

public class BundleAdapter extends RecyclerView.Adapter<BundleAdapter.BundleViewHolder> {

    private static final int TYPE_ITEM = 1;
    private static final int TYPE_NONE = 2;

    /**
     * Replaced by a fresh copy in the constructor and in setBundles, so it is never null
     * afterwards.
     */
    private List<BundleForSale> bundles = new ArrayList<>();
    /**
     * -1 means nothing is picked; otherwise it is an index into bundles whose flag is set.
     */
    private int selectedPosition = -1;
    private Context mContext;
    /**
     * Owned by the caller; enabled only while a bundle is selected.
     */
    private Button mBtnContinue;
    /**
     * Same sizing as the account cards: half of the screen width less 48dp.
     */
    private int mItemWidth;

    public BundleAdapter(Context context, List<BundleForSale> bundleForSales, Button btnContinue) {
        if (bundleForSales != null && bundleForSales.size() != 0) {
            bundles.clear();
            bundles = null;
            bundles = new ArrayList<>(bundleForSales);
        } else {
            bundles.clear();
            bundles = null;
            bundles = new ArrayList<>();
        }

        mContext = context;
        mBtnContinue = btnContinue;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int widthPixels = dm.widthPixels;
        mItemWidth = (widthPixels - dip2px(mContext, 48)) / 2;
    }

    public BundleForSale getSelectedBundle() {
        if (selectedPosition == -1) return null;

        // Relies on selectedPosition staying within bundles, which setBundles keeps by resetting
        // it to -1.
        return bundles.get(selectedPosition);
    }

    private int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Unlike the constructor's copy, no notify is sent, so the caller must refresh the list. The
     * selection is cleared and the continue button disabled with it.
     */
    public void setBundles(List<BundleForSale> bundleForSales) {
        selectedPosition = -1;
        mBtnContinue.setEnabled(false);
        if (bundleForSales != null && bundleForSales.size() != 0) {
            bundles.clear();
            bundles = null;
            bundles = new ArrayList<>(bundleForSales);
        } else {
            bundles.clear();
            bundles = null;
            bundles = new ArrayList<>();
        }
    }


    @Override
    public BundleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.com_item_bundle_for_sale, parent, false);
            // Width is set on each inflated card, so two cards span the screen width less 48dp.
            view.getLayoutParams().width = mItemWidth;
            return new BundleViewHolder(view, viewType);

        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.com_item_bundle_for_sale_none,
                    parent, false);
            view.getLayoutParams().width = mItemWidth;
            return new BundleViewHolder(view, viewType);
        }
    }

    @Override
    public void onBindViewHolder(final BundleViewHolder holder, final int position) {
        if (holder.viewType == TYPE_ITEM) {
            final BundleForSale bundle = bundles.get(position);
            holder.bundleType.setImageResource(R.drawable.ic_bundle_commercial);
            String breakout = bundle.getBreakout();
            // A breakout of exactly two characters is read as one ISO code and given its country
            // name; anything else is split on ';' and only counted, so 'AA;BB;CC' shows 3
            // countries.
            if (breakout.length() == 2) {   //single country
                String ctryName = getCountryNameFromIso(breakout);
                int validityDays = bundle.getInitDays();
                holder.bundleName.setText(String.format(mContext.getString(R.string.com_bundle_single_country_name), ctryName));
                holder.bundleDescription.setText(String.format
                        (mContext.getString(R.string.com_bundle_usage_terms_single_country), ctryName, validityDays));
            } else {  // multiple countries
                String[] isoCodes = breakout.split(";");
                int validityDays = bundle.getInitDays();
                holder.bundleName.setText(String.format
                        (mContext.getString(R.string.com_bundle_multiple_country_name), isoCodes.length));
                holder.bundleDescription.setText(String.format
                        (mContext.getString(R.string.com_bundle_usage_terms_multiple_country), isoCodes.length, validityDays));
            }

            // The price text takes the cost string as given, plus the initial minutes.
            int initMinutes = bundle.getInitMinutes();
            String costStr = bundle.getCostStr();
            holder.bundlePrice.setText(String.format(mContext.getString(R.string.com_bundle_price), costStr, initMinutes));

            // The check mark follows the bundle's own flag, not selectedPosition; an unselected
            // card gets a transparent drawable so a recycled holder loses its old mark.
            if (!bundle.isSelected()) {
                holder.bundleSelected.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
            } else {
                holder.bundleSelected.setImageResource(R.drawable.ic_check_box_black_24dp);
            }

            // The listener captures this bind's position; every branch calls notifyDataSetChanged,
            // so all cards are rebound with fresh listeners and check marks.
            holder.itemView.setOnClickListener(view -> {
                // Moving the pick clears the old bundle, sets the new one and leaves the button
                // enabled. Example: with 2 selected, a click on 5 clears 2 and sets
                // selectedPosition to 5.
                if (selectedPosition != position && selectedPosition != -1) {   // another item selected
                    bundles.get(selectedPosition).setSelected(false);
                    bundle.setSelected(true);
                    selectedPosition = position;
                    notifyDataSetChanged();
                } else if (selectedPosition != position) {   //the first time to select any item
                    bundle.setSelected(true);
                    selectedPosition = position;
                    mBtnContinue.setEnabled(true);
                    notifyDataSetChanged();
                } else {  //click repeatedly on current selected item
                    boolean newSelFlag = !bundle.isSelected();
                    bundle.setSelected(newSelFlag);
                    mBtnContinue.setEnabled(newSelFlag);
                    selectedPosition = -1;
                    notifyDataSetChanged();
                }
            });
        } else if (holder.viewType == TYPE_NONE) {
            // Shown only for an empty list, where it is the only card.
            if (bundles.size() > 0) {
                holder.itemView.setVisibility(View.GONE);
            } else {
                holder.itemView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Always one more than the bundle count for the trailing card: 3 bundles give 4 items,
        // none gives 1.
        return bundles != null ? bundles.size() + 1 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position >= 0 && position < bundles.size()) {
            return TYPE_ITEM;
        } else {
            return TYPE_NONE;
        }
    }



    static class BundleViewHolder extends RecyclerView.ViewHolder {
        private ImageView bundleType;
        private ImageView bundleSelected;
        private TextView bundleName;
        private TextView bundlePrice;
        private TextView bundleDescription;
        private int viewType;

        BundleViewHolder(View itemView, int type) {
            super(itemView);
            if (type == TYPE_ITEM) {
                bundleType = itemView.findViewById(R.id.com_item_bundle_iv_type);
                bundleSelected = itemView.findViewById(R.id.com_item_bundle_iv_check);
                bundleName = itemView.findViewById(R.id.com_item_bundle_tv_name);
                bundlePrice = itemView.findViewById(R.id.com_item_bundle_tv_cost);
                bundleDescription = itemView.findViewById(R.id.com_item_bundle_tv_description);
                viewType = TYPE_ITEM;
            } else if (type == TYPE_NONE) {
                viewType = TYPE_NONE;
            }
        }
    }

    /**
     * get full country name from iso code
     */
    private String getCountryNameFromIso(String iso) {
        // Returns null for a missing code, an empty country list or no match; case is ignored and
        // the first match wins.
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
