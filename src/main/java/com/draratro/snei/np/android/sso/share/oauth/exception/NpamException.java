package com.draratro.snei.np.android.sso.share.oauth.exception;

/**
 * Base of the errors a sign-on request fails with.
 */
public class NpamException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The cause may be null.
     */
    public NpamException(String message, Throwable cause) {
        super(message, cause);
    }
}
