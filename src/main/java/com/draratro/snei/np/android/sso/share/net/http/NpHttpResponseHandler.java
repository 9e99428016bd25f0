/*
 * Callback that turns an NpHttpResponse into a result of type T.
 */
package com.draratro.snei.np.android.sso.share.net.http;

import java.io.IOException;

public interface NpHttpResponseHandler<T> {
    T handleResponse(final NpHttpResponse response) throws NpClientProtocolException, IOException;
}
