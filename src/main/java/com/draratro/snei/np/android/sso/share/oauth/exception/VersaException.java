package com.draratro.snei.np.android.sso.share.oauth.exception;

/**
 * An error of the account server's OAuth exchange, with its HTTP status and error code.
 */
public abstract class VersaException extends NpamException {

    private static final long serialVersionUID = 1L;

    private final int httpStatus;

    private final int errorCode;

    protected VersaException(int httpStatus, int errorCode, String message, Throwable cause) {
        // A null message is left out, so status 401 and code 5 give "httpStatus=401, errorCode=5".
        super("httpStatus=" + httpStatus + ", errorCode=" + errorCode + (message == null ? "" : ", " + message), cause);
        this.httpStatus = httpStatus;
        this.errorCode = errorCode;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
