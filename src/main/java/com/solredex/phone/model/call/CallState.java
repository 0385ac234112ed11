/*
 * Lists the call outcomes shown in a call log. Each constant carries a string resource for its
 * text, a drawable for its icon and an int code from 1 to 10. getCallState turns a stored code
 * back into a constant. Only descId, image and value are kept; the constructor drops the first
 * text argument.
 */
package com.solredex.phone.model.call;

import com.solredex.phone.R;

public enum CallState {

    INCOMING_ANSWERED("answered incoming call", R.string.call_state_incoming_answered, R.drawable.ic_call_state_incoming_answered, 1),
    INCOMING_MISSED("missed incoming call", R.string.call_state_incoming_missed, R.drawable.ic_call_state_incoming_missed, 2),
    INCOMING_DECLINED("declined incoming call", R.string.call_state_incoming_declined, R.drawable.ic_call_state_incoming_declined, 3),
    OUTGOING_ANSWERED("outgoing call answered", R.string.call_state_outgoing_answered, R.drawable.ic_call_state_outgoing_answered, 4),
    OUTGOING_MISSED("outgoing call missed", R.string.call_state_outgoing_missed, R.drawable.ic_call_state_outgoing_missed, 5),
    OUTGOING_DECLINED("outgoing call declined", R.string.call_state_outgoing_declined, R.drawable.ic_call_state_outgoing_declined, 6),
    OUTGOING_BUSY("outgoing call busy", R.string.call_state_outgoing_busy, R.drawable.ic_call_state_outgoing_busy, 7),
    OUTGOING_CANCELED("outoging call canceled", R.string.call_state_outgoing_canceled, R.drawable.ic_call_state_outgoing_canceled, 8),
    /**
     * Shares its drawable with OUTGOING_ANSWERED, as OUTGOING_CONNECTING does, so these three
     * differ on screen only by their text.
     */
    OUTGOING_FAILURE("outoging call failure", R.string.call_state_outgoing_failure, R.drawable.ic_call_state_outgoing_answered, 9),
    OUTGOING_CONNECTING("outoging call init", R.string.com_call_state_connecting, R.drawable.ic_call_state_outgoing_answered, 10),;

    private int descId;
    private int image;
    /**
     * The int code that getCallState reverses. Changing a constant's number changes how codes
     * already stored elsewhere are read back.
     */
    private int value;

    CallState(String description, int descId, int image, int value) {
        this.descId = descId;
        this.image = image;
        this.value = value;
    }

    public int getDescId() {
        return this.descId;
    }

    public int getImage() {
        return image;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Reverses getValue for codes 1 to 9. Code 10 and every other int, such as 0, -1 or 42, fall
     * through to OUTGOING_CONNECTING, so the result is never null. For example, 4 gives
     * OUTGOING_ANSWERED. A new constant needs its own case here, or it will read back as
     * OUTGOING_CONNECTING.
     */
    public static CallState getCallState(int callState) {
        switch (callState) {
            case 1:
                return INCOMING_ANSWERED;
            case 2:
                return INCOMING_MISSED;
            case 3:
                return INCOMING_DECLINED;
            case 4:
                return OUTGOING_ANSWERED;
            case 5:
                return OUTGOING_MISSED;
            case 6:
                return OUTGOING_DECLINED;
            case 7:
                return OUTGOING_BUSY;
            case 8:
                return OUTGOING_CANCELED;
            case 9:
                return OUTGOING_FAILURE;
            case 10:
            default:
                return OUTGOING_CONNECTING;
        }
    }

}
