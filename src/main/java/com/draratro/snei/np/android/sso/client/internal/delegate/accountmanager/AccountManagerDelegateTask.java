package com.draratro.snei.np.android.sso.client.internal.delegate.accountmanager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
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
import com.draratro.snei.np.android.sso.client.internal.util.ErrorBundles;
import com.draratro.snei.np.android.sso.share.data.AccountConstants;
import com.draratro.snei.np.android.sso.share.oauth.exception.NpamException;

import java.io.IOException;
import java.util.List;

/**
 * The account-manager kind: the account package's authenticator serves the account type. A
 * sign-in asks for the access token of the first account of the type, adding one first when
 * there is none or another user is asked for; authorize asks for an authorization code. The
 * arguments go in the options under the AccountConstants keys.
 */
public class AccountManagerDelegateTask extends BaseDelegate {

    public AccountManagerDelegateTask(Context context, List<SsoDelegate> delegates, int index,
            DelegateListener listener) {
        super(context, delegates, index, listener);
    }

    @Override
    public SsoType getSsoType() {
        return SsoType.ACCOUNT_MANAGER;
    }

    /**
     * Asks the authenticator for a token of the given type.
     *
     * @param addAccount true to add an account (the user picks or signs in another one) first
     */
    private AccountManagerFuture<Bundle> getToken(final Activity activity, final String tokenType,
            final boolean addAccount, final Bundle options, AccountManagerCallback<Bundle> cb, Handler handler)
            throws InvalidInstanceException {
        // A disposed task throws to the caller at once; an invalidated one fails later inside the
        // request.
        checkNotDisposed();
        return execute(new AbstractAccountManagerDelegate<Bundle>(getContext(), cb, wrapHandler(handler)) {
            @Override
            protected void validateRequest(ClientDelegate delegate) throws IllegalStateException, NpamException {
                ApkCapabilityChecker.getInstance().check();
                checkUsable(delegate);
            }

            @Override
            protected Bundle performRequest(ClientDelegate delegate) throws OperationCanceledException,
                    IOException, AuthenticatorException, NpamException {
                final AccountManager manager = getAccountManager();
                final Account[] accounts = manager.getAccountsByType(AccountConstants.ACCOUNT_TYPE);
                final Account account;
                // An account is added when asked for or when none exists; otherwise the first
                // account of the type is used.
                if (addAccount || accounts.length == 0) {
                    final Bundle added = manager.addAccount(AccountConstants.ACCOUNT_TYPE, tokenType, null,
                            options, activity, null, null).getResult();
                    // Without an account name the answer is an error bundle; it is thrown so that
                    // onError builds the result.
                    if (!added.containsKey(AccountManager.KEY_ACCOUNT_NAME)) {
                        throw new ApiException(added);
                    }
                    account = new Account(added.getString(AccountManager.KEY_ACCOUNT_NAME),
                            AccountConstants.ACCOUNT_TYPE);
                } else {
                    account = accounts[0];
                }
                // With an activity, the account manager can show the authenticator's screen
                // itself; without one, false posts no notification, and an intent comes back
                // instead of a token.
                final Bundle result = (activity != null)
                        ? manager.getAuthToken(account, tokenType, options, activity, null, null).getResult()
                        : manager.getAuthToken(account, tokenType, options, false, null, null).getResult();
                // The authenticator's answer holds the token, or what it needs instead (an intent).
                if (!result.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                    throw new ApiException(result);
                }
                // Marks success for callers that read KEY_BOOLEAN_RESULT.
                result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
                return result;
            }

            @Override
            protected Bundle onSuccess(ClientDelegate delegate, Bundle result) {
                // Only an answer carrying the account digest stores the id and signs this client
                // in; otherwise the state stays as it is.
                if (result.containsKey(AccountConstants.KEY_ACCOUNT_DIGEST)) {
                    setAccountId(result.getString(AccountConstants.KEY_ACCOUNT_DIGEST));
                    delegate.setState(DelegateStateId.SignedIn, null);
                }
                return result;
            }

            @Override
            protected Bundle onError(ClientDelegate delegate, Exception e) {
                return (e instanceof ApiException) ? buildErrorBundle((ApiException) e, activity)
                        : ErrorBundles.buildErrorBundle(e);
            }
        });
    }

    @Override
    public AccountManagerFuture<Bundle> authorize(Activity activity, String clientId, String scope,
            String redirectUri, String serviceEntity, Bundle queryExtras, AccountManagerCallback<Bundle> cb,
            Handler handler, boolean newAccount) throws InvalidInstanceException {
        // No secret: authorize asks for an authorization code, not a token.
        return getToken(activity, AccountConstants.AUTHTOKEN_TYPE_AUTH_CODE, newAccount,
                newRequestBundle(clientId, null, scope, redirectUri, serviceEntity, queryExtras), cb, handler);
    }

    @Override
    public AccountManagerFuture<Bundle> refreshSignIn(String clientId, String clientSecret, String scope,
            String redirectUri, String serviceEntity, Bundle queryExtras, AccountManagerCallback<Bundle> cb,
            Handler handler) throws InvalidInstanceException {
        // No activity, so any user interaction the authenticator needs comes back as an error with
        // an intent.
        return getToken(null, AccountConstants.AUTHTOKEN_TYPE_ACCESS_TOKEN, false,
                newRequestBundle(clientId, clientSecret, scope, redirectUri, serviceEntity, queryExtras), cb, handler);
    }

    @Override
    public AccountManagerFuture<Bundle> signIn(boolean testingMode, Activity activity, String clientId,
            String clientSecret, String scope, String redirectUri, String serviceEntity, Bundle queryExtras,
            AccountManagerCallback<Bundle> cb, Handler handler) throws InvalidInstanceException {
        // testingMode is not used by this kind.
        return getToken(activity, AccountConstants.AUTHTOKEN_TYPE_ACCESS_TOKEN, false,
                newRequestBundle(clientId, clientSecret, scope, redirectUri, serviceEntity, queryExtras), cb, handler);
    }

    @Override
    public AccountManagerFuture<Bundle> signInAsAnotherUser(Activity activity, String clientId,
            String clientSecret, String scope, String redirectUri, String serviceEntity, Bundle queryExtras,
            AccountManagerCallback<Bundle> cb, Handler handler) throws InvalidInstanceException {
        // true: an account is always added before the token is asked for, even when one exists.
        return getToken(activity, AccountConstants.AUTHTOKEN_TYPE_ACCESS_TOKEN, true,
                newRequestBundle(clientId, clientSecret, scope, redirectUri, serviceEntity, queryExtras), cb, handler);
    }

    /**
     * Signs out here: the account's cached access token is dropped and this client forgets it. The
     * account itself belongs to the account package.
     */
    @Override
    public AccountManagerFuture<Boolean> signOut(Activity activity, String clientId, String redirectUri,
            AccountManagerCallback<Boolean> cb, Handler handler) throws InvalidInstanceException {
        checkNotDisposed();
        return execute(new AbstractAccountManagerDelegate<Boolean>(getContext(), cb, wrapHandler(handler)) {
            @Override
            protected void validateRequest(ClientDelegate delegate) throws IllegalStateException, NpamException {
                // Unlike getToken, no capability check runs before a sign-out.
                checkUsable(delegate);
            }

            @Override
            protected Boolean performRequest(ClientDelegate delegate) {
                final AccountManager manager = getAccountManager();
                // Every account of the type is touched, not only the signed-in one.
                for (Account account : manager.getAccountsByType(AccountConstants.ACCOUNT_TYPE)) {
                    manager.invalidateAuthToken(AccountConstants.ACCOUNT_TYPE,
                            manager.peekAuthToken(account, AccountConstants.AUTHTOKEN_TYPE_ACCESS_TOKEN));
                }
                // Always true here; exceptions go to onError instead.
                return true;
            }

            @Override
            protected Boolean onSuccess(ClientDelegate delegate, Boolean result) {
                // The local id, tokens and state are cleared only after the account manager has
                // been called.
                resetSignedOut(delegate);
                return result;
            }

            @Override
            protected Boolean onError(ClientDelegate delegate, Exception e) {
                // Any error reports false, and this client keeps its account id and state.
                return false;
            }
        });
    }
}
