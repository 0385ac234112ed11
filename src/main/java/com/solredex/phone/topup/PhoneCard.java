/*
 * Mutable model for one phone card choice: a price, a display label, a drawable resource id and a
 * selection flag. The no-argument constructor leaves the label null and the numbers zero; Gson can
 * use it when rebuilding a card from JSON.
 */
package com.solredex.phone.topup;

import java.util.Locale;

public class PhoneCard {
    private boolean isSelect;
    private double nominalValue;
    private String desc;
    private int imageId;

    public boolean isSelected() {
        return isSelect;
    }

    public void setSelected(boolean isSelect) {
        this.isSelect = isSelect;
    }

    public double getPrice() {
        return nominalValue;
    }

    /**
     * Formats with the device locale, so 5.0 becomes "5.00" in English and "5,00" in locales that
     * use a decimal comma.
     */
    public String getPriceStr() {
        return String.format(Locale.getDefault(),"%.2f", nominalValue);
    }

    public void setPrice(double nominalValue) {
        this.nominalValue = nominalValue;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public PhoneCard(){
    }

    public PhoneCard(double nominalValue, String desc, int imageId) {
        this.nominalValue = nominalValue;
        this.desc = desc;
        this.imageId = imageId;
    }
}
