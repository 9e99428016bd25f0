package com.draratro.snei.np.android.sso.client.internal.delegate.service;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.draratro.snei.np.android.sso.client.InvalidInstanceException;
import com.draratro.snei.np.android.sso.client.SsoType;
import com.draratro.snei.np.android.sso.client.internal.ApiException;
import com.draratro.snei.np.android.sso.client.internal.delegate.BaseDelegate;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateListener;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateStateId;
import com.draratro.snei.np.android.sso.client.internal.delegate.SsoDelegate;
import com.draratro.snei.np.android.sso.client.internal.delegate.client.ClientDelegate;
import com.draratro.snei.np.android.sso.client.internal.util.ApkCapabilityChecker;
import com.draratro.snei.np.android.sso.client.internal.util.ApkUtil;
import com.draratro.snei.np.android.sso.client.internal.util.ErrorBundles;
import com.draratro.snei.np.android.sso.share.data.AccountConstants;
import com.draratro.snei.np.android.sso.share.oauth.exception.NpamException;

import java.io.IOException;
import java.util.List;

/**
 * The sign-on-service kind: each call becomes a request bundle (its API id and the arguments
 * under the AccountConstants keys) invoked on the sign-on service app. When the service
 * answers with an intent, the request shows it with the caller's activity and takes the result
 * of that screen.
 */
public class SsoServiceTask extends BaseDelegate {

    /**
     * These ids travel under KEY_SSO_SERVICE_API_ID in the request bundle, so changing a value
     * changes which operation the service app runs.
     */
    static final int API_SIGN_IN = 1;
    static final int API_SIGN_IN_AS_ANOTHER_USER = 2;
    static final int API_AUTHORIZE = 3;
    static final int API_REFRESH_SIGN_IN = 4;
    static final int API_SIGN_OUT = 5;

    public SsoServiceTask(Context context, List<SsoDelegate> delegates, int index, DelegateListener listener) {
        super(context, delegates, index, listener);
    }

    @Override
    public SsoType getSsoType() {
        return SsoType.SSO_SERVICE;
    }

    /**
     * Adds the API id and this app's package name to the common request fields. Authorize and
     * sign-out pass a null client secret.
     */
    private Bundle newRequest(int apiId, String clientId, String clientSecret, String scope, String redirectUri,
            String serviceEntity, Bundle queryExtras) {
        final Bundle request = newRequestBundle(clientId, clientSecret, scope, redirectUri, serviceEntity, queryExtras);
        request.putInt(AccountConstants.KEY_SSO_SERVICE_API_ID, apiId);
        request.putString(AccountConstants.KEY_CALLER_PACKAGE_NAME, getContext().getPackageName());
        return request;
    }

    private AccountManagerFuture<Bundle> submit(Activity activity, Bundle request,
            AccountManagerCallback<Bundle> cb, Handler handler) throws InvalidInstanceException {
        // A disposed instance throws InvalidInstanceException here, before anything is executed.
        checkNotDisposed();
        return execute(new ServiceRequest<Bundle>(activity, request, cb, handler) {
            @Override
            protected Bundle performRequest(ClientDelegate delegate) throws OperationCanceledException,
                    IOException, AuthenticatorException, NpamException {
                return invoke();
            }

            @Override
            protected Bundle onSuccess(ClientDelegate delegate, Bundle result) {
                // Only a successful result that carries an account digest stores the account id
                // and marks the delegate signed in. Any other result is returned unchanged and
                // leaves the state alone.
                if (result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT) && result.containsKey(AccountConstants.KEY_ACCOUNT_DIGEST)) {
                    setAccountId(result.getString(AccountConstants.KEY_ACCOUNT_DIGEST));
                    delegate.setState(DelegateStateId.SignedIn, null);
                }
                return result;
            }

            @Override
            protected Bundle onError(ClientDelegate delegate, Exception e) {
                // Failures do not reach the caller as exceptions; they come back as error result
                // bundles.
                return toErrorBundle(e);
            }
        });
    }

    @Override
    public AccountManagerFuture<Bundle> authorize(Activity activity, String clientId, String scope,
            String redirectUri, String serviceEntity, Bundle queryExtras, AccountManagerCallback<Bundle> cb,
            Handler handler, boolean newAccount) throws InvalidInstanceException {
        final Bundle request = newRequest(API_AUTHORIZE, clientId, null, scope, redirectUri, serviceEntity, queryExtras);
        // Forwards newAccount so the service can be asked to add an account even when one exists.
        request.putBoolean(AccountConstants.KEY_FORCE_ADD_ACCOUNT, newAccount);
        return submit(activity, request, cb, handler);
    }

    @Override
    public AccountManagerFuture<Bundle> refreshSignIn(String clientId, String clientSecret, String scope,
            String redirectUri, String serviceEntity, Bundle queryExtras, AccountManagerCallback<Bundle> cb,
            Handler handler) throws InvalidInstanceException {
        // No activity is passed, so a screen the service asks for is never shown. That result goes
        // straight to checkResult.
        return submit(null, newRequest(API_REFRESH_SIGN_IN, clientId, clientSecret, scope, redirectUri,
                serviceEntity, queryExtras), cb, handler);
    }

    @Override
    public AccountManagerFuture<Bundle> signIn(boolean testingMode, Activity activity, String clientId,
            String clientSecret, String scope, String redirectUri, String serviceEntity, Bundle queryExtras,
            AccountManagerCallback<Bundle> cb, Handler handler) throws InvalidInstanceException {
        return submit(activity, newRequest(API_SIGN_IN, clientId, clientSecret, scope, redirectUri,
                serviceEntity, queryExtras), cb, handler);
    }

    @Override
    public AccountManagerFuture<Bundle> signInAsAnotherUser(Activity activity, String clientId,
            String clientSecret, String scope, String redirectUri, String serviceEntity, Bundle queryExtras,
            AccountManagerCallback<Bundle> cb, Handler handler) throws InvalidInstanceException {
        return submit(activity, newRequest(API_SIGN_IN_AS_ANOTHER_USER, clientId, clientSecret, scope,
                redirectUri, serviceEntity, queryExtras), cb, handler);
    }

    @Override
    public AccountManagerFuture<Boolean> signOut(Activity activity, String clientId, String redirectUri,
            AccountManagerCallback<Boolean> cb, Handler handler) throws InvalidInstanceException {
        // Sign-out does not go through submit, so it makes its own disposal check.
        checkNotDisposed();
        // The sign-out request carries only the client id and redirect URI.
        final Bundle request = newRequest(API_SIGN_OUT, clientId, null, null, redirectUri, null, null);
        return execute(new ServiceRequest<Boolean>(activity, request, cb, handler) {
            @Override
            protected Boolean performRequest(ClientDelegate delegate) throws OperationCanceledException,
                    IOException, AuthenticatorException, NpamException {
                // A result without the boolean key reads as false.
                return invoke().getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
            }

            @Override
            protected Boolean onSuccess(ClientDelegate delegate, Boolean result) {
                // Resets the signed-out state whatever boolean the service returned.
                resetSignedOut(delegate);
                return result;
            }

            @Override
            protected Boolean onError(ClientDelegate delegate, Exception e) {
                // Any failure is reported as false, and the exception is not passed on.
                return false;
            }
        });
    }

    /**
     * One call to the service, its session closed when it ends.
     */
    private abstract class ServiceRequest<V> extends AbstractServiceTask<V> {

        private final Activity activity;

        private final Bundle request;

        ServiceRequest(Activity activity, Bundle request, AccountManagerCallback<V> cb, Handler handler) {
            // The service intent is built from the target configured when the request is created,
            // and the caller's handler is wrapped first.
            super(getContext(), ApkUtil.getSsoServiceIntent(), cb, wrapHandler(handler));
            this.activity = activity;
            this.request = request;
        }

        @Override
        protected void validateRequest(ClientDelegate delegate) throws IllegalStateException, NpamException {
            // Capability is checked before each request, because the service package may have been
            // replaced after the manager was built.
            ApkCapabilityChecker.getInstance().check();
            checkUsable(delegate);
        }

        /**
         * Invokes the request; a screen the service asks for is shown with the activity.
         */
        Bundle invoke() throws OperationCanceledException, IOException, AuthenticatorException, NpamException {
            // Order matters. The service is invoked first. If it answers with an intent and an
            // activity is present, the screen's result replaces the first result. checkResult then
            // sees only the final result.
            Bundle result = getSession().getServiceSession().invoke(request);
            final Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
            if (intent != null && activity != null) {
                result = getSession().getServiceSession().startServiceActivity(activity, intent);
            }
            checkResult(result);
            return result;
        }

        Bundle toErrorBundle(Exception e) {
            // Only an ApiException gets the activity-aware error bundle. Every other exception
            // gets the generic bundle.
            return (e instanceof ApiException) ? buildErrorBundle((ApiException) e, activity)
                    : ErrorBundles.buildErrorBundle(e);
        }
    }
}
