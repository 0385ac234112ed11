/*
 * Holds one process-wide click throttle shared by every caller, and loads drawables with bounds
 * already set for compound use.
 */
package com.solredex.phone.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

public class ViewUtils {
    private static long lastClickTime;

    /**
     * 防止快速重复点击：距上一次被接受的点击不足 intervalMs 毫秒时返回 true。
     */
    public static synchronized boolean isClickFast(long intervalMs) {
        long now = SystemClock.elapsedRealtime();
        // A rejected click leaves lastClickTime unchanged. With 500 ms and a click accepted at
        // 1000, a click at 1300 is fast and one at 1600 is accepted.
        if (lastClickTime != 0 && now - lastClickTime < intervalMs) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    /**
     * The drawable with its bounds set to its intrinsic size, ready for setCompoundDrawables.
     */
    public static Drawable getDrawable(Context context, int resId) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        if (drawable != null) {
            // setCompoundDrawables draws with the bounds as given, so a drawable without bounds
            // would show nothing.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        return drawable;
    }
}
