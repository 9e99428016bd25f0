package com.draratro.snei.np.android.sso.share.oauth.common;

import android.text.TextUtils;

/**
 * The OAuth client: id, secret, redirect URI and scope.
 */
public class OAuthClientInfo {

    public final String clientId;

    public final String clientSecret;

    public final String redirectUri;

    public final String scope;

    public OAuthClientInfo(String clientId, String clientSecret, String redirectUri, String scope) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.redirectUri = redirectUri;
        this.scope = scope;
    }

    /**
     * @return true when all four are set (what a token request needs)
     */
    public boolean isValid() {
        // TextUtils.isEmpty counts both null and "" as unset, so either makes the info invalid.
        return !TextUtils.isEmpty(clientSecret) && isValidForAuthorize();
    }

    /**
     * @return true when all but the secret are set (what an authorization request needs)
     */
    public boolean isValidForAuthorize() {
        // The secret is not checked here, because the authorization URI never carries it.
        return !TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(redirectUri) && !TextUtils.isEmpty(scope);
    }
}
