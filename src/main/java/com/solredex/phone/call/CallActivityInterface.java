package com.solredex.phone.call;

/**
 * What an in-call screen offers to the parts that drive it.
 */
public interface CallActivityInterface {
    void refreshInCallActions();

    void resetCallControlsHidingTimer();
}
