// Stand-in for the Adyen Checkout Android SDK (billing): the card form. Four plain fields (card
// number, expiry "MM/YY", CVC, holder name); each change is handed to the attached component.
package com.adyen.checkout.card;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.lifecycle.LifecycleOwner;

public class CardView extends LinearLayout implements TextWatcher {
    private final EditText mNumber;
    private final EditText mExpiry;
    private final EditText mCvc;
    private final EditText mHolderName;
    private CardComponent mComponent;

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mNumber = addField("Card number", InputType.TYPE_CLASS_NUMBER);
        mExpiry = addField("Expiry date (MM/YY)", InputType.TYPE_CLASS_TEXT);
        mCvc = addField("CVC", InputType.TYPE_CLASS_NUMBER);
        // This stub always adds the holder-name field and ignores CardConfiguration, while the
        // Adyen SDK shows that field only when the configuration sets holder name as required.
        mHolderName = addField("Name on card", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
    }

    private EditText addField(String hint, int inputType) {
        EditText field = new EditText(getContext());
        field.setHint(hint);
        field.setInputType(inputType);
        field.addTextChangedListener(this);
        addView(field, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return field;
    }

    public void attach(CardComponent component, LifecycleOwner owner) {
        mComponent = component;
        afterTextChanged(null);
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mComponent != null) {
            mComponent.inputDataChanged(mNumber.getText().toString(), mExpiry.getText().toString(),
                    mCvc.getText().toString(), mHolderName.getText().toString());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int count, int after) {
    }
}
