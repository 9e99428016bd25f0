package com.draratro.snei.np.android.sso.share.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IOUtils {

    private IOUtils() {
    }

    /**
     * Closes the given stream, ignoring null and any IOException.
     */
    public static void closeQuietly(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Copies the whole input to the output.
     *
     * @return the number of bytes copied
     */
    public static long copyLarge(final InputStream input, final OutputStream output) throws IOException {
        // count is a long, so copies over 2 GB do not overflow.
        final byte[] buffer = new byte[4096];
        long count = 0;
        int n;
        // read blocks until it has at least one byte or the end; -1 is the only stop.
        while ((n = input.read(buffer)) != -1) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }
}
