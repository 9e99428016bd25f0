package com.draratro.snei.np.android.sso.share.net.http;

import com.draratro.snei.np.android.sso.share.util.NpLog;

import java.io.IOException;
import java.io.InputStream;

public class NpHttpResponse extends NpHttpMessage {

    private final int statusCode;

    private final String reasonPhrase;

    private final NpHttpEntity entity;

    /* package */ NpHttpResponse(final int statusCode, final String reasonPhrase, final NpHttpEntity entity) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
        this.entity = entity;
    }

    @Override
    protected void dumpInternal(final String indent) {
        NpLog.trace("NpHttp", "%sResponse {", indent);
        final String i = indent + "  ";
        NpLog.trace("NpHttp", "%sStatus=%d", i, this.statusCode);
        NpLog.trace("NpHttp", "%sReasonPhrase=%s", i, this.reasonPhrase);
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

    public InputStream getInputStream() throws IOException {
        return this.entity.getContent();
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public String getStatusReasonPhrase() {
        return this.reasonPhrase;
    }

}
