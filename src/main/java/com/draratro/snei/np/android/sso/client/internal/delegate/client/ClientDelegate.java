package com.draratro.snei.np.android.sso.client.internal.delegate.client;

import android.os.Bundle;

import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateStateId;

/**
 * The delegate a request runs for, as the request sees it.
 */
public interface ClientDelegate {

    DelegateStateId getState();

    /**
     * Extras may be null, as the sign-on service task passes them.
     */
    void setState(DelegateStateId state, Bundle extras);
}
