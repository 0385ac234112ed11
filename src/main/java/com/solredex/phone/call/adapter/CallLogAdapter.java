/*
 * Shows the call log in reverse list order, with one placeholder row when the log is empty, and
 * places calls again from a row. The adapter listens to CallLogManager and to ContactsManager.
 * From the first it takes the whole new list on each update; from the second it fills in names of
 * matching contacts. Both registrations are made in the constructor and removed when the adapter
 * is detached from its RecyclerView. Each row loads a head image or shows the number, depending on
 * call type. A long press deletes the entry through CallLogManager after a confirm dialog, and the
 * call button runs startCall on a new thread.
 */
package com.solredex.phone.call.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.solredex.phone.AppManager;
import com.solredex.phone.LinphoneContext;
import com.solredex.phone.LinphoneManager;
import com.solredex.phone.R;
import com.solredex.phone.call.CallLogManager;
import com.solredex.phone.call.CallLogUpdatedListener;
import com.solredex.phone.call.CallOutgoingActivity;
import com.solredex.phone.contacts.ContactsManager;
import com.solredex.phone.contacts.ContactsUpdatedListener;
import com.solredex.phone.contacts.PhoneContact;
import com.solredex.phone.model.call.CallInfo;
import com.solredex.phone.model.user.UserPhone;
import com.solredex.phone.rest.WebSocketManager;
import com.solredex.phone.utils.CrashHandler;
import com.solredex.phone.utils.DateUtils;
import com.solredex.phone.utils.GlideUtils;
import com.solredex.phone.utils.NetUtils;
import com.solredex.phone.utils.ViewUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.linphone.core.Core;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.linphone.core.tools.Log;

public class CallLogAdapter extends RecyclerView.Adapter<CallLogAdapter.CallLogViewHolder> implements CallLogUpdatedListener, ContactsUpdatedListener {
    private Context mContext;
    /**
     * Never null after construction: null or empty input is replaced by a new empty list, and any
     * other list is kept by reference, not copied.
     */
    private List<CallInfo> mCallInfos;

    /**
     * TYPE_ITEM marks a log row and TYPE_NONE the single placeholder shown when the log is empty.
     */
    private static final int TYPE_ITEM = 10000;
    private static final int TYPE_NONE = 10001;

    static class CallLogViewHolder extends RecyclerView.ViewHolder {

        private ImageView mItemHead;
        private TextView mItemName;
        private TextView mItemTime;
        private ImageButton mItemCall;

        /**
         * Stays 0 for any other type; onBindViewHolder fills only TYPE_ITEM holders, the only ones
         * whose child views are looked up.
         */
        private int viewType;

        public CallLogViewHolder(View itemView, int viewType) {
            super(itemView);
            if (viewType == TYPE_ITEM) {
                this.viewType = viewType;
                mItemHead = itemView.findViewById(R.id.call_frag_main_log_item_head);
                mItemName = itemView.findViewById(R.id.call_frag_main_log_item_name);
                mItemTime = itemView.findViewById(R.id.call_frag_main_log_item_time);
                mItemCall = itemView.findViewById(R.id.call_frag_main_log_item_call);
            } else if (viewType == TYPE_NONE) {
                this.viewType = viewType;
            }

        }
    }

    public CallLogAdapter(Context context, List<CallInfo> callInfos) {
        mContext = context;
        if (null == callInfos || 0 == callInfos.size()) {
            mCallInfos = new ArrayList<>();
        } else {
            mCallInfos = callInfos;
        }
        // Registers with both managers here; onDetachedFromRecyclerView removes the registration.
        CallLogManager.addCallLogUpdatedListener(this);

        ContactsManager.getInstance().addContactsListener(this);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        CallLogManager.removeCallLogUpdatedListener(this);
        ContactsManager.getInstance().removeContactsListener(this);
    }

    @Override
    public void onCallLogUpdated() {
        // Takes the whole list again from CallLogManager rather than applying a single change.
        updateCallLog(CallLogManager.getCallInfoList());
    }

    private void updateCallLog(List<CallInfo> callInfos) {
        if (null == callInfos || 0 == callInfos.size()) {
            mCallInfos = new ArrayList<>();
        } else {
            mCallInfos = callInfos;
        }
        notifyDataSetChanged();
    }

    @Override
    public void onContactsUpdated() {
        // Numbers are looked up with '+' and spaces removed, e.g. '+44 20' becomes '4420'; a row's
        // name changes only when a contact matches, otherwise the current name is kept.
        for (int index = 0; index < mCallInfos.size(); index++) {
            CallInfo callInfo = mCallInfos.get(index);
            String number = callInfo.getRemoteNumber().replace("+", "").replace(" ", "");
            PhoneContact phoneContact = ContactsManager.getInstance().findContactFromPhoneNumber(number);
            if (null != phoneContact) {
                callInfo.setRemoteName(phoneContact.getFullName());
            }
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CallLogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any type other than TYPE_ITEM gets the placeholder layout.
        if (viewType == TYPE_ITEM) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.call_frag_main_log_item, parent, false);
            return new CallLogViewHolder(itemView, viewType);
        }

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.call_frag_main_log_none, parent, false);
        return new CallLogViewHolder(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull CallLogViewHolder holder, int position) {
        if (holder.viewType == TYPE_ITEM) {
            // Rows show the list back to front: with 5 entries, position 0 binds index 4 and
            // position 4 binds index 0.
            int newPosition = mCallInfos.size() - position - 1;
            CallInfo callInfo = mCallInfos.get(newPosition);
            // Only the last row gets a 72dp bottom margin; other rows are reset to 0 because
            // recycled views keep the margin they last had.
            if (position == (getItemCount() - 1)) {
                ((RecyclerView.LayoutParams) holder.itemView.getLayoutParams()).bottomMargin = mContext.getResources().getDimensionPixelOffset(R.dimen.dimen72dp);
            } else {
                ((RecyclerView.LayoutParams) holder.itemView.getLayoutParams()).bottomMargin = 0;
            }
            holder.mItemTime.setText(DateUtils.getLocalTime(callInfo.getStartOrEndTime()));
            // The state icon is set only when the call has a state.
            if (null != callInfo.getCallState()) {
                holder.mItemTime.setCompoundDrawables(ViewUtils.getDrawable(mContext, callInfo.getCallState().getImage()), null, null, null);
            }
            // Only APP_TO_APP and APP_TO_PSTN set the head and name; the two cases differ in head
            // background and Glide option. For non-friends both show the display number with a '+'
            // added when it is missing, e.g. '4420' shows as '+4420'.
            switch (callInfo.getCallType()) {
                case APP_TO_APP: {
                    holder.mItemHead.setBackgroundResource(R.drawable.ic_shape_solredex_user);
                    if (callInfo.isFriend()) {
                        Glide.with(mContext).load(callInfo.getRemoteHeadImage()).apply(GlideUtils.getAppRequestOption(mContext, R.drawable.ic_default_head_offline_24dp)).into(holder.mItemHead);
                        holder.mItemName.setText(callInfo.getRemoteName());
                    } else {
                        holder.mItemHead.setImageResource(R.drawable.ic_default_head_offline_24dp);
                        String displayNumber = callInfo.getRemoteDisplayNumber();
                        if (displayNumber.startsWith("+")) {
                            holder.mItemName.setText(displayNumber);
                        } else {
                            holder.mItemName.setText(String.format("+%s", displayNumber));
                        }
                    }
                    break;
                }

                case APP_TO_PSTN: {
                    holder.mItemHead.setBackgroundResource(R.drawable.shape_round_background);
                    if (callInfo.isFriend()) {
                        Glide.with(mContext).load(callInfo.getRemoteHeadImage()).apply(GlideUtils.getPstnRequestOption(mContext, R.drawable.ic_default_head_offline_24dp)).into(holder.mItemHead);
                        holder.mItemName.setText(callInfo.getRemoteName());
                    } else {
                        holder.mItemHead.setImageResource(R.drawable.ic_default_head_offline_24dp);
                        String displayNumber = callInfo.getRemoteDisplayNumber();
                        if (displayNumber.startsWith("+")) {
                            holder.mItemName.setText(displayNumber);
                        } else {
                            holder.mItemName.setText(String.format("+%s", displayNumber));
                        }
                    }
                    break;
                }
            }
            // The index is worked out from the list size at press time and passed to
            // CallLogManager after confirmation; the list shown here then changes through
            // onCallLogUpdated.
            holder.itemView.setOnLongClickListener(v -> {
                deleteCallLogDlg(mCallInfos.size() - position - 1);
                return true;
            });

            // startCall sleeps while waiting for services, so it runs off the main thread.
            holder.mItemCall.setOnClickListener(v -> new Thread(() -> startCall(callInfo)).start());
        }
    }

    @Override
    public int getItemCount() {
        // An empty log still reports one row: the placeholder.
        if (null == mCallInfos || 0 == mCallInfos.size()) {
            return 1;
        } else {
            return mCallInfos.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on whether the log is empty, so all rows in a given state share
        // one type.
        if (null == mCallInfos || 0 == mCallInfos.size()) {
            return TYPE_NONE;
        } else {
            return TYPE_ITEM;
        }
    }

    /**
     * The adapter does not remove the row itself; it only asks CallLogManager to remove the entry
     * at this index.
     */
    private void deleteCallLogDlg(int position) {
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(mContext, R.style.alert_dialog);
        dialogBuilder.setTitle(R.string.com_dlg_delete_call_log_title);
        dialogBuilder.setMessage(R.string.com_dlg_delete_call_log_message);
        dialogBuilder.setPositiveButton(R.string.com_dlg_positive_btn_confirm, (dialog, which) -> {
            CallLogManager.removeCallInfo(position);
            dialog.dismiss();
        });
        dialogBuilder.setNegativeButton(R.string.com_dlg_negative_btn_cancel, (dialog, which) -> dialog.dismiss());
        dialogBuilder.setCancelable(true);
        dialogBuilder.show();
    }

    /**
     * Checks network, core, registration and websocket in turn, retrying each once after a
     * blocking sleep, before opening the call screen. It runs on a worker thread for those sleeps;
     * toasts and the call screen are handed to the main thread.
     */
    private void startCall(CallInfo callInfo) {
        // Each failing check below shows a toast through the main executor, sends a message
        // through CrashHandler and returns without opening the call screen.
        if (!NetUtils.isNetworkAvailable(mContext)) {
            ContextCompat.getMainExecutor(mContext).execute(() ->
                    Toast.makeText(mContext, R.string.com_toast_no_network, Toast.LENGTH_SHORT).show());
            CrashHandler.getInstance().uploadExceptionMessage("No internet network");
            return;
        }

        Core core = LinphoneManager.getCore();
        if (null == core) {
            // The core is started and then waited for up to 3 s on the calling thread.
            LinphoneContext.instance().start(false);
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            core = LinphoneManager.getCore();
            if (null == core) {
                ContextCompat.getMainExecutor(mContext).execute(() ->
                        Toast.makeText(mContext, R.string.com_service_not_availabe, Toast.LENGTH_SHORT).show());
                CrashHandler.getInstance().uploadExceptionMessage("Failed to start the linphone core.");
                return;
            }
        }

        // With no proxy config there is no registration to check, so the call stops here.
        ProxyConfig[] proxyConfigs = core.getProxyConfigList();
        if (null == proxyConfigs || 0 == proxyConfigs.length) {
            ContextCompat.getMainExecutor(mContext).execute(() ->
                    Toast.makeText(mContext, R.string.com_service_not_availabe, Toast.LENGTH_SHORT).show());
            CrashHandler.getInstance().uploadExceptionMessage("null proxyconfig error.");
            return;
        }

        // Only the first proxy config's registration is checked. If it is not Ok, the user's phone
        // is registered again and the state is read again after 5 s. Any exception from that
        // attempt is logged and the recheck still runs.
        if (proxyConfigs[0].getState() != RegistrationState.Ok) {
            try {
                UserPhone userPhone = AppManager.getInstance().getUserInfo().getUserPhone();
                LinphoneManager.getInstance().reRegister(userPhone, null);
                Thread.sleep(5000);
            } catch (Exception e) {
                Log.e("[Assistant] " + e);
            }
            if (core.getProxyConfigList()[0].getState() != RegistrationState.Ok) {
                ContextCompat.getMainExecutor(mContext).execute(() ->
                        Toast.makeText(mContext, R.string.com_service_not_availabe, Toast.LENGTH_SHORT).show());
                CrashHandler.getInstance().uploadExceptionMessage("Failed to connnect to the softswitch");
                return;
            }
        }

        // An unreachable network is only reported; the call goes on.
        if (!core.isNetworkReachable()) {
            CrashHandler.getInstance().uploadExceptionMessage("network is not reachable");
        }

        // The websocket gets one reconnect and a 3 s wait before the call is given up.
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

        //call out start an activity for call screen
        CallInfo sendInfo = new CallInfo();
        // Thirteen fields of the row's entry are copied into the new CallInfo, which is then
        // serialized for the call screen.
        sendInfo.setLoacalNumber(callInfo.getLoacalNumber());
        sendInfo.setRemoteNumber(callInfo.getRemoteNumber());
        sendInfo.setRemoteName(callInfo.getRemoteName());
        sendInfo.setRemoteDisplayNumber(callInfo.getRemoteDisplayNumber());
        sendInfo.setCalleeType(callInfo.getCalleeType());
        sendInfo.setStartOrEndTime(callInfo.getStartOrEndTime());
        sendInfo.setCalleeNcc(callInfo.getCalleeNcc());
        sendInfo.setCallDir(callInfo.getCallDir());
        sendInfo.setCallState(callInfo.getCallState());
        sendInfo.setCallType(callInfo.getCallType());
        sendInfo.setRemoteHeadImage(callInfo.getRemoteHeadImage());
        sendInfo.setDisplayNumberChanged(callInfo.isDisplayNumberChanged());
        sendInfo.setIsFriend(callInfo.isFriend());

        String callInfoJson = new Gson().toJson(sendInfo);
        Intent intent = new Intent(mContext, CallOutgoingActivity.class);
        // The call screen reads the CallInfo JSON under KEY_CALL_INFO.
        intent.putExtra(CallOutgoingActivity.KEY_CALL_INFO, callInfoJson);
        // Started through the main executor because this method runs on a worker thread.
        ContextCompat.getMainExecutor(mContext).execute(() -> mContext.startActivity(intent));
    }
}
