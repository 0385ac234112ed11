/*
 * Names the three kinds of call, each with a short name, an int code, a tab icon and a default
 * head image. getCallType maps a code back to a constant and falls back to APP_TO_APP, so it never
 * returns null.
 */
package com.solredex.phone.model.call;

import com.solredex.phone.R;

public enum CallType {

    /**
     * APP_TO_APP and APP_TO_PSTN use the same two drawables and differ only in name and code.
     */
    APP_TO_APP("app2app", 1, R.drawable.ic_main_tab_call_normal_24dp,
            R.drawable.ic_default_head_offline_24dp),
    APP_TO_PSTN("app2pstn", 2, R.drawable.ic_main_tab_call_normal_24dp,
            R.drawable.ic_default_head_offline_24dp),
    APP_TO_MULTI("app2multi", 3, R.drawable.ic_call_multi_white_24dp,
            R.drawable.ic_default_head_multi_24dp);

    private String name;
    private int value;
    private int imageId;
    private int defaultHeadImageId;

    CallType(String name, int value, int imageId, int defaultHeadImageId) {
        this.name = name;
        this.value = value;
        this.imageId = imageId;
        this.defaultHeadImageId = defaultHeadImageId;
    }

    public int getImageId() {
        return this.imageId;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }

    public int getDefaultHeadImageId() {
        return defaultHeadImageId;
    }

    /**
     * Codes 2 and 3 map directly. Code 1 and any other int, such as 0 or 99, give APP_TO_APP.
     */
    public static CallType getCallType(int type) {
        switch (type) {
            case 2:
                return APP_TO_PSTN;
            case 3:
                return APP_TO_MULTI;
            case 1:
            default:
                return APP_TO_APP;
        }
    }

}
