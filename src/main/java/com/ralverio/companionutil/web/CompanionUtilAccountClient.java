/*
 * Fetches the signed-in user's account details with one HTTPS GET. getAccount builds the URL
 * through getAuthUrl, sends the access token as a header and passes the connection to
 * handleResponse. handleResponse sorts the status code into classes: a 2xx body becomes a
 * CompanionUtilAccount, and 1xx, 3xx, 4xx and 5xx bodies become a login exception. While the
 * request runs, the connection is kept in a field so abortExecute can disconnect it. getAccount
 * clears that field when it finishes.
 */
package com.ralverio.companionutil.web;

import android.net.Uri;

import com.ralverio.companionutil.CompanionUtilHttpResponseException;
import com.ralverio.companionutil.CompanionUtilHttpResponseLoginException;
import com.ralverio.companionutil.CompanionUtilLogUtil;
import com.draratro.snei.np.android.sso.share.oauth.versa.VersaUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanionUtilAccountClient {
    private static final String TAG = CompanionUtilAccountClient.class.getSimpleName();
    private static final String AUTH_URL_FORMAT = "https://vl.api.*.km.playstation.net/vl/api/v1/mobile/users/me/info";
    private static final String NP_DEFAULT = "";
    private static final int SOCKET_TIMEOUT = 30 * 1000;
    private static final int CONNECTION_TIMEOUT = 30 * 1000;

    /**
     * Substituted for the "*" host label in getAuthUrl; a null constructor argument keeps the
     * default.
     */
    private String mNpName = NP_DEFAULT;
    /**
     * Holds the connection only while getAccount is running, so abortExecute has something to
     * disconnect; it is null at other times.
     */
    private HttpURLConnection mHttpURLConnection;

    public CompanionUtilAccountClient(String npName) {
        if (npName != null) {
            mNpName = npName;
        }
    }

    private String getAuthUrl() {
        // Pattern.quote is needed because replaceAll takes a regex, and a bare "*" is not a valid
        // pattern; with npName "np" the host becomes "vl.api.np.km.playstation.net".
        String url = VersaUtils.resolveServerUrl(AUTH_URL_FORMAT.replaceAll(Pattern.quote("*"), mNpName));

        Uri.Builder builder = new Uri.Builder();
        // The whole URL goes in as the path of an empty builder, so toString gives the URL plus
        // "?languageSet=accountSet2"; Uri.decode then undoes any percent-encoding the builder
        // applied to the path.
        builder.path(url);
        builder.appendQueryParameter("languageSet", "accountSet2");
        return Uri.decode(builder.toString());
    }

    /**
     * Reads the stream to the end in 1 KB chunks and decodes it as UTF-8; returns null for a null
     * stream, an empty body or any read error, which is logged rather than thrown.
     */
    private String getResponse(InputStream in) {
        if (in != null) {
            try {
                byte[] buf = new byte[1024];
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int ret = 0;
                try {
                    // Stops when read returns 0 or -1; the stream is closed in the finally block
                    // on every path.
                    while ((ret = in.read(buf)) > 0) {
                        out.write(buf, 0, ret);
                    }

                    if (out.size() > 0) {
                        return new String(out.toByteArray(), "UTF-8");
                    }
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                        CompanionUtilLogUtil.w(TAG, "close(in) failed:" + e.getMessage());
                    }

                    try {
                        out.close();
                    } catch (IOException e) {
                        CompanionUtilLogUtil.w(TAG, "close(out) failed:" + e.getMessage());
                    }
                }
            } catch (Exception e) {
                CompanionUtilLogUtil.w(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
            }
        }

        return null;
    }

    private CompanionUtilAccount handleResponse(HttpURLConnection conn)
            throws IOException {
        // getResponseCode sends the request if it has not been sent yet; an IOException here
        // reaches the caller of getAccount.
        int responseCode = conn.getResponseCode();

        // Integer division reduces the code to its class, so 404 becomes 400 and 201 becomes 200;
        // values outside 100–599, such as -1 for a response that is not valid HTTP, fall to
        // default.
        switch ((responseCode / 100) * 100) {
            case 200:
                // success
                CompanionUtilLogUtil.v(TAG, "got response successfully");
                // parseFromResponse returns null on an empty or malformed body, so a 2xx can still
                // give getAccount a null result.
                return parseFromResponse(conn);
            case 100:
            case 300:
            case 400:
            case 500:
                CompanionUtilLogUtil.e(TAG, "got error response:"
                        + responseCode);
                // The exception is built from the error body and thrown here, so every non-2xx
                // class in this group ends in a CompanionUtilHttpResponseLoginException.
                throw parseErrorFromResponse(responseCode, conn);
            default:
                CompanionUtilLogUtil.e(TAG, "got invalid response:"
                        + responseCode);
                throw new CompanionUtilHttpResponseException(responseCode,
                        "unexpected status code: " + responseCode);
        }
    }

    /**
     * Expects a body like {"error":{"code":"…"}} and puts the numeric code in the exception; any
     * failure falls back to an exception without an error code. If the body was empty, the message
     * ends in "null".
     */
    private CompanionUtilHttpResponseLoginException parseErrorFromResponse(int responseCode, HttpURLConnection conn) {
        String response = "";
        try {
            response = getResponse(conn.getErrorStream());
            if (response != null) {
                JSONObject resp = new JSONObject(response);
                JSONObject error = resp.getJSONObject("error");
                // getString also turns a JSON number into text, so both "123" and 123 parse;
                // non-numeric text throws NumberFormatException, which is caught below.
                int errorCode = Integer.parseInt(error.getString("code"));
                return new CompanionUtilHttpResponseLoginException(responseCode, errorCode,
                        "unexpected response: " + response);
            }
        } catch (JSONException e) {
            CompanionUtilLogUtil.w(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
        } catch (Exception e) {
            CompanionUtilLogUtil.w(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
        }

        return new CompanionUtilHttpResponseLoginException(responseCode,
                "unexpected response: " + response);
    }

    /**
     * Requires the keys mAccountId, onlineId and region; any missing key throws JSONException,
     * which is caught, and null is returned. accountId is always set empty, and jsonString keeps
     * the raw body.
     */
    private CompanionUtilAccount parseFromResponse(HttpURLConnection conn) {
        String response = "";
        try {
            response = getResponse(conn.getInputStream());
            if (response != null) {
                JSONObject resp = new JSONObject(response);

                CompanionUtilAccount account = new CompanionUtilAccount();
                account.mAccountId = resp.getString("mAccountId");
                account.onlineId = resp.getString("onlineId");
                account.accountId = "";
                account.region = resp.getString("region");

                account.jsonString = response;

                return account;
            }
        } catch (Exception e) {
            CompanionUtilLogUtil.w(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
        }

        return null;
    }

    /**
     * Disconnects the connection getAccount is using, if any; when no request is running, the
     * field is null and nothing happens.
     */
    public void abortExecute() {
        try {
            if (mHttpURLConnection != null) {
                mHttpURLConnection.disconnect();
                mHttpURLConnection = null;
            }
        } catch (Exception e) {
            CompanionUtilLogUtil.w(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
        }
    }

    /**
     * @param accessToken NpAccessToken
     * @return CompanionUtilAccount or Exception 
     * @throws IOException
     */
    public CompanionUtilAccount getAccount(String accessToken) throws IOException {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(getAuthUrl());
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Redirects are not followed, so a 3xx reaches handleResponse and is treated as an
            // error.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(CONNECTION_TIMEOUT);
            conn.setReadTimeout(SOCKET_TIMEOUT);
            // The token goes in the X-NP-ACCESS-TOKEN header, not in Authorization.
            conn.addRequestProperty("X-NP-ACCESS-TOKEN", accessToken);

            // Stored before the blocking call so abortExecute can reach the connection while
            // handleResponse waits.
            mHttpURLConnection = conn;

            return handleResponse(conn);
        } finally {
            // Cleared before disconnecting, so a later abortExecute does not act on a connection
            // that is already closed.
            mHttpURLConnection = null;
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
