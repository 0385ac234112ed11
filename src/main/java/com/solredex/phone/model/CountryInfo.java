/*
 * Holds a country's ISO code, calling code, names in seven languages, other codes and round flag
 * bytes, and picks the name matching the device language. getFirstCharStr derives and caches a
 * sort letter from that name, which CountryComparator uses for alphabetical lists, while compareTo
 * orders by calling code instead. The class is a Parcelable, so the write and read methods must
 * keep one field order.
 */
package com.solredex.phone.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.solredex.phone.utils.ChineseStrUtils;
import com.solredex.phone.utils.StringUtils;

import java.util.Locale;

/**
 * 国家信息
 */

public class CountryInfo implements Parcelable, Comparable<CountryInfo> {
    /**
     * ISO的国家代码,如CN
     */
    private String countryIso;
    /**
     * 国家的国际电话区号,如86
     */
    private int countryCode;
    /**
     * 阿拉伯语国家名称
     */
    private String nameAr;
    /**
     * 德语国家名称
     */
    private String nameDe;
    /**
     * 英语的国家名称
     */
    private String nameEn;
    /**
     * 西班牙语的国家名称
     */
    private String nameEs;
    /**
     * 法语的国家名称
     */
    private String nameFr;
    /**
     * 葡萄牙语的国家名称
     */
    private String namePt;
    /**
     * 中文的国家名称（简体和繁体共用）
     */
    private String nameZh;
    /**
     * 其他代码
     */
    private String[] otherCodes;
    /**
     * 第一个字
     */
    private String firstChar;
    /**
     * 圆形的国旗byte数据
     */
    private byte[] roundImageByte;

    public String[] getOtherCodes() {
        return otherCodes;
    }

    public CountryInfo() {
    }

    public byte[] getRoundImageByte() {
        return roundImageByte;
    }

    public void setRoundImageByte(byte[] roundImageByte) {
        this.roundImageByte = roundImageByte;
    }

    /**
     * 对比两个数据是否相同
     *
     * @param countryInfo 被比较的数据对象
     * @return 相同返回true，否则返回false
     */
    public boolean compare(CountryInfo countryInfo) {
        // Two countries count as the same when their ISO codes are equal; names, calling codes and
        // flags are not compared. A null argument gives false.
        if (countryInfo == null) {
            return false;
        }

        if (countryInfo.getCountryIso().equals(countryIso)) {
            return true;
        }

        return false;
    }

    /**
     * 是否为空
     *
     * @return 为空时返回true，否则返回false
     */
    public boolean isEmpty() {
        // A calling code of 0 or a missing ISO code marks the record as empty; names alone do not
        // make it filled.
        return countryCode == 0 || StringUtils.isEmptyOrNull(countryIso);
    }

    /**
     * 根据APP当前语言环境转换国家名字
     *
     * @return 国家名字字符串
     */
    public String getCountryName() {
        // The choice follows Locale.getDefault() at each call, so the same object returns a
        // different name after the language changes. Both "zh" and "tw" use the shared Chinese
        // name, and any language not listed falls back to English.
        String languge = Locale.getDefault().getLanguage();
        switch (languge) {
            case "en":
                return nameEn;
            case "zh":
            case "tw":
                return nameZh;
            case "pt":
                return namePt;
            case "de":
                return nameDe;
            case "es":
                return nameEs;
            case "fr":
                return nameFr;
            case "ar":
                return nameAr;
        }
        return nameEn;
    }

    /**
     * 获取国际电话区号
     *
     * @return 国家的国际电话区号
     */
    public String getCountryCode() {
        // Returns the number as text without a plus sign, e.g. 86 gives "86"; an unset code gives
        // "0".
        return String.valueOf(countryCode);
    }

    public void setCountryCode(int countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * 用于显示的国际电话区号
     *
     * @return 国际电话区号字符串
     */
    public String getDisPlayCountryCode() {
        return String.valueOf(countryCode);
    }

    /**
     * 获取国家的ISO编码
     *
     * @return ISO编码
     */
    public String getCountryIso() {
        return countryIso;
    }

    /**
     * 首字母
     *
     * @return 用于排序的首字母
     */
    public String getFirstCharStr() {
        // The letter is computed once and kept, and the parcel carries it too, so a later language
        // change does not update it. Chinese names go through ChineseStrUtils.first; an empty or
        // null name gets "#"; otherwise the first character of the name is used, e.g. "France"
        // gives "F".
        if (firstChar == null) {
            if (StringUtils.isChinese(getCountryName())) {
                firstChar = ChineseStrUtils.first(getCountryName());
            } else {
                //#号排在最后
                if (TextUtils.isEmpty(getCountryName())) {
                    firstChar = "#";
                } else if (Locale.getDefault().getLanguage().equals("ar")) {
                    // Arabic is kept in reading order too, so its first letter is the first char,
                    // though it shows at the right.
                    firstChar = getCountryName().substring(0, 1);
                } else {
                    firstChar = getCountryName().substring(0, 1);
                }
            }
        }
        return firstChar;
    }

    /**
     * 按国际电话区号从大到小排序
     */
    @Override
    public int compareTo(CountryInfo another) {
        // Sorts by calling code from high to low: for this=86 and another=1 the result is 1 - 86 =
        // -85, so 86 comes first.
        return Integer.parseInt(another.getCountryCode()) - Integer.parseInt(getCountryCode());
    }

    public void setCountryIso(String countryIso) {
        this.countryIso = countryIso;
    }

    public void setNameAr(String nameAr) {
        this.nameAr = nameAr;
    }

    public void setNameDe(String nameDe) {
        this.nameDe = nameDe;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public void setNameEs(String nameEs) {
        this.nameEs = nameEs;
    }

    public void setNameFr(String nameFr) {
        this.nameFr = nameFr;
    }

    public void setNamePt(String namePt) {
        this.namePt = namePt;
    }

    public void setNameZh(String nameZh) {
        this.nameZh = nameZh;
    }

    public void setOtherCodes(String[] otherCodes) {
        this.otherCodes = otherCodes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor exactly; firstChar travels as well, so
        // a received object keeps the sort letter computed by the sender.
        dest.writeString(this.firstChar);
        dest.writeString(this.nameAr);
        dest.writeString(this.nameDe);
        dest.writeString(this.nameEn);
        dest.writeString(this.nameEs);
        dest.writeString(this.nameFr);
        dest.writeString(this.namePt);
        dest.writeString(this.nameZh);
        // Null arrays are allowed here: the parcel records them as absent and createStringArray
        // and createByteArray return null again.
        dest.writeStringArray(this.otherCodes);
        dest.writeInt(this.countryCode);
        dest.writeString(this.countryIso);
        dest.writeByteArray(this.roundImageByte);
    }

    protected CountryInfo(Parcel in) {
        this.firstChar = in.readString();
        this.nameAr = in.readString();
        this.nameDe = in.readString();
        this.nameEn = in.readString();
        this.nameEs = in.readString();
        this.nameFr = in.readString();
        this.namePt = in.readString();
        this.nameZh = in.readString();
        this.otherCodes = in.createStringArray();
        this.countryCode = in.readInt();
        this.countryIso = in.readString();
        this.roundImageByte = in.createByteArray();
    }

    /**
     * Lets Android rebuild CountryInfo objects and arrays of them from a parcel.
     */
    public static final Creator<CountryInfo> CREATOR = new Creator<CountryInfo>() {
        @Override
        public CountryInfo createFromParcel(Parcel source) {
            return new CountryInfo(source);
        }

        @Override
        public CountryInfo[] newArray(int size) {
            return new CountryInfo[size];
        }
    };
}
