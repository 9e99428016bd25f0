/*
 * Abstract HTTP request holding a fixed URL and an optional body entity on top of the inherited
 * header list. Subclasses choose the method and whether the connection reads and writes;
 * applyToConnection copies all of this onto an HttpURLConnection before anything is sent, and
 * dumpInternal traces the request with its body decoded as text.
 */
package com.draratro.snei.np.android.sso.share.net.http;

import com.draratro.snei.np.android.sso.share.util.NpLog;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * A HTTP request.
 */
public abstract class NpHttpRequest extends NpHttpMessage {

    private final String url;

    private NpHttpEntity entity;

    protected NpHttpRequest(final String url) {
        this.url = url;
    }

    void applyToConnection(final HttpURLConnection connection) throws IOException {
        connection.setRequestMethod(getMethod());
        connection.setDoInput(doInput());
        connection.setDoOutput(doOutput());

        // The entity's content type is set first, so a Content-Type header added to the request
        // itself replaces it in the loop below.
        if (entity != null) {
            connection.setRequestProperty("Content-Type", entity.getContentType());
        }

        // setRequestProperty replaces any earlier value for the same name, so when a header name
        // repeats only the last added value is sent.
        for (NpHttpHeader header : getAllHeaders()) {
            connection.setRequestProperty(header.getName(), header.getValue());
        }
    }

    protected abstract boolean doInput();

    protected abstract boolean doOutput();

    @Override
    protected void dumpInternal(final String indent) {
        NpLog.trace("NpHttp", "%sRequest {", indent);
        final String childIndent = indent + "  ";
        NpLog.trace("NpHttp", "%sMethod=%s", childIndent, getMethod());
        NpLog.trace("NpHttp", "%sURL=%s", childIndent, this.url);
        super.dumpInternal(childIndent);

        // Reading the body for the trace calls getContent again; a read failure is written into
        // the trace in place of the content rather than thrown.
        final NpHttpEntity entity = this.entity;
        if (entity != null) {
            NpLog.trace("NpHttp", "%sEntity {", childIndent);
            final String entityIndent = childIndent + "  ";
            NpLog.trace("NpHttp", "%sContentType=%s", entityIndent, entity.getContentType());
            String content = null;
            try {
                content = NpHttpUtils.toStringFromEntity(entity);
            } catch (IOException e) {
                content = String.format("(exception=%s, %s)", e.getClass().getSimpleName(), e.getMessage());
            }
            NpLog.trace("NpHttp", "%scontent=%s", entityIndent, content);
            NpLog.trace("NpHttp", "%s}", childIndent);
        }
        NpLog.trace("NpHttp", "%s}", indent);
    }

    public NpHttpEntity getEntity() {
        return this.entity;
    }

    protected abstract String getMethod();

    public String getUrl() {
        return this.url;
    }

    public void setEntity(final NpHttpEntity entity) {
        this.entity = entity;
    }

}
