/*
 * Plain data holder for one call record, with a getter and setter for every field and no checks or
 * derived values. Only uuid starts with a value. Every other field keeps Java's default (null, 0
 * or false) until its setter runs, so callers must expect null from the enum, String, byte array
 * and Call.Dir getters. The int codes behind CallState and CallType are not stored here; those
 * enums map their own values.
 */
package com.solredex.phone.model.call;

import java.util.UUID;

import org.linphone.core.Call;

/**
 * Holds one call's details for display. The uuid is set when the object is made, so it can
 * identify this record even when no other field is set.
 */
public class CallInfo {
    /**
     * A fresh random value for every new instance, so two CallInfo objects built for the same
     * remote number still have different ids; a record loaded from the database keeps its own.
     */
    private String uuid = UUID.randomUUID().toString();
    /**
     * A single long stands for either moment, and nothing in this class records which one it
     * holds.
     */
    private long startOrEndTime;
    /**
     * Null until set. A stored int code can be turned back into a constant with
     * CallState.getCallState.
     */
    private CallState callState;
    private CallType callType;
    /**
     * A raw int that no enum in this class maps, so any number is accepted.
     */
    private int calleeType;
    private String remoteNumber;
    private String loacalNumber;
    private String remoteDisplayNumber;
    private String calleeNcc;
    /**
     * The setter keeps the caller's array reference and the getter hands back that same array, so
     * changes made by either side show through.
     */
    private byte[] remoteHeadImage;
    private boolean displayNumberChanged;
    private String remoteName;
    private boolean isFriend;
    /**
     * The direction enum from the Linphone library, kept as is rather than converted to CallType
     * or CallState.
     */
    private Call.Dir callDir;

    public String getUuid() {
        return uuid;
    }

    /**
     * Replaces the random id given at construction, so two records can end up sharing one uuid if
     * callers set it that way.
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public long getStartOrEndTime() {
        return startOrEndTime;
    }

    public void setStartOrEndTime(long startOrEndTime) {
        this.startOrEndTime = startOrEndTime;
    }

    public CallState getCallState() {
        return callState;
    }

    public void setCallState(CallState callState) {
        this.callState = callState;
    }

    public CallType getCallType() {
        return callType;
    }

    public void setCallType(CallType callType) {
        this.callType = callType;
    }

    public int getCalleeType() {
        return calleeType;
    }

    public void setCalleeType(int calleeType) {
        this.calleeType = calleeType;
    }

    public String getRemoteNumber() {
        return remoteNumber;
    }

    public void setRemoteNumber(String remoteNumber) {
        this.remoteNumber = remoteNumber;
    }

    public String getLoacalNumber() {
        return loacalNumber;
    }

    public void setLoacalNumber(String loacalNumber) {
        this.loacalNumber = loacalNumber;
    }

    public String getRemoteDisplayNumber() {
        return remoteDisplayNumber;
    }

    public void setRemoteDisplayNumber(String remoteDisplayNumber) {
        this.remoteDisplayNumber = remoteDisplayNumber;
    }

    public String getCalleeNcc() {
        return calleeNcc;
    }

    public void setCalleeNcc(String calleeNcc) {
        this.calleeNcc = calleeNcc;
    }

    public byte[] getRemoteHeadImage() {
        return remoteHeadImage;
    }

    public void setRemoteHeadImage(byte[] remoteHeadImage) {
        this.remoteHeadImage = remoteHeadImage;
    }

    public boolean isDisplayNumberChanged() {
        return displayNumberChanged;
    }

    public void setDisplayNumberChanged(boolean displayNumberChanged) {
        this.displayNumberChanged = displayNumberChanged;
    }

    public String getRemoteName() {
        return remoteName;
    }

    public void setRemoteName(String remoteName) {
        this.remoteName = remoteName;
    }

    public boolean isFriend() {
        return isFriend;
    }

    public void setIsFriend(boolean isFriend) {
        this.isFriend = isFriend;
    }

    public Call.Dir getCallDir() {
        return callDir;
    }

    public void setCallDir(Call.Dir callDir) {
        this.callDir = callDir;
    }
}
