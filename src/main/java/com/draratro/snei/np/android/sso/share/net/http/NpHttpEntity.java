/*
 * Abstract body of an HTTP message: subclasses supply the content stream, its length and how to
 * write it out, while the content type is stored here and starts as null.
 */
package com.draratro.snei.np.android.sso.share.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class NpHttpEntity {

    private String contentType = null;

    public abstract InputStream getContent();

    public abstract long getContentLength();

    public String getContentType() {
        return contentType;
    }

    public void setContentType(final String contentType) {
        this.contentType = contentType;
    }

    public abstract void writeTo(OutputStream os) throws IOException;

}
