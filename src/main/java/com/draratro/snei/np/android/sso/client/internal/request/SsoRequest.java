/*
 * Base for a single request run by RequestExecutor. start calls validateRequest, run marks the
 * request started and calls performRequest, and complete or fail then pass the outcome to
 * onSuccess or onError. Both outcome paths first allow main-thread waits on the FutureResult. The
 * helpers turn an AccountManager-style result bundle into exceptions, which FutureResult later
 * maps for callers.
 */
package com.draratro.snei.np.android.sso.client.internal.request;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.client.internal.ApiException;
import com.draratro.snei.np.android.sso.client.internal.delegate.client.ClientDelegate;
import com.draratro.snei.np.android.sso.client.internal.util.ErrorBundles;
import com.draratro.snei.np.android.sso.share.data.AccountConstants;
import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;
import com.draratro.snei.np.android.sso.share.oauth.exception.NpamException;

import java.io.IOException;

public abstract class SsoRequest<V> {

    /**
     * Set by RequestExecutor.submit; complete and fail dereference it, so it must be set before
     * either runs.
     */
    private FutureResult<V> future = null;

    /**
     * True once validation has passed and performRequest has begun.
     */
    private boolean started = false;

    /**
     * Runs on the executor thread after validateRequest, and may block.
     */
    protected abstract V performRequest(ClientDelegate context) throws OperationCanceledException,
            IOException, AuthenticatorException, NpamException;

    protected abstract void validateRequest(ClientDelegate context) throws IllegalStateException,
            NpamException;

    /**
     * A null return makes the executor rethrow the error; a value turns the failure into a result.
     */
    protected abstract V onError(ClientDelegate delegate, Exception error) throws Exception;

    protected abstract V onSuccess(ClientDelegate delegate, V result);

    public V complete(ClientDelegate delegate, V result) {
        future.allowMainThread();
        return onSuccess(delegate, result);
    }

    protected FutureResult<V> getFuture() {
        return future;
    }

    public V fail(ClientDelegate delegate, Exception error) throws Exception {
        future.allowMainThread();
        return onError(delegate, error);
    }

    protected void setFuture(FutureResult<V> future) {
        this.future = future;
    }

    public boolean isStarted() {
        return started;
    }

    public final V run(ClientDelegate context) throws Exception {
        this.started = true;
        return performRequest(context);
    }

    protected void start(ClientDelegate delegate) throws IllegalStateException, NpamException {
        this.validateRequest(delegate);
    }

    /**
     * When the error carries an intent but there is no activity to launch it, and no reason code
     * is set, it adds GENERAL_ACTIVITY_NOT_SPECIFIED; an existing reason code is kept.
     */
    protected Bundle buildErrorBundle(ApiException e, Activity activity) {
        Bundle bundle = ErrorBundles.fromErrorInfo(e.getErrorInfo());
        if (activity == null && bundle.containsKey(AccountManager.KEY_INTENT)) {
            if (!bundle.containsKey(AccountConstants.KEY_REASON_CODE)) {
                bundle.putInt(AccountConstants.KEY_REASON_CODE,
                        CommonReasonCode.GENERAL_ACTIVITY_NOT_SPECIFIED);
            }
        }
        return bundle;
    }

    /**
     * Always throws. Through FutureResult, bad arguments reach callers as
     * OperationCanceledException and unsupported operations as AuthenticatorException; unknown
     * codes become AuthenticatorException.
     */
    protected void throwForErrorCode(int code, String message) throws IOException,
    AuthenticatorException, OperationCanceledException {
        if (code == AccountManager.ERROR_CODE_NETWORK_ERROR) {
            throw new IOException(message);
        } else if (code == AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION) {
            throw new UnsupportedOperationException(message);
        } else if (code == AccountManager.ERROR_CODE_INVALID_RESPONSE) {
            throw new AuthenticatorException(message);
        } else if (code == AccountManager.ERROR_CODE_BAD_ARGUMENTS) {
            throw new IllegalArgumentException(message);
        } else {
            throw new AuthenticatorException(message);
        }
    }

    protected void checkResult(Bundle result) throws ApiException, OperationCanceledException,
            IOException, AuthenticatorException {
        if (result != null) {
            // A missing KEY_BOOLEAN_RESULT reads as false, so such a bundle counts as an error.
            boolean hasError = !result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
            if (!hasError) {
                // Nothing to do
            } else {
                // For example, error code 3 goes to throwForErrorCode, while a missing code (-1)
                // or zero throws ApiException carrying the whole bundle.
                int code = result.getInt(AccountManager.KEY_ERROR_CODE, -1);
                if (code > 0) {
                    throwForErrorCode(code, result.getString(AccountManager.KEY_ERROR_MESSAGE));
                } else {
                    throw new ApiException(result);
                }
            }
        } else {
            // A null bundle is treated as a cancelled operation.
            throw new OperationCanceledException("No bundle");
        }
    }
}
