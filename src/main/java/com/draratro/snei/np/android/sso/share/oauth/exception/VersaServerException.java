package com.draratro.snei.np.android.sso.share.oauth.exception;

/**
 * The account server answered with an error: HTTP status, numeric error code, error and
 * description.
 */
public class VersaServerException extends VersaException {

    private static final long serialVersionUID = 1L;

    private final String error;

    private final String errorDescription;

    public VersaServerException(int httpStatus, int errorCode, String error, String errorDescription) {
        // Only the error goes into the message text. The description is kept only in its field.
        super(httpStatus, errorCode, error, null);
        this.error = error;
        this.errorDescription = errorDescription;
    }

    public String getError() {
        return error;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
