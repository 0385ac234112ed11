/*
 * Robolectric test that sets one input filter on an EditText and edits through its Editable. Each
 * edit that would leave the pattern given to the filter is dropped, while a whole replacement that
 * fits goes through.
 */
package com.solredex.phone.view.widgets;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InputFilterTest {

    private static EditText field(InputFilter filter, String text) {
        EditText et = new EditText(RuntimeEnvironment.getApplication());
        et.setFilters(new InputFilter[]{filter});
        et.setText(text);
        return et;
    }

    @Test
    public void typingKeepsTheFieldMatchingAndOverwritesASelection() {
        // the patterns ShareCreditActivity and EnterPhoneNumberActivity give
        EditText amount = field(new AmountInputFilter("(\\$?\\d{1,5}\\.{1})|(\\$?\\d{0,5})|(\\$?\\d{1,5}\\.{1}\\d{1,2})"), "12.3");
        amount.getText().append("4");
        // 12.345 would need three decimals, so appending the 5 is dropped.
        amount.getText().append("5");
        assertEquals("12.34", amount.getText().toString());
        amount.getText().replace(0, 5, "9.5");
        assertEquals("9.5", amount.getText().toString());

        EditText mobile = field(new MobileInputFilter("[1-9][0-9]{0,14}"), "123456789012345");
        // A 16th digit and a leading 0 both leave the pattern, so the text stays unchanged.
        mobile.getText().append("6");
        assertEquals("123456789012345", mobile.getText().toString());
        mobile.getText().insert(0, "0");
        assertEquals("123456789012345", mobile.getText().toString());
        mobile.getText().replace(0, 15, "44");
        assertEquals("44", mobile.getText().toString());
    }
}
