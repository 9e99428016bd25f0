package com.draratro.snei.np.android.sso.client;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.draratro.snei.np.android.sso.client.internal.global.PendingResponse;
import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;
import com.draratro.snei.np.android.sso.share.util.NpLog;
import com.draratro.snei.np.android.sso.share.webview.AbstractVersaWebAppHandler;
import com.draratro.snei.np.android.sso.share.webview.WebViewCookieManager;

/**
 * This class provides a user interface for Sign In operations. The activity inherits this class to use the functionality
 * of {@code WebView}.
 */
public abstract class WebViewActivity extends Activity {

    /** Bundle key for Intent extras. This string represents ClientRequestUri. */
    public static final String KEY_CLIENT_REQUEST_URI = "GnH";

    /** Bundle key for Intent extras. This string represents ClientRedirectUri. */
    public static final String KEY_CLIENT_REDIRECT_URI = "jYf";

    /** Saved state key. This string represents WebView state. This is for internal use only. */
    private static final String KEY_WEB_VIEW_STATE = WebViewActivity.class.getCanonicalName() + ".xkm";

    /** Saved state key. This string represents RequestUri State. This is for internal use only. */
    private static final String KEY_REQUEST_URI_STATE = WebViewActivity.class.getCanonicalName() + ".y8K";

    /** Saved state key. This string represents RedirectUri State. This is for internal use only. */
    private static final String KEY_REDIRECT_URI_STATE = WebViewActivity.class.getCanonicalName() + ".iN3";

    /**
     * Request URI. This is set in {@link #onCreate(Bundle)}. This might be changed by
     * {@link #onOverrideClientRequest(Bundle)}.
     */
    private Uri requestUri = null;

    /**
     * Redirect URI. This is set in {@link #onCreate(Bundle)}. This is not overridden by
     * {@link #onOverrideClientRequest(Bundle)}.
     */
    private Uri redirectUri = null;

    /** WebView instance. This is set by {@link #setupWebView(int, SignInWebViewClient, SignInWebChromeClient, Bundle)}. */
    private WebView webView = null;

    /** Saved WebView state to be restored by {@link #startWebView()}. */
    private Bundle pendingWebViewState = null;

    /** Versa web app handler. This is set in {@link #onCreate(Bundle)}. */
    private VersaWebAppHandler webAppHandler = null;

    /** This flag indicates whether the callback has been sent. */
    private boolean callbackSent = false;

    /**
     * Cookie manager. This is synced when the activity finishes.
     */
    private WebViewCookieManager cookieManager = null;

    /**
     * Sets up WebView instance.
     *
     * @param viewId View ID of WebView
     * @param webViewClient WebViewClient. If this is null, default client is set.
     * @param chromeClient WebChromeClient. If this is null, default client is set.
     * @param state Saved instance state
     * @return Error code (0 is success)
     */
    @SuppressLint("SetJavaScriptEnabled")
    private int configureWebView(int viewId,
            SignInWebViewClient webViewClient,
            SignInWebChromeClient chromeClient,
            Bundle state) {

        // A missing view and a view that is not a WebView are both treated as the same failure.
        final View v = findViewById(viewId);
        if (!(v instanceof WebView)) {
            NpLog.debug("WebView", "WebView is not found.");
            // This is the shared failure code. setupWebView turns any nonzero code into an
            // exception.
            return CommonReasonCode.INTERNAL_UNKNOWN;
        }

        webView = (WebView) v;

        if (webViewClient == null) {
            webViewClient = new SignInWebViewClient();
        }
        // The activity must be attached to the client, even a caller-supplied one, because
        // shouldOverrideUrlLoading routes URLs through this activity's web app handler.
        webViewClient.attachActivity(this);
        webView.setWebViewClient(webViewClient);

        if (chromeClient == null) {
            chromeClient = new SignInWebChromeClient();
        }
        webView.setWebChromeClient(chromeClient);

        final WebSettings settings = webView.getSettings();
        // File and content access are turned off, while JavaScript is turned on; the sign-in page
        // needs JavaScript.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        return 0;
    }

    /**
     * 画面保護を行う。
     *
     * @param state
     *            状態
     * @return エラーコード (0 は成功)
     */
    private int applyScreenProtection(Bundle state) {
        // スクリーンショットを禁止する。

        callbackSent = false;

        // FLAG_SECURE blocks screenshots. It is applied only on Android M or later and only when
        // the subclass hook returns true, which is the default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isMainScreenProtectionEnabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        return 0;
    }

    /**
     * エラーを送信して Activity を終了する。
     *
     * @param errorCode
     *            エラーコード
     */
    private void finishWithError(int errorCode) {
        // The error is sent before finish(), so finish()'s own sendErrorOnce is skipped and the
        // caller receives this code, not the finish code.
        sendErrorOnce(errorCode);
        finish();
    }

    /**
     * ブラウザを起動する。
     *
     * @param outboundUri
     *            外部ブラウザで開く URI
     */
    private void openInBrowser(Uri outboundUri) {
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(outboundUri);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            NpLog.debug("WebView", "%s: %s", e.getClass().getSimpleName(), e.getMessage());
        }
    }

    /**
     * Redirect URI を処理する。
     *
     * @param redirectUriString
     *            redirect URI
     */
    private void finishWithRedirect(String redirectUriString) {
        // The result goes out first. This leaves callbackSent set, so the error that finish()
        // sends is not delivered.
        sendResultOnce(newAuthorizationResponse(redirectUriString));
        finish();
    }

    /**
     * 状態を確認する。
     *
     * @return 状態が有効であれば true
     */
    private boolean validateState() {
        boolean valid = true;

        // After a result or error has been sent, reload and start are refused.
        if (callbackSent) {
            NpLog.debug("WebView", "mCallbackSent is true.");
            valid = false;
        } else if (requestUri == null) {
            NpLog.debug("WebView", "mRequestUri is null.");
            valid = false;
        } else if (redirectUri == null) {
            NpLog.debug("WebView", "mRedirectUri is null.");
            valid = false;
        } else if (webView == null) {
            NpLog.debug("WebView", "mWebView is null.");
            valid = false;
        }
        // else valid is true

        return valid;
    }

    /**
     * リクエストの状態を読み出す。
     *
     * @param state
     *            saved state
     * @return error code
     */
    private int readRequestState(Bundle state) {
        Bundle webViewState = null;
        String requestUriString = null;
        String redirectUriString = null;

        // 保存状態がある場合、そこから読み出す。ない場合は Intent Extras から読み出す。
        if (state != null) {
            // A restore after recreation reads the saved URIs and WebView state. The override hook
            // is not run again, because the saved request URI already holds its result.
            webViewState = state.getBundle(KEY_WEB_VIEW_STATE);
            requestUriString = state.getString(KEY_REQUEST_URI_STATE);
            redirectUriString = state.getString(KEY_REDIRECT_URI_STATE);
        } else {
            final Bundle extras = getIntent().getExtras();

            if (extras == null) {
                NpLog.debug("WebView", "Extras bundle is null.");
                return CommonReasonCode.INTERNAL_UNKNOWN;
            } else {
                // Overrides run before the URIs are read, so a subclass can replace the request
                // URI. Only the request URI is written back.
                applyClientRequestOverrides(extras);
                requestUriString = extras.getString(KEY_CLIENT_REQUEST_URI);
                redirectUriString = extras.getString(KEY_CLIENT_REDIRECT_URI);
            }
        }

        // This check covers both null and "" strings.
        if (TextUtils.isEmpty(requestUriString)) {
            NpLog.debug("WebView", "requestUriString is null.");
            return CommonReasonCode.INTERNAL_UNKNOWN;
        }
        requestUri = Uri.parse(requestUriString);
        if (requestUri == null) {
            NpLog.debug("WebView", "Failed to parse. requestUriString=%s", requestUriString);
            return CommonReasonCode.INTERNAL_UNKNOWN;
        }

        if (TextUtils.isEmpty(redirectUriString)) {
            NpLog.debug("WebView", "redirectUriString is null.");
            return CommonReasonCode.INTERNAL_UNKNOWN;
        }
        redirectUri = Uri.parse(redirectUriString);
        if (redirectUri == null) {
            NpLog.debug("WebView", "Failed to parse. redirectUriString=%s", redirectUriString);
            return CommonReasonCode.INTERNAL_UNKNOWN;
        }

        // The saved WebView state is kept until startWebView, which restores it in place of
        // loading the request URI.
        pendingWebViewState = webViewState;
        // The handler is built only after both URIs are valid. Nothing else sets it, so
        // startWebView and URL dispatch rely on this success path.
        webAppHandler = new VersaWebAppHandler(requestUri, redirectUri);

        return 0;
    }

    /**
     * 認可レスポンスを生成する。
     *
     * @param redirectUri
     *            redirect URI
     * @return 結果
     */
    private Bundle newAuthorizationResponse(String redirectUri) {
        final Bundle result = new Bundle();
        result.putString("MPc", redirectUri);

        NpLog.trace("WebView", "newAuthorizationResponse, redirectUri=%s", redirectUri);
        return result;
    }

    /**
     * 結果が未送信であれば、エラーを送信する。
     *
     * @param errorCode
     *            エラーコード
     */
    private void sendErrorOnce(int errorCode) {
        // The flag is set before delivery, so a delivery that calls back into this activity cannot
        // send twice.
        if (!callbackSent) {
            callbackSent = true;

            deliverResult(newErrorResponse(errorCode));
        }
    }

    /**
     * 指定されたエラーコードをもとに新しいレスポンスを生成する。
     *
     * @param errorCode
     *            エラーコード
     * @return 生成されたレスポンス
     */
    private Bundle newErrorResponse(int errorCode) {
        final Bundle result = new Bundle();
        result.putInt("pD3", errorCode);

        NpLog.trace("WebView", "newErrorResponse, reasonCode=0x%08x)", errorCode);
        return result;
    }

    /**
     * 結果が未送信であれば、結果を送信する。
     *
     * @param response
     *            レスポンス (Nullable)
     */
    private void sendResultOnce(Bundle response) {
        if (!callbackSent) {
            callbackSent = true;

            // A null response is still answered, with the shared failure code, so the caller is
            // never left without a reply.
            deliverResult(null == response ?
                newErrorResponse(CommonReasonCode.INTERNAL_UNKNOWN)
                : response);
        }
    }

    /**
     * データを送信する。
     *
     * @param result
     *            結果 (Must not be null)
     */
    private void deliverResult(Bundle result) {
        final PendingResponse pendingResponse = PendingResponse.getInstance();
        if (pendingResponse.isRegistered()) {
            // The key "pD3" separates errors from results. Any nonzero value goes through
            // sendError; a missing key reads as 0 and counts as a result.
            final int errorCode = result.getInt("pD3", 0);
            if (0 == errorCode) {
                pendingResponse.sendResult(result);
            } else {
                pendingResponse.sendError(result);
            }
            callbackSent = true;
        } else {
            // When no pending response is registered, the result is dropped and only logged.
            NpLog.debug("WebView", "LibraryGlobal is null)");
        }
    }

    /**
     * クライアントリクエストを加工する。リクエスト URI のみ上書きされる。
     *
     * @param clientRequest
     *            クライアントリクエスト
     */
    private void applyClientRequestOverrides(Bundle clientRequest) {
        final Bundle values = new Bundle();
        // The subclass receives a copy holding both URIs, so it can read the redirect URI. Changes
        // it makes to the redirect URI are ignored.
        values.putString(KEY_CLIENT_REQUEST_URI, clientRequest.getString(KEY_CLIENT_REQUEST_URI));
        values.putString(KEY_CLIENT_REDIRECT_URI, clientRequest.getString(KEY_CLIENT_REDIRECT_URI));

        onOverrideClientRequest(values);
        clientRequest.putString(KEY_CLIENT_REQUEST_URI, values.getString(KEY_CLIENT_REQUEST_URI));
    }

    /**
     * 結果が未送信であればキャンセルを送信し、Cookie を同期してから終了する。
     */
    @Override
    public void finish() {
        // Every finish path sends this code once if nothing was sent before. It only reaches the
        // caller when no result or error preceded it.
        sendErrorOnce(CommonReasonCode.USER_CANCELED);
        if (null != this.cookieManager) {
            // Cookies are synced before super.finish(), on every finish path once the WebView was
            // started.
            this.cookieManager.sync();
        }
        super.finish();
    }

    /**
     * @return リクエスト URI
     */
    public Uri getRequestUri() {
        return requestUri;
    }

    /**
     * 画面保護が有効であれば true を返す。
     *
     * @return 画面保護が有効であれば true
     */
    protected boolean isMainScreenProtectionEnabled() {
        return true;
    }

    /**
     * インスタンスを生成する。
     */
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        // 画面保護を行う。
        int errorCode = applyScreenProtection(state);
        if (errorCode == 0) {
            // リクエストを読み込む。
            errorCode = readRequestState(state);
            if (errorCode == 0) {
                // ○ 成功
            } else {
                // Activity を終了する。
                finishWithError(errorCode);
            }
        } else {
            // Activity を終了する。
            finishWithError(errorCode);
        }
    }

    /**
     * Activity の終了時、未送信分を終了する。
     */
    @Override
    protected void onDestroy() {
        // This covers an activity ended without finish() being called here, for example by the
        // system. A destroy caused by a configuration change sends nothing, because the activity
        // is not finishing.
        if (isFinishing()) {
            sendErrorOnce(CommonReasonCode.USER_CANCELED);
        }

        super.onDestroy();
    }

    /**
     * クライアントリクエストを変更する機会を与える。
     *
     * @param clientRequest リクエストパラメータ
     */
    protected void onOverrideClientRequest(Bundle clientRequest) {
    }

    /**
     * WebView で読み込まない URI を処理する。
     *
     * @param outboundUri 対象 Uri
     * @return 処理した場合 true
     */
    protected boolean onOutboundUri(WebView view, Uri outboundUri) {
        return true;
    }

    /**
     * 状態を保存する。
     *
     * @param saveState
     *            状態を保存するための領域
     */
    @Override
    protected void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);

        // Null URIs are not saved. A restore from such a state then fails readRequestState and
        // finishes with an error.
        if (null != requestUri) {
            saveState.putString(KEY_REQUEST_URI_STATE, requestUri.toString());
        }
        if (null != redirectUri) {
            saveState.putString(KEY_REDIRECT_URI_STATE, redirectUri.toString());
        }
        if (null != webView) {
            final Bundle webViewState = new Bundle();
            webView.saveState(webViewState);
            saveState.putBundle(KEY_WEB_VIEW_STATE, webViewState);
        }
    }

    /**
     * 外部ブラウザへの対処を行う。
     *
     * @param outboundUri 外部ブラウザで開く URI
     */
    protected void onUriForWebBrowser(final WebView webView, Uri outboundUri) {
        openInBrowser(outboundUri);
    }

    /**
     * WebView を再読み込みする。
     */
    protected void reloadWebView() {
        if (validateState()) {
            webView.reload();
        }
    }

    /**
     * WebView の準備を行う。
     *
     * @param viewId View ID of WebView
     * @param webViewClient WebViewClient。null を指定した場合、本クラスで定義する SignInWebViewClient が設定される。
     * @param chromeClient WebChromeClient。null を指定した場合、本クラスで定義する SignInWebChromeClient が設定される。
     * @param state Bundle
     */
    protected void setupWebView(int viewId,
            SignInWebViewClient webViewClient,
            SignInWebChromeClient chromeClient,
            Bundle state) {
        // The state argument is passed along, but the configuration shown does not use it.
        int errorCode = configureWebView(viewId, webViewClient, chromeClient, state);
        if (errorCode != 0) {
            // Setup failure is raised as an exception rather than sending an error. The subclass
            // calling this must handle it.
            throw new IllegalArgumentException("Setup failed.");
        }
    }

    /**
     * WebView を開始する。
     */
    protected void startWebView() {
        if (validateState()) {
            // The cookie manager is created only once the state is valid, so finish() syncs only
            // after the WebView was actually started.
            cookieManager = new WebViewCookieManager(getApplicationContext());

            if (pendingWebViewState != null) {
                webView.restoreState(pendingWebViewState);
                // The saved state is cleared after one use, so a later start loads the request URI
                // fresh.
                pendingWebViewState = null;
            } else {
                // 疎通できないリクエストをアプリ側が処理するチャンスを得る。
                final String requestUriString = requestUri.toString();
                // A request URL the handler rejects is offered to the app first. If the app
                // reports it handled the URL (the default returns true), the activity finishes
                // with an error instead of loading it.
                if (!webAppHandler.validateUrl(requestUriString)
                    && onOutboundUri(webView, requestUri)) {
                    NpLog.debug("WebView", "Already handled outbound URI was not loading in WebView. uri=%s", requestUriString);
                    finishWithError(CommonReasonCode.INTERNAL_UNKNOWN);
                } else {
                    webView.loadUrl(requestUriString);
                }
            }
        }
    }

    /**
     * Versa web app handler.
     */
    private class VersaWebAppHandler extends AbstractVersaWebAppHandler {
        public VersaWebAppHandler(Uri requestUri, Uri redirectUri) {
            super(requestUri, redirectUri);
        }

        @Override
        protected void onError(@SuppressWarnings("unused") WebView view, Uri resultUri, int reasonCode) {
            // The handler's reason code becomes the error sent to the caller, and the activity
            // ends.
            finishWithError(reasonCode);
        }

        @Override
        protected void onExternalBrowserUri(WebView view, Uri uri) {
            WebViewActivity.this.onUriForWebBrowser(view, uri);
        }

        @Override
        protected boolean onOutboundUri(WebView view, Uri uri) {
            return WebViewActivity.this.onOutboundUri(view, uri);
        }

        @Override
        protected void onRedirect(@SuppressWarnings("unused") WebView view, Uri resultUri) {
            // Reaching the redirect URI completes sign-in. The full URI string is returned under
            // the key "MPc".
            finishWithRedirect(resultUri.toString());
        }
    }

    //--------------------------------------------------
    // WebChromeClient
    //--------------------------------------------------
    /**
     * WebChrome クライアントクラス。
     */
    public static class SignInWebChromeClient extends WebChromeClient {
    }

    //--------------------------------------------------
    // WebViewClient
    //--------------------------------------------------

    /**
     * WebViewClient 準拠のクライアントクラス。
     */
    public static class SignInWebViewClient extends WebViewClient {
        /** 親アクティビティ。 */
        private WebViewActivity activity = null;

        /**
         * アクティビティを結びつける。
         *
         * @param activity
         *            アクティビティ
         */
        private void attachActivity(WebViewActivity activity) {
            this.activity = activity;
        }

        /**
         * アプリ側で URI を解釈する。
         *
         * @param urlString 対象文字列
         * @return アプリ側で URI を処理するなら true
         */
        protected boolean onAppShouldOverrideUrlLoading(WebView view, String urlString) {
            return super.shouldOverrideUrlLoading(view, urlString);
        }

        /**
         * href URL を処理する。
         *
         * @return ハンドラが処理しなかった場合は {@link #onAppShouldOverrideUrlLoading(WebView, String)} の結果を返す。
         */
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            NpLog.trace("WebView", "url=%s", urlString);

            // The handler is consulted only when an activity is attached and the URL is non-empty.
            // Otherwise, or when the handler declines, the subclass hook decides. The handler is
            // never consulted before attachActivity has run.
            return null == activity || TextUtils.isEmpty(urlString)
                ? onAppShouldOverrideUrlLoading(view, urlString)
                : activity.webAppHandler.dispatchShouldOverrideUrlLoading(view, urlString)
                    ? true
                    : onAppShouldOverrideUrlLoading(view, urlString);
        }
    }
}
