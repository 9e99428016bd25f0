package com.draratro.snei.np.android.sso.client;

import android.os.Bundle;

/**
 * Receives the events that occur outside this library.
 *
 * @see SsoClientManager#get(android.content.Context, java.util.List, OnExternalSsoEventListener, android.os.Handler)
 */
public interface OnExternalSsoEventListener {

    /**
     * Extras carry the event's details; DelegateListener accepts the listener but keeps nothing of
     * it.
     */
    void onExternalSsoEvent(SsoClientManager.SsoEventType type, Bundle extras);
}
