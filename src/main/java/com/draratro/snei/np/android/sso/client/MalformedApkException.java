package com.draratro.snei.np.android.sso.client;

/**
 * A target package cannot be trusted: none of its signing certificates is in the trusted set.
 */
public class MalformedApkException extends Exception {

    private static final long serialVersionUID = 1L;

    public MalformedApkException(String message) {
        // The factory logs this and skips the candidate instead of failing.
        super(message);
    }
}
