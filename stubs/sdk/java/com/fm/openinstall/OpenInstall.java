/*
 * Stand-in for the OpenInstall SDK (com.fm.openinstall, install attribution), which no registry
 * serves: a plain stand-in with only the members this app calls. It has no attribution service,
 * so it never has channel data. See the README's list of stand-ins.
 */
package com.fm.openinstall;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.fm.openinstall.listener.AppInstallAdapter;
import com.fm.openinstall.listener.AppWakeUpAdapter;
import com.fm.openinstall.model.AppData;

public final class OpenInstall {
    private OpenInstall() {}

    /** True unless this process is known to be another than the app's main one. */
    public static boolean isMainProcess(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null && manager.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
                if (info.pid == Process.myPid()) {
                    return context.getPackageName().equals(info.processName);
                }
            }
        }
        return true;
    }

    /** Nothing to set up: there is no attribution service behind this stand-in. */
    public static void init(Context context) {
    }

    /** Answers every install query with install data that holds no channel. */
    public static void getInstall(AppInstallAdapter adapter) {
        adapter.onInstall(new AppData());
    }

    /** An intent that opens a link is a wake-up; its data holds no channel. Others are none. */
    public static void getWakeUp(Intent intent, AppWakeUpAdapter adapter) {
        if (intent != null && intent.getData() != null) {
            adapter.onWakeUp(new AppData());
        }
    }
}
