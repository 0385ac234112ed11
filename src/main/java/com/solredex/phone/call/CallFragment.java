/*
 * Shows the main call screen: a horizontal strip with the user's balance and account bundle, a
 * button that opens the dialer, and the call log list from CallLogManager. The user profile comes
 * from a JSON argument parsed with Gson, or from AppManager when that is absent. The profile must
 * carry a user account, because the strip reads its bundle. As a user info listener, the fragment
 * replaces its profile on each update and pushes the new balance and bundle to the adapter.
 */
package com.solredex.phone.call;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solredex.phone.AppManager;
import com.solredex.phone.LinphoneContext;
import com.solredex.phone.R;
import com.solredex.phone.call.adapter.CallLogAdapter;
import com.solredex.phone.model.user.UserInfo;
import com.solredex.phone.model.user.UserInfoUpdatedListener;
import com.solredex.phone.topup.adapter.AccountAdapter;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;

public class CallFragment extends Fragment implements UserInfoUpdatedListener {
    private Context mContext;

    private UserInfo mUserInfo;
    private AccountAdapter mAccountAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The application context is kept and passed to the account adapter, rather than the
        // activity itself.
        mContext = requireActivity().getApplicationContext();

        Bundle arguments = getArguments();
        if (arguments != null) {
            // When the KEY_USER_INFO string is absent, Gson yields null and the AppManager profile
            // is used below.
            mUserInfo = new Gson().fromJson(arguments.getString("KEY_USER_INFO"), UserInfo.class);
        }

        if (mUserInfo == null) {
            mUserInfo = AppManager.getInstance().getUserInfo();
        }

        return inflater.inflate(R.layout.call_frag_main, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView accountList = view.findViewById(R.id.call_frag_main_rv_account);
        accountList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        accountList.setLayoutManager(layoutManager);
        // The account strip shows the balance to two decimals along with the account bundle.
        // onUserInfoUpdated refreshes it the same way.
        mAccountAdapter = new AccountAdapter(mContext, mUserInfo.getBalance(2), mUserInfo.getUserAccount().getBundle());
        accountList.setAdapter(mAccountAdapter);

        FloatingActionButton fabDialpad = view.findViewById(R.id.call_frag_main_fb_dialpad);
        fabDialpad.setOnClickListener(v -> startActivity(new Intent(getActivity(), DialerActivity.class)));

        RecyclerView cdrList = view.findViewById(R.id.call_frag_main_rv_cdr);
        cdrList.setHasFixedSize(true);
        LinearLayoutManager cdrLayoutManager = new LinearLayoutManager(getActivity());
        cdrList.setLayoutManager(cdrLayoutManager);
        // The adapter receives the call log list as CallLogManager returns it when the view is
        // created.
        cdrList.setAdapter(new CallLogAdapter(getActivity(), CallLogManager.getCallInfoList()));

        LinphoneContext.instance().addUserInfoListener(this);
    }

    @Override
    public void onDestroyView() {
        // Detaching the call log adapter ends its listening to the call log and the contacts.
        ((RecyclerView) requireView().findViewById(R.id.call_frag_main_rv_cdr)).setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops receiving user info updates only when the fragment itself is destroyed.
        LinphoneContext.instance().removeUserInfoListener(this);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        LinphoneContext.instance().addUserInfoListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onUserInfoUpdated() {
        mUserInfo = AppManager.getInstance().getUserInfo();
        // runOnUiThread lets this callback arrive on any thread while the adapter is only touched
        // on the UI thread.
        requireActivity().runOnUiThread(() -> mAccountAdapter.setUserAccount(mUserInfo.getBalance(2), mUserInfo.getUserAccount().getBundle()));

    }
}
