/*
 * Turns asynchronous service binding and binder callbacks into blocking calls. invoke binds on
 * first use and waits until onServiceConnected or onServiceDisconnected signals. It then calls the
 * remote service, keeps the returned request bundle as pending, and waits again until onResponse
 * stores a result or the connection changes. startServiceActivity passes this object as the
 * response channel to an activity and waits the same way. All state is guarded by one lock whose
 * notifyAll wakes the caller, so the waiting thread must differ from the one delivering callbacks;
 * close cancels any pending request and unbinds.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.service;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Pair;

import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;
import com.draratro.snei.np.android.sso.share.oauth.exception.NpamReasonCodeException;
import com.draratro.snei.np.android.sso.share.service.ISsoService;
import com.draratro.snei.np.android.sso.share.service.ISsoServiceResponse;
import com.draratro.snei.np.android.sso.share.service.SsoServiceResponse;
import com.draratro.snei.np.android.sso.share.util.NpLog;

/**
 * <p>Internal session wrapper class for SSO service.
 *
 * <ul>
 * <li>SSO Service Binding
 * <li>SSO Service Invocation
 * <li>SSO Service Scoped Activity
 * </ul>
 */
public class SsoServiceSession extends ISsoServiceResponse.Stub
        implements ServiceConnection {
    /**
     * Serves both as the bindService target and, through its component, as the name a connection
     * must match in onServiceConnected.
     */
    private final Intent intent;

    private final Context context;

    /**
     * Monitor that guards every state field; invoke and startServiceActivity wait on it, and each
     * callback calls notifyAll on it.
     */
    private final Object lock;

    /**
     * Connected service object.
     */
    private ISsoService service;

    /**
     * A cached result.
     */
    private Pair<Bundle, Bundle> result;

    /**
     * A pending response object in progress.
     */
    private Bundle pendingResponse;

    /**
     * State to track whether SSO service has been connected.
     */
    private boolean connected;

    /**
     * State to track whether SSO service responded.
     */
    private boolean responded;

    /**
     * State to track whether the service binding is registered, connected or not.
     */
    private boolean bound;


    /**
     * Service and result start null and every flag starts false, so the first invoke always binds.
     */
    public SsoServiceSession(final Context context, final Intent intent) {
        this.service = null;
        this.result = null;
        this.pendingResponse = null;
        this.connected = false;
        this.responded = false;
        this.bound = false;
        this.context = context;
        this.intent = intent;
        this.lock = new Object();
    }

    /**
     * Storing the pair and raising the responded flag together lets waiters test the flag alone.
     */
    private void setResult(final Pair<Bundle, Bundle> responseResult) {
        this.result = responseResult;
        this.responded = true;
    }

    private Pair<Bundle, Bundle> getResult() {
        return this.result;
    }


    /**
     * Called under the lock before each new request so a response left from an earlier call cannot
     * end the next wait.
     */
    private void clearResult() {
        this.result = null;
        this.responded = false;
    }

    private boolean hasResult() {
        return this.responded;
    }


    protected Intent getIntent() {
        return this.intent;
    }

    /**
     * Starts the given activity with a response object attached and blocks
     * until the SSO service responds.
     * It does not care whether the SSO service exists or not.
     */
    public Bundle startServiceActivity(final Activity activity, final Intent subIntent)
            throws NpamReasonCodeException {
        try {
            NpLog.debug("SsoServiceSession", "[%08X] startServiceActivity:1", hashCode());

            if (activity == null)
                throw new IllegalArgumentException();

            if (subIntent == null)
                throw new IllegalArgumentException();

            NpLog.debug("SsoServiceSession", "[%08X] startServiceActivity:2", hashCode());

            Pair<Bundle, Bundle> result = null;
            synchronized (lock) {
                clearResult();

                // Wraps this object as the response channel; whoever handles the activity reports
                // back through onResponse, which ends the wait below.
                subIntent.putExtra("TnA", new SsoServiceResponse(this));

                try {
                    activity.startActivity(subIntent);
                } catch (ActivityNotFoundException e) {
                    throw new NpamReasonCodeException(CommonReasonCode.SSO_SERVICE_PR_C_ACTIVITY_NOT_FOUND,
                            "start activity", e);
                }

                // Loops so that spurious wakeups and notifyAll calls from connection callbacks do
                // not end the wait before a response is stored.
                while (!hasResult())
                    lock.wait();

                result = getResult();
            }

            NpLog.debug("SsoServiceSession", "[%08X] startServiceActivity:3", hashCode());

            if (result == null)
                throw new NpamReasonCodeException(CommonReasonCode.SSO_SERVICE_PR_C_INVALID_RESPONSE,
                        "null response activity result");

            // Only the second bundle of the pair, the result given to onResponse, is returned; the
            // extras are dropped.
            return result.second;
        } catch (InterruptedException e) {
            // An interrupted wait is reported as a user cancellation.
            throw new NpamReasonCodeException(CommonReasonCode.USER_CANCELED, "interrupted", e);
        }
    }

    public Bundle invoke(final Bundle bundle) throws NpamReasonCodeException {
        try {
            // Reads the field once; a null copy means no live connection, so a bind is started.
            ISsoService service = this.service;

            NpLog.debug("SsoServiceSession", "[%08X] invoke:1", hashCode());

            // bind if not bound, yet
            if (service == null) {
                synchronized (lock) {
                    // Cleared before binding so only a callback that arrives after this call ends
                    // the wait.
                    connected = false;

                    if (!context.bindService(getIntent(), this, Context.BIND_AUTO_CREATE))
                        throw new NpamReasonCodeException(CommonReasonCode.SSO_SERVICE_PR_C_BIND_FAILED,
                                "bindService");
                    // Set right after a successful bindService so close unbinds even if no
                    // connection is ever made.
                    bound = true;

                    while (!connected)
                        lock.wait();

                    // After a disconnect, or after a connection to another component, the field is
                    // still null, and the check below turns that into a bind failure.
                    service = this.service;
                    connected = false;
                }
            }

            if (service == null)
                throw new NpamReasonCodeException(CommonReasonCode.SSO_SERVICE_PR_C_BIND_FAILED,
                        "null service");

            NpLog.debug("SsoServiceSession", "[%08X] invoke:2", hashCode());

            Bundle invokeBundle;
            Pair<Bundle, Bundle> result;

            // Copies the caller's bundle so adding the response channel leaves the original
            // unchanged.
            invokeBundle = new Bundle(bundle);

            invokeBundle.putParcelable("TnA", new SsoServiceResponse(this));

            synchronized (lock) {
                // All three are reset before the remote call, so the wait below ends only on a
                // response or connection change that happens during this request.
                connected = false;
                pendingResponse = null;
                clearResult();

                try {
                    final Bundle response = service.invoke(invokeBundle);
                    if (response == null) {
                        throw new NpamReasonCodeException(CommonReasonCode.SSO_SERVICE_PR_C_UNKNOWN_TASK);
                    } else if (response.getInt("M8j", 0) == 0) {
                        throw new NpamReasonCodeException(
                                response.getInt("9qz", CommonReasonCode.SSO_SERVICE_PR_C_UNKNOWN_TASK),
                                "no request id returned");
                    } else {
                        // Kept so close can cancel this request on the service if the caller gives
                        // up before the response arrives.
                        pendingResponse = new Bundle(response);
                    }
                } catch (RemoteException e) {
                    throw new NpamReasonCodeException(CommonReasonCode.SSO_SERVICE_PR_C_INVOKE_FAILED,
                            "invoke", e);
                }

                // Ends on a response or on any connection callback; if the service disconnects
                // first, no result is stored and the null check below reports an invalid response.
                while (!connected && !hasResult())
                    lock.wait();

                // Cleared once the wait ends so a later close does not cancel a request that has
                // already finished.
                pendingResponse = null;
                result = getResult();
            }

            NpLog.debug("SsoServiceSession", "[%08X] invoke:3", hashCode());

            if (result == null)
                throw new NpamReasonCodeException(CommonReasonCode.SSO_SERVICE_PR_C_INVALID_RESPONSE,
                        "null response");

            if (result.second == null)
                throw new NpamReasonCodeException(CommonReasonCode.SSO_SERVICE_PR_C_INVALID_RESPONSE,
                        "null response bundle");

            return result.second;
        } catch (InterruptedException e) {
            throw new NpamReasonCodeException(CommonReasonCode.USER_CANCELED, "interrupted", e);
        }
    }

    /**
     * Once the service is null and bound is false, further calls only log.
     */
    public void close() {
        NpLog.debug("SsoServiceSession", "[%08X] close", hashCode());

        synchronized (lock) {
            final ISsoService service = this.service;
            if (service != null) {
                if (pendingResponse != null)
                    try {
                        NpLog.debug("SsoServiceSession", "[%08X] close: Cancel incompleted service call.", hashCode());
                        // A failed cancel is ignored, and the finally block drops the pending
                        // request either way.
                        service.cancel(pendingResponse);
                    } catch (RemoteException e) {
                        // ignore
                    } finally {
                        pendingResponse = null;
                    }
            }
            // Unbound whenever the binding is registered, also after the service died or named
            // another component.
            if (bound) {
                context.unbindService(this);
                bound = false;
            }
            this.service = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResponse(final Bundle extras, final Bundle result)
            throws RemoteException {

        NpLog.debug("SsoServiceSession", "[%08X] onResponse", hashCode());

        synchronized (lock) {
            // The pair is stored even when both bundles are null; invoke's null check on the
            // second bundle catches that case.
            setResult(new Pair<Bundle, Bundle>(extras, result));
            lock.notifyAll();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        NpLog.debug("SsoServiceSession", "[%08X] onServiceConnected", hashCode());

        synchronized (lock) {
            // A connection for a component other than the intent's leaves the service null but
            // still wakes the waiter, which then fails with a bind error.
            if (getIntent().getComponent().equals(name)) {
                this.service = ISsoService.Stub.asInterface(service);
            }
            connected = true;
            lock.notifyAll();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onServiceDisconnected(final ComponentName name) {
        NpLog.debug("SsoServiceSession", "[%08X] onServiceDisconnected", hashCode());

        synchronized (lock) {
            service = null;
            // Set to true rather than cleared so a caller blocked in invoke wakes and fails
            // instead of waiting indefinitely.
            connected = true;
            lock.notifyAll();
        }
    }
}
