/*
 * Parses a raw phone number string into normalized digits, a display form and a call rate label,
 * all worked out once in the constructor. normalize() strips a "+", "00" or "000" prefix, marks
 * the number as international, and removes all non-digits. The display form and fee rate are then
 * found by longest-prefix matches against AppManager's country-code and fee-rate lists. Comparison
 * and equality use only the normalized digits, so differently formatted strings of the same number
 * are equal.
 */
package com.solredex.phone.contacts;

import com.solredex.phone.AppManager;
import com.solredex.phone.model.CountryInfo;
import com.solredex.phone.model.FeeRate;
import com.solredex.phone.utils.StringUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class PhoneNumber implements Serializable, Comparable<PhoneNumber> {
    private String originalNumber;
    private String normalizedNumber;
    private String displayNumber;
    /**
     * Never set by the parsing here; only setIsAppNumber changes it.
     */
    private boolean isAppNumber = false;
    /**
     * True when the raw string began with "+", "00" or "000"; it picks how the display number is
     * built.
     */
    private boolean isE164Number = false;
    /**
     * The matched rate as text with three decimals, or "N/A" when no area code matches.
     */
    private String feeRate;

    @Override
    public int compareTo(PhoneNumber o) {
        String myStr = this.getNormalizedNumber() != null ? this.getNormalizedNumber() : "";
        // Sorts by the normalized digits as plain strings, so "4420" comes before "45".
        return myStr.compareTo(o.getNormalizedNumber());
    }

    @Override
    public boolean equals(Object obj) {
        // Only exact PhoneNumber instances can be equal, and only when the digits match; "+44 20"
        // and "0044 20" both give "4420" and are equal.
        if (obj.getClass() == PhoneNumber.class) {
            PhoneNumber phoneNumber = (PhoneNumber) obj;
            return this.compareTo(phoneNumber) == 0 ? true : false;
        }
        return false;
    }

    /** From the normalized digits, as equals is; a missing number hashes as an empty one. */
    @Override
    public int hashCode() {
        return Objects.hashCode(normalizedNumber);
    }

    /**
     * The order matters: normalize sets isE164Number and normalizedNumber, which the next two
     * steps read.
     */
    public PhoneNumber(String number) {
        this.originalNumber = number;
        normalize(originalNumber);
        initDisplayNumber(this.normalizedNumber);
        initFeeRate(this.normalizedNumber);
    }

    private void normalize(String phoneNumber) {
        // "+", "000" and "00" prefixes mark the number as international. "000" is tried before
        // "00", which it also starts with, so all three zeros are dropped.
        if (phoneNumber.startsWith("+")) {
            isE164Number = true;
            // Every "+" is removed, not just the leading one, before the non-digit strip below.
            phoneNumber = phoneNumber.replace("+", "");
        } else if (phoneNumber.startsWith("000")) {
            isE164Number = true;
            phoneNumber = phoneNumber.substring(3);
        } else if(phoneNumber.startsWith("00")) {
            isE164Number = true;
            phoneNumber = phoneNumber.substring(2);
        } else if(phoneNumber.startsWith("0")){
            isE164Number = false;
        }else{
            isE164Number = false;
        }
        // Spaces, brackets and dashes go, so "(020) 79-46" becomes "02079 46" and then "0207946".
        this.normalizedNumber = phoneNumber.replaceAll("[^0-9]","");

    }

    private void initDisplayNumber(String phoneNumber) {
        String country_code = "";
        // Local numbers are shown as their normalized digits, with no plus and no split.
        if (isE164Number == false) {
            this.displayNumber = phoneNumber;
            return;
        }
        // With codes "1" and "1242", the digits "12425550100" match both, and "1242" is kept as
        // the longer one.
        List<CountryInfo> countryList = AppManager.getInstance().getCountryInfoList();
        Iterator<CountryInfo> it = countryList.iterator();
        while (it.hasNext()) {
            CountryInfo countryInfo = it.next();
            String code = countryInfo.getCountryCode();
            // The longest code that is a prefix wins, so "1242" wins over "1".
            if (phoneNumber.startsWith(code) && code.length() > country_code.length()) {
                country_code = code;
            }
        }
        String personal_number = "";
        // The rest after the code, "5550100" in that case, is formatted by StringUtils before
        // being joined as "+1242 " plus that text.
        if (country_code.isEmpty() == false) {
            personal_number = phoneNumber.substring(country_code.length());
            personal_number = StringUtils.formatDisplayNumber(personal_number);
        }
        // With no matching code all the digits are shown after the plus, unsplit.
        this.displayNumber = country_code.isEmpty() ? "+" + phoneNumber : "+" + country_code + " " + personal_number;
    }

    private void initFeeRate(String phoneNumber) {
        BigDecimal theFeeRate = null;
        int match_length = 0;
        // The match runs on the normalized digits whether or not the number is international.
        List<FeeRate> feeRateList = AppManager.getInstance().getFeeRateList();
        Iterator<FeeRate> it = feeRateList.iterator();
        while (it.hasNext()) {
            FeeRate feeRate = it.next();
            String area_code = feeRate.getAreaCode();
            // keep the longest matching area code
            if (area_code.length() > match_length && phoneNumber.startsWith(area_code)) {
                theFeeRate = feeRate.getRate();
                match_length = area_code.length();
            }
        }
        // A rate of 0.05 becomes "0.050", with the decimal separator of the default locale.
        this.feeRate = theFeeRate != null ? String.format("%.3f", theFeeRate) : "N/A";
    }

    public String getOriginalNumber() {
        return originalNumber;
    }

    public boolean isE164() {
        return isE164Number;
    }

    public String getNormalizedNumber() {
        return normalizedNumber;
    }

    public String getDisplayNumber() {
        return displayNumber;
    }

    public boolean isAppNumber() {
        return isAppNumber;
    }

    public String getFeeRate() {
        return feeRate;
    }

    public void setIsAppNumber(boolean isAppNumber) {
        this.isAppNumber = isAppNumber;
    }
}
