/*
 * Holds the version data for the newest app release: its version code, the lowest version code
 * that may be forced to update, a force-update flag and the app name, each read and written
 * through plain getters and setters.
 */
package com.solredex.phone.model;

/**
 * 最新版本获取到的app信息
 */
public class AppInfo {
    private int google_version_code;    //最新版本
    private int min_version_code;       //可强制更新的最低版本
    private int force_update;           //是否强制更新为最新版本
    private String app_name;

    public String getApp_name() {
        return app_name;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    /**
     * True only when force_update is exactly 1; 0, 2 or any other value reads as no forced update.
     */
    public boolean isForceUpdate(){
        return force_update == 1;
    }

    public void setForce_update(int force_update) {
        this.force_update = force_update;
    }

    public int getGoogle_version_code() {
        return google_version_code;
    }

    public void setGoogle_version_code(int google_version_code) {
        this.google_version_code = google_version_code;
    }

    public int getMin_version_code() {
        return min_version_code;
    }

    public void setMin_version_code(int min_version_code) {
        this.min_version_code = min_version_code;
    }
}
