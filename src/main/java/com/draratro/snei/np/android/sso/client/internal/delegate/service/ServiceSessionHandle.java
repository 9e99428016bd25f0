package com.draratro.snei.np.android.sso.client.internal.delegate.service;

import android.content.Context;
import android.content.Intent;

/**
 * The session with the sign-on service one request uses, bound through the given explicit intent
 * when it is first invoked.
 */
public class ServiceSessionHandle {

    /**
     * Built once for each handle, so every call through one handle shares the same session.
     */
    private final SsoServiceSession session;

    public ServiceSessionHandle(Context context, Intent intent) {
        this.session = new SsoServiceSession(context, intent);
    }

    public SsoServiceSession getServiceSession() {
        return session;
    }
}
