package com.draratro.snei.np.android.sso.client.internal.delegate.accountmanager;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.content.Context;
import android.os.Handler;

import com.draratro.snei.np.android.sso.client.internal.request.CallbackRequest;

/**
 * <pre>
 * Callback request that keeps a context for AccountManager SSO Type operation.
 * </pre>
 */
public abstract class AbstractAccountManagerDelegate<V> extends CallbackRequest<V> {

    private final Context context;


    /**
     * The context is kept for the life of the request so the AccountManager can be fetched later,
     * when the operation runs.
     */
    public AbstractAccountManagerDelegate(Context context, AccountManagerCallback<V> callback, Handler handler) {
        super(callback, handler);
        this.context = context;
    }



    /**
     * <p>
     * returns the AccountManager for the stored context.
     * </p>
     */
    public AccountManager getAccountManager() throws SecurityException {
        // The SecurityException in the signature is declared for callers of AccountManager; the
        // context is whatever the constructor was given and is not checked for null here.
        return AccountManager.get(context);
    }

}
