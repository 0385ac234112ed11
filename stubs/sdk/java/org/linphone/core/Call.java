/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no registry serves: a plain VoIP engine
 * with only the members this app calls. See the README's list of stand-ins.
 */
package org.linphone.core;

import android.os.SystemClock;

/**
 * One call of the core. The local side acts through accept(), terminate() and acceptUpdate(); the
 * far end is played through the simulateRemote...() calls (a run or a test stands in for it).
 */
public class Call {
    public enum Dir {
        Outgoing,
        Incoming
    }

    public enum State {
        IncomingReceived,
        IncomingEarlyMedia,
        OutgoingInit,
        OutgoingProgress,
        OutgoingRinging,
        Connected,
        StreamsRunning,
        UpdatedByRemote,
        Error,
        End,
        Released
    }

    public enum Status {
        Success,
        Aborted,
        Missed,
        Declined
    }

    private final Core mCore;
    private final Dir mDir;
    private final Address mRemoteAddress;
    private final CallLog mCallLog = new CallLog();
    private State mState;
    private Reason mReason = Reason.None;
    private CallParams mParams = new CallParams(false);
    private boolean mConnected;
    private long mConnectedAt;
    private int mDuration;

    Call(Core core, Dir dir, Address remoteAddress) {
        mCore = core;
        mDir = dir;
        mRemoteAddress = remoteAddress;
    }

    public Address getRemoteAddress() {
        return mRemoteAddress;
    }

    public Dir getDir() {
        return mDir;
    }

    public State getState() {
        return mState;
    }

    public CallLog getCallLog() {
        return mCallLog;
    }

    public ErrorInfo getErrorInfo() {
        return new ErrorInfo(mReason);
    }

    public CallParams getRemoteParams() {
        return mParams;
    }

    public CallParams getCurrentParams() {
        return mParams;
    }

    /** Seconds since the call connected (frozen when it ends). */
    public int getDuration() {
        if (!mConnected || isOver()) return mDuration;
        return (int) ((SystemClock.elapsedRealtime() - mConnectedAt) / 1000);
    }

    /** Answers a ringing incoming call; 0 on success, -1 when there is nothing to answer. */
    public int accept() {
        if (mDir != Dir.Incoming || !isRinging()) return -1;
        connect();
        return 0;
    }

    /** Hangs up: a ringing incoming call is declined, an outgoing one not yet answered aborted. */
    public int terminate() {
        if (isOver()) return -1;
        if (mConnected) {
            end(State.End, Status.Success);
        } else if (mDir == Dir.Incoming) {
            mReason = Reason.Declined;
            end(State.End, Status.Declined);
        } else {
            end(State.End, Status.Aborted);
        }
        return 0;
    }

    /** Answers a re-INVITE of the far end (UpdatedByRemote) with the given parameters. */
    public int acceptUpdate(CallParams params) {
        if (mState != State.UpdatedByRemote) return -1;
        mParams = params;
        setState(State.StreamsRunning);
        return 0;
    }

    // ---- the far end, played by a run or a test ----

    /** The callee's phone rings (an outgoing call goes to OutgoingRinging). */
    public void simulateRemoteRinging() {
        if (mDir == Dir.Outgoing && !isOver() && !mConnected) setState(State.OutgoingRinging);
    }

    /** The callee picks up an outgoing call: Connected, then StreamsRunning. */
    public void simulateRemoteAnswer() {
        if (mDir == Dir.Outgoing && !isOver() && !mConnected) connect();
    }

    /**
     * The far end hangs up. A connected call ends normally; an incoming call not yet answered is
     * missed; an outgoing call not yet answered is declined (Error, reason Declined).
     */
    public void simulateRemoteHangUp() {
        simulateRemoteHangUp(Reason.Declined);
    }

    /** As simulateRemoteHangUp(), an unanswered outgoing call failing for the given reason. */
    public void simulateRemoteHangUp(Reason reason) {
        if (isOver()) return;
        if (mConnected) {
            end(State.End, Status.Success);
        } else if (mDir == Dir.Incoming) {
            end(State.End, Status.Missed);
        } else {
            mReason = reason;
            end(State.Error, reason == Reason.NotAnswered ? Status.Aborted : Status.Declined);
        }
    }

    private boolean isRinging() {
        return mState == State.IncomingReceived || mState == State.IncomingEarlyMedia;
    }

    private boolean isOver() {
        return mState == State.End || mState == State.Error || mState == State.Released;
    }

    private void connect() {
        mConnected = true;
        mConnectedAt = SystemClock.elapsedRealtime();
        setState(State.Connected);
        setState(State.StreamsRunning);
    }

    private void end(State state, Status status) {
        mDuration = getDuration();
        mCallLog.setStatus(status);
        setState(state);
        mCore.removeCall(this);
        setState(State.Released);
    }

    void setState(State state) {
        mState = state;
        mCore.onCallStateChanged(this, state);
    }
}
