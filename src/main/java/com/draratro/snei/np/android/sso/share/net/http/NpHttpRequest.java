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

        if (entity != null) {
            connection.setRequestProperty("Content-Type", entity.getContentType());
        }

        for (NpHttpHeader header : getAllHeaders()) {
            connection.setRequestProperty(header.getName(), header.getValue());
        }
    }

    protected abstract boolean doInput();

    protected abstract boolean doOutput();

    @Override
    protected void dumpInternal(final String indent) {
        NpLog.trace("NpHttp", "%sRequest {", indent);
        final String i = indent + "  ";
        NpLog.trace("NpHttp", "%sMethod=%s", i, getMethod());
        NpLog.trace("NpHttp", "%sURL=%s", i, this.url);
        super.dumpInternal(i);

        final NpHttpEntity entity = this.entity;
        if (entity != null) {
            NpLog.trace("NpHttp", "%sEntity {", i);
            final String i2 = i + "  ";
            NpLog.trace("NpHttp", "%sContentType=%s", i2, entity.getContentType());
            String content = null;
            try {
                content = NpHttpUtils.toStringFromEntity(entity);
            } catch (IOException e) {
                content = String.format("(exception=%s, %s)", e.getClass().getSimpleName(), e.getMessage());
            }
            NpLog.trace("NpHttp", "%scontent=%s", i2, content);
            NpLog.trace("NpHttp", "%s}", i);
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
