/*
 * Describes one bundle and can travel between Android components as a Parcelable. writeToParcel
 * and the Parcel constructor must handle the fields in the same order, and the CREATOR calls that
 * constructor on the receiving side. rentFee is read through getRentFee, which turns null into
 * zero and stores it. The lists have no such default and can stay null.
 */
package com.solredex.phone.model.user;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.util.List;

public class UserBundle implements Parcelable {

    private String id;
    private String name;
    private int type;
    private int rmngMin;
    private int rmngDay;
    private BigDecimal rentFee;
    private List<String> ctryList;
    private List<String> codeList;

    public UserBundle() {
    }

    /**
     * Returns the stored list or null; unlike getRentFee there is no empty default.
     */
    public List<String> getCodeList() {
        return codeList;
    }

    public List<String> getCtryList() {
        return ctryList;
    }

    public void setCtryList(List<String> ctryList) {
        this.ctryList = ctryList;
    }

    public void setCodeList(List<String> codeList) {
        this.codeList = codeList;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getRmngMin() {
        return rmngMin;
    }

    public void setRmngMin(int rmngMin) {
        this.rmngMin = rmngMin;
    }

    public int getRmngDay() {
        return rmngDay;
    }

    public void setRmngDay(int rmngDay) {
        this.rmngDay = rmngDay;
    }

    /**
     * A null fee becomes zero and is kept, so parcelling and getRentFeeStr never see null.
     */
    public BigDecimal getRentFee() {
        if (rentFee == null) {
            rentFee = new BigDecimal(0);
        }
        return rentFee;
    }

    /**
     * Ties round down, so 2.345 becomes "2.34" and 2.346 becomes "2.35".
     */
    public String getRentFeeStr() {
        return getRentFee().setScale(2, BigDecimal.ROUND_HALF_DOWN).toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeInt(rmngMin);
        dest.writeInt(rmngDay);
        dest.writeStringList(ctryList);
        dest.writeStringList(codeList);
        // The fee crosses the parcel as a double, so it keeps only double precision on the way
        // through.
        dest.writeDouble(getRentFee().doubleValue());
    }

    protected UserBundle(Parcel in) {
        id = in.readString();
        name = in.readString();
        type = in.readInt();
        rmngMin = in.readInt();
        rmngDay = in.readInt();
        ctryList = in.createStringArrayList();
        codeList = in.createStringArrayList();
        // new BigDecimal(double) keeps the exact binary value, so a fee of 0.1 comes back as
        // 0.1000000000000000055511151231257827021181583404541015625; getRentFeeStr rounds it back
        // to "0.10".
        rentFee = new BigDecimal(in.readDouble());
    }

    /**
     * Android uses this to rebuild instances, and arrays of them, from a Parcel.
     */
    public static final Creator<UserBundle> CREATOR = new Creator<UserBundle>() {
        @Override
        public UserBundle createFromParcel(Parcel in) {
            return new UserBundle(in);
        }

        @Override
        public UserBundle[] newArray(int size) {
            return new UserBundle[size];
        }
    };
}
