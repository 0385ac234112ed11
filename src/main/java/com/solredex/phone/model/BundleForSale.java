/*
 * Describes a bundle offered for sale, with its minutes, days, price and selection state, and
 * carries it between Android components as a Parcelable. writeToParcel and the Parcel constructor
 * must write and read the fields in the same order and types; changing one without the other
 * shifts every later value. The price is held as a BigDecimal and sent as text.
 */
package com.solredex.phone.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;

/**
 * 可出售的套餐包
 */
public class BundleForSale implements Parcelable {
    /**
     * 是否被选中
     */
    private boolean isSelected;
    private int id;
    private String name;
    private int initMinutes;
    private int initDays;
    private BigDecimal cost;           //价格
    private String breakout;
    private String icon;
    private String countryNames;

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getInitMinutes() {
        return initMinutes;
    }

    public void setInitMinutes(int initMinutes) {
        this.initMinutes = initMinutes;
    }

    public int getInitDays() {
        return initDays;
    }

    public void setInitDays(int initDays) {
        this.initDays = initDays;
    }

    /**
     * Replaces a missing cost with zero in the field itself, so later reads and the parcel both
     * see 0 rather than null.
     */
    public BigDecimal getCost() {
        if (cost == null) {
            cost = new BigDecimal(0);
        }
        return cost;
    }

    public String getCostStr(){
        // Rounds to two places with HALF_DOWN, where a tie goes toward zero: 1.005 gives "1.00",
        // 1.006 gives "1.01".
        return getCost().setScale(2, BigDecimal.ROUND_HALF_DOWN).toString();
    }

    public void setCost(BigDecimal cost) {
        this.cost = cost;
    }

    public String getBreakout() {
        // Undoes URL encoding as UTF-8, turning %XX escapes back into characters and '+' into
        // spaces, so "a%2Cb+c" becomes "a,b c". The raw value is returned if decoding throws the
        // encoding exception.
        try {
            return URLDecoder.decode(breakout, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return breakout;
    }

    public void setBreakout(String breakout) {
        this.breakout = breakout;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeInt(this.initMinutes);
        dest.writeInt(this.initDays);
        dest.writeString(this.breakout);
        dest.writeString(this.icon);
        // Booleans go as one byte, 1 or 0; the constructor treats any nonzero byte as selected.
        dest.writeByte(this.isSelected ? (byte) 1 : (byte) 0);
        dest.writeString(this.countryNames);

        // Cost travels as its decimal text, so it comes back with the same digits and scale; a null
        // cost is written as 0.
        dest.writeString(getCost().toString());
    }

    protected BundleForSale(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.initMinutes = in.readInt();
        this.initDays = in.readInt();
        this.breakout = in.readString();
        this.icon = in.readString();
        this.isSelected = in.readByte() != 0;
        this.countryNames = in.readString();

        // Built from the text written above, so the exact digits and scale of the sent cost are kept.
        this.cost = new BigDecimal(in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Android rebuild bundles from a parcel and size arrays of them.
     */
    public static final Parcelable.Creator<BundleForSale> CREATOR = new Parcelable.Creator<BundleForSale>() {
        @Override
        public BundleForSale createFromParcel(Parcel source) {
            return new BundleForSale(source);
        }

        @Override
        public BundleForSale[] newArray(int size) {
            return new BundleForSale[size];
        }
    };
}
