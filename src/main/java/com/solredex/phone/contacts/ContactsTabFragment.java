/*
 * Shows one tab of contacts as a list and places calls to them. The host calls init first, which
 * builds the ContactsAdapter. onViewCreated then attaches that adapter, and the host can push new
 * lists or search text through getContactsAdapter. Each row opens the contact's details. Its call
 * button reaches a number directly, through a chooser dialog, or by sending a non-E.164 number to
 * the country-code screen. A callable number goes to startCall on a new thread, which checks the
 * SIP core, registration and websocket before opening the outgoing call screen.
 */
package com.solredex.phone.contacts;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.solredex.phone.AppManager;
import com.solredex.phone.LinphoneContext;
import com.solredex.phone.LinphoneManager;
import com.solredex.phone.R;
import com.solredex.phone.call.CallOutgoingActivity;
import com.solredex.phone.model.call.CallInfo;
import com.solredex.phone.model.user.UserDID;
import com.solredex.phone.model.user.UserInfo;
import com.solredex.phone.rest.WebSocketManager;
import com.solredex.phone.utils.CrashHandler;
import com.solredex.phone.utils.GlideUtils;
import com.solredex.phone.utils.NetUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.linphone.core.Core;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.linphone.core.tools.Log;

public class ContactsTabFragment extends Fragment {
    private Context mContext;
    /**
     * Tab kind passed on to the adapter, which uses it to pick the empty-list message.
     */
    private String mType;
    private List<PhoneContact> mPhoneContacts;

    private RecyclerView mContactsRv;
    private ContactsAdapter mContactsAdapter;

    /**
     * Number picked for calling, shared by the call button, the chooser dialog's accept button and
     * the country-code path; each of these reads the value the others last wrote.
     */
    private PhoneNumber mSelectedPhoneNumber;

    /**
     * Must be called before onCreateView; the list is copied by the adapter, so later changes to
     * it are not seen. The adapter is made here, so an update that comes before the tab's view
     * exists still reaches it.
     */
    public void init(Context context, String type,
                     List<PhoneContact> phoneContacts) {
        mContext = context;
        mType = type;
        mPhoneContacts = phoneContacts;
        mContactsAdapter = new ContactsAdapter(mContext,
                mPhoneContacts, mType, "");
    }

    public ContactsAdapter getContactsAdapter() {
        return mContactsAdapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.cont_frag_main_tab, container, false);
        mContactsRv = view.findViewById(R.id.cont_frag_main_tab_rv);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mContactsRv.setHasFixedSize(true);
        // A vertical linear list; the adapter built in init is attached here because the
        // RecyclerView only exists once the view is inflated.
        mContactsRv.setLayoutManager(new LinearLayoutManager(getActivity()));

        mContactsRv.setAdapter(mContactsAdapter);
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

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Shows the contacts or, when there are none, a single placeholder row. It keeps its own copy
     * of the list, type and search text, and reads the search text on every bind.
     */
    public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ContactViewHolder> {
        /**
         * Arbitrary view-type ids; they only need to differ from each other.
         */
        private static final int TYPE_ITEM = 10000;
        private static final int TYPE_NONE = 10001;

        public static final String SOLREDEX = "solredex";
        public static final String ALL = "all";

        private Context mContext;
        /**
         * Always a non-null list owned by the adapter, so the size checks below never see the
         * caller's list.
         */
        private List<PhoneContact> mPhoneContacts;
        private String mContactType;
        /**
         * Highlighted in names on bind; changing it shows only once rows are bound again.
         */
        private String mSearch;

        /**
         * Null or empty contacts give an empty list, a null or empty type falls back to SOLREDEX,
         * and a null search becomes an empty string.
         */
        public ContactsAdapter(Context context, List<PhoneContact> phoneContacts,
                               String contactType, String search) {
            if (phoneContacts != null && phoneContacts.size() != 0) {
                mPhoneContacts = new ArrayList<>(phoneContacts);
            } else {
                mPhoneContacts = new ArrayList<>();
            }

            if (contactType != null && !contactType.isEmpty()) {
                mContactType = contactType;
            } else {
                mContactType = SOLREDEX;
            }

            mContext = context;

            if (search != null && !search.isEmpty()) {
                mSearch = search;
            } else {
                mSearch = "";
            }
        }

        public void setSearchText(String search) {
            mSearch = search;
        }

        /**
         * Swaps in a copy of the new list, or an empty one on null or empty input, and redraws
         * every row. The list that is cleared is the adapter's own copy, so the caller's list is
         * left intact.
         */
        public void setPhoneContacts(List<PhoneContact> phoneContacts) {
            if (phoneContacts != null && phoneContacts.size() != 0) {
                mPhoneContacts.clear();
                mPhoneContacts = null;
                mPhoneContacts = new ArrayList<>(phoneContacts);
            } else {
                mPhoneContacts.clear();
                mPhoneContacts = null;
                mPhoneContacts = new ArrayList<>();
            }

            this.notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ContactViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Placeholder rows get their own layout so the empty case can show a message instead
            // of a contact.
            if (viewType == TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.cont_frag_main_tab_item, parent, false);
                return new ContactViewHolder(view, viewType);
            } else {
                View view = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.cont_frag_main_tab_none, parent, false);
                return new ContactViewHolder(view, viewType);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull ContactViewHolder holder, int position) {
            if (holder.viewType == TYPE_ITEM) {
                // Position maps straight to the list index, because item rows only exist when the
                // list is non-empty.
                PhoneContact phoneContact = mPhoneContacts.get(position);

                holder.mItemCall.setTag(phoneContact);
                // With two or more numbers the user picks one in a dialog. With exactly one, an
                // E.164 or app number is called at once off the main thread, because startCall
                // blocks. Any other single number first asks for a country code. Null or empty
                // numbers do nothing.
                holder.mItemCall.setOnClickListener((View view) -> {
                    if (phoneContact.getPhoneNumbers() != null && phoneContact.getPhoneNumbers().size() > 1) {
                        showSelectNumberDialog(phoneContact);
                    } else if (phoneContact.getPhoneNumbers() != null && phoneContact.getPhoneNumbers().size() == 1) {
                        PhoneNumber phoneNumber = phoneContact.getPhoneNumbers().get(0);
                        if (phoneNumber.isE164() || phoneNumber.isAppNumber()) {
                            new Thread(() -> startCall(phoneNumber.getDisplayNumber())).start();
                        } else {
                            mSelectedPhoneNumber = phoneNumber;
                            showAddCountryCodeDialog(mSelectedPhoneNumber);
                        }
                    }
                });

                // App contacts and PSTN contacts get different background shapes and image
                // options, both falling back to the same default head drawable.
                if (phoneContact.isSolredexContact()) {
                    holder.mItemImage.setBackgroundResource(R.drawable.ic_shape_solredex_user);
                    Glide.with(mContext).load(phoneContact.getHeadImage()).
                            apply(GlideUtils.getAppRequestOption(mContext, R.drawable.ic_default_head_offline_24dp)).into(holder.mItemImage);
                } else {
                    holder.mItemImage.setBackgroundResource(R.drawable.ic_shape_pstn_user);
                    Glide.with(mContext).load(phoneContact.getHeadImage()).
                            apply(GlideUtils.getPstnRequestOption(mContext, R.drawable.ic_default_head_offline_24dp)).into(holder.mItemImage);
                }

                String name = phoneContact.getFullName();
                // A missing or empty name is replaced by the first number's display form. With no
                // numbers at all, the name stays as it is.
                if (name == null || name.isEmpty()) {
                    List<PhoneNumber> phoneNumbers = phoneContact.getPhoneNumbers();
                    if (phoneNumbers != null && phoneNumbers.size() > 0) {
                        name = phoneNumbers.get(0).getDisplayNumber();
                    }
                }
                holder.mItemName.setText(hightDisplay(name));

                holder.itemView.setTag(phoneContact);
                holder.itemView.setOnClickListener((View view) -> {
                    // The contact is read back from the view tag set just above, then sent to the
                    // details screen as Gson JSON under ContactsManager's key.
                    PhoneContact contact = (PhoneContact) view.getTag();
                    Intent intent = new Intent(mContext, ContactDetailsActivity.class);
                    intent.putExtra(ContactsManager.SELECTED_PHONE_CONTACT, new Gson().toJson(contact));
                    mContext.startActivity(intent);
                });
            } else if (holder.viewType == TYPE_NONE) {
                // Only the two known tab types set a message; any other type keeps whatever text
                // the placeholder layout already has.
                if (ALL.equalsIgnoreCase(mContactType)) {
                    holder.mNoneDescription.setText(R.string.cont_frag_main_no_pstn);
                } else if (SOLREDEX.equalsIgnoreCase(mContactType)) {
                    holder.mNoneDescription.setText(R.string.cont_frag_main_no_solredex);
                }
            }
        }

        @Override
        public int getItemCount() {
            // Reports one row for an empty list so the placeholder can be shown; getItemViewType
            // uses the same test, so that row is always TYPE_NONE.
            if (mPhoneContacts == null || mPhoneContacts.size() == 0) {
                return 1;
            } else {
                return mPhoneContacts.size();
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (mPhoneContacts == null || mPhoneContacts.size() == 0) {
                return TYPE_NONE;
            } else {
                return TYPE_ITEM;
            }
        }

        /**
         * Looks up only the views of its own layout. Fields for the other row type stay null, so
         * code must check viewType before touching them.
         */
        class ContactViewHolder extends RecyclerView.ViewHolder {
            private int viewType;

            private ImageView mItemImage;
            private TextView mItemName;
            private ImageButton mItemCall;

            private TextView mNoneDescription;

            public ContactViewHolder(View view, int viewType) {
                super(view);

                if (viewType == TYPE_ITEM) {
                    this.viewType = viewType;

                    mItemImage = view.findViewById(R.id.cont_frag_main_item_image);
                    mItemName = view.findViewById(R.id.cont_frag_main_item_name);
                    mItemCall = view.findViewById(R.id.cont_frag_main_item_call);
                } else if (viewType == TYPE_NONE) {
                    mNoneDescription = view.findViewById(R.id.cont_frag_main_none_description);

                    this.viewType = viewType;
                }
            }
        }

        // Colors the first case-insensitive match of the search text in blue.
        private SpannableString hightDisplay(String oriText) {
            SpannableString highlightText = new SpannableString(oriText);

            // Quoting makes the search match literally, so a dot or bracket in the text is not
            // treated as a regex symbol. For example, "ann" in "Joanna" matches from index 2 to 5
            // and colors "ann".
            String target = Pattern.quote(mSearch);

            Matcher matcher = Pattern.compile(target, Pattern.CASE_INSENSITIVE).matcher(highlightText);

            if (matcher.find()) {
                int end = matcher.end();
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.BLUE);
                highlightText.setSpan(colorSpan, matcher.start(), end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            return highlightText;
        }
    }

    private void showSelectNumberDialog(PhoneContact phoneContact) {
        // A null contact, or one without numbers, shows no dialog.
        if (phoneContact == null || phoneContact.getPhoneNumbers() == null ||
                phoneContact.getPhoneNumbers().size() == 0) {
            return;
        }

        List<PhoneNumber> allPhoneNumbers = phoneContact.getPhoneNumbers();
        CharSequence[] phoneNumbers = new CharSequence[allPhoneNumbers.size()];
        for (int i = 0; i < allPhoneNumbers.size(); i++) {
            phoneNumbers[i] = allPhoneNumbers.get(i).getDisplayNumber();
        }

        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(mContext,
                R.style.alert_dialog);
        dialogBuilder.setTitle(R.string.cont_dlg_select_number_title);
        // Accept reads the field rather than a captured value, so it calls whichever number the
        // single-choice list last set.
        dialogBuilder.setPositiveButton(R.string.com_dlg_positive_btn_accept,
                (DialogInterface dialogInterface, int which) -> {
                    if (mSelectedPhoneNumber.isE164() || mSelectedPhoneNumber.isAppNumber()) {
                        new Thread(() -> startCall(mSelectedPhoneNumber.getDisplayNumber())).start();
                    } else {
                        showAddCountryCodeDialog(mSelectedPhoneNumber);
                    }
                });
        dialogBuilder.setNegativeButton(R.string.com_dlg_negative_btn_cancel,
                (DialogInterface dialogInterface, int which) -> dialogInterface.dismiss());
        // Preset to the first number, matching the pre-checked index 0, so accepting without
        // tapping a choice still calls a number.
        mSelectedPhoneNumber = allPhoneNumbers.get(0);
        dialogBuilder.setSingleChoiceItems(phoneNumbers, 0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSelectedPhoneNumber = allPhoneNumbers.get(which);
                    }
                });
        dialogBuilder.show();
    }

    /**
     * True when the number equals the user's mobile or any of their DID numbers. These are exact
     * string comparisons, so the caller passes the number without "+" and spaces.
     */
    private boolean callSelf(String calledNumber) {
        UserInfo userInfo = AppManager.getInstance().getUserInfo();
        if (calledNumber.equals(userInfo.getMobile())) {
            return true;
        }

        List<UserDID> userDIDs = userInfo.getUserDID();
        if (userDIDs == null) {
            return false;
        }

        for (UserDID userDID : userDIDs) {
            if (calledNumber.equals(userDID.getNumber())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks network, SIP core, registration and websocket in turn, each with one retry wait,
     * before opening the outgoing call screen. The waits block the calling thread, up to about 11
     * seconds in total, so it runs on a worker thread; toasts and the outgoing screen are handed
     * to the main thread through the activity the tab was given, which outlives the tab's views.
     */
    private void startCall(String calledNumber) {
        // With no network the call stops early after a toast and a report; toasts are posted to
        // the main thread because this runs on a worker thread.
        if (!NetUtils.isNetworkAvailable(mContext)) {
            ContextCompat.getMainExecutor(mContext).execute(() ->
                    Toast.makeText(mContext, mContext.getString(R.string.com_toast_no_network), Toast.LENGTH_SHORT).show());

            CrashHandler.getInstance().uploadExceptionMessage("No internet network");

            return;
        }

        Core core = LinphoneManager.getCore();

        // A missing core triggers a start of the Linphone context, then one fixed 3-second wait
        // and a second lookup.
        if (core == null) {
            LinphoneContext.instance().start(false);
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            core = LinphoneManager.getCore();

            if (core == null) {
                ContextCompat.getMainExecutor(mContext).execute(() ->
                        Toast.makeText(mContext, R.string.com_service_not_availabe, Toast.LENGTH_SHORT).show());

                CrashHandler.getInstance().uploadExceptionMessage("Failed to start the linphone core.");

                return;
            }
        }

        ProxyConfig[] configs = core.getProxyConfigList();
        if (configs == null || configs.length == 0) {
            ContextCompat.getMainExecutor(mContext).execute(() ->
                    Toast.makeText(mContext, R.string.com_service_not_availabe, Toast.LENGTH_SHORT).show());

            CrashHandler.getInstance().uploadExceptionMessage("null proxyconfig error.");

            return;
        }

        // Only the first proxy config is checked. A failed registration triggers one re-register
        // with the user's phone, followed by a 5-second wait.
        if (configs[0].getState() != RegistrationState.Ok) {
            try {
                LinphoneManager.getInstance().reRegister(
                        AppManager.getInstance().getUserInfo().getUserPhone(), null);
                Thread.sleep(5000);
            } catch (Exception e) {
                Log.e("[Assistant] " + e);
            }

            configs = core.getProxyConfigList();
            if (configs[0].getState() != RegistrationState.Ok) {
                ContextCompat.getMainExecutor(mContext).execute(() ->
                        Toast.makeText(mContext, R.string.com_service_not_availabe, Toast.LENGTH_SHORT).show());

                CrashHandler.getInstance().uploadExceptionMessage("Failed to connnect to the softswitch");

                return;
            }
        }

        // An unreachable network is only reported here; the call still goes on.
        if (!core.isNetworkReachable()) {
            CrashHandler.getInstance().uploadExceptionMessage("network is not reachable");
        }

        // A dropped websocket gets one reconnect and a 3-second wait before giving up.
        if (!WebSocketManager.getInstance().isConnected()) {
            WebSocketManager.getInstance().reconnect();
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (!WebSocketManager.getInstance().isConnected()) {
                ContextCompat.getMainExecutor(mContext).execute(() ->
                        Toast.makeText(mContext, R.string.com_service_not_availabe, Toast.LENGTH_SHORT).show());

                CrashHandler.getInstance().uploadExceptionMessage("Failed to connnect to the websocket");

                return;
            }
        }

        android.util.Log.i("Contacts", "The called number is: " + calledNumber);
        // Strips "+" and spaces for matching and dialing, so "+12 345" becomes "12345"; the
        // original form is kept for display.
        String canonicalizedCalledNumber = calledNumber.replace("+", "").replace(" ", "");
        if (callSelf(canonicalizedCalledNumber)) {
            ContextCompat.getMainExecutor(mContext).execute(() ->
                    Toast.makeText(mContext, R.string.call_act_dialpad_cannt_call_self, Toast.LENGTH_SHORT).show());
            return;
        }

        // Carries both forms to the outgoing screen as Gson JSON under "key_call_info".
        CallInfo callInfo = new CallInfo();
        callInfo.setRemoteNumber(canonicalizedCalledNumber);
        callInfo.setRemoteDisplayNumber(calledNumber);
        String callInfoJson = new Gson().toJson(callInfo);
        Intent intent = new Intent(mContext, CallOutgoingActivity.class);
        intent.putExtra("key_call_info", callInfoJson);
        ContextCompat.getMainExecutor(mContext).execute(() -> mContext.startActivity(intent));
    }

    /**
     * Confirm opens the country-code screen with the number as Gson JSON under "key_phone_number".
     * It uses the fragment's startActivity, so the tab must still be attached when the user
     * confirms.
     */
    private void showAddCountryCodeDialog(PhoneNumber phoneNumber) {
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(mContext,
                R.style.alert_dialog);
        dialogBuilder.setTitle(R.string.com_dlg_add_country_code_title);
        dialogBuilder.setMessage(R.string.com_dlg_add_country_code_message);
        dialogBuilder.setPositiveButton(R.string.com_dlg_positive_btn_confirm,
                (DialogInterface dialogInterface, int which) -> {
                    Intent intent = new Intent(this.getActivity(), CountryCodeActivity.class);
                    intent.putExtra("key_phone_number", new Gson().toJson(phoneNumber));
                    startActivity(intent);
                });
        dialogBuilder.setNegativeButton(R.string.com_dlg_negative_btn_cancel,
                (DialogInterface dialogInterface, int which) -> dialogInterface.dismiss());
        dialogBuilder.show();
    }
}
