package com.solredex.phone.call;

import com.solredex.phone.LinphoneManager;

import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.Core;

/**
 * Answers, hangs up and accepts call updates on the running core.
 */
public class CallManager {

    /** False when there is no call, or it can no longer be answered. */
    public boolean acceptCall(Call call) {
        if (call == null) return false;
        // accept returns 0 on success; any other result is reported as false.
        return call.accept() == 0;
    }

    /** Hangs up the current call, or every call when none is current (e.g. one still ringing). */
    public void terminateCurrentCallOrConferenceOrAll() {
        Core core = LinphoneManager.getCore();
        if (core == null) return;
        Call call = core.getCurrentCall();
        if (call != null) {
            call.terminate();
        } else {
            // With no current call, every call ends, held or ringing; an empty list does nothing.
            for (Call c : core.getCalls()) {
                c.terminate();
            }
        }
    }

    /** Answers the far end's update of the current call, with video only when accepted. */
    public void acceptCallUpdate(boolean accept) {
        Core core = LinphoneManager.getCore();
        if (core == null) return;
        Call call = core.getCurrentCall();
        if (call == null) return;
        // Built from the call's current parameters, so only the video flag changes.
        CallParams params = core.createCallParams(call);
        params.enableVideo(accept);
        // A refusal still accepts the update, only without video.
        call.acceptUpdate(params);
    }
}
