package com.draratro.snei.np.android.sso.share.util;

import com.draratro.snei.np.android.sso.share.logging.Log;

import java.util.IllegalFormatException;

/**
 * Process-wide logging of the sign-on client. Writes to android.util.Log unless a Log is set.
 */
public final class NpLog {

    private static final Log DEFAULT_LOG = new Log() {
        @Override
        public void println(int priority, String tag, String msg, Throwable tr) {
            // The stack trace goes into the same entry, after the message.
            android.util.Log.println(priority, tag,
                    tr == null ? msg : msg + '\n' + android.util.Log.getStackTraceString(tr));
        }
    };

    /**
     * Volatile, so a log set on one thread is seen by all others.
     */
    private static volatile Log log = DEFAULT_LOG;

    private NpLog() {
    }

    /**
     * @param newLog the sink, or null for android.util.Log
     */
    public static void setLog(Log newLog) {
        log = newLog != null ? newLog : DEFAULT_LOG;
    }

    public static void trace(String tag, String format, Object... args) {
        log.println(android.util.Log.VERBOSE, tag, format(format, args), null);
    }

    public static void debug(String tag, String format, Object... args) {
        log.println(android.util.Log.DEBUG, tag, format(format, args), null);
    }

    public static void d(String tag, String msg) {
        log.println(android.util.Log.DEBUG, tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable tr) {
        log.println(android.util.Log.DEBUG, tag, msg, tr);
    }

    public static void w(String tag, String msg, Throwable tr) {
        log.println(android.util.Log.WARN, tag, msg, tr);
    }

    private static String format(String format, Object... args) {
        // Without args the text is used as is, so a '%' in a plain message is not read as a
        // format.
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            // A format that does not match its args falls back to the raw format rather than
            // throwing.
            return format;
        }
    }
}
