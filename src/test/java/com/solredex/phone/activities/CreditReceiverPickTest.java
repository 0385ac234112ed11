/*
 * Exercises EditSpinner inside a bare Activity. Two receivers are loaded, "+86" is set on the
 * inner field, and after the looper runs, the popup must list only the matching row. Clicking row
 * 0 of that filtered list must put Bo's number in the field, not Ann's, which sits first in the
 * unfiltered data.
 */
package com.solredex.phone.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListPopupWindow;

import com.solredex.phone.view.widgets.editspinner.EditSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CreditReceiverPickTest {

    private static ShareCreditActivity.CreditReceiver receiver(String name, String number) {
        ShareCreditActivity.CreditReceiver r = new ShareCreditActivity.CreditReceiver();
        r.setName(name);
        r.setDisplayNumber(number);
        return r;
    }

    @Test
    public void pickingAFilteredRowPutsThatRowsNumberInTheField() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditSpinner spinner = new EditSpinner(activity, null);
        activity.setContentView(spinner);
        spinner.setItemData(Arrays.asList(receiver("Ann", "+44 20 7946 0000"), receiver("Bo", "+86 138 0000 1111")));

        // Setting text on the inner EditText reaches the watcher while mIsSelecting is false, so
        // the filter runs and the popup opens.
        spinner.getEditView().setText("+86");
        ShadowLooper.idleMainLooper();
        ListPopupWindow popup = Shadows.shadowOf(activity.getApplication()).getLatestListPopupWindow();
        // A count of 1 shows that Ann's +44 row was filtered out before the click at position 0.
        assertEquals(1, popup.getListView().getAdapter().getCount());
        popup.performItemClick(0);
        ShadowLooper.idleMainLooper();
        assertEquals("+86 138 0000 1111", spinner.getText());
    }
}
