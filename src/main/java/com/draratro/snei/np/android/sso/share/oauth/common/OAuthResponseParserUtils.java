package com.draratro.snei.np.android.sso.share.oauth.common;

import android.net.Uri;

import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;
import com.draratro.snei.np.android.sso.share.oauth.exception.AccountWebAppException;
import com.draratro.snei.np.android.sso.share.oauth.exception.OAuthResponseParserException;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaProtocolException;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaServerException;

public final class OAuthResponseParserUtils {

    private OAuthResponseParserUtils() {
    }

    public static OAuthResponseParser newParser(Uri uri) {
        return new OAuthResponseParser(uri);
    }

    /**
     * Raises the error a redirect from the account web app carries: one with a numeric
     * "error_code" comes from the server, one without from the web app itself.
     *
     * @param expectedHttpStatus the status the redirect came with
     */
    public static void verifyFromAccountWebApp(OAuthResponseParser parser, int expectedHttpStatus)
            throws VersaServerException, AccountWebAppException, VersaProtocolException {
        try {
            // No "error" parameter means success, and the caller goes on to read the code.
            final String error = parser.getParameter("error");
            if (error == null) {
                return;
            }
            final String description = parser.getParameter("error_description");
            final String errorCode = parser.getParameter("error_code");
            // An error without "error_code" becomes an AccountWebAppException with code 0.
            if (errorCode == null) {
                throw new AccountWebAppException(0, error);
            }
            // A non-numeric "error_code" throws NumberFormatException here. The catch below turns
            // it into a protocol error.
            throw new VersaServerException(expectedHttpStatus, Integer.parseInt(errorCode), error, description);
        } catch (OAuthResponseParserException | NumberFormatException e) {
            // The two exceptions thrown in the try are not in this catch, so they reach the caller
            // unchanged.
            throw new VersaProtocolException(expectedHttpStatus, CommonReasonCode.CODE_PR_INVALID_DATA, e);
        }
    }
}
