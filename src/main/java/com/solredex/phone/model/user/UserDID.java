/*
 * Describes one number held by the user and can be passed between Android components as a
 * Parcelable. writeToParcel and the Parcel constructor must keep the same field order.
 * getSellingPrice gives zero for a missing price, and getPrice formats that price to two places.
 * Within this class, sellingPrice is set only by the Parcel constructor or by that lazy zero in
 * getSellingPrice, since there is no setter for it.
 */
package com.solredex.phone.model.user;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

public class UserDID implements Parcelable {

    private String number;
    private String ctryCode;
    private String ctryIso;
    private String countryName;
    private int rmngDay;
    private boolean renewable;
    private long lastAllocatedDate;
    private BigDecimal sellingPrice;

    /**
     * Two decimal places, ties rounded down. A missing price gives "0.00" through getSellingPrice.
     */
    public String getPrice() {
        return getSellingPrice().setScale(2, BigDecimal.ROUND_HALF_DOWN).toString();
    }

    /**
     * Stores the zero it creates, so later calls and writeToParcel see the same object.
     */
    public BigDecimal getSellingPrice() {
        if (sellingPrice == null) {
            sellingPrice = new BigDecimal(0);
        }
        return sellingPrice;
    }

    public UserDID() {
    }

    public void setLastAllocatedDate(long lastAllocatedDate) {
        this.lastAllocatedDate = lastAllocatedDate;
    }

    public long getLastAllocatedDate() {
        return lastAllocatedDate;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getCtryCode() {
        return ctryCode;
    }

    public void setCtryCode(String ctryCode) {
        this.ctryCode = ctryCode;
    }

   /**
    * The countryName field is only carried through the parcel.
    */
   public String getCtryIso() {
        return ctryIso;
    }

    public void setCtryIso(String ctryIso) {
        this.ctryIso = ctryIso;
    }

    public int getRmngDay() {
        return rmngDay;
    }

    public void setRmngDay(int rmngDay) {
        this.rmngDay = rmngDay;
    }

    public boolean isRenewable() {
        return renewable;
    }

    public void setRenewable(boolean renewable) {
        this.renewable = renewable;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(number);
        dest.writeString(ctryCode);
        dest.writeString(ctryIso);
        dest.writeString(countryName);
        dest.writeInt(rmngDay);
        // The boolean travels as one byte, 1 or 0. The reader treats any nonzero byte as true.
        dest.writeByte((byte) (renewable ? 1 : 0));
        dest.writeLong(lastAllocatedDate);
        // As in UserBundle, the price goes through a double, so a value like 9.99 comes back
        // slightly off; getPrice rounds it back to "9.99".
        dest.writeDouble(getSellingPrice().doubleValue());
    }

    /**
     * Reads in exactly the order writeToParcel writes; any mismatch would shift every later field.
     */
    protected UserDID(Parcel in) {
        number = in.readString();
        ctryCode = in.readString();
        ctryIso = in.readString();
        countryName = in.readString();
        rmngDay = in.readInt();
        renewable = in.readByte() != 0;
        lastAllocatedDate = in.readLong();
        sellingPrice = new BigDecimal(in.readDouble());
    }

    public static final Creator<UserDID> CREATOR = new Creator<UserDID>() {
        @Override
        public UserDID createFromParcel(Parcel in) {
            return new UserDID(in);
        }

        @Override
        public UserDID[] newArray(int size) {
            return new UserDID[size];
        }
    };
}
