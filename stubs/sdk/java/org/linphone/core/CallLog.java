/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no registry serves: a plain VoIP engine
 * with only the members this app calls. See the README's list of stand-ins.
 */
package org.linphone.core;

/** The record of one call, kept by the core after the call is released. */
public class CallLog {
    private Call.Status mStatus = Call.Status.Success;

    void setStatus(Call.Status status) {
        mStatus = status;
    }

    public Call.Status getStatus() {
        return mStatus;
    }
}
