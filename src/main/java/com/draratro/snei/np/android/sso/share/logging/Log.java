package com.draratro.snei.np.android.sso.share.logging;

/**
 * The sink the client's log lines go to; set with SsoClientManager.setLog.
 */
public interface Log {

    /**
     * @param priority an android.util.Log priority
     * @param tag the tag
     * @param msg the formatted message
     * @param tr an optional throwable, may be null
     */
    void println(int priority, String tag, String msg, Throwable tr);
}
