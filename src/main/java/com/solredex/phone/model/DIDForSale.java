/*
 * Plain data holder for one number on sale, its country code and its cost, with only getters and
 * setters.
 */
package com.solredex.phone.model;

/**
 * A number (DID) on sale in a country.
 */
public class DIDForSale {
    private String number;
    private String countryCode;
    /**
     * A double that reads 0 until set.
     */
    private double cost;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }
}
