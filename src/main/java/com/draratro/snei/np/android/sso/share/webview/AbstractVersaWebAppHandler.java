package com.draratro.snei.np.android.sso.share.webview;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;

/**
 * Decides where each URL the sign-in web view is asked to load goes: the account web app (the
 * request URI's scheme and host) loads in the web view; the redirect URI ends the sign-in; other
 * web pages go to the app or the browser; anything else is an error.
 */
public abstract class AbstractVersaWebAppHandler {

    private final Uri requestUri;

    private final Uri redirectUri;

    protected AbstractVersaWebAppHandler(Uri requestUri, Uri redirectUri) {
        this.requestUri = requestUri;
        this.redirectUri = redirectUri;
    }

    /**
     * @return true when the URL belongs to the account web app and may load in the web view
     */
    public boolean validateUrl(String url) {
        final Uri uri = Uri.parse(url);
        // The authority includes the port, so a different port counts as outside the web app.
        return TextUtils.equals(uri.getScheme(), requestUri.getScheme())
                && TextUtils.equals(uri.getAuthority(), requestUri.getAuthority());
    }

    /**
     * @return true when the handler took the URL, false to let the web view load it
     */
    public boolean dispatchShouldOverrideUrlLoading(WebView view, String url) {
        final Uri uri = Uri.parse(url);
        // The query is not compared, so a redirect carrying code or error still matches. The
        // redirect is checked first, so it ends sign-in even on the web app's host.
        if (TextUtils.equals(uri.getScheme(), redirectUri.getScheme())
                && TextUtils.equals(uri.getAuthority(), redirectUri.getAuthority())
                && TextUtils.equals(uri.getPath(), redirectUri.getPath())) {
            onRedirect(view, uri);
        } else if (validateUrl(url)) {
            // false lets the web view load the page itself.
            return false;
        } else if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            // Only http and https leave the web view. Other schemes, such as mailto, go to
            // onError.
            if (!onOutboundUri(view, uri)) {
                onExternalBrowserUri(view, uri);
            }
        } else {
            onError(view, uri, CommonReasonCode.WB_UNSUPPORTED_SCHEME);
        }
        // Every case but the web app's own pages is taken here, so the web view never loads them.
        return true;
    }

    protected abstract void onError(WebView view, Uri resultUri, int reasonCode);

    /** Opens a page outside the account web app in the browser. */
    protected abstract void onExternalBrowserUri(WebView view, Uri uri);

    /**
     * @return true when the app handled a page outside the account web app itself
     */
    protected abstract boolean onOutboundUri(WebView view, Uri uri);

    /** The redirect URI was reached; the URI carries the code or the error. */
    protected abstract void onRedirect(WebView view, Uri resultUri);
}
