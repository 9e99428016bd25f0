/*
 * Wraps an executor Future as an AccountManagerFuture, translating its failures into the checked
 * exceptions AccountManager callers expect. Waiting on the main thread is refused until
 * allowMainThread() is called, which SsoRequest does in complete and fail. Every wait ends by
 * cancelling the underlying future, so a timed-out or interrupted wait also stops the task.
 */
package com.draratro.snei.np.android.sso.client.internal.request;

import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Specialized implementation to translate different exceptions.
 *
 * @param <V> the result type
 */
public class FutureResult<V> implements AccountManagerFuture<V> {

    private final Future<V> future;

    /**
     * Set through allowMainThread; never reset to false.
     */
    private boolean mainThreadAllowed = false;

    public FutureResult(Future<V> future) {
        this.future = future;
    }

    private V await(Long timeOut, TimeUnit timeUnit)
            throws OperationCanceledException, IOException, AuthenticatorException {
        try {
            // This exception is caught by the empty handler below, so a main-thread call ends as
            // OperationCanceledException.
            if (!mainThreadAllowed && Looper.getMainLooper().equals(Looper.myLooper())) {
                throw new IllegalStateException("calling this from your main thread can lead to"
                        + " blocking");
            }
            // A null timeout waits with no limit.
            if (timeOut != null) {
                return future.get(timeOut, timeUnit);
            } else {
                return future.get();
            }
        } catch (CancellationException e) {
            throw new OperationCanceledException();
        } catch (InterruptedException e) {
        } catch (TimeoutException e) {
        } catch (IllegalStateException e) {
        } catch (ExecutionException e) {
            // Rethrows IOException, AuthenticatorException and OperationCanceledException as they
            // are; UnsupportedOperationException becomes AuthenticatorException;
            // IllegalArgumentException and IllegalStateException become
            // OperationCanceledException; other checked causes are wrapped in
            // IllegalStateException.
            final Throwable cause = e.getCause();
            if (cause instanceof CancellationException) {
                throw new OperationCanceledException();
            } else if (cause instanceof IOException) {
                throw (IOException) cause;
            } else if (cause instanceof UnsupportedOperationException) {
                throw new AuthenticatorException(cause);
            } else if (cause instanceof AuthenticatorException) {
                throw (AuthenticatorException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            } else if (cause instanceof OperationCanceledException) {
                throw (OperationCanceledException) cause;
            } else if (cause instanceof IllegalArgumentException) {
                throw new OperationCanceledException(cause);
            } else if (cause instanceof IllegalStateException) {
                throw new OperationCanceledException(cause);
            } else if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else {
                throw new IllegalStateException(cause);
            }
        } finally {
            // Runs after every attempt, including success, where cancelling a finished future has
            // no effect.
            cancel(true);
        }
        throw new OperationCanceledException();
    }

    public void allowMainThread() {
        mainThreadAllowed  = true;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return future.cancel(mayInterruptIfRunning);
    }

    @Override
    public V getResult() throws OperationCanceledException, IOException, AuthenticatorException {
        return await(null, null);
    }

    @Override
    public V getResult(long timeout, TimeUnit unit) throws OperationCanceledException,
           IOException, AuthenticatorException {
        return await(timeout, unit);
    }

    @Override
    public boolean isCancelled() {
        return future.isCancelled();
    }

    @Override
    public boolean isDone() {
        return future.isDone();
    }

}
