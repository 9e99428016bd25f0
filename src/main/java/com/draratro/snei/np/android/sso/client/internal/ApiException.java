package com.draratro.snei.np.android.sso.client.internal;

import android.os.Bundle;

import com.draratro.snei.np.android.sso.share.oauth.exception.NpamException;

/**
 * An error result bundle from the sign-on service or the account manager, carried as an exception.
 */
public class ApiException extends NpamException {

    private static final long serialVersionUID = 1L;

    private final Bundle result;

    /**
     * Kept whole, so callers can read the error keys the other side returned.
     */
    public ApiException(Bundle result) {
        // The message is the bundle's text form, and there is no cause.
        super(String.valueOf(result), null);
        this.result = result;
    }

    /**
     * @return the error result bundle
     */
    public Bundle getErrorInfo() {
        return result;
    }
}
