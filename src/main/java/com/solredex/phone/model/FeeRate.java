/*
 * Holds a call rate: a dialling prefix, an area code and a rate as BigDecimal. compareTo orders
 * rates by area code and then by price, getRateStr formats the rate for display, and the object
 * passes between components as a Parcelable that keeps the rate's exact digits.
 */
package com.solredex.phone.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.solredex.phone.utils.StringUtils;

import java.math.BigDecimal;

/**
 * 通话费率
 */
public class FeeRate implements Parcelable, Comparable<FeeRate> {
    private String prefix;     //可能是  国家区号+前缀号
    private String area_code;   //地区编号
    private BigDecimal rate;

    public FeeRate() {
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getAreaCode() {
        return area_code;
    }

    public void setAreaCode(String area_code) {
        this.area_code = area_code;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    public boolean isEmpty() {
        // Any missing part, a null or empty prefix or area code, or an unset rate, makes the rate
        // count as empty.
        return StringUtils.isEmptyOrNull(prefix)
                || StringUtils.isEmptyOrNull(area_code)
                || rate == null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.prefix);
        dest.writeString(this.area_code);
        // toString keeps the exact digits and scale; a rate never set goes as null.
        dest.writeString(this.rate == null ? null : this.rate.toString());
    }

    protected FeeRate(Parcel in) {
        this.prefix = in.readString();
        this.area_code = in.readString();
        String rateStr = in.readString();
        // Rebuilt from the string, so the rate comes back exactly as written, or unset.
        this.rate = rateStr == null ? null : new BigDecimal(rateStr);
    }

    public static final Parcelable.Creator<FeeRate> CREATOR = new Parcelable.Creator<FeeRate>() {
        @Override
        public FeeRate createFromParcel(Parcel source) {
            return new FeeRate(source);
        }

        @Override
        public FeeRate[] newArray(int size) {
            return new FeeRate[size];
        }
    };

    /**
     * 该函数用于两两比较费率
     * 首先根据代码区号从大到小排序，区号相同时再根据费率从小到大排序
     */
    @Override
    public int compareTo(FeeRate other) {
        // Area codes must parse as numbers and both rates must be set, since the rate comparison
        // runs even when the area codes already differ. Larger area code first: "44" before "1"
        // gives -1. With equal codes, cheaper first: 0.05 before 0.10.
        int result = Long.compare(Long.parseLong(this.getAreaCode()), Long.parseLong(other.getAreaCode()));
        //根据费率排序
        int rateResult = Double.compare(this.getRate().doubleValue(), other.getRate().doubleValue());
        //比较结果，从大到小
        if (result > 0) return -1;
        else if (result < 0) return 1;

        result = Integer.compare(rateResult, 0);

        return result;
    }

    /**
     * 用于展示费率的时候使用（保留三位小数）
     *
     * @return 保留三位小数的费率字符串
     */
    public String getRateStr() {
        // Three places with HALF_DOWN, ties toward zero: 0.0125 gives "0.012", 0.0126 gives
        // "0.013". The rate must be set.
        return rate.setScale(3, BigDecimal.ROUND_HALF_DOWN).toString();
    }
}
