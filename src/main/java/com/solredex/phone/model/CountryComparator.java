/*
 * Orders countries alphabetically for the current locale: first by the sort letter from
 * getFirstCharStr, then by full localized name when the letters tie, e.g. "Chad" before "Chile",
 * both under "C".
 */
package com.solredex.phone.model;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Country列表排序比较器
 */
public class CountryComparator implements Comparator<CountryInfo> {
    @Override
    public int compare(CountryInfo lhs, CountryInfo rhs) {
        String lhsFirstChar = lhs.getFirstCharStr();
        String rhsFirstChar = rhs.getFirstCharStr();

        int result = Collator.getInstance(Locale.getDefault()).compare(lhsFirstChar, rhsFirstChar);
        //如果首字母相同，比较其国家名称
        if (result == 0) {
            result = Collator.getInstance(Locale.getDefault()).compare(lhs.getCountryName(), rhs.getCountryName());
        }

        return result;
    }
}
