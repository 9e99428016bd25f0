/*
 * Request base that reports completion to an optional AccountManagerCallback, posting it to the
 * given Handler with this request's future once the request succeeds or fails.
 */
package com.draratro.snei.np.android.sso.client.internal.request;

import android.accounts.AccountManagerCallback;
import android.os.Handler;

import com.draratro.snei.np.android.sso.client.internal.delegate.client.ClientDelegate;

public abstract class CallbackRequest<V> extends SsoRequest<V> {

    private final AccountManagerCallback<V> callback;

    private final Handler handler;

    public CallbackRequest(AccountManagerCallback<V> callback, Handler handler) {
        super();
        this.callback = callback;
        this.handler = handler;
    }

    @Override
    public V complete(ClientDelegate context, V result) {
        try {
            // The callback runs from finally, so it fires even when onSuccess throws.
            return super.complete(context, result);
        } finally {
            notifyCallback();
        }
    }

    /**
     * A null callback means no post; a non-null callback needs a non-null handler.
     */
    public void notifyCallback() {
        if (callback != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    callback.run(getFuture());
                }
            });
        }
    }

    @Override
    public V fail(ClientDelegate context, Exception error) throws Exception {
        try {
            // The finally block posts the callback even when onError throws or rethrows.
            return super.fail(context, error);
        } finally {
            notifyCallback();
        }
    }

}
