package com.draratro.snei.np.android.sso.share.oauth.common;

/**
 * Tokens from the account server's token endpoint.
 */
public class OAuthToken {

    public String accessToken;

    /**
     * Null when the answer had none, as with idToken.
     */
    public String refreshToken;

    public String idToken;

    public String tokenType;

    /** When the access token expires, in epoch milliseconds. */
    public long expiresAbsolute;
}
