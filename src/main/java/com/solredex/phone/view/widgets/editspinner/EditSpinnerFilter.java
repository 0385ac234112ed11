/*
 * Callback that filters dropdown entries by the typed text.
 */
package com.solredex.phone.view.widgets.editspinner;

public interface EditSpinnerFilter {
    boolean onFilter(String text);
}
