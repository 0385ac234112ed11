/*
 * Holds a carrier's brand, tariff, network type, billing cycle and country code and name. Lists of
 * operators sort by network type through compareTo, and the tariff is formatted for display.
 */
package com.solredex.phone.model;

import java.text.Collator;
import java.util.Locale;

/**
 * 运营商
 */

public class TelecomOperator implements Comparable<TelecomOperator> {
    private String brand;
    private double tariff;
    private String networkType;  //网络类型
    private int billingCycle;
    private String ctryCode;
    private String ctryName;

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public double getTariff() {
        return tariff;
    }

    public void setTariff(double tariff) {
        this.tariff = tariff;
    }

    public String getNetworkType() {
        return networkType;
    }

    public int getBillingCycle() {
        return billingCycle;
    }

    public void setBillingCycle(int billingCycle) {
        this.billingCycle = billingCycle;
    }

    public String getCtryCode() {
        return ctryCode;
    }

    public void setCtryCode(String ctryCode) {
        this.ctryCode = ctryCode;
    }

    public String getCtryName() {
        return ctryName;
    }

    public void setCtryName(String ctryName) {
        this.ctryName = ctryName;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public String getFeeRateStr() {
        // Three decimals in the device locale: 0.1234 gives "0.123", while a German locale gives
        // "0,123".
        return String.format(Locale.getDefault(), "%.3f", tariff);
    }

    @Override
    public int compareTo(TelecomOperator o) {
        // Compares network types alphabetically with the current locale's Collator, so the order
        // follows that language's rules rather than raw character codes.
        return Collator.getInstance(Locale.getDefault()).compare(this.getNetworkType(), o.getNetworkType());
    }



}
