package com.draratro.snei.np.android.sso.client.internal.cache;

import android.content.Context;

final class CodecFactory {

    private CodecFactory() {
    }

    /**
     * @return the codec of the given version, or null for an unknown one (-1: none stored)
     */
    static Codec create(Context context, int version) {
        // Only version 1 is known; any other version, including -1, yields null.
        if (version == 1) {
            return new AesCodec(context);
        }
        return null;
    }
}
