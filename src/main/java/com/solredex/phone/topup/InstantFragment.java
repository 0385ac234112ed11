/*
 * Offers four fixed phone card values in a two-column grid and opens InstantPaymentActivity with
 * the chosen card. The cards are built locally with prices 5, 10, 20 and 50, each with a matching
 * label and drawable. They are handed to a PhoneCardAdapter along with the Continue button.
 * Continue serializes the adapter's selected card to JSON with Gson under the extra key
 * selected_phonecard, so the receiving activity must parse it back into a PhoneCard.
 */
package com.solredex.phone.topup;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solredex.phone.R;
import com.solredex.phone.topup.adapter.PhoneCardAdapter;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class InstantFragment extends Fragment {
	private RecyclerView mPhoneCardRv;
	private Button mBtnContinue;
	private PhoneCardAdapter mPhoneCardAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.topup_frag_instant, container,
				false);
		mPhoneCardRv = view.findViewById(R.id.topup_frag_instant_rv);
		mBtnContinue = view.findViewById(R.id.topup_frag_instant_btn_continue);
		return view;
	}
	
	@Override
	public void onViewCreated(@androidx.annotation.NonNull View view, @androidx.annotation.Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Starts disabled until a card is chosen; the adapter created below is given this button.
		mBtnContinue.setEnabled(false);
		mBtnContinue.setOnClickListener(v -> {
			Intent intent = new Intent(getActivity(), InstantPaymentActivity.class);
			PhoneCard card = mPhoneCardAdapter.getSelectedPhoneCard();
			// The key selected_phonecard must match the one the payment activity reads.
			intent.putExtra("selected_phonecard", new Gson().toJson(card));
			startActivity(intent);
		});

		mPhoneCardRv.setHasFixedSize(true);
		mPhoneCardRv.setLayoutManager(new GridLayoutManager(getActivity(), 2));

		// The double is the price returned by getPrice, and the string is the label shown for the
		// card.
		PhoneCard card1 = new PhoneCard(5.00, "$5.00", R.drawable.ic_phone_card_nominal_5);
		PhoneCard card2 = new PhoneCard(10.00, "$10.00", R.drawable.ic_phone_card_nominal_10);
		PhoneCard card3 = new PhoneCard(20.00, "$20.00", R.drawable.ic_phone_card_nominal_20);
		PhoneCard card4 = new PhoneCard(50.00, "$50.00", R.drawable.ic_phone_card_nominal_50);

		List<PhoneCard> cards = new ArrayList<>(4);
		cards.add(card1);
		cards.add(card2);
		cards.add(card3);
		cards.add(card4);

		mPhoneCardAdapter = new PhoneCardAdapter(cards, mBtnContinue);
		mPhoneCardRv.setAdapter(mPhoneCardAdapter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
