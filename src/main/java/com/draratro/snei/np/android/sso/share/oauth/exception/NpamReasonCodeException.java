package com.draratro.snei.np.android.sso.share.oauth.exception;

/**
 * An error known by its reason code (see CommonReasonCode).
 */
public class NpamReasonCodeException extends NpamException {

    private static final long serialVersionUID = 1L;

    private final int reasonCode;

    public NpamReasonCodeException(int reasonCode) {
        this(reasonCode, null, null);
    }

    public NpamReasonCodeException(int reasonCode, Throwable cause) {
        this(reasonCode, null, cause);
    }

    public NpamReasonCodeException(int reasonCode, String message) {
        this(reasonCode, message, null);
    }

    public NpamReasonCodeException(int reasonCode, String message, Throwable cause) {
        // The code prints as eight hex digits: 1 gives "reasonCode=0x00000001", and -1 gives
        // "0xffffffff".
        super(String.format("reasonCode=0x%08x%s", reasonCode, message == null ? "" : ", " + message), cause);
        this.reasonCode = reasonCode;
    }

    public int getReasonCode() {
        return reasonCode;
    }
}
