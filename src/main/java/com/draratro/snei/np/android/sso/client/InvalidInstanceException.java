package com.draratro.snei.np.android.sso.client;

/**
 * The object has been disposed and cannot be used any more; build a new one.
 */
public class InvalidInstanceException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidInstanceException(String message) {
        // Delegates pass the name of the state that refused the call.
        super(message);
    }
}
