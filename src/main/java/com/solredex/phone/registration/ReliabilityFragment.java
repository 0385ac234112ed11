/*
 * Supplies the welcome guide's reliability page as a view inflated from its layout, with no state
 * of its own.
 */
package com.solredex.phone.registration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.solredex.phone.R;

/**
 * Welcome guide page: reliability.
 */
public class ReliabilityFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here, because the fragment manager adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.reg_frag_reliability, container, false);
    }
}
