/*
 * Runs SsoRequests one at a time on a private single-thread executor and tracks the unfinished
 * ones so they can be cancelled together. submit wraps a request in a task, hands it to the
 * executor and gives the request a FutureResult. Each task validates, runs, removes itself from
 * the pending map and then calls complete or fail. All access to the pending map is synchronized
 * on the map itself.
 */
package com.draratro.snei.np.android.sso.client.internal.request;

import android.annotation.SuppressLint;

import com.draratro.snei.np.android.sso.client.internal.delegate.client.ClientDelegate;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class RequestExecutor {

    @SuppressLint("UseSparseArrays")
    private final HashMap<Integer, CallableTask<?>> pending = new HashMap<Integer, CallableTask<?>>();

    private final ExecutorService executor;

    private final ClientDelegate context;

    public RequestExecutor(ClientDelegate context) {
        // One worker thread, so requests run strictly in submission order.
        this.executor = Executors.newSingleThreadExecutor();
        this.context = context;
    }

    public <V> FutureResult<V> submit(SsoRequest<V> request) {
        // Holding the lock until setFuture returns matters: the task takes the same lock before
        // calling complete or fail, which dereference the future.
        synchronized (pending) {
            CallableTask<V> task = new CallableTask<V>(request);
            Future<V> future = executor.submit(task);
            request.setFuture(new FutureResult<V>(future));
            // CallableTask does not override hashCode, so the key is its identity hash.
            pending.put(task.hashCode(), task);
        }
        return request.getFuture();
    }

    public void cancelAll(boolean mayInterrupt) {
        synchronized (pending) {
            Iterator<Map.Entry<Integer, CallableTask<?>>> iterator = pending.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, CallableTask<?>> entry = iterator.next();
                CallableTask<?> task = entry.getValue();
                FutureResult<?> future = task.getRequest().getFuture();
                if (future != null) {
                    future.cancel(mayInterrupt);
                }
            }
            // Cancelled tasks that are still running later remove their missing key, which is
            // harmless.
            pending.clear();
        }
    }

    private final class CallableTask<V> implements Callable<V> {

        private final SsoRequest<V> request;

        public CallableTask(SsoRequest<V> request) {
            this.request = request;
        }

        public SsoRequest<V> getRequest() {
            return request;
        }

        @Override
        public V call() throws Exception {
            V result = null;
            Throwable error = null;
            try {
                request.start(context);
                result = request.run(context);
            } catch (Throwable e) {
                error = e;
            } finally {
                synchronized (pending) {
                    pending.remove(this.hashCode());
                }
            }
            if (error != null) {
                // A non-Exception Throwable skips onError and fails the future directly.
                if (!(error instanceof Exception)) {
                    throw new ExecutionException(error);
                }
                result = request.fail(context, (Exception) error);
                // A null from fail rethrows the original exception to the future; a non-null value
                // becomes the result.
                if (result == null) {
                    throw (Exception) error;
                } else {
                    return result;
                }
            } else {
                return request.complete(context, result);
            }
        }
    }
}
