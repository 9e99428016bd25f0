package com.draratro.snei.np.android.sso.share.oauth.exception;

/**
 * The account server's answer could not be used; the error code is a CommonReasonCode.CODE_PR_*
 * sub-code (1 invalid response, 2 invalid data, 3 invalid redirect).
 */
public class VersaProtocolException extends VersaException {

    private static final long serialVersionUID = 1L;

    public VersaProtocolException(int httpStatus, int subCode) {
        // No message is set, so the text holds only the status and the sub-code.
        super(httpStatus, subCode, null, null);
    }

    public VersaProtocolException(int httpStatus, int subCode, Throwable cause) {
        super(httpStatus, subCode, null, cause);
    }
}
