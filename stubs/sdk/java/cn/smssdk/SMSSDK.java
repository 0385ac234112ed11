package cn.smssdk;

import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for MobSMS's SMSSDK, the sign-in service that sends a verification code by SMS or by a
 * voice call and checks it. Nothing is sent: it makes a four-digit code per number, logs it under
 * the tag "SMSSDK" (where a run or a test reads it, as a user reads the SMS), checks a submitted
 * code against it, and answers every request through {@link EventHandler#afterEvent} on the
 * caller's thread. A wrong code answers status 468; a number with no code answers status 467.
 */
public class SMSSDK {
    public static final int EVENT_GET_VERIFICATION_CODE = 1;
    public static final int EVENT_GET_VOICE_VERIFICATION_CODE = 2;
    public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;
    public static final int RESULT_COMPLETE = 1;
    public static final int RESULT_ERROR = 0;

    private static final String TAG = "SMSSDK";
    private static final List<EventHandler> handlers = new ArrayList<>();
    private static final Map<String, String> codes = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();

    public static synchronized void registerEventHandler(EventHandler handler) {
        if (!handlers.contains(handler)) handlers.add(handler);
    }

    public static synchronized void unregisterEventHandler(EventHandler handler) {
        handlers.remove(handler);
    }

    public static synchronized void unregisterAllEventHandler() {
        handlers.clear();
    }

    public static void getVerificationCode(String country, String phone) {
        sendCode(EVENT_GET_VERIFICATION_CODE, "sms", country, phone);
    }

    public static void getVoiceVerifyCode(String country, String phone) {
        sendCode(EVENT_GET_VOICE_VERIFICATION_CODE, "voice", country, phone);
    }

    public static void submitVerificationCode(String country, String phone, String code) {
        String expected;
        synchronized (SMSSDK.class) {
            expected = codes.get(country + phone);
        }
        if (expected == null) {
            answer(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR, error(467, "no code was sent to this number"));
        } else if (!expected.equals(code)) {
            answer(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR, error(468, "wrong verification code"));
        } else {
            synchronized (SMSSDK.class) {
                codes.remove(country + phone);
            }
            answer(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_COMPLETE, null);
        }
    }

    private static void sendCode(int event, String way, String country, String phone) {
        String code = String.format("%04d", random.nextInt(10000));
        synchronized (SMSSDK.class) {
            codes.put(country + phone, code);
        }
        Log.i(TAG, way + " code for +" + country + phone + ": " + code);
        answer(event, RESULT_COMPLETE, true);
    }

    private static Throwable error(int status, String detail) {
        return new Throwable("{\"status\":" + status + ",\"detail\":\"" + detail + "\"}");
    }

    /**
     * Handlers run synchronously, before the request method returns, unlike the real service,
     * which answers only after its network round trip.
     */
    private static void answer(int event, int result, Object data) {
        List<EventHandler> current;
        synchronized (SMSSDK.class) {
            current = new ArrayList<>(handlers);
        }
        for (EventHandler handler : current) {
            handler.afterEvent(event, result, data);
        }
    }
}
