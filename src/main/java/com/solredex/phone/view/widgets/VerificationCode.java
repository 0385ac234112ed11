/*
 * Limits input to a numeric keyboard and four characters. It reports the text after each change to
 * one listener and flags when the length reaches four.
 */
package com.solredex.phone.view.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Entry field for the four-digit verification code: it takes digits only and tells its listener
 * of every change, and when the code is complete.
 */
public class VerificationCode extends AppCompatEditText {
    private static final int CODE_LENGTH = 4;

    private VerificationCodeListener mListener;

    public VerificationCode(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        // setFilters replaces any filters set from XML, including a maxLength attribute.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(CODE_LENGTH)});
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                if (mListener != null) {
                    // Also fires for programmatic changes, so setCodeValues notifies the listener
                    // too; while no listener is set, changes go unreported.
                    mListener.onVerifyCodeListener(s.toString(), s.length() == CODE_LENGTH);
                }
            }
        });
    }

    public void setOnListener(VerificationCodeListener listener) {
        // Only one listener is kept; setting another replaces it, and null turns reporting off.
        mListener = listener;
    }

    public String getCode() {
        // Returns an empty string instead of null when there is no text.
        return getText() == null ? "" : getText().toString();
    }

    public void setCodeValues(String code) {
        setText(code);
    }

    public void showInputMethod() {
        // Focus comes first, because the soft keyboard is shown only for a focused view.
        requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
