/*
 * Stand-in for AutoSize (me.jessyan.autosize), which no registry serves: a small replacement with
 * only the members this app calls. It scales each activity's density so that the screen's width
 * (or height, see AutoSizeConfig.setBaseOnWidth) is the design size that the manifest's
 * meta-data "design_width_in_dp" ("design_height_in_dp") gives. See the README's list of
 * stand-ins.
 */
package me.jessyan.autosize;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

public final class AutoSize {
    private AutoSize() {}

    /** The library's set-up for apps with several processes: this app scales in one only. */
    public static void initCompatMultiProcess(Context context) {
    }

    /** Scales every activity that is created from now on. */
    public static void checkAndInit(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                autoConvertDensity(activity);
            }

            // This stub scales only when an activity is created; AutoSize also does it again in
            // onActivityStarted.
            @Override
            public void onActivityStarted(Activity activity) {}

            @Override
            public void onActivityResumed(Activity activity) {}

            @Override
            public void onActivityPaused(Activity activity) {}

            @Override
            public void onActivityStopped(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}
        });
    }

    private static void autoConvertDensity(Activity activity) {
        AutoSizeConfig config = AutoSizeConfig.getInstance();
        int designDp = designSize(activity, config.isBaseOnWidth() ? "design_width_in_dp" : "design_height_in_dp");
        // With no design size in the manifest the activity keeps its density here; AutoSize itself
        // requires the size to be set.
        if (designDp <= 0) {
            return;
        }
        DisplayMetrics screen = new DisplayMetrics();
        if (config.isUseDeviceSize()) {
            ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(screen);
        } else {
            screen.setTo(activity.getResources().getDisplayMetrics());
        }
        float density = (float) (config.isBaseOnWidth() ? screen.widthPixels : screen.heightPixels) / designDp;
        float fontScale = config.isExcludeFontScale() ? 1f
                : config.getPrivateFontScale() > 0 ? config.getPrivateFontScale()
                : activity.getResources().getConfiguration().fontScale;
        for (DisplayMetrics metrics : new DisplayMetrics[] {activity.getResources().getDisplayMetrics(),
                activity.getApplication().getResources().getDisplayMetrics()}) {
            metrics.density = density;
            metrics.densityDpi = (int) (density * DisplayMetrics.DENSITY_DEFAULT);
            metrics.scaledDensity = density * fontScale;
        }
        if (config.isLog()) {
            Log.d("AutoSize", activity.getClass().getName() + ": density " + density + ", font scale " + fontScale);
        }
    }

    private static int designSize(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? 0 : info.metaData.getInt(key);
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
