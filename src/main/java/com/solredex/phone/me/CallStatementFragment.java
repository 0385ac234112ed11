/*
 * Lists one month of call statements in a RecyclerView with a fixed header row, one row per
 * statement and a closing row that shows a "no data" message only when the list is empty, with the
 * total of the costs below. The hosting activity pushes data through setCallStatementList, which
 * copies the list, hands a further copy to the adapter, refreshes it and shows or hides the total.
 * Views are looked up in onCreateView and wired in onViewCreated, which replays the held list so
 * that a page rebuilt by the pager shows its data again. The adapter maps positions to row kinds
 * itself, offsetting statement rows by one for the header.
 */
package com.solredex.phone.me;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solredex.phone.LinphoneContext;
import com.solredex.phone.R;
import com.solredex.phone.contacts.PhoneContact;
import com.solredex.phone.model.CallStatement;
import com.solredex.phone.utils.DateUtils;
import com.solredex.phone.view.widgets.XDividerItemDecoration;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 通话结单子页面
 */
public class CallStatementFragment extends Fragment {

    private Context mContext;

    private RecyclerView mCallStatementRV;

    private CallStatementAdapter callStatementAdapter;

    /**
     * The fragment's own copy of the last list pushed in. It outlives the view, so onViewCreated
     * can refill a rebuilt page from it.
     */
    private List<CallStatement> callStatementList = new ArrayList<>();

    /**
     * Label and value of the month's total. Both start hidden and are shown only when the list
     * holds at least one statement.
     */
    private TextView lblTotalCost;
    private TextView txtTotalCost;

    /**
     * Needs the view to exist, since it uses the adapter and the total views set up in
     * onCreateView and onViewCreated. A null or empty list clears the table and hides the total;
     * otherwise the list is copied, passed on and summed.
     */
    public void setCallStatementList(List<CallStatement> callStatementList) {
        if (callStatementList == null || callStatementList.size() == 0) {
            this.callStatementList.clear();
            this.callStatementList = null;
            this.callStatementList = new ArrayList<>();
            // The adapter copies the list again, so later changes to this field's list do not
            // reach the rows.
            callStatementAdapter.setCallStatements(this.callStatementList);
            callStatementAdapter.notifyDataSetChanged();
            lblTotalCost.setVisibility(View.GONE);
            txtTotalCost.setVisibility(View.GONE);
        } else {
            this.callStatementList.clear();
            this.callStatementList = null;
            this.callStatementList = new ArrayList<>(callStatementList);
            callStatementAdapter.setCallStatements(this.callStatementList);
            callStatementAdapter.notifyDataSetChanged();
            lblTotalCost.setVisibility(View.VISIBLE);
            String total = getTotalCost(callStatementList);
            txtTotalCost.setVisibility(View.VISIBLE);
            txtTotalCost.setText(total);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.me_frag_call_statement, container, false);

        // The application context is kept for the layout manager, the divider and the theme, so
        // these do not hold the activity.
        mContext = getActivity().getApplicationContext();
        mCallStatementRV = view.findViewById(R.id.me_frag_call_statement_rv);

        lblTotalCost = view.findViewById(R.id.me_frag_call_statement_total_cost_lbl);
        lblTotalCost.setText(R.string.me_frag_call_statement_total_cost);
        lblTotalCost.setVisibility(View.GONE);
        txtTotalCost = view.findViewById(R.id.me_frag_call_statement_total_cost_txt);
        txtTotalCost.setVisibility(View.GONE);

        return view;
    }

    /**
     * Parses each cost string as a double and adds them, then formats the sum for the default
     * locale with at most two decimals. For example, costs "0.5" and "1.25" give 1.75, shown as
     * "1.75". A cost string that is not a number makes parseDouble throw.
     */
    private String getTotalCost(List<CallStatement> callStatementList) {
        double totalCost = 0;
        for (CallStatement callStatement : callStatementList) {
            totalCost = totalCost + Double.parseDouble(callStatement.getCostStr());
        }
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(2);
        return nf.format(totalCost);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCallStatementRV.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(mContext);
        mCallStatementRV.setLayoutManager(llm);

        // Draws a one-pixel line shape between rows.
        XDividerItemDecoration decoration = new XDividerItemDecoration(
                mContext, DividerItemDecoration.VERTICAL);
        Drawable drawable = getResources().getDrawable(R.drawable.shape_line_vertical_dd_1px, mContext.getTheme());
        decoration.setDrawable(drawable);
        mCallStatementRV.addItemDecoration(decoration);
        // The adapter takes its own copy of the held list; the call below then refreshes the table
        // and the total from the same data.
        callStatementAdapter = new CallStatementAdapter(callStatementList);
        mCallStatementRV.setAdapter(callStatementAdapter);
        // The pager makes a page's view anew when the page comes back: its month's total shows
        // again (from a copy, as the method first clears the fragment's own list).
        setCallStatementList(new ArrayList<>(callStatementList));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Positions: 0 is the header, 1 to n are the statements and n+1 is the closing row. With 3
     * statements getItemCount is 5, and position 4 is the closing row, hidden because the list is
     * not empty.
     */
    static class CallStatementAdapter extends RecyclerView.Adapter<CallStatementAdapter.CallStatementViewHolder> {

        private List<CallStatement> mCallStatements;


        /**
         * Row kinds returned by getItemViewType; each picks both the layout to inflate and the
         * views the holder looks up.
         */
        private static final int TYPE_HEAD = 0;
        private static final int TYPE_ITEM = 1;
        private static final int TYPE_NONE = 2;

        class CallStatementViewHolder extends RecyclerView.ViewHolder {

            /**
             * Kind this holder was built for; onBindViewHolder branches on it rather than asking
             * the adapter again.
             */
            private int viewType;

            private ImageView mItemType;
            private TextView mItemTime;
            private TextView mItemParty;
            private TextView mItemDuration;
            private TextView mItemCost;

            //no data view
            private ImageView mNoneImage;
            private TextView mNoneDescription;

            public CallStatementViewHolder(View itemView, int viewType) {
                super(itemView);

                // Header views are found but not kept: the header layout is never bound, so its
                // content stays as inflated.
                if (viewType == TYPE_HEAD) {
                    TextView mHeadType = itemView.findViewById(R.id.me_frag_call_statement_head_type);
                    TextView mHeadTime = itemView.findViewById(R.id.me_frag_call_statement_head_when);
                    TextView mHeadParty = itemView.findViewById(R.id.me_frag_call_statement_head_party_b);
                    TextView mHeadDuration = itemView.findViewById(R.id.me_frag_call_statement_head_duration);
                    TextView mHeadCost = itemView.findViewById(R.id.me_frag_call_statement_head_cost);
                    this.viewType = TYPE_HEAD;
                } else if (viewType == TYPE_ITEM) {
                    mItemType = itemView.findViewById(R.id.me_frag_call_statement_item_type);
                    mItemTime = itemView.findViewById(R.id.me_frag_call_statement_item_when);
                    mItemParty = itemView.findViewById(R.id.me_frag_call_statement_item_party_b);
                    mItemDuration = itemView.findViewById(R.id.me_frag_call_statement_item_duration);
                    mItemCost = itemView.findViewById(R.id.me_frag_call_statement_item_cost);
                    this.viewType = TYPE_ITEM;
                } else if (viewType == TYPE_NONE) {
                    mNoneImage = itemView.findViewById(R.id.me_frag_call_statement_none_iv);
                    mNoneDescription = itemView.findViewById(R.id.me_frag_call_statement_none_tv);
                    this.viewType = TYPE_NONE;
                }
            }
        }

        /**
         * Always ends with a non-null list of its own, either copied from the argument or empty.
         */
        public CallStatementAdapter(List<CallStatement> callStatements) {
            if (callStatements == null || callStatements.size() == 0) {
                mCallStatements = new ArrayList<>();
            } else {
                mCallStatements = new ArrayList<>(callStatements);
            }
        }

        /**
         * Replaces the list instead of editing it, so the caller must call notifyDataSetChanged
         * afterwards, as setCallStatementList does.
         */
        public void setCallStatements(List<CallStatement> callStatements) {
            if (callStatements == null || callStatements.size() == 0) {
                mCallStatements.clear();
                mCallStatements = null;
                mCallStatements = new ArrayList<>();
            } else {
                mCallStatements.clear();
                mCallStatements = null;
                mCallStatements = new ArrayList<>(callStatements);
            }
        }

        @Override
        public CallStatementViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.me_frag_call_statement_item, parent, false);
                return new CallStatementViewHolder(view, viewType);
            }

            if (viewType == TYPE_HEAD) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.me_frag_call_statement_head, parent, false);
                return new CallStatementViewHolder(view, viewType);
            }

            if (viewType == TYPE_NONE) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.me_frag_call_statement_none, parent, false);
                return new CallStatementViewHolder(view, viewType);
            }

            // getItemViewType yields only the three kinds above, so the adapter's own rows never
            // reach this line.
            return null;
        }

        @Override
        public void onBindViewHolder(@NonNull CallStatementViewHolder holder, int position) {
            if (holder.viewType == TYPE_ITEM) {
                // Subtracts one because position 0 is the header.
                CallStatement callStatement = mCallStatements.get(position - 1);

                String type = callStatement.getCallType();
                // Call types other than outbound or inbound show no icon, also on a recycled
                // holder.
                if (type.equalsIgnoreCase("outbound")) {
                    holder.mItemType.setImageResource(R.drawable.ic_call_type_outbound);
                } else if (type.equalsIgnoreCase("inbound")) {
                    holder.mItemType.setImageResource(R.drawable.ic_call_type_inbound);
                } else {
                    holder.mItemType.setImageDrawable(null);
                }

                // The start time is formatted with the pattern MM-dd HH:mm.
                String time = DateUtils.formatMillisTime(callStatement.getStartTime(), "MM-dd HH:mm");
                holder.mItemTime.setText(time);

                String party = callStatement.getCallParty();
                // Shows the contact's full name when the number matches a saved contact, otherwise
                // the raw number.
                PhoneContact contact = LinphoneContext.instance().getContactsManager().findContactFromPhoneNumber(party);
                if (contact == null) {
                    holder.mItemParty.setText(party);
                } else {
                    holder.mItemParty.setText(contact.getFullName());
                }

                holder.mItemDuration.setText(callStatement.getDuration());

                holder.mItemCost.setText(callStatement.getCostStr());
            } else if (holder.viewType == TYPE_NONE) {

                // The closing row is always present; when there are statements it only hides its
                // image and text.
                if (mCallStatements.size() == 0) {
                    holder.mNoneImage.setVisibility(View.VISIBLE);
                    holder.mNoneDescription.setVisibility(View.VISIBLE);
                    holder.mNoneDescription.setText(R.string.me_frag_call_statement_none);
                } else {
                    holder.mNoneImage.setVisibility(View.GONE);
                    holder.mNoneDescription.setVisibility(View.GONE);
                }

            }
        }

        @Override
        public int getItemCount() {
            // Two extra rows for the header and the closing row; the null branch still counts
            // both.
            return mCallStatements != null ? 2 + mCallStatements.size() : 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return TYPE_HEAD;
            }
            if (position > 0 && position < mCallStatements.size() + 1) {
                return TYPE_ITEM;
            }

            return TYPE_NONE;
        }
    }

}
