/*
 * Shows a fixed FAQ as a vertical list of question-and-answer rows separated by 1px dividers.
 * onCreate reads two string arrays from resources and hands them to the nested FaqAdapter, which
 * pairs them by index and binds each pair into one inflated row.
 */
package com.solredex.phone.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solredex.phone.R;
import com.solredex.phone.view.widgets.XDividerItemDecoration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FaqActivity extends LinphoneGenericActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_act_faq);

        final Toolbar toolbar = findViewById(R.id.com_act_faq_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        final RecyclerView recyclerView = findViewById(R.id.com_act_faq_rv);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        XDividerItemDecoration decoration = new XDividerItemDecoration(this, XDividerItemDecoration.VERTICAL);
        decoration.setDrawable(getResources().getDrawable(R.drawable.shape_line_vertical_dd_1px, getTheme()));
        recyclerView.addItemDecoration(decoration);

        FaqAdapter adapter = new FaqAdapter();
        // Questions and answers are matched only by position, so both arrays must list their
        // entries in the same order.
        adapter.setData(Arrays.asList(getResources().getStringArray(R.array.faq_question)),
                Arrays.asList(getResources().getStringArray(R.array.faq_answer)));
        recyclerView.setAdapter(adapter);

    }


    /**
     * These lifecycle overrides only call the superclass and add no behaviour.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    static class FaqAdapter extends RecyclerView.Adapter<FaqAdapter.FaqViewHolder> {
        private final List<String> questions = new ArrayList<>();
        private final List<String> answers = new ArrayList<>();

        /**
         * Copies both lists into the adapter's own lists, replacing any earlier data, then redraws
         * every row.
         */
        void setData(List<String> questions, List<String> answers) {
            this.questions.clear();
            this.answers.clear();
            this.questions.addAll(questions);
            this.answers.addAll(answers);
            notifyDataSetChanged();
        }

        @Override
        public FaqViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.com_act_faq_item, parent, false);
            return new FaqViewHolder(item);
        }

        @Override
        public void onBindViewHolder(FaqViewHolder holder, int position) {
            holder.mQuestion.setText(questions.get(position));
            holder.mAnswer.setText(answers.get(position));
        }

        @Override
        public int getItemCount() {
            // Rows stop at the shorter list: 6 questions and 5 answers give 5 rows, so
            // onBindViewHolder never reads past the end of either list.
            return Math.min(answers.size(), questions.size());
        }

        /**
         * Looks up the two text views once per inflated row so that binding does no view lookups.
         */
        static class FaqViewHolder extends RecyclerView.ViewHolder {
            private TextView mQuestion;
            private TextView mAnswer;

            FaqViewHolder(View item) {
                super(item);
                mQuestion = item.findViewById(R.id.com_act_faq_item_question);
                mAnswer = item.findViewById(R.id.com_act_faq_item_answer);
            }
        }
    }
}
