package com.draratro.snei.np.android.sso.client;

/**
 * How an {@link SsoClientManager} signs in: through the web browser, an in-app web view, the
 * sign-on service app or the account manager.
 */
public enum SsoType {
    WEB_BROWSER,
    /**
     * The factory builds no candidate for INAPP_WEBVIEW, so a spec of it raises
     * InvalidSsoTypeException.
     */
    INAPP_WEBVIEW,
    SSO_SERVICE,
    ACCOUNT_MANAGER,
}
