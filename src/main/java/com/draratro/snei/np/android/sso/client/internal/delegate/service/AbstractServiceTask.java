/*
 * Ties a callback-based request to a service session. Each task builds its own session handle from
 * the context and intent, and turns the account manager's canceled error code into an
 * OperationCanceledException. It closes the handle's service session after both completion and
 * failure.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.service;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.draratro.snei.np.android.sso.client.internal.request.CallbackRequest;
import com.draratro.snei.np.android.sso.client.internal.delegate.client.ClientDelegate;
import com.draratro.snei.np.android.sso.share.util.NpLog;

import java.io.IOException;

/**
 * @param <V> the result type passed to the callback
 */
public abstract class AbstractServiceTask<V> extends CallbackRequest<V> {
    private static final String LOG_TAG = AbstractServiceTask.class.getSimpleName();

    /**
     * Created once in the constructor and closed by complete or fail, so every task owns exactly
     * one session.
     */
    private final ServiceSessionHandle session;

    public AbstractServiceTask(final Context context, final Intent intent,
            final AccountManagerCallback<V> callback, final Handler handler) {
        super(callback, handler);
        session = new ServiceSessionHandle(context, intent);
    }

    public ServiceSessionHandle getSession() throws SecurityException {
        return session;
    }


    @Override
    protected void throwForErrorCode(final int code, final String message) throws IOException,
            AuthenticatorException, OperationCanceledException {
        switch (code) {
        // Only the canceled code is handled here; every other code, with its message, goes to the
        // parent class's mapping.
        case AccountManager.ERROR_CODE_CANCELED:
            throw new OperationCanceledException();

        default:
            super.throwForErrorCode(code, message);
        }
    }

    @Override
    public V complete(ClientDelegate delegate, V result) {
        NpLog.d(LOG_TAG, "postExecute");
        try {
            // The finally block closes the session whether the parent's completion returns or
            // throws, and it runs before the result reaches the caller.
            return super.complete(delegate, result);
        } finally {
            session.getServiceSession().close();
        }
    }

    @Override
    public V fail(final ClientDelegate delegate, final Exception e) throws Exception {
        NpLog.d(LOG_TAG, "postExecute", e);
        // Same as complete: the session is closed even if rethrowing the error.
        try {
            return super.fail(delegate, e);
        } finally {
            session.getServiceSession().close();
        }
    }
}
