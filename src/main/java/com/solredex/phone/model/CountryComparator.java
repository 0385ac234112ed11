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
        String l1 = lhs.getFirstCharStr();
        String r2 = rhs.getFirstCharStr();

        // Sorts by first character under the device locale's collation rules, then by full name
        // when those tie.
        int com = Collator.getInstance(Locale.getDefault()).compare(l1, r2);
        //如果首字母相同，比较其国家名称
        if (com == 0) {
            com = Collator.getInstance(Locale.getDefault()).compare(lhs.getCountryName(), rhs.getCountryName());
        }

        return com;
    }
}
