package com.draratro.snei.np.android.sso.share.net.http.entity;

import com.draratro.snei.np.android.sso.share.net.http.NpHttpEntity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An entity held in memory; each getContent() returns a new stream over the same bytes.
 */
public class NpRawEntity extends NpHttpEntity {

    private final byte[] content;

    /**
     * The array is kept as it is, not copied. Later changes to the caller's array show up in every
     * stream and write.
     */
    public NpRawEntity(final byte[] content) {
        this.content = content;
    }

    @Override
    public InputStream getContent() {
        return new ByteArrayInputStream(content);
    }

    @Override
    public long getContentLength() {
        // A null array fails here and in getContent and writeTo.
        return content.length;
    }

    @Override
    public void writeTo(final OutputStream os) throws IOException {
        os.write(content);
    }
}
