package com.draratro.snei.np.android.sso.share.data;

/**
 * What a reason code means to the authenticator: whether the error is one the user can clear by
 * signing in on the sign-in screen, so that a silent sign-in hands back the intent that opens it.
 * That is the case when no activity was given, and when the cached refresh token no longer works.
 * A cancel, a network error and every other code return no intent.
 */
public final class CommonReasonCodeSpec {

    private final boolean returnIntentInAuthenticator;

    private CommonReasonCodeSpec(boolean returnIntentInAuthenticator) {
        this.returnIntentInAuthenticator = returnIntentInAuthenticator;
    }

    /**
     * A new instance is returned for each lookup. Any code not listed gives false.
     */
    public static CommonReasonCodeSpec lookupReasonCodeSpec(int reasonCode) {
        // Adding a code here makes a silent sign-in that fails with it hand back the intent for
        // the sign-in screen.
        switch (reasonCode) {
            case CommonReasonCode.GENERAL_ACTIVITY_NOT_SPECIFIED:
            case CommonReasonCode.VERSA_INVALID_REFRESH_TOKEN:
            case CommonReasonCode.VERSA_TOKEN_EXPIRED:
            case CommonReasonCode.VERSA_TOKEN_INVALID:
            case CommonReasonCode.VERSA_TOKEN_NOT_FOUND:
            case CommonReasonCode.VERSA_INVALID_TOKEN:
            case CommonReasonCode.VERSA_USER_IS_NOT_AUTHENTICATED:
            case CommonReasonCode.VERSA_TOSUA_REACCEPTANCE_PRESENTED:
            case CommonReasonCode.VERSA_TOSUA_REACCEPTANCE_PRESENTED_FOR_SUB:
            case CommonReasonCode.VERSA_TOSUA_REACCEPTANCE_PRESENTED_FOR_SUB2:
            case CommonReasonCode.VERSA_PASSWORD_EXPIRED:
                return new CommonReasonCodeSpec(true);
            default:
                return new CommonReasonCodeSpec(false);
        }
    }

    public boolean isReturnIntentInAuthenticator() {
        return returnIntentInAuthenticator;
    }
}
