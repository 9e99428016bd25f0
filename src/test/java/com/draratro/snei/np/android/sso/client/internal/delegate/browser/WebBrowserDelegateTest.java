package com.draratro.snei.np.android.sso.client.internal.delegate.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.client.InvalidInstanceException;
import com.draratro.snei.np.android.sso.client.SsoClientManager;
import com.draratro.snei.np.android.sso.client.SsoSpec;
import com.draratro.snei.np.android.sso.client.SsoType;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaServerException;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebBrowserDelegateTest {

    /**
     * Wraps a redirect URI under the key MPc, where extractAuthCode reads it.
     */
    private static Bundle redirect(String uri) {
        Bundle bundle = new Bundle();
        bundle.putString("MPc", uri);
        return bundle;
    }

    @Test
    public void redirectGivesItsCodeOrItsError() throws Exception {
        assertEquals("c0de", WebBrowserDelegate.extractAuthCode(
                redirect("app.scecompcall://redirect?code=c0de&state=7")));
        // An error redirect becomes a VersaServerException with error_code as its error code and
        // 302 as its HTTP status.
        try {
            WebBrowserDelegate.extractAuthCode(redirect(
                    "app.scecompcall://redirect?error=invalid_scope&error_code=4153&error_description=bad&state=7"));
            fail();
        } catch (VersaServerException e) {
            assertEquals(4153, e.getErrorCode());
            assertEquals(302, e.getHttpStatus());
        }
        // access_denied is reported as the user's cancel, an OperationCanceledException, not as a
        // server error.
        try {
            WebBrowserDelegate.extractAuthCode(redirect(
                    "app.scecompcall://redirect?error=access_denied&error_code=4170&state=7"));
            fail();
        } catch (OperationCanceledException expected) {
        }
    }

    /**
     * After dispose the manager throws on signIn instead of starting a request.
     */
    @Test(expected = InvalidInstanceException.class)
    public void disposedInstanceRefusesRequests() throws Exception {
        SsoClientManager manager = SsoClientManager.get(RuntimeEnvironment.getApplication(),
                Collections.singletonList(new SsoSpec(SsoType.WEB_BROWSER)), null, null);
        manager.dispose();
        manager.signIn(false, Robolectric.buildActivity(Activity.class).get(), "client", "secret", "scope",
                "app.scecompcall://redirect", "entity", null, null, null);
    }
}
