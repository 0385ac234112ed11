/*
 * Lists a country's operators under one fixed header row. The constructor copies the given list,
 * or starts with an empty one, so later changes to the caller's list do not reach the adapter.
 * Position 0 is always the header and position p shows operator p-1. The count is therefore one
 * more than the number of operators: three operators give four rows, and an empty list still shows
 * the header.
 */
package com.solredex.phone.call.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solredex.phone.R;
import com.solredex.phone.model.TelecomOperator;

import java.util.ArrayList;
import java.util.List;

public class CountryTariffAdapter extends RecyclerView.Adapter<CountryTariffAdapter.CountryTariffViewHolder> {
    private List<TelecomOperator> mOperators;
    /**
     * TYPE_ITEM is TYPE_HEAD + 1, that is 10001; the holder compares its view type against both to
     * decide which views to look up.
     */
    private static int TYPE_HEAD = 10000;
    private static int TYPE_ITEM = TYPE_HEAD + 1;

    public CountryTariffAdapter(List<TelecomOperator> operators) {
        if (null == operators || 0 == operators.size()) {
            mOperators = new ArrayList<>();
        } else {
            mOperators = new ArrayList<>(operators);
        }
    }

    @Override
    public CountryTariffViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEAD) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.call_act_country_tariff_head, parent, false);
            return new CountryTariffViewHolder(itemView, viewType);
        }

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.call_act_country_tariff_item, parent, false);
        return new CountryTariffViewHolder(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(CountryTariffViewHolder holder, int position) {
        // Header rows have nothing to bind.
        if (holder.viewType == TYPE_ITEM) {
            // Shifted by one for the header: position 1 binds operator 0.
            TelecomOperator operator = mOperators.get(position - 1);
            holder.mItemBrand.setText(operator.getBrand());
            holder.mItemNetwork.setText(operator.getNetworkType());
            holder.mItemRate.setText(operator.getFeeRateStr());
        }
    }

    @Override
    public int getItemCount() {
        return mOperators.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEAD;
        }
        return TYPE_ITEM;
    }

    static class CountryTariffViewHolder extends RecyclerView.ViewHolder {

        private TextView mItemBrand;
        private TextView mItemNetwork;
        private TextView mItemRate;

        private int viewType;

        public CountryTariffViewHolder(View itemView, int viewType) {
            super(itemView);
            // Header holders leave the three text fields null; only item holders look up the
            // brand, network and rate views.
            if (viewType == TYPE_HEAD) {
                this.viewType = viewType;
            } else if (viewType == TYPE_ITEM) {
                this.viewType = viewType;
                mItemBrand = itemView.findViewById(R.id.call_act_country_tariff_item_operator);
                mItemNetwork = itemView.findViewById(R.id.call_act_country_tariff_item_network);
                mItemRate = itemView.findViewById(R.id.call_act_country_tariff_item_rate);
            }
        }
    }
}
