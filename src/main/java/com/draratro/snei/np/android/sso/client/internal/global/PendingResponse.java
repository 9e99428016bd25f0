package com.draratro.snei.np.android.sso.client.internal.global;

import android.app.Activity;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.client.internal.util.ActivityResponseReceiver;

/**
 * Process-wide holder for at most one receiver waiting on an activity result; every method locks
 * on the single instance.
 */
public final class PendingResponse {

    private static PendingResponse instance = null;

    private ActivityResponseReceiver receiver = null;

    /**
     * Returns an instance.
     * 
     * @return PendingResponse instance. 
     */
    public static synchronized PendingResponse getInstance() {
        if (instance == null) {
            instance = new PendingResponse();
        }
        return instance;
    }

    /**
     * Sends the result
     * 
     * @param response the result
     */
    public synchronized void sendResult(Bundle response) {
        // Delivers at most once per registration: with no receiver the result is dropped. The
        // code is RESULT_OK (-1), which the waiting task reads as a success.
        if (receiver != null) {
            receiver.send(Activity.RESULT_OK, response);
            // we only want to fire once, and then if it's not required
            // we wouldn't want to do anything subsequent.
            receiver = null;
        }
    }

    /**
     * Register an {@link ActivityResponseReceiver}.
     * If there is the old receiver, it notifies the result immediately.
     * @param receiver {@link ActivityResponseReceiver}
     */
    public synchronized void register(ActivityResponseReceiver receiver) {
        if (receiver != null) {
            // Sends an empty error (code 0, no reason code: a cancel) to any receiver already
            // waiting, so it is not left hanging when a new one replaces it.
            sendError(new Bundle()); // Notify previous receiver
            this.receiver = receiver;
        }
    }

    /**
     * Clear the receiver.
     */
    public synchronized void unregister() {
        if (receiver != null) {
            receiver = null;
        }
    }


    /**
     * Sends the error
     * 
     * @param error the error
     */
    public synchronized void sendError(Bundle error) {
        // Same once-only rule as sendResult, but reports RESULT_CANCELED (0) so the receiver can
        // tell an error from a result; the error's reason code is in the bundle.
        if (receiver != null) {
            receiver.send(Activity.RESULT_CANCELED, error);
            receiver = null;
        }
    }

    public synchronized boolean isRegistered() {
        return receiver != null;
    }
}
