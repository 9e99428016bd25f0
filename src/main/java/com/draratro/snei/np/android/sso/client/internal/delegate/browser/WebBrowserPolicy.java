package com.draratro.snei.np.android.sso.client.internal.delegate.browser;

import com.draratro.snei.np.android.sso.client.internal.util.SsoPolicy;

/**
 * The policy of the web-browser candidate, built on the policy it was given (may be null).
 */
public final class WebBrowserPolicy extends SsoPolicy {

    /**
     * A null policy is accepted here.
     */
    public WebBrowserPolicy(SsoPolicy policy) {
        super();
    }
}
