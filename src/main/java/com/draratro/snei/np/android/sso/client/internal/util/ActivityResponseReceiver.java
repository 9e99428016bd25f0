package com.draratro.snei.np.android.sso.client.internal.util;

import android.os.Bundle;
import android.os.Handler;

/**
 * Receives the result of an activity a request waits on: stores the code and bundle and wakes the
 * thread waiting on the lock. The result is taken at once on the sending thread (the main thread,
 * where the activity runs), so the handler is not needed for it.
 */
public class ActivityResponseReceiver {

    private final Object lock;

    /**
     * Until send runs, readers see code 0 and an empty bundle.
     */
    private int resultCode = 0;

    private Bundle resultBundle = new Bundle();

    public ActivityResponseReceiver(Handler mainHandler, Object lock) {
        this.lock = lock;
    }

    /**
     * @param resultCode {@code Activity.RESULT_OK} for a result, {@code Activity.RESULT_CANCELED}
     *            for an error or a cancel
     * @param resultBundle the result or error
     */
    public void send(int resultCode, Bundle resultBundle) {
        synchronized (lock) {
            this.resultCode = resultCode;
            // A null bundle becomes an empty one, so getResultBundle never returns null.
            this.resultBundle = (resultBundle != null) ? resultBundle : new Bundle();
            // notifyAll wakes every waiter on the shared lock, so each one has to re-check its own
            // condition.
            lock.notifyAll();
        }
    }

    public int getResultCode() {
        synchronized (lock) {
            return resultCode;
        }
    }

    public Bundle getResultBundle() {
        synchronized (lock) {
            return resultBundle;
        }
    }
}
