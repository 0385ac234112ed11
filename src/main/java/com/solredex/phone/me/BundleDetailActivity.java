/*
 * Shows the details of one user bundle that arrives as JSON in the launching intent. onCreate
 * takes the toolbar title from the "bundle_title" extra, rebuilds a UserBundle from the
 * "clicked_bundle" extra with Gson, and fills the type, cost, remaining days and remaining minutes
 * texts from it. The bundle's code list is handed to the inner AreaAdapter, which draws a header
 * row and then one row per code. For each row the adapter strips the code's first six characters
 * and asks the activity's getCountryNameFromCode to name the country by matching prefixes against
 * the country list held by AppManager.
 */
package com.solredex.phone.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solredex.phone.AppManager;
import com.solredex.phone.R;
import com.solredex.phone.activities.LinphoneGenericActivity;
import com.solredex.phone.model.CountryInfo;
import com.solredex.phone.model.user.UserBundle;
import com.solredex.phone.view.widgets.XDividerItemDecoration;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Show Bundle Details
 */
public class BundleDetailActivity extends LinphoneGenericActivity {

    //Methods of Activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_act_bundle_details);
        //Toolbar
        Toolbar toolbar = findViewById(R.id.me_act_bundle_details_toolbar);
        //Set toolbar title
        toolbar.setTitle(getIntent().getStringExtra("bundle_title"));
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        //Get clicked bundle
        Intent intent = getIntent();
        // The bundle is passed as a JSON string rather than a parcel and rebuilt here; every view
        // filled below reads from this one object.
        String userBundleStr = intent.getStringExtra("clicked_bundle");
        UserBundle userBundle = new Gson().fromJson(userBundleStr, UserBundle.class);

        //Set widgets
        TextView typeText = findViewById(R.id.me_act_bundle_details_type_txt);
        int type = userBundle.getType();
        // Type 1 is shown as a gift bundle and type 0 as commercial; any other value leaves the
        // text view as the layout defines it.
        if (type == 1) {
            typeText.setText(getString(R.string.me_act_bundle_details_type_gift));
        } else if (type == 0) {
            typeText.setText(getString(R.string.me_act_bundle_details_type_commercial));
        }
        TextView costText = findViewById(R.id.me_act_bundle_details_cost_txt);
        // The fee string is inserted into a format resource, so any wording around the fee comes
        // from that resource.
        costText.setText(String.format(getString(R.string.me_act_bundle_details_cost_format), userBundle.getRentFeeStr()));
        TextView rmngDaysText = findViewById(R.id.me_act_bundle_details_rmng_days_txt);
        rmngDaysText.setText(String.valueOf(userBundle.getRmngDay()));
        TextView rmngMinutesText = findViewById(R.id.me_act_bundle_details_rmng_minutes_txt);
        rmngMinutesText.setText(String.valueOf(userBundle.getRmngMin()));

        //Optimize RecyclerView
        RecyclerView recyclerView = findViewById(R.id.me_act_bundle_details_rv_area);
        // Tells RecyclerView that adapter changes do not alter its own size, so it can skip
        // re-measuring itself.
        recyclerView.setHasFixedSize(true);
        //Set Layout Manager
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        //Line Separator
        XDividerItemDecoration xDividerItemDecoration = new XDividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        // The divider drawable is set on the decoration before it is attached, so every gap
        // between rows uses it.
        xDividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.shape_line_vertical_dd_1px, getTheme()));
        recyclerView.addItemDecoration(xDividerItemDecoration);
        //Set Adapter
        AreaAdapter areaAdapter = new AreaAdapter(userBundle.getCodeList());
        recyclerView.setAdapter(areaAdapter);
    }

    /**
     * This and the other lifecycle overrides below only call through to the parent class.
     */
    @Override
    protected void onStart() {
        super.onStart();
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
    protected void onPause() {
        super.onPause();
    }

    //Methods of business logic

    //Map area code to country name.
    private String getCountryNameFromCode(String areaCode) {
        // Null or empty codes get the N/A string without reading the country list.
        if (areaCode == null || areaCode.isEmpty()) {
            return getString(R.string.com_n_a);
        } else {
            // Returns the first match in list order, so when one country code is a prefix of
            // another the earlier entry wins; with entries "4" before "44", the code "441" maps to
            // the "4" country.
            List<CountryInfo> countryInfoList = AppManager.getInstance().getCountryInfoList();
            for (CountryInfo countryInfo : countryInfoList) {
                // A code starting with "1" maps to the shared USA/Canada string on the first loop
                // pass, ahead of any list entry; because the check sits inside the loop, it runs
                // only when the country list has at least one entry.
                if (areaCode.startsWith("1")){
                    return getString(R.string.com_usa_canada);
                }
                if (areaCode.startsWith(countryInfo.getCountryCode())) {
                    return countryInfo.getCountryName();
                }
            }
            // Reached when no entry's country code is a prefix of the area code.
            return getString(R.string.com_n_a);
        }

    }

    //Inner class for Adapter
    class AreaAdapter extends RecyclerView.Adapter<AreaAdapter.AreaViewHolder> {
        /**
         * getItemViewType returns 0 for position 0 and 1 for every later position.
         */
        private static final int TYPE_HEAD = 0;
        private static final int TYPE_ITEM = 1;
        private List<String> mCodes;

        AreaAdapter(List<String> codes) {
            // Unlike the contact number adapter, a non-empty list is kept as the same reference
            // rather than copied.
            if (codes == null || codes.size() == 0) {
                mCodes = new ArrayList<>();
            } else {
                mCodes = codes;
            }
        }

        @NonNull
        @Override
        public AreaAdapter.AreaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.me_act_bundle_detail_item, parent, false);
                return new AreaViewHolder(view, viewType);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.me_act_bundle_detail_head, parent, false);
                return new AreaViewHolder(view, viewType);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull AreaAdapter.AreaViewHolder holder, int position) {
            // Binding dispatches on the type stored in the holder; item position n reads code
            // index n - 1.
            if (holder.viewType == TYPE_ITEM) {
                if (mCodes.size() > 0) {
                    String code = mCodes.get(position - 1);
                    // Drops the first six characters and keeps the rest as the area code, so an
                    // eight-character code yields its last two characters.
                    String areaCode = code.substring(6);
                    String countryName = getCountryNameFromCode(areaCode);
                    // The serial number is the adapter position itself, so the first code row
                    // shows 1.
                    String sn = String.valueOf(position);
                    holder.mItemSn.setText(sn);
                    holder.mItemCountry.setText(countryName);
                    holder.mItemCode.setText(areaCode);
                }
            } else if (holder.viewType == TYPE_HEAD) {
                // Header labels are set from string resources on every bind.
                holder.mHeadSn.setText(R.string.me_act_bundle_details_rv_head_sn);
                holder.mHeadCountry.setText(R.string.me_act_bundle_details_rv_head_country);
                holder.mHeadCode.setText(R.string.me_act_bundle_details_rv_head_code);
            }
        }

        @Override
        public int getItemCount() {
            // mCodes is never null once the constructor has run, so this is the number of codes
            // plus one for the header.
            return mCodes != null ? mCodes.size() + 1 : 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return TYPE_HEAD;
            } else {
                return TYPE_ITEM;
            }
        }

        //inner class for ViewHolder
        class AreaViewHolder extends RecyclerView.ViewHolder {
            /**
             * Records which layout the holder was built for, so onBindViewHolder knows which set
             * of text views is non-null.
             */
            private int viewType;
            private TextView mItemSn;
            private TextView mItemCountry;
            private TextView mItemCode;
            private TextView mHeadSn;
            private TextView mHeadCountry;
            private TextView mHeadCode;

            AreaViewHolder(View itemView, int viewType) {
                super(itemView);
                // Each holder looks up only the views of its own layout; the other three text view
                // fields stay null.
                if(viewType == TYPE_ITEM) {
                    mItemSn = itemView.findViewById(R.id.me_act_bundle_detail_area_item_sn);
                    mItemCountry = itemView.findViewById(R.id.me_act_bundle_detail_area_item_country);
                    mItemCode = itemView.findViewById(R.id.me_act_bundle_detail_area_item_code);
                    this.viewType = TYPE_ITEM;
                } else if(viewType == TYPE_HEAD) {
                    mHeadSn = itemView.findViewById(R.id.me_act_bundle_detail_area_head_sn);
                    mHeadCountry = itemView.findViewById(R.id.me_act_bundle_detail_area_head_country);
                    mHeadCode = itemView.findViewById(R.id.me_act_bundle_detail_area_head_code);
                    this.viewType = TYPE_HEAD;
                }
            }
        }
    }

}
