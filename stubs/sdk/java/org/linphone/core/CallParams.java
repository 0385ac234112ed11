/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no registry serves: a plain VoIP engine
 * with only the members this app calls. See the README's list of stand-ins.
 */
package org.linphone.core;

/** Media parameters of a call: the stand-in carries audio only, video stays off unless enabled. */
public class CallParams {
    private boolean mVideoEnabled;

    CallParams(boolean videoEnabled) {
        mVideoEnabled = videoEnabled;
    }

    public boolean videoEnabled() {
        return mVideoEnabled;
    }

    public void enableVideo(boolean enable) {
        mVideoEnabled = enable;
    }
}
