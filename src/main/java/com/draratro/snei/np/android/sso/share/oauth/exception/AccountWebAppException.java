package com.draratro.snei.np.android.sso.share.oauth.exception;

/**
 * The account web app (the sign-in pages) reported an error of its own, without a server error
 * code; its code is a CommonReasonCode.ACCOUNT_WEBAPP_* sub-code.
 */
public class AccountWebAppException extends NpamException {

    private static final long serialVersionUID = 1L;

    private final int pdrErrorCode;

    public AccountWebAppException(int pdrErrorCode, String message) {
        // The cause is always null. A message of "denied" reads "errorCode=0, denied".
        super("errorCode=" + pdrErrorCode + ", " + message, null);
        this.pdrErrorCode = pdrErrorCode;
    }

    public int getPdrErrorCode() {
        return pdrErrorCode;
    }
}
