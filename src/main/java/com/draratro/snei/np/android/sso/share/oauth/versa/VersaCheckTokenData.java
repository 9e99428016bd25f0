package com.draratro.snei.np.android.sso.share.oauth.versa;

/**
 * The account server's answer to a token check: the account's name and its digest, an id that is
 * stable per account.
 */
public class VersaCheckTokenData {

    /**
     * Both fields are always set when the check-token answer is parsed; a missing one fails the
     * call instead.
     */
    public String name;

    public String digest;
}
