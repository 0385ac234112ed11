/*
 * Installs itself as the process-wide handler for uncaught exceptions and reports errors to the
 * server through one upload request. init must run first, because it stores the app and the
 * previous default handler, and every other method reads the app. On a crash, an
 * IllegalArgumentException or any subclass goes to the previous handler; anything else shows a
 * toast on a separate Looper thread and is uploaded, after which the app's onTerminate is called.
 * The two other public methods send reports without ending the app and share one tracked
 * subscription, while the crash upload keeps its own. Each report carries the OS release, version
 * code, brand, model, language, a user id or an empty string, and a signature over those fields.
 */
package com.solredex.phone.utils;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.widget.Toast;

import com.solredex.phone.AppManager;
import com.solredex.phone.LinphonePreferences;
import com.solredex.phone.R;
import com.solredex.phone.model.Response;
import com.solredex.phone.model.user.UserInfo;
import com.solredex.phone.rest.HttpHandler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Locale;

import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;

/**
 * Handles uncaught exceptions and uploads the crash information to the server
 */
public class CrashHandler
        implements Thread.UncaughtExceptionHandler {

    /**
     * Handler that was the default before init; the exceptions this class declines are passed on
     * to it.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    /**
     * Lazily created single instance shared by all callers.
     */
    private static CrashHandler sInstance;
    /**
     * Set by init and read by every upload for context, resources, package info and onTerminate,
     * so init must be called before any upload.
     */
    private AppManager mApp;
    /**
     * Pending upload of uploadExceptionWithoutExit or uploadExceptionMessage; each new call of
     * either unsubscribes the previous one before replacing it.
     */
    private Subscription mSubscription;
    // The crash upload is kept apart, so no other upload cancels it before it ends the app.
    private Subscription mExitSubscription;

    /**
     * Private so the only instance comes from getInstance.
     */
    private CrashHandler() {}

    /**
     * Creates the instance on the first call and returns the same one afterwards; it cannot upload
     * anything until init has been called on it.
     */
    public static CrashHandler getInstance() {
        if (sInstance == null) {
            synchronized (CrashHandler.class) {
                sInstance = new CrashHandler();
            }
        }
        return sInstance;
    }

    public void init(AppManager app) {
        mApp = app;
        // Captured before being replaced, so declined exceptions still reach the handler that was
        // installed before this one.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // From here on, every thread without its own handler reports uncaught exceptions to
        // uncaughtException.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable ex) {
        // Because the check uses instanceof, a subclass such as NumberFormatException is also
        // passed on unchanged; every other throwable gets the toast, the upload and termination.
        if (!needHandle(ex)) {
            mDefaultHandler.uncaughtException(t, ex);
        } else {
            handleException(ex);
        }
    }

    /**
     * Returns false only for IllegalArgumentException and its subclasses.
     */
    private boolean needHandle(Throwable ex) {
        if (ex instanceof IllegalArgumentException) {
            return false;
        } else {
            return true;
        }
    }

    private void handleException(Throwable ex) {
        // Toast.makeText needs a thread with a prepared Looper, so a fresh thread prepares one;
        // Looper.loop then blocks that thread and keeps its message queue running while the
        // process lives.
        new Thread(() -> {
            Looper.prepare();
            String message = mApp.getString(R.string.solredex_app_crash_message);
            Toast.makeText(mApp, message, Toast.LENGTH_SHORT).show();
            Looper.loop();
        }).start();
        // Runs on the crashing thread while the toast thread starts; the process is torn down once
        // the upload is answered or fails, or at once when there is no network.
        uploadExceptionAndExit(ex);
    }

    /**
     * Sends the message, stack trace and device details, and calls onTerminate once a response
     * or an error arrives. Calls onTerminate at once, with nothing sent, when no network is
     * reported.
     */
    public void uploadExceptionAndExit(Throwable ex) {
        if (!NetUtils.isNetworkAvailable(mApp.getApplicationContext())) {
            mApp.onTerminate();
            return;
        }
        StringBuilder msgBuilder = new StringBuilder();
        // StringBuilder.append writes the word null when the exception has no message, so the text
        // still opens with one line before the stack trace.
        msgBuilder.append(ex.getMessage()).append("\n");
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        // The full stack trace, causes included, is rendered into the StringWriter and appended
        // after the message line.
        ex.printStackTrace(printWriter);
        msgBuilder.append(result.toString());

        String versionCode;
        String osVersion = Build.VERSION.RELEASE;
        PackageManager pm = mApp.getPackageManager();
        // On NameNotFoundException versionCode becomes the empty string and the upload still
        // proceeds.
        try {
            versionCode = "" + pm.getPackageInfo(mApp.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            versionCode = "";
            e.printStackTrace();
        }
        // Build.BRAND is sent in the channel field.
        String channelName = Build.BRAND;
        String message = msgBuilder.toString();
        String model = Build.MODEL;
        String language = Locale.getDefault().getLanguage();

        String user = "";
        // The user id is the signed-in UserInfo's mobile, otherwise the username of linphone
        // account 0, otherwise empty; the message is prefixed with a note naming which source
        // applied, for example additional message = user id is getting from user info, followed by
        // the trace.
        UserInfo userInfo = AppManager.getInstance().getUserInfo();
        if (userInfo != null) {
            user = userInfo.getMobile();
            message = "additional message = " + "user id is getting from user info" + " " + message;
        } else {
            String accountName = LinphonePreferences.instance().getAccountUsername(0);
            if (accountName == null) {
                message = "additional message = " + "user id is getting from linphone but the value is null" + " " + message;
            } else {
                user = accountName;
                message = "additional message = " + "user id is getting from linphone and the value is not null" + " " + message;
            }
        }

        // Computed after the message gets its prefix, so the signature covers the exact text sent;
        // changing any of the seven fields after this line would make the signature disagree with
        // the request.
        String sign = MD5Utils.getSign(osVersion, versionCode, channelName, message, language, model, user);

        // Only one crash upload is tracked at a time; starting a new one cancels any crash upload
        // still in flight. The other upload methods track theirs apart and cannot cancel it.
        if (mExitSubscription != null && !mExitSubscription.isUnsubscribed()) {
            mExitSubscription.unsubscribe();
        }
        // The request is subscribed on the io scheduler and its callbacks are observed there too,
        // so onTerminate runs on a background thread, not the main thread.
        mExitSubscription = HttpHandler.getInstance().getRequest().uploadCrashMessage("solredex",
                        osVersion, versionCode, channelName, message, language, model, user, sign)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Subscriber<Response<String>>() {

                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        // The isUnsubscribed check keeps a second unsubscribe from being issued
                        // when the subscription has already ended.
                        if (mExitSubscription != null && !mExitSubscription.isUnsubscribed()) {
                            mExitSubscription.unsubscribe();
                        }
                        mApp.onTerminate();
                    }

                    // The upload is treated as done on the first response, whatever the response
                    // holds. The app terminates here or on error.
                    @Override
                    public void onNext(Response<String> response) {
                        if (mExitSubscription != null && !mExitSubscription.isUnsubscribed()) {
                            mExitSubscription.unsubscribe();
                        }
                        mApp.onTerminate();
                    }
                });
    }

    /**
     * Builds a report like the crash report and uploads it but leaves the app running; with no
     * network it returns without sending. No note about the user source is added to the message.
     */
    public void uploadExceptionWithoutExit(Throwable ex, String addition) {
        if (!NetUtils.isNetworkAvailable(mApp.getApplicationContext())) {
            return;
        }
        StringBuilder msgBuilder = new StringBuilder();
        String exception = ex.getMessage();
        msgBuilder.append(exception).append("\n");
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        ex.printStackTrace(printWriter);
        msgBuilder.append(result.toString());
        // A null or empty addition is skipped; otherwise it is appended straight after the stack
        // trace with no separator.
        if (addition != null && !addition.isEmpty()) {
            msgBuilder.append(addition);
        }

        String versionCode;
        String osVersion = Build.VERSION.RELEASE;
        PackageManager pm = mApp.getPackageManager();
        try {
            versionCode = "" + pm.getPackageInfo(mApp.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            versionCode = "";
            e.printStackTrace();
        }
        String channelName = Build.BRAND;
        String message = msgBuilder.toString();
        String model = Build.MODEL;
        String language = Locale.getDefault().getLanguage();

        String user = "";
        UserInfo userInfo = AppManager.getInstance().getUserInfo();
        // Same lookup as the crash upload, but when no linphone account exists the user stays
        // empty and the message is left as it is.
        if (userInfo != null) {
            user = userInfo.getMobile();
        } else {
            String accountName = LinphonePreferences.instance().getAccountUsername(0);
            if (accountName != null) {
                user = accountName;
            }
        }

        String sign = MD5Utils.getSign(osVersion, versionCode, channelName, message, language, model, user);

        // A call made while an earlier upload from this method or uploadExceptionMessage is
        // pending unsubscribes the earlier one, whose result is then no longer observed.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
        mSubscription = HttpHandler.getInstance().getRequest().uploadCrashMessage("solredex",
                        osVersion, versionCode, channelName, message, language, model, user, sign)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Subscriber<Response<String>>() {

                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        // Unsubscribes on either outcome, so the next caller finds isUnsubscribed
                        // true and skips its own cancel.
                        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
                            mSubscription.unsubscribe();
                        }
                    }

                    @Override
                    public void onNext(Response<String> response) {
                        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
                            mSubscription.unsubscribe();
                        }
                    }
                });
    }

    /**
     * Uploads a text report with no exception or stack trace: exception is used as the message and
     * signed unchanged; with no network nothing is sent.
     */
    public void uploadExceptionMessage(String exception) {
        if (!NetUtils.isNetworkAvailable(mApp.getApplicationContext())) {
            return;
        }

        String versionCode;
        String osVersion = Build.VERSION.RELEASE;
        PackageManager pm = mApp.getPackageManager();
        try {
            versionCode = "" + pm.getPackageInfo(mApp.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            versionCode = "";
            e.printStackTrace();
        }
        String channelName = Build.BRAND;
        String message = exception;
        String model = Build.MODEL;
        String language = Locale.getDefault().getLanguage();

        String user = "";
        UserInfo userInfo = AppManager.getInstance().getUserInfo();
        if (userInfo != null) {
            user = userInfo.getMobile();
        } else {
            String accountName = LinphonePreferences.instance().getAccountUsername(0);
            if (accountName != null) {
                user = accountName;
            }
        }

        String sign = MD5Utils.getSign(osVersion, versionCode, channelName, message, language, model, user);

        // Cancels any pending upload from this method or uploadExceptionWithoutExit; a crash upload
        // from uploadExceptionAndExit is tracked apart and goes on.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
        mSubscription = HttpHandler.getInstance().getRequest().uploadCrashMessage("solredex",
                        osVersion, versionCode, channelName, message, language, model, user, sign)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Subscriber<Response<String>>() {

                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
                            mSubscription.unsubscribe();
                        }
                    }

                    @Override
                    public void onNext(Response<String> response) {
                        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
                            mSubscription.unsubscribe();
                        }
                    }
                });
    }
}
