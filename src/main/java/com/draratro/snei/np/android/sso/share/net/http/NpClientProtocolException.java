/*
 * Checked IOException subtype declared by NpHttpResponseHandler.handleResponse, so a handler can
 * report an unsuitable request or response; each constructor passes message and cause straight to
 * IOException.
 */
package com.draratro.snei.np.android.sso.share.net.http;

import java.io.IOException;

public class NpClientProtocolException extends IOException {

    private static final long serialVersionUID = -2583601684084065429L;

    public NpClientProtocolException() {
        super();
    }

    public NpClientProtocolException(String detailMessage) {
        super(detailMessage);
    }

    public NpClientProtocolException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public NpClientProtocolException(Throwable throwable) {
        super(throwable);
    }

}
