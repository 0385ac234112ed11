package com.solredex.phone.view.widgets;

/**
 * Told of every change of a {@link VerificationCode}: the digits so far, and whether all of them
 * have been entered.
 */
public interface VerificationCodeListener {
    /**
     * code may be empty. isInputCompleted is true only when it holds four characters.
     */
    void onVerifyCodeListener(String code, boolean isInputCompleted);
}
