package com.solredex.phone.service;

import com.solredex.phone.utils.LinphoneUtils;

/**
 * Waits in the background until LinphoneService is ready, then calls the listener on the main
 * thread.
 */
public class ServiceWaitThread extends Thread {
    private final ServiceWaitThreadListener mListener;

    public ServiceWaitThread(ServiceWaitThreadListener listener) {
        mListener = listener;
    }

    @Override
    public void run() {
        while (!LinphoneService.isReady()) {
            try {
                // Polls every 30 ms until the service publishes itself.
                sleep(30);
            } catch (InterruptedException e) {
                // An interrupt abandons the wait, and the listener is never called.
                return;
            }
        }
        // A delay of 0 queues the call on the main thread's looper.
        if (mListener != null) LinphoneUtils.dispatchOnUIThreadAfter(mListener::onServiceReady, 0);
    }
}
