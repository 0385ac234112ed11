/*
 * Checks PhoneUtils.parsePhoneNumber, which splits a full number into dial code, local number, ISO
 * and name using a given country list. The list is passed sorted by name, not by code, so the
 * tests show the parser finds the right code whatever the list order.
 */
package com.solredex.phone.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solredex.phone.AppManager;
import com.solredex.phone.model.CountryComparator;
import com.solredex.phone.model.CountryInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneUtilsTest {

    /** The app's country table, re-sorted by name as the country pickers leave it. */
    private static List<CountryInfo> countriesSortedByName() {
        List<CountryInfo> countries = AppManager.getInstance().getCountryInfoList();
        Collections.sort(countries, new CountryComparator());
        return countries;
    }

    @Test
    public void longestDiallingCodeWinsOverTheShorterOneItStartsWith() {
        // In name order Jamaica need not come before the US, so this passes only if the parser
        // prefers the longer matching code: 1876 over 1, leaving 5551234.
        HashMap<String, String> parts = PhoneUtils.parsePhoneNumber("18765551234", countriesSortedByName());
        assertEquals("1876", parts.get("country_code"));
        assertEquals("5551234", parts.get("local_number"));
        assertEquals("JM", parts.get("country_iso"));
        assertEquals("Jamaica", parts.get("country_name"));
    }

    @Test
    public void numberOfNoCountryGivesAnEmptyMap() {
        // When no code matches the start of the number, the result is an empty map, not null.
        assertTrue(PhoneUtils.parsePhoneNumber("9990123456", countriesSortedByName()).isEmpty());
    }
}
