package cn.smssdk;

/**
 * Stand-in for MobSMS's EventHandler (the SMS / voice verification-code service, which is not
 * served): the app's callback for the results of {@link SMSSDK} requests.
 */
public abstract class EventHandler {
    /**
     * @param event  one of SMSSDK.EVENT_*
     * @param result SMSSDK.RESULT_COMPLETE or SMSSDK.RESULT_ERROR
     * @param data   on an error, a Throwable whose message is JSON with a "status"
     */
    public void afterEvent(int event, int result, Object data) {
    }
}
