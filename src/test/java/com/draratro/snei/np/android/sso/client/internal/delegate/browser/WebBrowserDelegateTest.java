package com.draratro.snei.np.android.sso.client.internal.delegate.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.client.BrowserActivity;
import com.draratro.snei.np.android.sso.client.InvalidInstanceException;
import com.draratro.snei.np.android.sso.client.SsoSpec;
import com.draratro.snei.np.android.sso.client.SsoType;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateListener;
import com.draratro.snei.np.android.sso.client.internal.delegate.SsoDelegate;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaServerException;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebBrowserDelegateTest {

    private static Bundle redirect(String uri) {
        Bundle bundle = new Bundle();
        bundle.putString("MPc", uri);
        return bundle;
    }

    @Test
    public void redirectGivesItsCodeOrItsError() throws Exception {
        assertEquals("c0de", WebBrowserDelegate.extractAuthCode(
                redirect("app.scecompcall://redirect?code=c0de&state=7")));
        try {
            WebBrowserDelegate.extractAuthCode(redirect(
                    "app.scecompcall://redirect?error=invalid_scope&error_code=4153&error_description=bad&state=7"));
            fail();
        } catch (VersaServerException e) {
            assertEquals(4153, e.getErrorCode());
            assertEquals(302, e.getHttpStatus());
        }
        try {
            WebBrowserDelegate.extractAuthCode(redirect(
                    "app.scecompcall://redirect?error=access_denied&error_code=4170&state=7"));
            fail();
        } catch (OperationCanceledException expected) {
        }
    }

    @Test(expected = InvalidInstanceException.class)
    public void disposedInstanceRefusesRequests() throws Exception {
        DelegateListener listener = new DelegateListener(null, null) {
            @Override
            public Class<? extends Activity> findActivityClass(Class<? extends Activity> base) {
                return BrowserActivity.class;
            }
        };
        SsoDelegate candidate = new WebBrowserDelegate2(RuntimeEnvironment.getApplication(),
                new SsoSpec(SsoType.WEB_BROWSER), null);
        WebBrowserDelegate delegate = new WebBrowserDelegate(RuntimeEnvironment.getApplication(),
                Collections.singletonList(candidate), 0, listener);
        delegate.dispose();
        delegate.signIn(false, Robolectric.buildActivity(Activity.class).get(), "client", "secret", "scope",
                "app.scecompcall://redirect", "entity", null, null, null);
    }
}
