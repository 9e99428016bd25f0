package com.draratro.snei.np.android.sso.client.internal.delegate;

/**
 * State of a delegate.
 */
public enum DelegateStateId {
    SignedOut,
    SignedIn,
    /**
     * Invalidated and Disposed both make checkUsable refuse requests.
     */
    Invalidated,
    Disposed,
}
