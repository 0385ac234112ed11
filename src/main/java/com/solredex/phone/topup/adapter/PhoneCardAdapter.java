/*
 * Lists phone cards, each with an image and a price, and lets the user select at most one. The
 * selection is held both as an index in mSelectedPosition and as each card's selected flag, and
 * the click handler updates both before redrawing every row. The Continue button passed in is
 * enabled when a card becomes selected and disabled when the selected card is tapped again.
 */
package com.solredex.phone.topup.adapter;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solredex.phone.R;
import com.solredex.phone.topup.PhoneCard;

import java.util.ArrayList;
import java.util.List;

public class PhoneCardAdapter extends RecyclerView.Adapter<PhoneCardAdapter.PhoneCardViewHolder> {

    private List<PhoneCard> mPhoneCards;
    /**
     * Owned by the hosting screen; the click handler is the only code here that changes its
     * enabled state, and resetSelectedPosition does not touch it.
     */
    private Button mBtnContinue;

    /**
     * -1 means no card is selected; any other value is an index into mPhoneCards.
     */
    private int mSelectedPosition;

    public PhoneCardAdapter(List<PhoneCard> phoneCards, Button btnContinue) {
        // Starts as an empty list, so null or empty input still leaves a non-null list and
        // getItemCount returns 0.
        mPhoneCards = new ArrayList<>();

        if (null != phoneCards && phoneCards.size() > 0) {
            mPhoneCards = new ArrayList<>(phoneCards);
        }
        mBtnContinue = btnContinue;
        mSelectedPosition = -1;
    }

    public void setPhoneCards(List<PhoneCard> phoneCards) {
        if (null == phoneCards || phoneCards.size() == 0) {
            mPhoneCards.clear();
            mPhoneCards = null;
            mPhoneCards = new ArrayList<>();
        } else {
            mPhoneCards.clear();
            mPhoneCards = null;
            mPhoneCards = new ArrayList<>(phoneCards);
        }

        this.notifyDataSetChanged();
    }

    /**
     * Returns null when nothing is selected; otherwise returns the card at the stored index.
     */
    public PhoneCard getSelectedPhoneCard() {
        if (mSelectedPosition == -1) {
            return null;
        } else {
            return mPhoneCards.get(mSelectedPosition);
        }
    }

    /**
     * Clears the flag on every card as well as the index, so no row still shows a checkmark after
     * the redraw.
     */
    public void resetSelectedPosition() {

        mSelectedPosition = -1;

        for (PhoneCard pc : mPhoneCards) {
            pc.setSelected(false);
        }

        this.notifyDataSetChanged();
    }

    @NonNull
    @Override
    public PhoneCardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.topup_frag_instant_phone_card, parent, false);
        return new PhoneCardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PhoneCardViewHolder holder, int position) {
        PhoneCard phoneCard = mPhoneCards.get(position);
        holder.mPhoneCardImage.setImageResource(phoneCard.getImageId());
        // The price is prefixed with "$ ", so a getPriceStr of "10.00" is shown as "$ 10.00".
        holder.mPhoneCardPrice.setText(String.format("$ %s", phoneCard.getPriceStr()));

        if (!phoneCard.isSelected()) {

            // An unselected row shows a transparent drawable, which keeps the checkbox slot empty.
            holder.mPhoneCardChecked.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
        } else {
            holder.mPhoneCardChecked.setImageResource(R.drawable.ic_check_box_black_24dp);
        }

        // Same three cases as a single-choice list: switch from another card, select when none is
        // selected, or toggle the current card off.
        holder.itemView.setOnClickListener(v -> {

            if (mSelectedPosition != position && mSelectedPosition != -1) {
                PhoneCard currentSelectPhoneCard = mPhoneCards.get(mSelectedPosition);
                currentSelectPhoneCard.setSelected(false);

                phoneCard.setSelected(true);
                mSelectedPosition = position;
                // Whenever a card becomes selected, Continue is enabled.
                mBtnContinue.setEnabled(true);
                notifyDataSetChanged();
            } else if (mSelectedPosition != position) {
                phoneCard.setSelected(true);
                mSelectedPosition = position;
                mBtnContinue.setEnabled(true);
                notifyDataSetChanged();
            } else {
                // For the selected card isSelected is true, so the flag becomes false and Continue
                // is disabled.
                boolean isSelected = phoneCard.isSelected();
                phoneCard.setSelected(!isSelected);
                mBtnContinue.setEnabled(!isSelected);
                mSelectedPosition = -1;
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        // There is no placeholder row, so an empty list shows nothing.
        return mPhoneCards.size();
    }

    static class PhoneCardViewHolder extends RecyclerView.ViewHolder {

        private ImageView mPhoneCardImage;
        private TextView mPhoneCardPrice;
        private ImageView mPhoneCardChecked;

        PhoneCardViewHolder(@NonNull View itemView) {
            super(itemView);

            mPhoneCardImage = itemView.findViewById(R.id.topup_frag_instant_phone_card_iv);
            mPhoneCardPrice = itemView.findViewById(R.id.topup_frag_instant_phone_card_price);
            mPhoneCardChecked = itemView.findViewById(R.id.topup_frag_instant_phone_card_checkbox);
        }
    }
}
