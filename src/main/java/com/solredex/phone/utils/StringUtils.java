/*
 * Small string helpers: a test for emptiness, a test for any basic CJK ideograph, and grouping of
 * digits for display.
 */
package com.solredex.phone.utils;

import java.util.regex.Pattern;

public class StringUtils {
    private static final Pattern CHINESE = Pattern.compile("[\\u4e00-\\u9fa5]");

    public static boolean isEmptyOrNull(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * 是否含有中文汉字
     */
    public static boolean isChinese(String str) {
        return str != null && CHINESE.matcher(str).find();
    }

    /**
     * 号码分组显示，从右往左每四位一组，如 18612345678 显示为 186 1234 5678
     */
    public static String formatDisplayNumber(String number) {
        if (number == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(number);
        // Inserting from the right keeps the lower indices valid. For 11 digits, spaces go in at 7
        // and then at 3, and i > 0 prevents a leading space.
        for (int i = number.length() - 4; i > 0; i -= 4) {
            sb.insert(i, ' ');
        }
        return sb.toString();
    }
}
