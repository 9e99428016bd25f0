package com.draratro.snei.np.android.sso.client.internal.delegate;

import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.draratro.snei.np.android.sso.client.InvalidInstanceException;
import com.draratro.snei.np.android.sso.client.internal.cache.TokenStore;
import com.draratro.snei.np.android.sso.client.internal.delegate.client.ClientDelegate;
import com.draratro.snei.np.android.sso.client.internal.request.RequestExecutor;
import com.draratro.snei.np.android.sso.client.internal.request.SsoRequest;
import com.draratro.snei.np.android.sso.share.data.AccountConstants;
import com.draratro.snei.np.android.sso.share.prefs.NpSharedPreferencesManager;

import java.util.List;
import java.util.UUID;

/**
 * State shared by the delegates: the context, the state, the signed-in account id and the device
 * id (both kept in no-backup preferences, so that a new instance finds the account whose refresh
 * token is cached), the token store, the environment and the executor the requests run on.
 */
public abstract class BaseDelegate implements DelegateTask, ClientDelegate {

    /**
     * One file for every delegate kind in the app, so the account id and device id stay when the
     * candidate changes.
     */
    private static final String PREFS = "sso_client_state";

    private static final String PREF_ACCOUNT_ID = "account_id";

    private static final String PREF_DUID = "duid";

    /**
     * Static, so every instance in the process shares one lock, and two first calls cannot store
     * different device ids.
     */
    private static final Object DUID_LOCK = new Object();

    private final Context context;

    private final DelegateListener listener;

    private final RequestExecutor executor;

    private final TokenStore storage;

    /**
     * Read and written on different threads without a lock, hence volatile.
     */
    private volatile DelegateStateId state = DelegateStateId.SignedOut;

    private volatile String env = null;

    /**
     * @param delegates the candidates of the spec list, and index this one's place in it
     */
    protected BaseDelegate(Context context, List<SsoDelegate> delegates, int index, DelegateListener listener) {
        this.context = context;
        this.listener = listener;
        // The listener needs the context before findActivityClass can be called.
        listener.attach(context);
        this.executor = new RequestExecutor(this);
        // This calls the subclass's getSsoType before the subclass's own fields are set, so that
        // override must not read them.
        this.storage = new TokenStore(context, getSsoType());
    }

    protected Context getContext() {
        return context;
    }

    protected DelegateListener getListener() {
        return listener;
    }

    protected TokenStore getStorage() {
        return storage;
    }

    private SharedPreferences getPreferences() {
        return NpSharedPreferencesManager.getNoBackupSharedPreferences(context, PREFS, Context.MODE_PRIVATE);
    }

    public String getAccountId() {
        return getPreferences().getString(PREF_ACCOUNT_ID, null);
    }

    protected void setAccountId(String accountId) {
        // commit writes at once, so a new instance built right after sees the id; null removes the
        // key.
        getPreferences().edit().putString(PREF_ACCOUNT_ID, accountId).commit();
    }

    /**
     * @return true when the given id is the signed-in account's
     */
    public boolean isAccountValid(String accountId) {
        // A null or empty id never matches, even when no account id is stored.
        return !TextUtils.isEmpty(accountId) && accountId.equals(getAccountId());
    }

    /**
     * @return what the store holds for the signed-in account (its verified id), or null
     */
    protected String getStoredNpId() {
        return storage.loadNpId(getAccountId());
    }

    /**
     * @return this app's device id, made once and kept
     */
    @Override
    public String getDuid() {
        synchronized (DUID_LOCK) {
            final SharedPreferences prefs = getPreferences();
            String duid = prefs.getString(PREF_DUID, null);
            // An empty stored value counts as missing and is replaced.
            if (TextUtils.isEmpty(duid)) {
                // A random UUID without its four hyphens: 36 characters become 32 hex digits.
                duid = UUID.randomUUID().toString().replace("-", "");
                // Saved while the lock is held, so a second caller reads this id instead of making
                // another.
                prefs.edit().putString(PREF_DUID, duid).commit();
            }
            return duid;
        }
    }

    /**
     * @return the device id the app passes in the query extras, else this app's own
     */
    protected String extractDuid(Bundle queryExtras) {
        final String duid = (queryExtras != null) ? queryExtras.getString(AccountConstants.KEY_DUID) : null;
        // An empty value from the app falls back to this app's own device id as well.
        return TextUtils.isEmpty(duid) ? getDuid() : duid;
    }

    /**
     * @return the arguments of a request to another app, under the AccountConstants keys, with the
     *         app's query extras
     */
    protected Bundle newRequestBundle(String clientId, String clientSecret, String scope, String redirectUri,
            String serviceEntity, Bundle queryExtras) {
        final Bundle request = new Bundle();
        // The app's extras go in first, so the values below replace any extras under the same
        // keys.
        if (queryExtras != null) {
            request.putAll(queryExtras);
        }
        // Null when setEnv was never called with a non-empty value.
        request.putString(AccountConstants.KEY_NPENV, getEnv());
        request.putString(AccountConstants.KEY_DUID, extractDuid(queryExtras));
        request.putString(AccountConstants.KEY_CLIENT_ID, clientId);
        // Null for authorize, which takes no secret.
        request.putString(AccountConstants.KEY_CLIENT_SECRET, clientSecret);
        request.putString(AccountConstants.KEY_SCOPE, scope);
        request.putString(AccountConstants.KEY_REDIRECT_URI, redirectUri);
        request.putString(AccountConstants.KEY_SERVICE_ENTITY, serviceEntity);
        return request;
    }

    /**
     * Forgets the account after a sign-out: its id, the cached tokens, the signed-in state.
     */
    protected void resetSignedOut(ClientDelegate delegate) {
        setAccountId(null);
        storage.clear();
        // The state goes last: callers see SignedOut only after the id and tokens are gone.
        delegate.setState(DelegateStateId.SignedOut, null);
    }

    /**
     * Refuses a request of a disposed or invalidated delegate.
     */
    protected static void checkUsable(ClientDelegate delegate) throws IllegalStateException {
        // SignedOut and SignedIn both pass, so a signed-out delegate can still sign in.
        if (delegate.getState() == DelegateStateId.Disposed || delegate.getState() == DelegateStateId.Invalidated) {
            throw new IllegalStateException(delegate.getState().name());
        }
    }

    @Override
    public String getEnv() {
        return env;
    }

    @Override
    public boolean setEnv(String env) {
        // Null or empty is refused, and the previous environment stays.
        if (TextUtils.isEmpty(env)) {
            return false;
        }
        this.env = env;
        return true;
    }

    @Override
    public DelegateStateId getState() {
        return state;
    }

    @Override
    public void setState(DelegateStateId state, Bundle extras) {
        // The extras are ignored here.
        this.state = state;
    }

    protected void checkNotDisposed() throws InvalidInstanceException {
        // Only Disposed fails at once; an Invalidated delegate is refused later, when checkUsable
        // runs inside the request.
        if (state == DelegateStateId.Disposed) {
            throw new InvalidInstanceException(state.name());
        }
    }

    protected <V> AccountManagerFuture<V> execute(SsoRequest<V> request) {
        return executor.submit(request);
    }

    /**
     * @return the given handler, or one on the main thread: request callbacks are posted on it
     */
    protected Handler wrapHandler(Handler handler) {
        // A new main-thread handler is made for each call that passes none.
        return (handler != null) ? handler : new Handler(context.getMainLooper());
    }

    @Override
    public void dispose() {
        // The state is set first, so that requests still waiting see Disposed in checkUsable; then
        // the executor's requests are cancelled.
        setState(DelegateStateId.Disposed, null);
        executor.cancelAll(true);
    }
}
