/*
 * Puts a phone-type EditText inside a LinearLayout and anchors a ListPopupWindow to the whole
 * layout. Tapping or typing asks the adapter's filter whether anything matches, then shows or
 * dismisses the popup. A row click writes that row's string through setText, closes the popup and
 * passes the click on to the caller's listener. setText raises mIsSelecting around the change so
 * that text does not reopen the list. Until setItemData has supplied an adapter, showFilteredList
 * returns at once and no list appears.
 */
package com.solredex.phone.view.widgets.editspinner;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;

import com.solredex.phone.activities.ShareCreditActivity.CreditReceiver;

import java.util.List;

/**
 * An editable field with a drop-down list: typing filters the list, tapping the field shows it,
 * and picking a row puts that row's text in the field.
 */
public class EditSpinner extends LinearLayout {
    private EditText mEditText;
    private ListPopupWindow mPopupWindow;
    private BaseEditSpinnerAdapter mAdapter;
    private AdapterView.OnItemClickListener mOnItemClickListener;
    // Set while the field is filled from the list, so that text does not open the list again.
    private boolean mIsSelecting;

    public EditSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        mEditText = new EditText(context);
        mEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        addView(mEditText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mPopupWindow = new ListPopupWindow(context);
        mPopupWindow.setAnchorView(this);
        mPopupWindow.setOnItemClickListener((parent, view, position, id) -> {
            // The text comes from mAdapter at the clicked position, so the field gets whatever the
            // adapter reports for that position in its current list.
            setText(mAdapter.getItemString(position));
            mPopupWindow.dismiss();
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(parent, view, position, id);
            }
        });

        mEditText.setOnClickListener(v -> showFilteredList());
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!mIsSelecting) {
                    showFilteredList();
                }
            }
        });
    }

    private void showFilteredList() {
        // A disabled field never opens the list, whether it is tapped or text is set from code.
        if (mAdapter == null || !mEditText.isEnabled()) {
            return;
        }
        // The filter answers true when nothing matches the text.
        if (mAdapter.getEditSpinnerFilter().onFilter(getText())) {
            mPopupWindow.dismiss();
        } else {
            mPopupWindow.show();
        }
    }

    /**
     * Each call builds a new adapter and hands it to the popup. The row-click listener reads
     * mAdapter at click time, so it always uses the latest one.
     */
    public void setItemData(List<CreditReceiver> data) {
        mAdapter = new SimpleAdapter(getContext(), data);
        mPopupWindow.setAdapter(mAdapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setText(String text) {
        mIsSelecting = true;
        mEditText.setText(text);
        // The caret goes to the end of the text, e.g. index 17 after "+86 138 0000 1111" is
        // picked.
        mEditText.setSelection(mEditText.length());
        // The flag is cleared only after setText returns, because the TextWatcher's
        // afterTextChanged runs inside that call.
        mIsSelecting = false;
    }

    public String getText() {
        return mEditText.getText().toString();
    }

    public EditText getEditView() {
        return mEditText;
    }
}
