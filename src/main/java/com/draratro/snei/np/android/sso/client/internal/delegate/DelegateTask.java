package com.draratro.snei.np.android.sso.client.internal.delegate;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.draratro.snei.np.android.sso.client.InvalidInstanceException;
import com.draratro.snei.np.android.sso.client.SsoType;

/**
 * What {@link com.draratro.snei.np.android.sso.client.SsoClientManager} forwards each call to.
 * The string arguments are, in order, the client id, client secret, scope, redirect URI and
 * service entity (authorize and sign-out take no secret).
 */
public interface DelegateTask {

    /**
     * newAccount asks for another account instead of the current one.
     */
    AccountManagerFuture<Bundle> authorize(Activity activity, String clientId, String scope,
            String redirectUri, String serviceEntity, Bundle queryExtras,
            AccountManagerCallback<Bundle> cb, Handler handler, boolean newAccount)
            throws InvalidInstanceException;

    void dispose();

    /**
     * Takes no activity, so no screen can be shown while it runs.
     */
    AccountManagerFuture<Bundle> refreshSignIn(String clientId, String clientSecret, String scope,
            String redirectUri, String serviceEntity, Bundle queryExtras,
            AccountManagerCallback<Bundle> cb, Handler handler) throws InvalidInstanceException;

    String getDuid();

    String getEnv();

    SsoType getSsoType();

    /**
     * Returns false and keeps the old environment for a null or empty one.
     */
    boolean setEnv(String env);

    /**
     * The account-manager kind ignores testingMode.
     */
    AccountManagerFuture<Bundle> signIn(boolean testingMode, Activity activity, String clientId,
            String clientSecret, String scope, String redirectUri, String serviceEntity,
            Bundle queryExtras, AccountManagerCallback<Bundle> cb, Handler handler)
            throws InvalidInstanceException;

    AccountManagerFuture<Bundle> signInAsAnotherUser(Activity activity, String clientId,
            String clientSecret, String scope, String redirectUri, String serviceEntity,
            Bundle queryExtras, AccountManagerCallback<Bundle> cb, Handler handler)
            throws InvalidInstanceException;

    /**
     * Takes only the client id and redirect URI: no secret, scope or service entity.
     */
    AccountManagerFuture<Boolean> signOut(Activity activity, String clientId, String redirectUri,
            AccountManagerCallback<Boolean> cb, Handler handler) throws InvalidInstanceException;
}
