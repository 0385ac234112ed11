/*
 * Shows a contact's phone numbers in a RecyclerView as one header row followed by one row per
 * number, each row showing the display number and fee rate. Adapter positions are shifted by one
 * against the list: getItemViewType marks position 0 as the header, and onBindViewHolder reads
 * list index position - 1, so three numbers give four rows.
 */
package com.solredex.phone.contacts.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solredex.phone.R;
import com.solredex.phone.contacts.PhoneNumber;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter to show numbers list in View Contact screen.
 */
public class NumberAdapter extends RecyclerView.Adapter<NumberAdapter.NumberViewHolder> {
    /**
     * Two distinct view type ids; only the fact that they differ matters to onCreateViewHolder and
     * the holder constructor.
     */
    private static final int TYPE_HEAD = 10000;
    private static final int TYPE_ITEM = 10001;
    private List<PhoneNumber> mPhoneNumbers;

    //Constructor
    public NumberAdapter(List<PhoneNumber> list) {
        // A null or empty input becomes a fresh empty list; otherwise the entries are copied, so
        // later changes to the caller's list do not reach the adapter.
        if (list == null || list.size() == 0) {
            mPhoneNumbers = new ArrayList<>();
        } else {
            mPhoneNumbers = new ArrayList<>(list);
        }
    }

    //Methods to override
    @NonNull
    @Override
    public NumberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEAD) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cont_act_details_head, parent, false);
            return new NumberViewHolder(view, viewType);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cont_act_details_item, parent, false);
            return new NumberViewHolder(view, viewType);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull NumberViewHolder holder, int position) {
        // The header row at position 0 has no text views to bind, so it is skipped; position 2
        // shows the number at list index 1.
        if (position > 0) {
            if (mPhoneNumbers != null && mPhoneNumbers.size() > 0) {
                PhoneNumber phoneNumber = mPhoneNumbers.get(position - 1);
                holder.mItemNumber.setText(phoneNumber.getDisplayNumber());
                holder.mItemFee.setText(phoneNumber.getFeeRate());
            }
        }
    }

    @Override
    public int getItemCount() {
        // One extra row is counted for the header, so an empty list still yields a count of 1.
        return mPhoneNumbers != null ? mPhoneNumbers.size() + 1 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEAD;
        } else {
            return TYPE_ITEM;
        }
    }

    //View Holder Inner Class
    static class NumberViewHolder extends RecyclerView.ViewHolder {
        private TextView mItemNumber;
        private TextView mItemFee;

        public NumberViewHolder(@NonNull View itemView, int viewType) {
            super(itemView);
            // Header holders leave both text views null, which is why binding never touches
            // position 0.
            if (viewType != TYPE_HEAD) {
                mItemNumber = itemView.findViewById(R.id.cont_act_details_item_number);
                mItemFee = itemView.findViewById(R.id.cont_act_details_item_fee);
            }
        }
    }
}
