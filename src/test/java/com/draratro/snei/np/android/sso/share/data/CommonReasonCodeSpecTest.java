package com.draratro.snei.np.android.sso.share.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CommonReasonCodeSpecTest {

    /**
     * Every code checked must have a spec, since the lookup result is used directly.
     */
    private static boolean returnsIntent(int reasonCode) {
        return CommonReasonCodeSpec.lookupReasonCodeSpec(reasonCode).isReturnIntentInAuthenticator();
    }

    /**
     * Of the codes checked, only missing activity, invalid refresh token and expired token return
     * the sign-in intent.
     */
    @Test
    public void onlyNoActivityAndDeadRefreshTokensReturnTheSignInIntent() {
        assertTrue(returnsIntent(CommonReasonCode.GENERAL_ACTIVITY_NOT_SPECIFIED));
        assertTrue(returnsIntent(CommonReasonCode.VERSA_INVALID_REFRESH_TOKEN));
        assertTrue(returnsIntent(CommonReasonCode.VERSA_TOKEN_EXPIRED));
        assertFalse(returnsIntent(CommonReasonCode.USER_CANCELED));
        assertFalse(returnsIntent(CommonReasonCode.VERSA_NW_UNKNOWN));
        assertFalse(returnsIntent(CommonReasonCode.VERSA_BACKEND_ERROR));
        assertFalse(returnsIntent(CommonReasonCode.OK));
    }
}
