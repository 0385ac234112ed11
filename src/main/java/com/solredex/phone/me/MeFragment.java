/*
 * Shows the user's profile page: avatar, formatted phone number, balance, bundle and number
 * counts, and buttons that open the top-up, bundle, number, credit-transfer, statement and support
 * screens. onCreateView inflates the layout and caches every widget, and onViewCreated then loads
 * the user data and fills those views. The user data comes from a JSON string in the arguments if
 * there is one, otherwise from AppManager. The fragment registers itself with LinphoneContext as a
 * user-info listener, so onUserInfoUpdated re-reads AppManager's data and refreshes the balance
 * and the two counts, and onDestroy unregisters it.
 */
package com.solredex.phone.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.solredex.phone.AppManager;
import com.solredex.phone.LinphoneContext;
import com.solredex.phone.R;
import com.solredex.phone.activities.ShareCreditActivity;
import com.solredex.phone.model.user.UserBundle;
import com.solredex.phone.model.user.UserDID;
import com.solredex.phone.model.user.UserInfo;
import com.solredex.phone.model.user.UserInfoUpdatedListener;
import com.solredex.phone.topup.TopupActivity;
import com.solredex.phone.utils.GlideUtils;
import com.solredex.phone.utils.PhoneUtils;
import com.solredex.phone.utils.StringUtils;
import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * @Description : The fragment of Me main page
 */
public class MeFragment extends Fragment implements UserInfoUpdatedListener {
    // The UI of head image
    private ImageView mHeadImage;
    // The user information data
    private UserInfo mUserInfo;
    // The UI of user number
    private TextView mNumber;
    // The UI of balance
    private Button mBalance;
    // The UI of bundle
    private Button mBundle;
    // The UI of number
    private Button mDid;
    // The UI of transfer credit
    private Button mShareCredit;
    // The UI of call statement
    private Button mCallStatement;
    // The UI of transaction statement
    private Button mDealStatement;
    // The UI of support
    private Button mSupport;
    // The context
    private Context mContext;

    /**
     * Only inflates the layout and looks up views, because onViewCreated dereferences every field
     * set here. The application context is stored rather than the activity, and getActivity() must
     * be non-null at this point or the call throws.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.me_frag_main, container, false);
        mContext = getActivity().getApplicationContext();

        mHeadImage = view.findViewById(R.id.me_frag_main_iv_head);
        mBalance = view.findViewById(R.id.me_frag_main_btn_balance);
        mBundle = view.findViewById(R.id.me_frag_main_btn_bundle);
        mDid = view.findViewById(R.id.me_frag_main_btn_did);
        mNumber = view.findViewById(R.id.me_frag_main_number);
        mShareCredit = view.findViewById(R.id.me_frag_main_btn_transfer_credit);
        mCallStatement = view.findViewById(R.id.me_frag_main_btn_call_statement);
        mDealStatement = view.findViewById(R.id.me_frag_main_btn_transaction_statement);
        mSupport = view.findViewById(R.id.me_frag_main_btn_support);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Bundle bundle = getArguments();
        if (bundle != null) {
            Gson gson = new Gson();
            // Gson returns null for a null string, so a missing KEY_USER_INFO entry leaves
            // mUserInfo null and falls through to the AppManager copy below.
            mUserInfo = gson.fromJson(bundle.getString("KEY_USER_INFO"), UserInfo.class);
        }
        // This fallback also covers a fragment created without arguments; from here on mUserInfo
        // is used without null checks, so AppManager must hold a user.
        if (mUserInfo == null) {
            mUserInfo = AppManager.getInstance().getUserInfo();
        }

        mHeadImage.setBackgroundResource(R.drawable.ic_shape_solredex_user);
        /** set the head icon */
        String headImageUrl = mUserInfo.getAvatar();
        // A non-empty avatar is first tried as a local file path, and only if no such file exists
        // is the same string handed to Glide as a remote address.
        if (headImageUrl != null && !headImageUrl.isEmpty()) {
            File imageFile = new File(headImageUrl);
            if (imageFile.exists()) {
                Glide.with(mContext).load(imageFile).apply(GlideUtils.getAppRequestOption(mContext, R.drawable.ic_default_head_offline_48dp)).into(mHeadImage);
            } else {
                Glide.with(mContext).load(headImageUrl).apply(GlideUtils.getAppRequestOption(mContext, R.drawable.ic_default_head_offline_48dp)).into(mHeadImage);
            }
        } else {
            // Reached for a null or empty avatar; the value still goes through Glide with the same
            // request options and default head drawable as the other two branches.
            Glide.with(mContext).load(mUserInfo.getAvatar()).apply(GlideUtils.getAppRequestOption(mContext, R.drawable.ic_default_head_offline_48dp)).into(mHeadImage);
        }

        initNumber();

        /** set the balance operation */
        mBalance.setText(String.format(mContext.getString(R.string.me_frag_main_balance), mUserInfo.getBalance(2)));
        mBalance.setOnClickListener(v -> startActivity(new Intent(getActivity(), TopupActivity.class)));

        /** set the bundle operation */
        List<UserBundle> userBundleList = mUserInfo.getUserAccount().getBundle();
        // A null list and an empty list both show a count of 0; otherwise the label shows the list
        // size, so three bundles format as 3.
        if (userBundleList != null && userBundleList.size() != 0) {
            mBundle.setText(String.format(mContext.getString(R.string.me_frag_main_bundle), userBundleList.size()));
        } else {
            mBundle.setText(String.format(mContext.getString(R.string.me_frag_main_bundle), 0));
        }
        mBundle.setOnClickListener(v -> startActivity(new Intent(mContext, BundlesActivity.class)));

        /** set the number operation */
        List<UserDID> userDIDList = mUserInfo.getUserDID();
        // Same rule as the bundle count: null or empty gives 0, otherwise the number of DIDs.
        if (userDIDList != null && userDIDList.size() != 0) {
            mDid.setText(String.format(mContext.getString(R.string.me_frag_main_did), userDIDList.size()));
        } else {
            mDid.setText(String.format(mContext.getString(R.string.me_frag_main_did), 0));
        }
        mDid.setOnClickListener(v -> startActivity(new Intent(mContext, NumbersActivity.class)));

        mShareCredit.setOnClickListener(v -> {
            startActivity(new Intent(mContext, ShareCreditActivity.class));
        });

        mCallStatement.setOnClickListener(v -> {
            startActivity(new Intent(mContext, CallStatementActivity.class));
        });

        mDealStatement.setOnClickListener(v -> {
            startActivity(new Intent(mContext, DealStatementActivity.class));
        });

        mSupport.setOnClickListener(v -> {
            startActivity(new Intent(mContext, SupportActivity.class));
        });

        // Registration happens here and again in onResume, while onDestroy is the only place that
        // removes the listener.
        LinphoneContext.instance().addUserInfoListener(this);
    }

    /**
     * Builds the displayed number from the user's phone id with its first six characters removed.
     * If PhoneUtils matches a country from AppManager's list, the text is "+", the country_code, a
     * space and the formatted local part; country_code 44 gives "+44 " followed by
     * formatDisplayNumber's output. If there is no match, the text is "+" before the stripped id.
     */
    private void initNumber() {
        String userPhoneNumber = mUserInfo.getUserPhone().getId().substring(6);
        HashMap<String, String> phoneInfo = PhoneUtils.parsePhoneNumber(userPhoneNumber, AppManager.getInstance().getCountryInfoList());
        if (!phoneInfo.isEmpty()) {
            String countryCode = "+" + phoneInfo.get("country_code");
            // requireNonNull throws if the parsed map has entries but no local_number value.
            String strLocalNumber = StringUtils.formatDisplayNumber(Objects.requireNonNull(phoneInfo.get("local_number")));
            String userNumber = countryCode + " " + strLocalNumber;
            mNumber.setText(userNumber);
        } else {
            String userNumber = "+" + userPhoneNumber;
            mNumber.setText(userNumber);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the listener stops further onUserInfoUpdated callbacks from touching this
        // fragment's views after it is destroyed.
        LinphoneContext.instance().removeUserInfoListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Adds the listener each time the fragment resumes, in addition to the registration in
        // onViewCreated.
        LinphoneContext.instance().addUserInfoListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onUserInfoUpdated() {
        // Posts the refresh to the UI thread so the views are updated there whichever thread sends
        // the callback; requireActivity throws if the fragment is no longer attached. Only the
        // balance and the two counts are refreshed, not the avatar or the number.
        requireActivity().runOnUiThread(() -> {
            mUserInfo = AppManager.getInstance().getUserInfo();
            mBalance.setText(String.format(mContext.getString(R.string.me_frag_main_balance), mUserInfo.getBalance(2)));
            // Unlike the initial setup, there is no null check here: the getters give an empty
            // list for a missing bundle or DID list.
            mBundle.setText(String.format(mContext.getString(R.string.me_frag_main_bundle), mUserInfo.getUserAccount().getBundle().size()));
            mDid.setText(String.format(mContext.getString(R.string.me_frag_main_did), mUserInfo.getUserDID().size()));
        });

    }
}
