/*
 * Status line and body of a finished HTTP exchange, plus the headers inherited from NpHttpMessage.
 * The constructor is package-private, so code outside this package does not create responses;
 * dumpInternal traces status, reason phrase, headers and the body decoded with the charset from
 * its content type.
 */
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
        final String childIndent = indent + "  ";
        NpLog.trace("NpHttp", "%sStatus=%d", childIndent, this.statusCode);
        NpLog.trace("NpHttp", "%sReasonPhrase=%s", childIndent, this.reasonPhrase);
        super.dumpInternal(childIndent);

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

    /**
     * With a null entity this call throws NullPointerException, so check getEntity first when the
     * body may be absent.
     */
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
