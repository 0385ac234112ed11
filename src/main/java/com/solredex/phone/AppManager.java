/*
 * Holds process-wide app state. On start it installs the crash handler, opens a DatabaseHelper and
 * preloads country info, fee rates and call records from it, then sets up screen-size adaptation
 * and OpenInstall. Other code reaches it through the static getInstance. The getters return cached
 * values and fall back to the database helper when a value is missing. The user and registration
 * setters update the cache and write through to the database under the instance lock.
 */
package com.solredex.phone;

import android.app.Application;

import com.solredex.phone.model.CountryInfo;
import com.solredex.phone.model.FeeRate;
import com.solredex.phone.model.call.CallInfo;
import com.solredex.phone.model.user.RegInfo;
import com.solredex.phone.model.user.UserInfo;
import com.solredex.phone.rest.WebSocketManager;
import com.solredex.phone.utils.CrashHandler;
import com.solredex.phone.utils.DatabaseHelper;
import com.fm.openinstall.OpenInstall;

import java.util.ArrayList;
import java.util.List;

import me.jessyan.autosize.AutoSize;
import me.jessyan.autosize.AutoSizeConfig;

public class AppManager extends Application {
    /**
     * Set only at the end of onCreate, so getInstance returns null until startup reaches that
     * line.
     */
    private static AppManager instance = null;
    private List<FeeRate>mFeeRateList = new ArrayList<>();
    private List<CountryInfo>mCountryInfoList = new ArrayList<>(1024);
    private List<CallInfo>mCdrList = new ArrayList<>(50);

    private UserInfo mUserInfo;
    private RegInfo mRegInfo;
    private DatabaseHelper mDbHelper;
    @Override
    public void onCreate() {
        super.onCreate();

        CrashHandler.getInstance().init(this);
        mDbHelper = new DatabaseHelper(getApplicationContext());
        mCountryInfoList = mDbHelper.loadingCountryInfos();
        mFeeRateList = mDbHelper.loadingA2ZFeeRates();
        mCdrList = mDbHelper.loadingCdrs();

        AutoSize.initCompatMultiProcess(this);
        AutoSize.checkAndInit(this);
        AutoSizeConfig.getInstance()
                .setCustomFragment(false)
                .setExcludeFontScale(false)
                .setPrivateFontScale(0.8f)
                .setLog(false)
                .setUseDeviceSize(false)
                .setBaseOnWidth(true);
        // OpenInstall is set up only in the main process, while the AutoSize calls above run in
        // every process that creates this Application.
        if (OpenInstall.isMainProcess(getApplicationContext())) {
            OpenInstall.init(getApplicationContext());
        }
        instance = this;
    }

    public static AppManager getInstance() {
        return instance;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        WebSocketManager.release();
        mDbHelper = null;
        System.exit(0);
    }

    public List<CountryInfo> getCountryInfoList(){
        // A reload happens only when the helper is also null, which after onCreate is the case
        // only once onTerminate has cleared it. An empty list with a live helper is returned
        // unchanged.
        if(mCountryInfoList == null || mCountryInfoList.isEmpty()){
            if(mDbHelper == null) {
                mDbHelper = new DatabaseHelper(getApplicationContext());
                mCountryInfoList = mDbHelper.loadingCountryInfos();
            }
        }

        return mCountryInfoList;
    }

    public List<FeeRate> getFeeRateList(){
        if(mFeeRateList == null || mFeeRateList.isEmpty()){
            if(mDbHelper == null) {
                mDbHelper = new DatabaseHelper(getApplicationContext());
                mFeeRateList = mDbHelper.loadingA2ZFeeRates();
            }
        }
        return mFeeRateList;
    }

    public DatabaseHelper getDbHelper(){
        if(mDbHelper == null){
            mDbHelper = new DatabaseHelper(getApplicationContext());
        }
        return mDbHelper;
    }

    public List<CallInfo> getCdrList() {
        // Same rule as the country list: call records are reread only when the helper is also
        // null.
        if(mCdrList == null || mCdrList.isEmpty()){
            if(mDbHelper == null) {
                mDbHelper = new DatabaseHelper(getApplicationContext());
                mCdrList = mDbHelper.loadingCdrs();
            }
        }
        return mCdrList;
    }

    public UserInfo getUserInfo(){
        // Loaded lazily and cached. A null from the database leaves the cache empty, so the next
        // call queries again.
        if(mUserInfo == null){
            mUserInfo = getDbHelper().loadUserInfo();
        }
        return mUserInfo;
    }

    public synchronized void saveUserInfo(UserInfo userInfo){
        // Null input is ignored and the previous cached user is kept. The method is synchronized
        // so the cache field and the database write stay paired across threads.
        if(userInfo == null) return;
        mUserInfo = userInfo;
        getDbHelper().saveUserInfo(mUserInfo);
    }
    public RegInfo getRegInfo() {
        if(mRegInfo == null){
            mRegInfo = getDbHelper().loadRegInfo();
        }
        return mRegInfo;
    }

    public synchronized void saveRegInfo(RegInfo regInfo) {
        if(regInfo == null) return;
        this.mRegInfo = regInfo;
        getDbHelper().saveRegInfo(this.mRegInfo);
    }
}
