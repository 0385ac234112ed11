package com.solredex.phone;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.solredex.phone.backend.BackendServer;
import com.solredex.phone.service.LinphoneService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app from its launcher activity under Robolectric, with the backend stand-in up, and
 * plays the device's part: it runs the service the app starts, runs the main looper, and answers a
 * permission request with Allow where a user would tap it. On a first start the user reads the
 * disclosure dialog and taps Accept. It prints the screen reached and saves a screenshot to
 * target/screenshots/start.png.
 *
 * <p>Its static methods are the device's and the user's part for the tests too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Static, so the static helpers and tearDown share the one running service. It is null when
     * none runs.
     */
    private static ServiceController<LinphoneService> sService;

    @Test
    public void start() throws Exception {
        BackendServer.start();
        Activity screen = launch();
        // Null when no dialog has been shown. A dismissed dialog is skipped by isShowing.
        Dialog disclosure = ShadowDialog.getLatestDialog();
        if (disclosure != null && disclosure.isShowing()) {
            System.out.println("First start: the disclosure dialog is shown; the user taps Accept.");
            disclosure.findViewById(R.id.com_dlg_prominent_disclosure_btn_accept).performClick();
        }
        // Fails unless the launcher screen has made a permission request by now.
        allowRequestedPermissions(screen);
        screen = next(screen);
        System.out.println("Screen reached: " + describe(screen));
        System.out.println("Screenshot: " + screenshot(screen, "start"));
    }

    @After
    public void tearDown() {
        // The service is static, so without this a live service would carry into the next test in
        // this JVM.
        stopService();
    }

    /** Ends the app's service, as the system does when the app is gone. */
    public static void stopService() {
        if (sService != null) {
            sService.destroy();
            sService = null;
        }
    }

    /** Starts the activity that the manifest names as the launcher. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity", intent);
        return open(intent);
    }

    /** Runs the activity an intent names, as the system does when the app starts it. */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) throws ClassNotFoundException {
        // The class comes from the intent's component, so an intent without one throws here.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup drives the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The user taps Allow on the permission request the activity made last. */
    public static void allowRequestedPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("no permission request", request);
        // Granted on the application first, so checks made inside onRequestPermissionsResult see
        // the permissions as granted.
        shadowOf((Application) activity.getApplicationContext()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Runs the app's service once the app has asked for it. */
    public static void runStartedService() {
        Application app = RuntimeEnvironment.getApplication();
        // Each call takes one started-service intent. One for another service is taken and not
        // run.
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent != null && LinphoneService.class.getName().equals(intent.getComponent().getClassName())
                && !LinphoneService.isReady()) {
            sService = Robolectric.buildService(LinphoneService.class, intent).create().startCommand(0, 1);
        }
    }

    /** Runs the device (service, main looper, time) until the condition holds; false after 30 s. */
    public static boolean runUntil(BooleanSupplier condition) {
        // The deadline is wall-clock time, because looper time is advanced separately below.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            runStartedService();
            // Each round moves looper time by 100ms and sleeps 20ms so background threads can post
            // their results. Thirty seconds is at most about 1500 rounds, or about 150s of looper
            // time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /** The screen of the given class that the app opened last, run as the system runs it. */
    public static <T extends Activity> T opened(Class<T> cls) {
        Intent[] intent = new Intent[1];
        assertTrue(cls.getSimpleName() + " not opened", runUntil(() -> {
            Intent next;
            // Started activities are taken in order. Intents for other classes are consumed and
            // dropped.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && cls.getName().equals(next.getComponent().getClassName())) {
                    intent[0] = next;
                    return true;
                }
            }
            return false;
        }));
        return Robolectric.buildActivity(cls, intent[0]).setup().get();
    }

    /** Runs the device until the activity opens another screen, and runs that screen. */
    public static Activity next(Activity activity) throws ClassNotFoundException {
        Intent[] started = new Intent[1];
        // the system's own screens (the permission dialog) are played by the other methods here
        boolean opened = runUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null
                && started[0].getComponent() != null);
        // Fails with the screen's name when nothing was opened within the time.
        assertNotNull(activity.getClass().getSimpleName() + " opened no screen", opened ? started[0] : null);
        return open(started[0]);
    }

    /** The verification code the SMS stand-in sent last, as the user reads it. */
    public static String smsCode() {
        // Throws when no SMSSDK line has been logged yet.
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("SMSSDK");
        String message = sent.get(sent.size() - 1).msg;
        // The code is the last four characters, matching VerificationCode's length.
        return message.substring(message.length() - 4);
    }

    /** The screen's name and the texts it shows. */
    public static String describe(Activity activity) {
        StringBuilder texts = new StringBuilder(activity.getClass().getSimpleName());
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // INVISIBLE and GONE subtrees are skipped whole.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Texts are added depth first, in the order of the view tree.
            texts.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the screen into target/screenshots/name.png. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // At least 1x1, because createBitmap rejects a zero size, which a root not yet laid out
        // has.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1)
                , Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        // The folder is created relative to the working directory.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsoluteFile();
    }
}
