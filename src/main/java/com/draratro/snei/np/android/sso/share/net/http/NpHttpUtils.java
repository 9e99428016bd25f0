/*
 * Static helpers for the HTTP layer: a Basic authorization header, form encoding, and reading
 * connection or entity bodies into bytes or text. createEntityFromConnection buffers the whole
 * response body, using the error stream when the normal input stream fails, so the body can be
 * reread from memory. Text decoding takes the charset from the entity's Content-Type and falls
 * back to ISO-8859-1.
 */
package com.draratro.snei.np.android.sso.share.net.http;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.draratro.snei.np.android.sso.share.net.http.entity.NpRawEntity;
import com.draratro.snei.np.android.sso.share.util.IOUtils;
import com.draratro.snei.np.android.sso.share.util.NpLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("PMD.UseStringBufferForStringAppends")
public class NpHttpUtils {

    public static NpHttpHeader createAuthorizationHeader(final String id, final String pwd) {
        // The colon-joined credentials are encoded with the platform default charset, and NO_WRAP
        // keeps the Base64 on one line; id "a" and pwd "b" give "Basic YTpi".
        final String basicAuth = Base64.encodeToString(
                (id + ":" + pwd).getBytes(Charset.defaultCharset()),
                Base64.NO_WRAP);

        return new NpHttpHeader("Authorization", "Basic " + basicAuth);
    }

    public static NpHttpEntity createEntityFromConnection(final HttpURLConnection connection) throws IOException {
        // The whole body is read into a byte array here and the entity is built from those bytes,
        // so later reads do not touch the connection.
        byte[] bytes = toByteArrayFromInputStream(getAvailableInputStream(connection));
        final NpHttpEntity entity = new NpRawEntity(bytes);
        entity.setContentType(connection.getContentType());
        return entity;
    }

    /**
     * Formats the given params list in application/x-www-form-urlencoded type.
     *
     * @param parameters The parameters list
     * @param charset the charset used for encoding
     * @return the formatted string
     * @throws java.io.UnsupportedEncodingException if the charset is not supported
     */
    public static String formatUrlEncoded(final List<Pair<String, String>> parameters, final String charset)
            throws UnsupportedEncodingException {
        final StringBuilder result = new StringBuilder();
        for (Pair<String, String> pair : parameters) {
            final String encodedName = URLEncoder.encode(pair.first, charset);
            // A null value gives "name=" and an empty list gives an empty string; for example (q,
            // "a b") and (x, null) in UTF-8 become "q=a+b&x=".
            final String encodedValue = (pair.second != null) ? URLEncoder.encode(pair.second, charset) : "";
            if (result.length() > 0) {
                result.append("&");
            }
            result.append(encodedName);
            result.append("=");
            result.append(encodedValue);
        }
        return result.toString();
    }

    public static InputStream getAvailableInputStream(final HttpURLConnection connection) throws IOException {
        InputStream stream = null;
        try {
            // getInputStream throws for error statuses such as 404; the error stream then holds
            // the server's error body, and the original exception is rethrown only when there is
            // none.
            stream = connection.getInputStream();
        } catch (IOException e) {
            stream = connection.getErrorStream();
            if (stream == null) {
                throw e;
            }
            NpLog.debug("NpHttp", "Due to input stream is not available, use error stream instead.");
        }
        return stream;
    }

    public static String getContentCharSet(final NpHttpEntity entity) {
        if (entity != null) {
            final String contentType = entity.getContentType();
            if (contentType != null) {
                // Captures the text after charset= up to whitespace, a semicolon or a quote,
                // skipping an opening quote; "text/html; charset=\"UTF-8\"" yields UTF-8, and a
                // bare "charset=" yields an empty string.
                final Pattern ptn = Pattern.compile("charset\\s*=\\s*\"?([^\\s;\"]*)", Pattern.CASE_INSENSITIVE);
                final Matcher m = ptn.matcher(contentType);
                if (m.find() && m.groupCount() > 0) {
                    return m.group(1);
                }
            }
        }
        return null;
    }

    public static byte[] toByteArray(final NpHttpEntity entity) throws IOException {
        if (entity == null) {
            throw new IOException();
        }
        // A byte array cannot hold more than Integer.MAX_VALUE bytes; a negative or unknown
        // declared length passes this check.
        if (entity.getContentLength() > Integer.MAX_VALUE) {
            throw new IOException("HTTP entity too large to be buffered in memory");
        }
        InputStream is = entity.getContent();
        if (is == null) {
            throw new IOException();
        }
        return toByteArrayFromInputStream(is);
    }

    public static byte[] toByteArrayFromInputStream(final InputStream instream) throws IOException {
        try {
            final ByteArrayOutputStream outstream = new ByteArrayOutputStream();
            IOUtils.copyLarge(instream, outstream);
            return outstream.toByteArray();
        } finally {
            IOUtils.closeQuietly(instream);
        }
    }

    public static String toStringFromEntity(final NpHttpEntity entity) throws IOException {
        return toStringFromStream(entity.getContent(), getContentCharSet(entity));
    }

    public static String toStringFromStream(final InputStream stream, final String contentCharset) throws IOException {
        BufferedReader reader = null;
        try {
            String charset = contentCharset;
            if (TextUtils.isEmpty(charset)) {
                charset = "ISO-8859-1"; // default
            }
            reader = new BufferedReader(new InputStreamReader(stream, charset));
            final StringBuilder sb = new StringBuilder();
            String line = null;
            // readLine drops each line terminator and a newline is appended instead, so CRLF
            // becomes LF and non-empty text always ends with a newline.
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            return sb.toString();
        } finally {
            IOUtils.closeQuietly(reader);
        }
    }

}
