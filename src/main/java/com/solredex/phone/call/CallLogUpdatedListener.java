/*
 * Callback invoked by CallLogManager after each added or removed entry.
 */
package com.solredex.phone.call;

public interface CallLogUpdatedListener {
    void onCallLogUpdated();
}
