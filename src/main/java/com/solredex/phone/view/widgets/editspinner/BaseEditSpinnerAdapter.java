/*
 * Abstract ArrayAdapter base for edit spinner adapters, requiring per-position item text and a
 * filter for typed text.
 */
package com.solredex.phone.view.widgets.editspinner;

import android.content.Context;
import android.widget.ArrayAdapter;

public abstract class BaseEditSpinnerAdapter extends ArrayAdapter {
    public BaseEditSpinnerAdapter(Context context, int resource) {
        super(context, resource);
    }

    public abstract String getItemString(int position);

    public abstract EditSpinnerFilter getEditSpinnerFilter();
}
