package com.draratro.snei.np.android.sso.client.internal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.accounts.AccountManager;
import android.accounts.OperationCanceledException;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaServerException;

import java.net.SocketTimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorBundlesTest {

    @Test
    public void cancelServerAndNetworkErrorsBecomeTheirBundles() {
        Bundle cancel = ErrorBundles.buildErrorBundle(new OperationCanceledException());
        assertFalse(cancel.getBoolean(AccountManager.KEY_BOOLEAN_RESULT, true));
        assertEquals(AccountManager.ERROR_CODE_CANCELED, cancel.getInt(AccountManager.KEY_ERROR_CODE));
        assertEquals(CommonReasonCode.USER_CANCELED, cancel.getInt("9qz"));

        Bundle server = ErrorBundles.buildErrorBundle(
                new VersaServerException(503, 0x1071, "server_error", "down for maintenance"));
        assertEquals(CommonReasonCode.VERSA_BACKEND_ERROR, server.getInt("9qz"));
        assertEquals(0x1071, server.getInt("Lqz"));
        assertEquals(503, server.getInt("ndb"));
        assertEquals("server_error", server.getString("RhP"));
        assertEquals("down for maintenance", server.getString("pob"));
        assertFalse(server.containsKey(AccountManager.KEY_ERROR_CODE));

        // A server's access-denied answer is the user's cancel.
        assertEquals(CommonReasonCode.USER_CANCELED, ErrorBundles.buildErrorBundle(
                new VersaServerException(302, 0x104a, "access_denied", null)).getInt("9qz"));

        assertEquals(CommonReasonCode.VERSA_NW_T_CONNECTION_TIMEOUT,
                ErrorBundles.buildErrorBundle(new SocketTimeoutException()).getInt("9qz"));
        assertEquals(CommonReasonCode.VERSA_NW_UNKNOWN,
                ErrorBundles.buildErrorBundle(new java.io.IOException("reset")).getInt("9qz"));
    }
}
