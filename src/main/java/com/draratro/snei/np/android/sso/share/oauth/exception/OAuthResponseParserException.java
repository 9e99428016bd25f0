package com.draratro.snei.np.android.sso.share.oauth.exception;

/**
 * An OAuth response could not be parsed.
 */
public class OAuthResponseParserException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, and not an NpamException, so callers must convert it. The parser passes the URI as
     * the message.
     */
    public OAuthResponseParserException(String message, Throwable cause) {
        super(message, cause);
    }
}
