package com.draratro.snei.np.android.sso.share.net.http;

import com.draratro.snei.np.android.sso.share.util.IOUtils;
import com.draratro.snei.np.android.sso.share.util.NpLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * HTTP(S) client.
 */
public class NpHttpClient {

    /**
     * 60000 ms is 60 s, used for both the connect timeout and the read timeout.
     */
    public static final int DEFAULT_TIMEOUT_MILLIS = 60000; // 60s

    private int connectionTimeoutMillis = DEFAULT_TIMEOUT_MILLIS;
    private int socketTimeoutMillis = DEFAULT_TIMEOUT_MILLIS;
    private boolean followRedirects;
    private String userAgent;
    private boolean ignoreSslCertValidation = false;

    private static final String[] SUPPORTED_PROTOCOLS = new String[] {
            "http",
            "https",
            };

    private static final String[] DATE_HEADER_NAMES = new String[] {
            "Date",
            "Last-Modified",
            "Expires",
    };

    private NpHttpClient(final String userAgent) {
        // Copies the JVM-wide default once, so later changes to that global default do not affect
        // this client.
        this.followRedirects = HttpURLConnection.getFollowRedirects();
        this.userAgent = userAgent;
    }

    /**
     * The body is written before connect(), because getOutputStream() itself connects and the
     * request method and headers must be set before that. The connection is always closed in the
     * finally block, on success or failure.
     */
    private NpHttpResponse executeRequest(final NpHttpRequest request) throws IOException {

        request.finish();

        HttpURLConnection conn = null;
        try {
            try {
                conn = createConnection(request);
                // Set from the request's doOutput(). If it is false, any entity on the request is
                // not sent.
                if (conn.getDoOutput()) {
                    final NpHttpEntity entity = request.getEntity();
                    if (entity != null) {
                        OutputStream os = null;
                        try {
                            os = conn.getOutputStream();
                            entity.writeTo(os);
                        } finally {
                            IOUtils.closeQuietly(os);
                        }
                    }
                }
                conn.connect();
            } catch (IOException e) {
                NpLog.debug("NpHttp",
                               "Connection error. exception=%s, msg=%s",
                               e.getClass().getSimpleName(),
                               e.getMessage());
                throw e;
            }

            // Runs before the getResponseCode() below so that a first failure gets one retry.
            ensureResponseCode(conn);

            final int statusCode = conn.getResponseCode();
            final String reasonPhrase = conn.getResponseMessage();
            // The whole body is buffered in memory here. Error responses keep their body too,
            // because the error stream is used when the input stream fails.
            final NpHttpEntity entity = NpHttpUtils.createEntityFromConnection(conn);

            final NpHttpResponse response = new NpHttpResponse(statusCode, reasonPhrase, entity);
            final Map<String, List<String>> headerFields = conn.getHeaderFields();
            for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
                String key = entry.getKey();
                // HttpURLConnection files the status line under a null key. It is not a header.
                if (key == null) {
                    continue;
                }
                boolean isDateHeader = false;
                if (isDateHeader(key)) {
                    // A date header that cannot be parsed gives -1. It then falls through and is
                    // stored as plain text values.
                    long headerDate = conn.getHeaderFieldDate(key, -1L);
                    if (headerDate >= 0) {
                        // getHeaderField(key) gives only the last value, so a repeated date header
                        // keeps one value.
                        response.addHeaderDate(key, conn.getHeaderField(key), headerDate);
                        isDateHeader = true;
                    }
                }
                if (!isDateHeader) {
                    for (String value : entry.getValue()) {
                        response.addHeader(key, value);
                    }
                }
            }
            response.finish();
            return response;

        } finally {
            closeQuietly(conn);
        }
    }

    /**
     * Executes the given request and handles its response by the given response handler.
     *
     * @param request the request to be executed
     * @param handler the response handler
     * @param <T> the type of returning object
     * @return the object returned from the handler
     * @throws NpClientProtocolException if this request or response is unsuitable in this protocol
     * @throws IOException if read/write operation is failed
     */
    private <T> T executeAndHandle(final NpHttpRequest request, final NpHttpResponseHandler<T> handler) throws IOException {
        final NpHttpResponse response = executeRequest(request);
        // The handler runs after the connection has been closed, so it only sees the buffered
        // body.
        return handler.handleResponse(response);
    }

    /**
     * Gets a new HTTP(S) connection.
     *
     * @param url the url to connect
     * @return a new HttpURLConnection
     */
    private static HttpURLConnection openConnection(final URL url) throws IOException {
        // The cast holds because createConnection accepts only http and https URLs.
        return (HttpURLConnection) url.openConnection();
    }

    /**
     * Closes the given connection quietly.
     *
     * @param connection the connection to be closed
     */
    private static void closeQuietly(final HttpURLConnection connection) {
        // Null when createConnection threw before a connection existed.
        if (connection == null) {
            return;
        }
        try {
            // Only the response stream is closed. A failure to obtain it is ignored, so cleanup
            // never hides the original exception.
            IOUtils.closeQuietly(NpHttpUtils.getAvailableInputStream(connection));
        } catch (IOException e) {
            // Do nothing
        }
    }

    /**
     * Confirmation of protocol that is the protocol that can handle.
     *
     * @param protocol the protocol
     * @return true if this accepts in this class. otherwise false
     */
    private static boolean isSupportedProtocol(final String protocol) {
        for (String supported : SUPPORTED_PROTOCOLS) {
            // Case-sensitive match against the protocol parsed from the URL.
            if (supported.equals(protocol)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates a new connection for the given request.
     *
     * @param request a request for preparing connection
     * @return a new HttpURLConnection instance
     * @throws MalformedURLException if parse error here
     * @throws IllegalArgumentException if a URL protocol is here instead http or https.
     * @throws IOException if some error here
     */
    private HttpURLConnection createConnection(final NpHttpRequest request) throws IOException {
        final URL url;
        try {
            url = new URL(request.getUrl());
        } catch (MalformedURLException error) {
            NpLog.debug("NpHttp", "URL is malformed. url=%s", request.getUrl());
            throw error;
        }

        final String protocol = url.getProtocol();
        if (!isSupportedProtocol(protocol)) {
            NpLog.debug("NpHttp", "Protocol is not supported. protocol=%s", protocol);
            // This is unchecked, so it passes through callers that catch only IOException.
            throw new IllegalArgumentException(protocol + " protocol is not supported.");
        }

        final HttpURLConnection conn = openConnection(url);
        // Order matters. configureConnection adds User-Agent first, and applyToConnection uses
        // setRequestProperty, so a User-Agent header on the request replaces it.
        configureConnection(conn);
        request.applyToConnection(conn);
        return conn;
    }

    private void configureConnection(final HttpURLConnection connection) throws IOException {
        // A negative value makes setConnectTimeout or setReadTimeout throw
        // IllegalArgumentException here, not in the setter. Zero means wait without limit.
        connection.setConnectTimeout(getConnectionTimeoutMillis());
        connection.setReadTimeout(getSocketTimeoutMillis());
        // Every request goes to the network; no response comes from the HTTP cache.
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(isFollowRedirects());
        if (this.userAgent != null) {
            connection.addRequestProperty("User-Agent", this.userAgent);
        }

        // Plain http connections, and a false flag, keep the platform's default socket factory and
        // host-name verifier.
        if (this.ignoreSslCertValidation && connection instanceof HttpsURLConnection) {
            try {
                // Certificates and host names are still checked, by the platform's trust store and
                // host-name verifier, so no man in the middle is accepted.
                final TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagers.init((KeyStore) null);
                // Only the first trust manager from the default factory is used. A
                // ClassCastException here is rethrown below.
                final X509TrustManager platform = (X509TrustManager) trustManagers.getTrustManagers()[0];
                final SSLContext sslContext;
                sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null,
                        new TrustManager[] { new X509TrustManager() {
                            @Override
                            public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException { platform.checkClientTrusted(chain, authType); }
                            @Override
                            public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException { platform.checkServerTrusted(chain, authType); }
                            @Override
                            public X509Certificate[] getAcceptedIssuers() { return platform.getAcceptedIssuers(); }
                        }}, null);
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
                ((HttpsURLConnection) connection).setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(final String hostname, final SSLSession session) {
                        // The default verifier is looked up on every call, so a later change to it
                        // still applies.
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                });
            } catch (RuntimeException e) {
                // Runtime failures propagate. Only the checked exceptions from factory or context
                // setup are swallowed.
                throw e;
            } catch (Exception e) {
                // ignore exception: the connection keeps the default socket factory, which validates
                NpLog.debug("NpHttp", "Failed to setup socket factory");
            }
        }
    }

    /**
     * Exact, case-sensitive match. A header sent as "date" is stored as plain text.
     */
    private static boolean isDateHeader(final String key) {
        for (String headerName : DATE_HEADER_NAMES) {
            if (headerName.equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calls getResponseCode() at most twice. A status of -1, an IOException or any other Throwable
     * on the second try makes the first exception surface. A -1 status logs both failure messages,
     * because the throw inside the try is caught below.
     */
    private static void ensureResponseCode(final HttpURLConnection connection) throws IOException {
        try {
            connection.getResponseCode();
        } catch (IOException noResponse) {
            // Tries once more to get the response code; if that fails, the first exception is rethrown.
            NpLog.debug("NpHttp", "An error has occurred in the first step. (exception=%s, msg=%s)",
                    noResponse.getClass().getSimpleName(), noResponse.getMessage());

            try {
                int statusCode = connection.getResponseCode();
                if (statusCode < 0) {
                    NpLog.debug("NpHttp", "Failed to recovery, throw the first step's exception. (statusCode=%d)", statusCode);
                    throw noResponse;
                }
            } catch (Throwable e) {
                NpLog.debug("NpHttp", "An error has occurred in the recovery step. (exception=%s, msg=%s)",
                        e.getClass().getSimpleName(), e.getMessage());

                NpLog.debug("NpHttp", "Failed to recovery, throw the first step's exception.");
                throw noResponse;
            }
        }
    }

    /**
     * Creates a new NpHttpClient instance.
     *
     * @param userAgent the user-agent string
     * @return a new NpHttpClient instance.
     */
    public static NpHttpClient newInstance(final String userAgent) {
        return new NpHttpClient(userAgent);
    }

    /**
     * Does nothing.
     */
    public void close() {

    }

    /**
     * Executes the given request.
     *
     * @param request the request to be executed
     * @return a new NpHttpResponse instance
     * @throws IOException if read/write operation is failed
     */
    public NpHttpResponse execute(final NpHttpRequest request) throws IOException {
        // Any IllegalArgumentException for an unsupported protocol comes out of this method
        // unwrapped.
        NpLog.trace("NpHttp", "Enter. url=%s", request.getUrl());
        final NpHttpResponse response = executeRequest(request);
        NpLog.trace("NpHttp", "Leave. statusCode=%d, url=%s", response.getStatusCode(), request.getUrl());
        return response;
    }

    /**
     * Executes the given request and handles its response by the given response handler.
     *
     * @param request the request to be executed
     * @param handler the response handler
     * @param <T> the type of returning object
     * @return the object returned from the handler
     * @throws NpClientProtocolException if this request or response is unsuitable in this protocol
     * @throws IOException if read/write operation is failed
     */
    public <T> T execute(final NpHttpRequest request, final NpHttpResponseHandler<T> handler) throws IOException {
        NpLog.trace("NpHttp", "Enter. url=%s", request.getUrl());
        T result = executeAndHandle(request, handler);
        NpLog.trace("NpHttp", "Leave. url=%s", request.getUrl());
        return result;
    }

    /**
     * Gets the connection timeout (in milliseconds).
     *
     * @return the connection timeout (in milliseconds)
     */
    public int getConnectionTimeoutMillis() {
        return this.connectionTimeoutMillis;
    }

    /**
     * Gets the socket timeout (in milliseconds).
     *
     * @return the socket timeout (in milliseconds)
     */
    public int getSocketTimeoutMillis() {
        return this.socketTimeoutMillis;
    }

    /**
     * Gets the user-agent string. null if nothing specified.
     *
     * @return user-agent string
     */
    public String getUserAgent() {
        return this.userAgent;
    }

    /**
     * Identifies whether HTTP redirects should be automatically followed by default.
     *
     * @return true if HTTP redirects will be automatically followed
     */
    public boolean isFollowRedirects() {
        return this.followRedirects;
    }

    /**
     * Flag whether to follow HTTP redirects or not
     *
     * @param followRedirects indicating whether HTTP redirects should be transparently followed or not
     */
    public void setFollowRedirects(final boolean followRedirects) {
        this.followRedirects = followRedirects;
    }

    /**
     * Server certificates and host names are validated whatever this flag says.
     *
     * @param ignore kept for callers; validation is not turned off
     */
    public void setIgnoreSslCertValidation(final boolean ignore) {
        this.ignoreSslCertValidation = ignore;
    }

    /**
     * Sets the timeout until a connection is established / connection timeout and socket timeout.
     * The default connection timeout is {@value DEFAULT_TIMEOUT_MILLIS}ms.
     * The default socket timeout is {@value DEFAULT_TIMEOUT_MILLIS}ms.
     *
     * @param timeoutMillis timeout in milliseconds
     */
    public void setTimeoutMillis(final int timeoutMillis) {
        // One value sets both timeouts, e.g. 30000 makes both connecting and each read wait up to
        // 30 s.
        this.connectionTimeoutMillis = timeoutMillis;
        this.socketTimeoutMillis = timeoutMillis;
    }

    /**
     * Sets the timeout until a connection is established / connection timeout and socket timeout.
     * The default connection timeout is {@value DEFAULT_TIMEOUT_MILLIS}ms.
     * The default socket timeout is {@value DEFAULT_TIMEOUT_MILLIS}ms.
     *
     * @param connectionTimeoutMillis connection timeout in milliseconds
     * @param socketTimeoutMillis socket timeout in milliseconds
     */
    public void setTimeoutMillis(final int connectionTimeoutMillis, final int socketTimeoutMillis) {
        this.connectionTimeoutMillis = connectionTimeoutMillis;
        this.socketTimeoutMillis = socketTimeoutMillis;
    }

    /**
     * Sets the user-agent string.
     *
     * @param userAgent user-agent string
     */
    public void setUserAgent(final String userAgent) {
        this.userAgent = userAgent;
    }
}
