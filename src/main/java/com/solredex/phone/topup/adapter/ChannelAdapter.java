/*
 * Shows the payment channels as selectable rows, at most one selected at a time, with a single
 * placeholder row when the list is empty. The selection lives in two places: mSelectedPosition
 * holds the index, and each PaymentChannel carries its own selected flag. The click handler keeps
 * the two in step and then redraws every row. Each icon is loaded with Glide from a backend URL,
 * using one shared set of request options.
 */
package com.solredex.phone.topup.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.solredex.phone.R;
import com.solredex.phone.model.PaymentChannel;
import com.solredex.phone.rest.HttpHandler;

import java.util.ArrayList;
import java.util.List;

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder> {

    /**
     * View type codes. getItemViewType returns TYPE_ITEM for every position when channels exist,
     * and TYPE_NONE for the lone placeholder row otherwise.
     */
    private static final int TYPE_ITEM = 10000;
    private static final int TYPE_NONE = 10001;

    /**
     * Never null once constructed. It is a new list, but the PaymentChannel objects are shared
     * with the caller, so setSelected calls here change the caller's objects too.
     */
    private List<PaymentChannel> mPaymentChannels;

    private Context mContext;
    /**
     * -1 means nothing is selected; any other value is an index into mPaymentChannels.
     */
    private int mSelectedPosition;
    /**
     * Built once and reused for every icon load: a failed load shows the default channel image,
     * the memory cache is skipped, and all variants are cached on disk.
     */
    private RequestOptions options;

    public ChannelAdapter(Context context, List<PaymentChannel> paymentChannels) {
        if (null != paymentChannels && paymentChannels.size() > 0) {
            mPaymentChannels = new ArrayList<>(paymentChannels);
        } else {
            mPaymentChannels = new ArrayList<>();
        }
        mContext = context;
        mSelectedPosition = -1;

        options = RequestOptions.errorOf(R.drawable.ic_payment_channel_default_image)
                .fitCenter()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.ALL);
    }

    /**
     * Replaces the list with a copy, or with an empty list for null or empty input, and clears
     * the selection.
     */
    public void setPaymentChannels(List<PaymentChannel> paymentChannels) {
        mSelectedPosition = -1;
        if (null == paymentChannels || paymentChannels.size() == 0) {
            mPaymentChannels.clear();
            mPaymentChannels = null;
            mPaymentChannels = new ArrayList<>();
            this.notifyDataSetChanged();
        } else {
            mPaymentChannels.clear();
            mPaymentChannels = null;
            mPaymentChannels = new ArrayList<>(paymentChannels);
            this.notifyDataSetChanged();
        }

    }

    /**
     * Returns null when the list is empty or no row is selected; otherwise returns the channel at
     * mSelectedPosition.
     */
    public PaymentChannel getSelectedChannel() {
        if (mPaymentChannels.size() == 0) {
            return null;
        }

        if (mSelectedPosition != -1) {
            return mPaymentChannels.get(mSelectedPosition);
        }

        return null;
    }
    /**
     * The real channel count, which can be 0, unlike getItemCount, which reports 1 for the
     * placeholder.
     */
    public int getPaymentChannelCount() {
        return mPaymentChannels.size();
    }


    @NonNull
    @Override
    public ChannelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The placeholder layout is used whenever getItemViewType reported an empty list.
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.topup_act_instant_channel_item, parent, false);
            return new ChannelViewHolder(view, viewType);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.topup_act_instant_channel_none, parent, false);
            return new ChannelViewHolder(view, viewType);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ChannelViewHolder holder, int position) {
        // Placeholder holders have no image views, so binding leaves them untouched.
        if (holder.viewType == TYPE_ITEM) {
            PaymentChannel channel = mPaymentChannels.get(position);
            // Any value other than 1 dims the row to 30% opacity; the click listener below is
            // still attached.
            if (channel.getIsAvailable() == 1) {
                holder.itemView.setAlpha(1);
            } else {
                holder.itemView.setAlpha(0.3f);
            }

            // The checkmark follows the channel's own flag, not mSelectedPosition.
            if (channel.isSelected()) {
                holder.mItemChecked.setImageResource(R.drawable.ic_payment_channel_checked_16dp);
                holder.mItemChecked.setBackgroundResource(R.drawable.shape_rectangle_background_black_4dp);
            } else {
                holder.mItemChecked.setImageResource(R.color.color_transparent);
                holder.mItemChecked.setBackgroundResource(R.color.color_transparent);
            }

            // The icon URL is the backend's address plus the channel's icon name.
            String imageUrl = HttpHandler.getBaseUrl() + "img/" + channel.getIcon();

            Glide.with(mContext)
                    .load(imageUrl)
                    .apply(options)
                    .into(holder.mItemImage);

            // The position is captured at bind time. Example: with row 2 selected, tapping row 5
            // clears row 2's flag and selects 5; with nothing selected, tapping row 3 just selects
            // it; tapping the selected row flips its flag off and resets the index to -1.
            holder.itemView.setOnClickListener(v -> {
                if (mSelectedPosition != position && mSelectedPosition != -1) {
                    PaymentChannel currentSelectChannel = mPaymentChannels.get(mSelectedPosition);
                    currentSelectChannel.setSelected(false);

                    channel.setSelected(true);
                    mSelectedPosition = position;
                    // A full rebind is needed so that both the old row's and the new row's
                    // checkmarks redraw.
                    notifyDataSetChanged();
                } else if (mSelectedPosition != position) {
                    channel.setSelected(true);
                    mSelectedPosition = position;
                    notifyDataSetChanged();
                } else {
                    channel.setSelected(!channel.isSelected());
                    mSelectedPosition = -1;
                    notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Reports 1 when there are no channels, so the placeholder row is shown.
        return (mPaymentChannels != null && mPaymentChannels.size() != 0) ? mPaymentChannels.size() : 1;
    }

    @Override
    public int getItemViewType(int position) {
        return (mPaymentChannels != null && mPaymentChannels.size() != 0) ? TYPE_ITEM : TYPE_NONE;
    }

    /**
     * viewType is stored so onBindViewHolder can tell placeholders apart; the image views are
     * looked up only for TYPE_ITEM and stay null for TYPE_NONE.
     */
    static class ChannelViewHolder extends RecyclerView.ViewHolder {

        private ImageView mItemImage, mItemChecked;

        private int viewType;

        public ChannelViewHolder(@NonNull View itemView, int viewType) {
            super(itemView);

            if (viewType == TYPE_ITEM) {
                this.viewType = viewType;
                mItemImage = itemView.findViewById(R.id.topup_act_instant_channel_image);
                mItemChecked = itemView.findViewById(R.id.topup_act_instant_channel_checked_image);
            } else if (viewType == TYPE_NONE) {
                this.viewType = viewType;
            }
        }
    }
}
