package com.solredex.phone.activities;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * Base of the app's fragments: keeps the host activity for the times getActivity() is not at hand.
 */
public class BaseFragment extends Fragment {
    protected Activity mActivity;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Called after super.onAttach, so the host is set; mActivity is never cleared on detach.
        mActivity = requireActivity();
    }
}
