package com.draratro.snei.np.android.sso.share.oauth.versa;

import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;

import com.draratro.snei.np.android.sso.share.data.AccountConstants;
import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;
import com.draratro.snei.np.android.sso.share.net.http.NpHttpClient;
import com.draratro.snei.np.android.sso.share.net.http.NpHttpRequest;
import com.draratro.snei.np.android.sso.share.net.http.NpHttpResponse;
import com.draratro.snei.np.android.sso.share.net.http.NpHttpUtils;
import com.draratro.snei.np.android.sso.share.net.http.entity.NpRawEntity;
import com.draratro.snei.np.android.sso.share.oauth.common.OAuthClientInfo;
import com.draratro.snei.np.android.sso.share.oauth.common.OAuthToken;
import com.draratro.snei.np.android.sso.share.oauth.exception.NpamException;
import com.draratro.snei.np.android.sso.share.oauth.exception.NpamReasonCodeException;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaProtocolException;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaServerException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the account server's sign-on URLs and calls its token and check-token endpoints. The
 * server is the one the system property {@code companionutil.server.url} names (for example
 * {@code http://127.0.0.1:8480}); this client has no host of its own. Errors come back as JSON
 * {@code {"error", "error_code", "error_description"}} with the HTTP status.
 */
public final class VersaUtils {

    public static final String SERVER_URL_PROPERTY = "companionutil.server.url";

    private static final String PATH_AUTHORIZE = "/oauth/authorize";

    private static final String PATH_TOKEN = "/oauth/token";

    private static final String PATH_CHECK_TOKEN = "/oauth/check-token";

    private static final String PATH_SIGN_OUT = "/oauth/sign-out";

    private VersaUtils() {
    }

    /**
     * @param url a URL of the account servers
     * @return the same path on the server the setting names; the URL itself when it is unset
     */
    public static String resolveServerUrl(String url) {
        final String server = System.getProperty(SERVER_URL_PROPERTY);
        // Keeps only the path of url; its scheme, host and query are dropped. The property should
        // have no trailing slash, because the path starts with '/'.
        return (server == null) ? url : server + Uri.parse(url).getPath();
    }

    private static Uri.Builder uriBuilder(String path) {
        // When the property is unset, the URI is relative and holds only the path.
        return Uri.parse(System.getProperty(SERVER_URL_PROPERTY, "") + path).buildUpon();
    }

    private static Uri.Builder authorizationBuilder(String responseType, OAuthClientInfo info,
            VersaOAuthClientOption option, String state) {
        final Uri.Builder builder = uriBuilder(PATH_AUTHORIZE)
                .appendQueryParameter("response_type", responseType)
                .appendQueryParameter("client_id", info.clientId)
                .appendQueryParameter("redirect_uri", info.redirectUri)
                .appendQueryParameter("scope", info.scope)
                .appendQueryParameter("state", state)
                .appendQueryParameter("service_entity", option.serviceEntity)
                .appendQueryParameter("duid", option.duid);
        // Each extra is sent as String.valueOf its value, so a null value goes as "null". The key
        // order follows the bundle.
        final Bundle extras = (option.queryExtras != null) ? option.queryExtras.getBundle(AccountConstants.KEY_AUTHORIZE_QUERY_EXTRAS) : null;
        if (extras != null) {
            for (String key : extras.keySet()) {
                builder.appendQueryParameter(key, String.valueOf(extras.get(key)));
            }
        }
        return builder;
    }

    public static Uri createAuthorizationUri(String accountId, String responseType, OAuthClientInfo info,
            VersaOAuthClientOption option, String state) {
        return authorizationBuilder(responseType, info, option, state).build();
    }

    /**
     * @return the authorization URI that asks the user to sign in again
     */
    public static Uri createAuthorizationPromptUri(String accountId, String responseType, OAuthClientInfo info,
            VersaOAuthClientOption option, String state) {
        // "prompt" is added after the extras, so an extra of the same name is sent as well, not
        // replaced.
        return authorizationBuilder(responseType, info, option, state).appendQueryParameter("prompt", "login").build();
    }

    /**
     * @param displayClientId a placeholder the caller passes; the request names the client by info
     * @return the authorization URI that lets the user sign in with another account
     */
    public static Uri createSignInAsAnotherUserUri(String accountId, String displayClientId, String responseType,
            OAuthClientInfo info, VersaOAuthClientOption option, String state) {
        return createAuthorizationPromptUri(accountId, responseType, info, option, state);
    }

    public static Uri createSignOutUri(String accountId, OAuthClientInfo info, VersaOAuthClientOption option,
            String state) {
        // Unlike authorization, sign-out sends no scope, service entity or extras.
        return uriBuilder(PATH_SIGN_OUT)
                .appendQueryParameter("client_id", info.clientId)
                .appendQueryParameter("redirect_uri", info.redirectUri)
                .appendQueryParameter("state", state)
                .appendQueryParameter("duid", option.duid)
                .build();
    }

    public static OAuthToken retrieveTokenByGrantCode(String accountId, OAuthClientInfo info,
            VersaOAuthClientOption option, String code) throws NpamException {
        final List<Pair<String, String>> form = tokenForm("authorization_code", info, option);
        form.add(Pair.create("code", code));
        // OAuth 2 requires the same redirect_uri that the authorization request sent.
        form.add(Pair.create("redirect_uri", info.redirectUri));
        return toToken(post(PATH_TOKEN, info, form));
    }

    public static OAuthToken retrieveTokenByRefreshToken(String accountId, OAuthClientInfo info,
            VersaOAuthClientOption option, String refreshToken) throws NpamException {
        final List<Pair<String, String>> form = tokenForm("refresh_token", info, option);
        form.add(Pair.create("refresh_token", refreshToken));
        return toToken(post(PATH_TOKEN, info, form));
    }

    /**
     * Asks the server whose token this is.
     *
     * @return the account's name and digest
     */
    public static VersaCheckTokenData verifyAccessToken(String accountId, OAuthClientInfo info, String accessToken)
            throws NpamException, NoSuchAlgorithmException {
        final List<Pair<String, String>> form = new ArrayList<Pair<String, String>>();
        form.add(Pair.create("token", accessToken));
        // post has already turned a non-2xx status or a non-JSON body into an exception.
        final JSONObject json = post(PATH_CHECK_TOKEN, info, form);
        final VersaCheckTokenData data = new VersaCheckTokenData();
        try {
            data.name = json.getString("name");
            data.digest = json.getString("digest");
        } catch (JSONException e) {
            // post returned a 2xx answer, so 200 stands for the status here.
            throw new VersaProtocolException(200, CommonReasonCode.CODE_PR_INVALID_DATA, e);
        }
        return data;
    }

    private static List<Pair<String, String>> tokenForm(String grantType, OAuthClientInfo info,
            VersaOAuthClientOption option) {
        final List<Pair<String, String>> form = new ArrayList<Pair<String, String>>();
        form.add(Pair.create("grant_type", grantType));
        form.add(Pair.create("scope", info.scope));
        form.add(Pair.create("service_entity", option.serviceEntity));
        form.add(Pair.create("duid", option.duid));
        // Token requests take their extras from KEY_TOKEN_QUERY_EXTRAS, not from the authorize
        // key.
        final Bundle extras = (option.queryExtras != null) ? option.queryExtras.getBundle(AccountConstants.KEY_TOKEN_QUERY_EXTRAS) : null;
        if (extras != null) {
            for (String key : extras.keySet()) {
                form.add(Pair.create(key, String.valueOf(extras.get(key))));
            }
        }
        return form;
    }

    private static OAuthToken toToken(JSONObject json) throws NpamException {
        final OAuthToken token = new OAuthToken();
        try {
            token.accessToken = json.getString("access_token");
            token.tokenType = json.getString("token_type");
            // "expires_in" is in seconds. A missing or non-numeric value fails the whole token.
            token.expiresAbsolute = System.currentTimeMillis() + json.getLong("expires_in") * 1000L;
        } catch (JSONException e) {
            throw new VersaProtocolException(200, CommonReasonCode.CODE_PR_INVALID_DATA, e);
        }
        // optString with a null fallback leaves absent fields null, not "".
        token.refreshToken = json.optString("refresh_token", null);
        token.idToken = json.optString("id_token", null);
        return token;
    }

    /**
     * POSTs the form with the client's credentials (HTTP Basic) and returns the JSON answer.
     */
    private static JSONObject post(String path, OAuthClientInfo info, List<Pair<String, String>> form)
            throws NpamException {
        final NpHttpClient client = NpHttpClient.newInstance(null);
        // Stays 0 only if the request fails before a status arrives.
        int status = 0;
        try {
            final NpHttpRequest request = new NpHttpRequest(uriBuilder(path).build().toString()) {
                @Override
                protected String getMethod() {
                    return "POST";
                }

                @Override
                protected boolean doInput() {
                    return true;
                }

                @Override
                protected boolean doOutput() {
                    return true;
                }
            };
            final NpRawEntity entity = new NpRawEntity(
                    NpHttpUtils.formatUrlEncoded(form, "UTF-8").getBytes(StandardCharsets.UTF_8));
            entity.setContentType("application/x-www-form-urlencoded");
            request.setEntity(entity);
            // The secret is sent, so info must pass isValid, not only isValidForAuthorize.
            request.addHeader(NpHttpUtils.createAuthorizationHeader(info.clientId, info.clientSecret));
            final NpHttpResponse response = client.execute(request);
            status = response.getStatusCode();
            // The body is parsed before the status is checked. An error status with a non-JSON
            // body therefore ends as CODE_PR_INVALID_RESPONSE with that status, not as a
            // VersaServerException.
            final JSONObject json = new JSONObject(NpHttpUtils.toStringFromStream(response.getInputStream(), "UTF-8"));
            // Any 2xx passes; for example, 204 / 100 is 2 but 302 / 100 is 3.
            if (status / 100 != 2) {
                // A missing "error_code" gives 0.
                throw new VersaServerException(status, json.optInt("error_code"), json.optString("error", null),
                        json.optString("error_description", null));
            }
            return json;
        } catch (SocketTimeoutException e) {
            throw new NpamReasonCodeException(CommonReasonCode.VERSA_NW_T_CONNECTION_TIMEOUT, e);
        } catch (IOException e) {
            throw new NpamReasonCodeException(CommonReasonCode.VERSA_NW_UNKNOWN, e);
        } catch (JSONException e) {
            throw new VersaProtocolException(status, CommonReasonCode.CODE_PR_INVALID_RESPONSE, e);
        } finally {
            // Runs on every path, including the thrown ones.
            client.close();
        }
    }
}
