/*
 * Feeds an edit spinner dropdown with credit receivers, showing each one's name and display
 * number, and narrows them to the entries whose number contains the typed text. The full list
 * stays in mSpinnerData, while mCacheData holds the visible subset that getCount, getItem and
 * getItemString read. onFilter rebuilds that subset from the full list and notifies the view. Each
 * match gets a highlighted copy of its number stored on the receiver itself, and getView shows
 * that copy in place of the plain number. getEditSpinnerFilter hands the adapter itself out as the
 * filter.
 */
package com.solredex.phone.view.widgets.editspinner;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solredex.phone.R;
import com.solredex.phone.activities.ShareCreditActivity.CreditReceiver;

import java.util.ArrayList;
import java.util.List;

public class SimpleAdapter extends BaseEditSpinnerAdapter implements EditSpinnerFilter {
    private Context mContext;
    private List<CreditReceiver> mSpinnerData;
    /**
     * Starts as a copy of the full list, so clearing it in onFilter leaves the caller's list
     * intact.
     */
    private List<CreditReceiver> mCacheData;

    public SimpleAdapter(Context context, List<CreditReceiver> mSpinnerData) {
        super(context, android.R.layout.simple_list_item_2);
        this.mContext = context;
        this.mSpinnerData = mSpinnerData;
        mCacheData = new ArrayList<>(mSpinnerData);
    }

    @Override
    public String getItemString(int position) {
        // The position indexes the filtered list, not the full one.
        return mCacheData.get(position).getDisplayNumber();
    }

    @Override
    public int getCount() {
        return mCacheData == null ? 0 : mCacheData.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public CreditReceiver getItem(int position) {
        return mCacheData == null ? null : mCacheData.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call and the recycled convertView is not reused.
        convertView = LayoutInflater.from(mContext).
                inflate(android.R.layout.simple_list_item_2, null);
        TextView tvName = convertView.findViewById(android.R.id.text1);
        TextView tvPhone = convertView.findViewById(android.R.id.text2);
        tvName.setText(getItem(position).getName());
        SpannableStringBuilder spannableStringBuilder = getItem(position).getSpannableStringBuilder();
        // A receiver that has never matched a filter has no highlighted copy, so the plain number
        // is shown.
        if (spannableStringBuilder == null) {
            tvPhone.setText(getItem(position).getDisplayNumber());
        } else {
            tvPhone.setText(spannableStringBuilder);
        }
        return convertView;
    }

    @Override
    public boolean onFilter(String text) {
        mCacheData.clear();
        mCacheData = getFilterData(text);
        notifyDataSetChanged();
        // Returns true only when nothing matched, telling the caller the list is empty.
        if (mCacheData.size() > 0) {
            return false;
        }
        return true;
    }

    // Prefix matches come first, followed by entries containing the text elsewhere
    private List<CreditReceiver> getFilterData(String text) {
        // Example: for text "13", "1390" lands in list and "5130" in temp, so the result is 1390
        // then 5130.
        List<CreditReceiver> list = new ArrayList<>();
        List<CreditReceiver> temp = new ArrayList<>();
        for (CreditReceiver receiver : mSpinnerData) {
            String displayNumber = receiver.getDisplayNumber();
            // An empty text is a prefix of every number, so every entry becomes a prefix match
            // with a zero-length highlight.
            if (displayNumber.startsWith(text)) {
                SpannableStringBuilder spannableStringBuilder = hightDisplay(displayNumber, text);
                receiver.setSpannableStringBuilder(spannableStringBuilder);
                list.add(receiver);
            } else if (displayNumber.contains(text)) {
                SpannableStringBuilder spannableStringBuilder = hightDisplay(displayNumber, text);
                receiver.setSpannableStringBuilder(spannableStringBuilder);
                temp.add(receiver);
            }
        }
        list.addAll(temp);
        return list;
    }

    private SpannableStringBuilder hightDisplay(String displayNumber, String text) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(displayNumber);
        // Only the first occurrence is marked: in "5130" with text "13", the span covers indices 1
        // to 3.
        int start = displayNumber.indexOf(text);
        int len = text.length();
        // The empty onClick leaves the span with no click behaviour, and updateDrawState recolors
        // the matched range to color_blue.
        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(mContext.getResources().getColor(R.color.color_blue));
            }
        }, start, start + len, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableStringBuilder;
    }

    @Override
    public EditSpinnerFilter getEditSpinnerFilter() {
        return this;
    }
}
