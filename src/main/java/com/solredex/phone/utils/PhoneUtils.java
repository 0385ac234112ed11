package com.solredex.phone.utils;

import com.solredex.phone.model.CountryInfo;

import java.util.HashMap;
import java.util.List;

public class PhoneUtils {

    /**
     * 拆分国际号码（不含 "+"），如 254712345678 拆为国家代码 254 与本地号码 712345678。
     * The longest country code that starts the number wins, whatever the order of the list (the
     * shared country list is re-sorted by name by the country pickers). Keys: "country_code",
     * "country_name", "country_iso", "local_number"; an empty map when no country matches.
     */
    public static HashMap<String, String> parsePhoneNumber(String number, List<CountryInfo> countries) {
        HashMap<String, String> result = new HashMap<>();
        // Null input gives the empty map, as no match does.
        if (number == null || countries == null) return result;
        CountryInfo match = null;
        for (CountryInfo country : countries) {
            String code = country.getCountryCode();
            // If codes "1" and "1242" both start the number, "1242" wins as the longer one. Ties
            // keep the earlier entry.
            if (number.startsWith(code)
                    && (match == null || code.length() > match.getCountryCode().length())) {
                match = country;
            }
        }
        if (match == null) return result;
        result.put("country_code", match.getCountryCode());
        result.put("country_name", match.getCountryName());
        result.put("country_iso", match.getCountryIso());
        // Empty when the number is only the code.
        result.put("local_number", number.substring(match.getCountryCode().length()));
        return result;
    }
}
