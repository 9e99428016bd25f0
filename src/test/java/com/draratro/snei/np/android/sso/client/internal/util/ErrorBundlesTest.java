package com.draratro.snei.np.android.sso.client.internal.util;

import static org.junit.Assert.assertEquals;

import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaServerException;

import java.net.SocketTimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorBundlesTest {

    @Test
    public void accessDeniedIsACancelAndNetworkErrorsBecomeTheirReasons() {
        // A server's access-denied answer is the user's cancel.
        assertEquals(CommonReasonCode.USER_CANCELED, ErrorBundles.buildErrorBundle(
                new VersaServerException(302, 0x104a, "access_denied", null)).getInt("9qz"));

        // Network exceptions map by type: a socket timeout to its own reason, any other
        // IOException to VERSA_NW_UNKNOWN; each reason is read from key 9qz.
        assertEquals(CommonReasonCode.VERSA_NW_T_CONNECTION_TIMEOUT,
                ErrorBundles.buildErrorBundle(new SocketTimeoutException()).getInt("9qz"));
        assertEquals(CommonReasonCode.VERSA_NW_UNKNOWN,
                ErrorBundles.buildErrorBundle(new java.io.IOException("reset")).getInt("9qz"));
    }
}
