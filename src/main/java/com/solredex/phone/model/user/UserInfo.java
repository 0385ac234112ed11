/*
 * Holds the signed-in user's profile together with their account, numbers and phone settings.
 * Several getters supply a default for a missing field: an empty avatar, a new zero-balance
 * account, an empty number list. getBalance reads through the account when one exists and returns
 * zero otherwise. getHeadImageByte decodes the avatar from Base64.
 */
package com.solredex.phone.model.user;

import android.util.Base64;

import com.solredex.phone.model.AppInfo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class UserInfo {
    private AppInfo appInfo;
    private String id;
    private String nickName;
    private String avatar;
    private UserAccount userAccount;
    private List<UserDID> userDID;
    private UserPhone userPhone;

    /**
     * Starts at -1 rather than Java's 0, so a status set later, including 0, can be told apart
     * from none.
     */
    private int status = -1;

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
    }

    /**
     * Reads the id field; this class has no separate id getter.
     */
    public String getMobile() {
        return id;
    }

    public void setMobile(String id) {
        this.id = id;
    }

    public String getNickName() {
        return nickName;
    }

    /**
     * Unlike getUserAccount, this does not create an account. With none, it returns a fresh zero
     * each call.
     */
    public BigDecimal getBalance() {
        if (userAccount != null) {
            return userAccount.getBalance();
        }
        return new BigDecimal(0);
    }

    public String getBalance(int scale) {
        if (userAccount != null) {
            return userAccount.getBalance(scale);
        }
        // With no account the result is zero at the requested scale, e.g. "0.00" for 2.
        return new BigDecimal(0).setScale(scale, BigDecimal.ROUND_HALF_UP).toString();
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    /**
     * A null avatar is replaced by an empty string and kept, so getHeadImageByte never passes null
     * to the decoder.
     */
    public String getAvatar() {
        if (avatar == null) {
            avatar = "";
        }
        return avatar;
    }

    /**
     * Any exception while decoding, such as from malformed Base64, turns into a zero-length array,
     * so callers need not catch anything.
     */
    public byte[] getHeadImageByte() {
        try {
            return Base64.decode(getAvatar(), Base64.DEFAULT);
        } catch (Exception e) {
            return new byte[0];
        }
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * Creates and stores a zero-balance account on first use. After that, getBalance also reads
     * through this account.
     */
    public UserAccount getUserAccount() {
        if (userAccount == null) {
            userAccount = new UserAccount();
            userAccount.setBalance(new BigDecimal(0));
        }
        return userAccount;
    }

    public void setUserAccount(UserAccount userAccount) {
        this.userAccount = userAccount;
    }

    public List<UserDID> getUserDID() {
        if (userDID == null) {
            userDID = new ArrayList<>();
        }
        return userDID;
    }

    public void setUserDID(List<UserDID> userDID) {
        this.userDID = userDID;
    }

    /**
     * Has no default, so this can return null.
     */
    public UserPhone getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(UserPhone userPhone) {
        this.userPhone = userPhone;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

}
