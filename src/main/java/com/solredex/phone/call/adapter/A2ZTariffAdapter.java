/*
 * Lists countries for the A-to-Z tariff screen, grouped under first-character headers, with the
 * current search key highlighted. updateItems replaces the list and the key together. Binding then
 * colors the first case-insensitive match of the key in each country's name and dialing code.
 * isItemHeader and getGroupName feed the base hover adapter from each country's first-character
 * string, so a header appears at each change of that string and a sorted list gives one header per
 * character. Tapping a row opens CountryTariffActivity with that country passed as JSON.
 */
package com.solredex.phone.call.adapter;

import android.content.Context;
import android.content.Intent;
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
import com.solredex.phone.call.CountryTariffActivity;
import com.solredex.phone.model.CountryInfo;
import com.solredex.phone.view.adapters.XBaseTitleHoverAdapter;
import com.solredex.phone.view.widgets.RxViewHolder;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class A2ZTariffAdapter extends XBaseTitleHoverAdapter {
    private Context mContext;

    /**
     * The adapter's own list; updateItems clears and refills it instead of taking the caller's
     * reference.
     */
    private final List<CountryInfo> mCountryInfos = new ArrayList<>();

    private String key = "";

    public A2ZTariffAdapter(Context context) {
        mContext = context;
    }

    /**
     * The key is stored before notifyDataSetChanged, so the rebinding uses the new key for
     * highlighting.
     */
    public void updateItems(List<CountryInfo> itemList, String key) {
        this.key = key;
        mCountryInfos.clear();
        mCountryInfos.addAll(itemList);
        notifyDataSetChanged();
    }

    @Override
    public RxViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.call_act_a2z_tariff_item, parent, false);
        return new RxViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RxViewHolder holder, int position) {
        ImageView countryFlag = holder.getItem(R.id.call_act_a2z_tariff_country_flag);
        TextView countryName = holder.getItem(R.id.call_act_a2z_tariff_country_name);
        TextView countryCode = holder.getItem(R.id.call_act_a2z_tariff_country_code);
        CountryInfo countryInfo = mCountryInfos.get(position);
        countryName.setText(highlight(countryInfo.getCountryName()));
        // The '+' is added before highlighting, so a key typed with a leading '+', such as '+44',
        // can match the code '+44'.
        countryCode.setText(highlight("+" + countryInfo.getCountryCode()));
        Glide.with(countryFlag.getContext()).load(countryInfo.getRoundImageByte()).into(countryFlag);
        holder.itemView.setOnClickListener(v -> {
            // This JSON is what CountryTariffActivity parses under SELECTED_COUNTRY.
            String countryJson = new Gson().toJson(countryInfo);
            Intent intent = new Intent(mContext, CountryTariffActivity.class);
            intent.putExtra(CountryTariffActivity.SELECTED_COUNTRY, countryJson);
            mContext.startActivity(intent);
        });
    }

    private SpannableString highlight(String str) {
        SpannableString result = new SpannableString(str);
        // the search key is matched literally
        String quotedKey = Pattern.quote(key);
        Pattern pattern = Pattern.compile(quotedKey, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(result);
        // The loop stops after its first pass, so only the first match gets the blue span; for
        // example, key 'an' in 'Afghanistan' colors characters 4 to 6 and leaves the 'an' at 9
        // plain.
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.BLUE);
            result.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            break;
        }
        return result;
    }

    @Override
    public int getItemCount() {
        return mCountryInfos.size();
    }

    @Override
    public boolean isItemHeader(int position) {
        // Position 0 always starts a group; a later row starts one only when its first-character
        // string differs from the row above, e.g. 'Chile' after 'Canada' is not a header, while
        // 'Denmark' after 'Chile' is.
        if (position == 0) {
            return true;
        } else {
            if (position > mCountryInfos.size() - 1) {
                return false;
            }
            CountryInfo preItem = mCountryInfos.get(position - 1);
            CountryInfo currentItem = mCountryInfos.get(position);
            return !preItem.getFirstCharStr().equals(currentItem.getFirstCharStr());
        }
    }

    @Override
    public String getGroupName(int position) {
        // Positions past the end give an empty group name instead of an index error.
        if (position > mCountryInfos.size() - 1) {
            return "";
        }
        return mCountryInfos.get(position).getFirstCharStr();
    }
}
