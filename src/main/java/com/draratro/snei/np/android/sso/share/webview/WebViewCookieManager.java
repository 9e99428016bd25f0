package com.draratro.snei.np.android.sso.share.webview;

import android.content.Context;
import android.webkit.CookieManager;

/**
 * Keeps the sign-in web view's cookies (the web app's session) once the activity ends.
 */
public class WebViewCookieManager {

    public WebViewCookieManager(Context context) {
    }

    /** Writes the cookies to storage. */
    public void sync() {
        // CookieManager is one per process, so this writes the cookies of every web view.
        CookieManager.getInstance().flush();
    }
}
