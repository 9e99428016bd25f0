package com.draratro.snei.np.android.sso.share.util;

public final class FindBugsUtils {

    private FindBugsUtils() {
    }

    /**
     * Returns the given value; marks a value that may be null.
     */
    public static <T> T nullable(final T value) {
        return value;
    }

    /**
     * Waits on the given lock until it is notified. The caller holds the lock.
     */
    public static void waitObject(final Object lock) throws InterruptedException {
        // Throws IllegalMonitorStateException when the caller does not hold the lock. Wakeups can
        // be spurious, so callers wait in a loop on their condition.
        lock.wait();
    }
}
