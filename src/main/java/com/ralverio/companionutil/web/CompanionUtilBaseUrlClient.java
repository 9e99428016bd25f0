/*
 * Looks up a base URL for a service label with one authorised HTTPS GET. getBaseUrl appends the
 * label to the resolved endpoint, sends a Bearer token and passes the connection to
 * handleResponse. handleResponse sorts the status code into classes: 2xx is parsed into a
 * CompanionUtilBaseUrl, and other classes become a CompanionUtilWebApiException. For a 429
 * response, that exception also carries the rate-limit header. As in the account client, the
 * connection in use is kept in a field so abortExecute can disconnect it.
 */
package com.ralverio.companionutil.web;

import com.ralverio.companionutil.CompanionUtilLogUtil;
import com.ralverio.companionutil.CompanionUtilWebApiException;
import com.draratro.snei.np.android.sso.share.oauth.versa.VersaUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanionUtilBaseUrlClient {
    private static final String TAG = CompanionUtilBaseUrlClient.class.getSimpleName();
    private static final String AUTH_URL_FORMAT = "https://asm.*.community.playstation.net/asm/v1/apps/me/baseUrls/";
    private static final String NP_DEFAULT = "";
    private static final int SOCKET_TIMEOUT = 30 * 1000;
    private static final int CONNECTION_TIMEOUT = 30 * 1000;

    /**
     * Replaces the "*" host label in getAuthUrl; a null constructor argument keeps the default.
     */
    private String mNpName = NP_DEFAULT;
    /**
     * Non-null only while getBaseUrl is running.
     */
    private HttpURLConnection mHttpURLConnection;

    public CompanionUtilBaseUrlClient(String npName) {
        if (npName != null) {
            mNpName = npName;
        }
    }

    private String getAuthUrl() {
        // Pattern.quote is needed because "*" alone is an invalid regex. The result ends in
        // "baseUrls/", so getBaseUrl's label becomes the last path segment, for example label "x"
        // gives ".../baseUrls/x".
        return VersaUtils.resolveServerUrl(AUTH_URL_FORMAT.replaceAll(Pattern.quote("*"), mNpName));
    }

    /**
     * Returns the whole body decoded as UTF-8, or null for a null stream, an empty body or a
     * logged read error; the input stream is closed on every path.
     */
    private String getResponse(InputStream in) {
        if (in != null) {
            try {
                byte[] buf = new byte[1024];
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int ret = 0;
                try {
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

    private CompanionUtilBaseUrl handleResponse(HttpURLConnection conn)
            throws IOException {
        int responseCode = conn.getResponseCode();

        // Reduces the code to its class, for example 429 to 400; codes outside 100–599 go to
        // default.
        switch ((responseCode / 100) * 100) {
            case 200:
                // success
                CompanionUtilLogUtil.v(TAG, "got response successfully");
                // May return null if the body is empty or lacks "url".
                return parseFromResponse(conn);
            case 100:
            case 300:
            case 400:
            case 500:
                CompanionUtilLogUtil.e(TAG, "got error response:"
                        + responseCode);
                throw parseErrorFromResponse(responseCode, conn);
            default:
                CompanionUtilLogUtil.e(TAG, "got invalid response:"
                        + responseCode);
                // Unlike the classes above, this exception carries no body, error code or header.
                throw new CompanionUtilWebApiException("unexpected status code",
                        responseCode);
        }
    }

    /**
     * Only a 429 yields a value, the X-RateLimit-Next-Available header; every other code gives
     * null.
     */
    private String getHeader(int responseCode, HttpURLConnection conn) {
        String header = null;
        switch (responseCode) {
            case 429:
                header = conn.getHeaderField("X-RateLimit-Next-Available");
                break;
        }

        return header;
    }

    private CompanionUtilWebApiException parseErrorFromResponse(int responseCode, HttpURLConnection conn) {
        String response = "";
        // The header is read before the error stream is consumed, and getHeader returns null for
        // anything but 429.
        String header = getHeader(responseCode, conn);

        try {
            response = getResponse(conn.getErrorStream());
            if (response != null) {
                JSONObject resp = new JSONObject(response);
                JSONObject error = resp.getJSONObject("error");

                // Expects {"error":{"code":…,"message":…}}; a missing key or a non-numeric code is
                // caught below and leads to the fallback exception.
                int errorCode = Integer.parseInt(error.getString("code"));
                String message = error.getString("message");

                return new CompanionUtilWebApiException(response, responseCode,
                        errorCode, message, header);
            }
        } catch (JSONException e) {
            CompanionUtilLogUtil.w(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
        } catch (Exception e) {
            CompanionUtilLogUtil.w(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
        }

        // The fallback keeps the raw body, which is null if the error stream was empty, and the
        // 429 header, but no error code or message.
        return new CompanionUtilWebApiException(response, responseCode, header);
    }

    /**
     * Reads only the "url" key; a missing key or bad JSON is logged, and null is returned.
     */
    private CompanionUtilBaseUrl parseFromResponse(HttpURLConnection conn) {
        String response = "";
        try {
            response = getResponse(conn.getInputStream());
            if (response != null) {
                JSONObject resp = new JSONObject(response);

                CompanionUtilBaseUrl baseUrl = new CompanionUtilBaseUrl();
                baseUrl.url = resp.getString("url");

                return baseUrl;
            }
        } catch (Exception e) {
            CompanionUtilLogUtil.w(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
        }

        return null;
    }

    /**
     * Disconnects the running request, if any; it does nothing when no request is active.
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
     * @param accessToken NpOAuthAccess
     * @param serviceLabel ServiceLabel
     * @return CompanionUtilBaseUrl or Exception 
     * @throws CompanionUtilWebApiException, IOException
     */
    public CompanionUtilBaseUrl getBaseUrl(String accessToken, String serviceLabel)
            throws CompanionUtilWebApiException, IOException {
        HttpURLConnection conn = null;
        try {
            // serviceLabel is appended without encoding; a null label becomes the text "null".
            URL url = new URL(getAuthUrl() + serviceLabel);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Redirects are not followed, so a 3xx is reported as an error instead of being
            // followed.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(CONNECTION_TIMEOUT);
            conn.setReadTimeout(SOCKET_TIMEOUT);
            // The token is sent as a standard Bearer Authorization header.
            conn.addRequestProperty("Authorization", "Bearer " + accessToken);

            // Stored before handleResponse blocks so that abortExecute can disconnect it.
            mHttpURLConnection = conn;

            return handleResponse(conn);
        } finally {
            // Cleared before disconnect so a later abortExecute finds nothing to close.
            mHttpURLConnection = null;
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
