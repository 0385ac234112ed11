/*
 * Turns Chinese characters into toneless pinyin with pinyin4j and leaves other characters as they
 * are. It also gives the upper-cased first letter of the first character's pinyin.
 */
package com.solredex.phone.utils;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * 汉字转拼音（pinyin4j）
 */
public class ChineseStrUtils {

    /**
     * 首字的拼音首字母（大写），非汉字返回该字本身的大写
     */
    public static String first(String str) {
        if (StringUtils.isEmptyOrNull(str)) {
            return "";
        }
        return getStringPinYin(str.substring(0, 1)).substring(0, 1).toUpperCase();
    }

    /**
     * 整串的拼音（无声调），非汉字原样保留
     */
    public static String getStringPinYin(String str) {
        StringBuilder sb = new StringBuilder();
        for (char c : str.toCharArray()) {
            // A null or empty array means the char has no Hanyu pinyin reading, so it is appended
            // unchanged.
            String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c);
            if (pinyins != null && pinyins.length > 0) {
                // 多音字取第一个读音，去掉末尾的声调数字
                sb.append(pinyins[0].replaceAll("[0-9]", ""));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
