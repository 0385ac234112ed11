/* Stand-in for AutoSize (me.jessyan.autosize): the settings that AutoSize scales by. */
package me.jessyan.autosize;

public final class AutoSizeConfig {
    private static final AutoSizeConfig INSTANCE = new AutoSizeConfig();
    private boolean mExcludeFontScale;
    private float mPrivateFontScale;
    private boolean mLog;
    private boolean mUseDeviceSize = true;
    private boolean mBaseOnWidth = true;

    private AutoSizeConfig() {}

    public static AutoSizeConfig getInstance() {
        return INSTANCE;
    }

    /** Whether fragments get sizes of their own: ignored, this stand-in scales whole activities only. */
    public AutoSizeConfig setCustomFragment(boolean customFragment) {
        return this;
    }

    /** True: text ignores every font scale. */
    public AutoSizeConfig setExcludeFontScale(boolean excludeFontScale) {
        mExcludeFontScale = excludeFontScale;
        return this;
    }

    /** The app's own font scale, used instead of the system's when above 0. */
    public AutoSizeConfig setPrivateFontScale(float privateFontScale) {
        mPrivateFontScale = privateFontScale;
        return this;
    }

    public AutoSizeConfig setLog(boolean log) {
        mLog = log;
        return this;
    }

    /** True: the whole display's size; false: the size the app is given. */
    public AutoSizeConfig setUseDeviceSize(boolean useDeviceSize) {
        mUseDeviceSize = useDeviceSize;
        return this;
    }

    /** True: scale by the width; false: by the height. */
    public AutoSizeConfig setBaseOnWidth(boolean baseOnWidth) {
        mBaseOnWidth = baseOnWidth;
        return this;
    }

    boolean isExcludeFontScale() {
        return mExcludeFontScale;
    }

    float getPrivateFontScale() {
        return mPrivateFontScale;
    }

    boolean isLog() {
        return mLog;
    }

    boolean isUseDeviceSize() {
        return mUseDeviceSize;
    }

    boolean isBaseOnWidth() {
        return mBaseOnWidth;
    }
}
