package com.draratro.snei.np.android.sso.share.oauth.common;

import android.net.Uri;

import com.draratro.snei.np.android.sso.share.oauth.exception.OAuthResponseParserException;

/**
 * Reads an OAuth redirect: the code, or the error ("error", the numeric "error_code" and
 * "error_description"), from its query.
 */
public class OAuthResponseParser {

    private final Uri uri;

    /**
     * Package-private, so a parser is only made through OAuthResponseParserUtils.newParser.
     */
    OAuthResponseParser(Uri uri) {
        this.uri = uri;
    }

    public String getCode() throws OAuthResponseParserException {
        return getParameter("code");
    }

    String getParameter(String name) throws OAuthResponseParserException {
        try {
            // Returns null when the parameter is absent. A null code means the redirect had no
            // code.
            return uri.getQueryParameter(name);
        } catch (RuntimeException e) {
            // An opaque or malformed URI has no query to read.
            throw new OAuthResponseParserException(String.valueOf(uri), e);
        }
    }
}
