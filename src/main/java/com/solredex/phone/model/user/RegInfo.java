/*
 * Data holder for the sign-up draft. EnterPhoneNumberActivity sets the country code, ISO code,
 * country name and local number together. It clears the nick name and avatar whenever the country
 * code plus local number differs from the saved pair.
 */
package com.solredex.phone.model.user;

/**
 * 注册信息: the registration draft (country, local number, nick name, avatar) kept in table reg of user_info.db.
 */
public class RegInfo {
    private int id; // one draft row, kept under a fixed id
    private String countryCode;
    private String countryIso;
    private String countryName;
    private String localNumber;
    private String nickName;
    private String avatar;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Kept apart from the local number. The two are joined as countryCode + localNumber, which is
     * compared against the saved draft and used as the key of the verification counter.
     */
    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryIso() {
        return countryIso;
    }

    public void setCountryIso(String countryIso) {
        this.countryIso = countryIso;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getLocalNumber() {
        return localNumber;
    }

    public void setLocalNumber(String localNumber) {
        this.localNumber = localNumber;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
