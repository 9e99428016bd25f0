package com.draratro.snei.np.android.sso.client;

/**
 * The SSO type cannot be used, or does not support the operation.
 */
public class InvalidSsoTypeException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidSsoTypeException() {
        // Thrown when a spec's type has no candidate, or when no candidate can be used.
        super();
    }
}
