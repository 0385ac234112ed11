package com.solredex.phone.registration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solredex.phone.R;

/**
 * Last welcome guide page: the free minutes of the sign-up gift and the country they call. Without
 * gift minutes it shows the plain welcome text.
 */
public class GiftFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reg_frag_gift, container, false);
        Bundle args = getArguments();
        // Missing arguments count as no gift, which keeps the layout's plain welcome text.
        int minutes = args == null ? 0 : args.getInt("bundle_minutes");
        String country = args == null ? null : args.getString("bundle_supported_country");
        if (minutes > 0) {
            TextView detail = view.findViewById(R.id.reg_frag_gift_tv_detail);
            // A missing country shows as empty text rather than the word "null".
            detail.setText(getString(R.string.reg_frag_gift_detail, minutes, country == null ? "" : country));
        }
        return view;
    }
}
