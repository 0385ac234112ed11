/*
 * Fills a RecyclerView of countries from a list handed in, already ordered, through upDataList;
 * the adapter does not sort. Each bind writes the name and the +code, coloring blue the first
 * case-insensitive match of the search key. It also loads the flag bytes through Glide and stores
 * the CountryInfo as the row's tag for the shared click listener. isItemHeader and getGroupName
 * tell the hover-title base class where a new first-character group starts and how to label it.
 */
package com.solredex.phone.activities.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.solredex.phone.R;
import com.solredex.phone.model.CountryInfo;
import com.solredex.phone.view.adapters.XBaseTitleHoverAdapter;
import com.solredex.phone.view.widgets.RxViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Country list grouped by first character, with the search key highlighted; each row carries its
 * CountryInfo as the view tag and hands its click to the screen's listener.
 */
public class ChooseCountryAdapter extends XBaseTitleHoverAdapter {
    private final Context mContext;
    private final List<CountryInfo> mCountryInfos = new ArrayList<>();
    /**
     * Never null: upDataList turns a null key into an empty string, which turns highlighting off.
     */
    private String mKey = "";
    /**
     * One listener for all rows; it finds the clicked country in the view's tag.
     */
    private View.OnClickListener mClickListener;

    public ChooseCountryAdapter(Context context) {
        mContext = context;
    }

    public void setClickListener(View.OnClickListener listener) {
        mClickListener = listener;
    }

    public void upDataList(List<CountryInfo> list, String key) {
        mKey = key == null ? "" : key;
        // The items are copied in, so later changes to the caller's list show only after the next
        // upDataList.
        mCountryInfos.clear();
        if (list != null) mCountryInfos.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public RxViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.com_act_choose_country_item, parent, false);
        return new RxViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RxViewHolder holder, int position) {
        CountryInfo countryInfo = mCountryInfos.get(position);
        ImageView flag = holder.getItem(R.id.com_act_choose_country_item_iv_flag);
        TextView name = holder.getItem(R.id.com_act_choose_country_item_tv_name);
        TextView code = holder.getItem(R.id.com_act_choose_country_item_tv_code);
        name.setText(highlight(countryInfo.getCountryName()));
        code.setText(highlight("+" + countryInfo.getCountryCode()));
        // The flag image is decoded by Glide from the bytes the CountryInfo holds.
        Glide.with(mContext).load(countryInfo.getRoundImageByte()).into(flag);
        holder.itemView.setTag(countryInfo);
        // Set on every bind because rows are recycled; a listener set later reaches a row only
        // when it is bound again.
        holder.itemView.setOnClickListener(mClickListener);
    }

    private SpannableString highlight(String text) {
        SpannableString result = new SpannableString(text);
        if (mKey.isEmpty()) return result;
        // Pattern.quote makes the key literal, so a key of "+4" matches the text "+4" in "+44"
        // instead of being read as a regex.
        Matcher matcher = Pattern.compile(Pattern.quote(mKey), Pattern.CASE_INSENSITIVE).matcher(result);
        // Only the first match is colored; for example, the key "a" in "Ghana" marks index 2 only,
        // not index 4.
        if (matcher.find()) {
            result.setSpan(new ForegroundColorSpan(Color.BLUE), matcher.start(), matcher.end()
                    , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }

    @Override
    public int getItemCount() {
        return mCountryInfos.size();
    }

    @Override
    public boolean isItemHeader(int position) {
        // The first row always opens a group.
        if (position == 0) return true;
        // Positions past the end never show a header.
        if (position > mCountryInfos.size() - 1) return false;
        // A header appears where the first character differs from the row above; for example, Chad
        // after Canada gets none, and Denmark after Chad gets one.
        return !mCountryInfos.get(position - 1).getFirstCharStr()
                .equals(mCountryInfos.get(position).getFirstCharStr());
    }

    @Override
    public String getGroupName(int position) {
        // Out-of-range positions get an empty label.
        if (position > mCountryInfos.size() - 1) return "";
        return mCountryInfos.get(position).getFirstCharStr();
    }
}
