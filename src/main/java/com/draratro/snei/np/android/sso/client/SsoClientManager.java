package com.draratro.snei.np.android.sso.client;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.draratro.snei.np.android.sso.client.internal.cache.TokenStore;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateTask;
import com.draratro.snei.np.android.sso.client.internal.delegate.SsoDelegateFactory;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateListener;
import com.draratro.snei.np.android.sso.client.internal.util.ApkCapabilityChecker;
import com.draratro.snei.np.android.sso.client.internal.util.NpamStatusProvider;
import com.draratro.snei.np.android.sso.client.internal.util.ApkUtil;
import com.draratro.snei.np.android.sso.share.logging.Log;
import com.draratro.snei.np.android.sso.share.util.NpLog;

import java.util.List;
import java.util.Set;

/**
 * SSO Client Manager.
 * 
 * <p>
 * Users obtain each instance of this class by calling
 * {@link SsoClientManager#get(Context, List, OnExternalSsoEventListener, Handler)}.
 * Every API call is delegated to the delegate task created there.
 * </p>
 */
public class SsoClientManager {

    /**
     * Capability version used by {@link SsoSpec#SsoSpec(SsoType)}.
     */
    public static final int CAPABILITY_VERSION_ANY = 0;

    /**
     * {@code Bundle} key of the account digest.
     */
    public static final String KEY_ACCOUNT_DIGEST = "pl1";

    /**
     * {@code Bundle} key of the expiration date.
     */
    public static final String KEY_EXPIRATION_DATE = "SRQ";

    /**
     * {@code Bundle} key of the VERSA error.
     */
    public static final String KEY_VERSA_ERROR = "RhP";

    /**
     * {@code Bundle} key of the VERSA error code.
     */
    public static final String KEY_VERSA_ERROR_CODE = "Lqz";

    /**
     * {@code Bundle} key of the VERSA error description.
     */
    public static final String KEY_VERSA_ERROR_DESCRIPTION = "pob";

    /**
     * {@code Bundle} key of the HTTP status code of the VERSA error.
     */
    public static final String KEY_VERSA_ERROR_HTTP_STATUS_CODE = "ndb";

    /**
     * {@code Bundle} key of the ID token.
     */
    public static final String KEY_ID_TOKEN = "V4e";

    /**
     * {@code Bundle} key of the reason code.
     */
    public static final String KEY_REASON_CODE = "9qz";

    /**
     * {@code Bundle} key of the token type.
     */
    public static final String KEY_TOKEN_TYPE = "dfg";

    /**
     * {@code Bundle} key of the extra query parameters for the token request.
     */
    public static final String KEY_TOKEN_QUERY_EXTRAS = "k0m";

    /**
     * {@code Bundle} key of the extra query parameters for the authorization request.
     */
    public static final String KEY_AUTHORIZE_QUERY_EXTRAS = "3OC";

    /**
     * {@code Bundle} key of the extra query parameters for the DUID request.
     */
    public static final String KEY_DUID_QUERY_EXTRAS = "c0J";

    /**
     * Permission of the broadcasts sent when the SSO service's account is changed.
     */
    public static final String SSO_SERVICE_ACCOUNT_BROADCAST_PERMISSION = "com.draratro.snei.np.android.sso.service.permission.ACCOUNT_BROADCAST";

    /**
     * {@link android.content.Intent} action broadcast when an account is added to the SSO service.
     */
    public static final String SSO_SERVICE_ACCOUNT_ADDED_ACTION = "com.draratro.snei.np.android.sso.service.action.ACCOUNT_ADDED";

    /**
     * {@link android.content.Intent} action broadcast when an account of the SSO service is changed.
     */
    public static final String SSO_SERVICE_ACCOUNT_CHANGED_ACTION = "com.draratro.snei.np.android.sso.service.action.ACCOUNT_CHANGED";

    /**
     * {@link android.content.Intent} action broadcast when an account is removed from the SSO service.
     */
    public static final String SSO_SERVICE_ACCOUNT_REMOVED_ACTION = "com.draratro.snei.np.android.sso.service.action.ACCOUNT_REMOVED";

    /**
     * SSO service capability version 1.
     * @see SsoServiceInstallationStatus
     * @see SsoSpec
     */
    public static final int SSO_SERVICE_CAPABILITY_VERSION_1 = 1;

    /**
     * SSO service capability version 2.
     * @see SsoServiceInstallationStatus
     * @see SsoSpec
     */
    public static final int SSO_SERVICE_CAPABILITY_VERSION_2 = 2;

    /**
     * Permission of the broadcasts sent when the NPAM account is changed.
     */
    public static final String NPAM_ACCOUNT_BROADCAST_PERMISSION = "com.draratro.snei.np.android.account.permission.ACCOUNT_BROADCAST";

    /**
     * {@link android.content.Intent} action broadcast when an NPAM account is added.
     */
    public static final String NPAM_ACCOUNT_ADDED_ACTION = "com.draratro.snei.np.android.account.action.ACCOUNT_ADDED";

    /**
     * {@link android.content.Intent} action broadcast when an NPAM account is changed.
     */
    public static final String NPAM_ACCOUNT_CHANGED_ACTION = "com.draratro.snei.np.android.account.action.ACCOUNT_CHANGED";

    /**
     * {@link android.content.Intent} action broadcast when an NPAM account is removed.
     */
    public static final String NPAM_ACCOUNT_REMOVED_ACTION = "com.draratro.snei.np.android.account.action.ACCOUNT_REMOVED";

    /**
     * NPAM capability version 1.
     * @see NpamInstallationStatus
     * @see SsoSpec
     */
    public static final int NPAM_CAPABILITY_VERSION_1 = 1;

    /**
     * NPAM capability version 2.
     * @see SsoSpec
     */
    public static final int NPAM_CAPABILITY_VERSION_2 = 2;

    /**
     * NPAM capability version 3.
     * @see NpamInstallationStatus
     * @see SsoSpec
     */
    public static final int NPAM_CAPABILITY_VERSION_3 = 3;

    /**
     * Implements the delegate as a field. This is delegated when APIs are called.
     */
    private final DelegateTask delegate;

    /**
     * Constructor of this class.
     *
     * @param context
     *            Context (Must not be null)
     * @param delegate
     *            Delegate task to each API.
     */
    private SsoClientManager(Context context, DelegateTask delegate) {
        // The context is checked only by an assertion and never stored, so with assertions
        // disabled a null context is accepted here; callers must still pass a non-null one.
        assert context != null;
        // Every public instance method forwards to this delegate, so its concrete type, chosen by
        // the factory in get(), decides how each call behaves.
        this.delegate = delegate;
    }

    /**
     * Returns a delegate task.
     *
     * @return Returns a delegate task.
     */
    private DelegateTask getDelegate() {
        return this.delegate;
    }

    /**
     * Deletes the SsoClient's cache.
     *
     * @param context
     *            Context used to access local storage.
     * @return true if the cache was deleted successfully
     */
    public static boolean clearSsoClientCache(Context context) {
        // This is a static method that works on local storage only. It does not need a manager
        // instance and does not touch any delegate that is already alive.
        return TokenStore.clearAll(context);
    }

    /**
     * Factory method used to create a <code>SsoClientManager</code>.
     * 
     * @param context
     *            Context to which this object belongs.
     * @param ssoSpecList
     *            List of the SsoSpec
     * @param externalSsoEventListener
     *            Callback interface for events that occur outside this library.
     * @param handler
     *            A Handler object that determines the thread where the callback interface will be called.
     * @throws InsufficientApkCapabilityException
     *             Target APK has no capability to support this library.
     * @throws InvalidSsoTypeException
     *             The specified SSO type cannot be used.
     * @throws InsufficientRuntimePermissionException
     *             <code>Context</code> does not have the required runtime permissions.
     * @return Newly generated SsoClientManager object.
     */
    public static SsoClientManager get(Context context, List<SsoSpec> ssoSpecList,
            OnExternalSsoEventListener externalSsoEventListener, Handler handler)
            throws InsufficientApkCapabilityException, InvalidSsoTypeException, InsufficientRuntimePermissionException {
        // This logs fixed values only. Nothing else in this method reads them.
        NpLog.trace(SsoClientManager.class.getSimpleName(), "buildType=%d, defaultNpenv=%s", 1, "e1-np");

        // The capability check runs before any listener or delegate is built, so an APK that fails
        // it throws before any delegate is created.
        ApkCapabilityChecker.check(context);

        // The listener wraps the caller's event listener and handler, so external SSO events reach
        // the caller on the thread the handler determines.
        final DelegateListener delegateListener = new DelegateListener(externalSsoEventListener, handler);
        // The factory chooses the delegate from ssoSpecList. An SSO type it cannot use, or a
        // missing runtime permission, surfaces from this call as the declared exceptions.
        final DelegateTask delegateTask = new SsoDelegateFactory().create(
            context, delegateListener, ssoSpecList);

        // Each call builds a new manager and a new delegate, so nothing is shared between
        // instances that get() returns.
        return new SsoClientManager(context, delegateTask);
    }

    /**
     * Obtains the installation status of the NPAM package.
     *
     * @param context Context from which this library is used.
     * @return {@link NpamInstallationStatus}
     * @throws MalformedApkException
     *             Target APK cannot be handled properly by this library.
     */
    public static NpamInstallationStatus getNpamInstallationStatus(Context context) throws MalformedApkException {
        // This is static and needs no manager instance, so callers can inspect the NPAM
        // installation before calling get().
        return NpamStatusProvider.getInstallationStatus(context);
    }

    /**
     * Obtains the set of the necessary runtime permissions.
     *
     * @param context
     *            Context
     * @param ssoSpecList
     *            List of the SsoSpec
     * @param isOptional 
     *            if this is TRUE, it also includes optional permissions
     * @return Set of permissions
     */
    public static Set<String> getRequiredRuntimePermissions(Context context, List<SsoSpec> ssoSpecList, boolean isOptional) {
        // When isOptional is true, the result also holds optional permissions. The same
        // ssoSpecList that will go to get() should be passed here, so the set matches the delegate
        // it will build.
        return SsoDelegateFactory.getRequiredRuntimePermissions(context, ssoSpecList, isOptional);
    }

    /**
     * Obtains the installation status of the SSO service package.
     *
     * @param context Context from which this library is used.
     * @return {@link SsoServiceInstallationStatus}
     * @throws MalformedApkException
     *             Target APK cannot be handled properly by this library.
     */
    public static SsoServiceInstallationStatus getSsoServiceInstallationStatus(Context context) throws MalformedApkException {
        // Like the NPAM status call, this works without a manager instance.
        return ApkUtil.getSsoServiceInstallationStatus(context);
    }

    /**
     * Sets the object that performs the logging of this library.
     *
     * @param log The object that performs actual logging.
     */
    public static void setLog(Log log) {
        // The log is set in a shared static holder, so it applies to every manager in the process,
        // not only to later instances.
        NpLog.setLog(log);
    }

    /**
     * Asynchronously obtains an authorization code as another account.
     * 
     * @param activity
     *            Caller's activity.
     * @param clientId
     *            Client ID to identify the client app.
     * @param scope
     *            Access scope.
     * @param redirectUri
     *            Redirect URI.
     * @param serviceEntity
     *            Service entity.
     * @param options
     *            Options to be passed with the request.
     * @param callback
     *            Callback to be invoked when the request completes.
     * @param handler
     *            {@link Handler} to invoke the callback.
     * @throws InvalidInstanceException
     *             The object cannot be used.
     * @throws InvalidSsoTypeException
     *             The type of SsoClientManager instance does not support this operation.
     * @return {@link AccountManagerFuture} object wrapping the result Bundle.
     */
    public AccountManagerFuture<Bundle> authorizeAsAnotherAccount(
            Activity activity, String clientId, String scope, String redirectUri,
            String serviceEntity, Bundle options, AccountManagerCallback<Bundle> callback, Handler handler)
            throws InvalidInstanceException, InvalidSsoTypeException {
        try {
            // The final true argument is the only difference from authorize(). It selects the
            // another-account flow in the delegate.
            return getDelegate().authorize(activity, clientId, scope,
                                         redirectUri, serviceEntity, options, callback, handler, true);
        } catch (UnsupportedOperationException e) {
            // A delegate that does not support authorization signals this with
            // UnsupportedOperationException. The exception is converted here into the checked
            // exception this API declares.
            throw new InvalidSsoTypeException();
        }
    }
    
    /**
     * Asynchronously obtains an authorization code.
     *
     * @param activity
     *            Caller's activity.
     * @param clientId
     *            Client ID to identify the client app.
     * @param scope
     *            Access scope.
     * @param redirectUri
     *            Redirect URI.
     * @param serviceEntity
     *            Service entity.
     * @param options
     *            Options to be passed with the request.
     * @param callback
     *            Callback to be invoked when the request completes.
     * @param handler
     *            {@link Handler} to invoke the callback.
     * @throws InvalidInstanceException
     *             The object cannot be used.
     * @throws InvalidSsoTypeException
     *             The type of SsoClientManager instance does not support this operation.
     * @return {@link AccountManagerFuture} object wrapping the result Bundle.
     */
    public AccountManagerFuture<Bundle> authorize(
            Activity activity, String clientId, String scope, String redirectUri,
            String serviceEntity, Bundle options, AccountManagerCallback<Bundle> callback, Handler handler)
            throws InvalidInstanceException, InvalidSsoTypeException {
        try {
            // The false argument selects the normal, current-account flow.
            return getDelegate().authorize(activity, clientId, scope,
                                         redirectUri, serviceEntity, options, callback, handler, false);
        } catch (UnsupportedOperationException e) {
            // This is the same conversion as in authorizeAsAnotherAccount, so both entry points
            // report an unsupported SSO type in the same way.
            throw new InvalidSsoTypeException();
        }
    }

    /**
     * Disposes this object and related objects explicitly.
     * <p>Disposed objects must not be referenced.</p>
     */
    public void dispose() {
        // The delegate field stays set after dispose, so later calls still reach the disposed
        // delegate; the contract forbids using this object afterwards.
        getDelegate().dispose();
    }

    /**
     * Asynchronously obtains an access token.
     *
     * @param clientId
     *            Client ID to identify the client app.
     * @param clientSecret
     *            Client secret.
     * @param scope
     *            Access scope.
     * @param redirectUri
     *            Redirect URI.
     * @param serviceEntity
     *            Service entity.
     * @param options
     *            Options to be passed with the request.
     * @param callback
     *            Callback to be invoked when the request completes.
     * @param handler
     *            {@link Handler} to invoke the callback.
     * @throws InvalidInstanceException
     *             The object cannot be used.
     * @return {@link AccountManagerFuture} object wrapping the result Bundle.
     */
    public AccountManagerFuture<Bundle> getAccessToken(
            String clientId, String clientSecret, String scope, String redirectUri,
            String serviceEntity, Bundle options, AccountManagerCallback<Bundle> callback, Handler handler)
            throws InvalidInstanceException {
        // Unlike authorize, this call has no UnsupportedOperationException translation, so a
        // delegate that does not support it passes any such exception straight through.
        return getDelegate().refreshSignIn(clientId, clientSecret,
                                         scope, redirectUri, serviceEntity, options, callback, handler);
    }

    /**
     * Obtains the user-specific device ID.
     * 
     * @return User-specific device ID.
     */
    public String getDuid() {
        return getDelegate().getDuid();
    }

    /**
     * Obtains the environment of the SSO service.
     *
     * @return Environment of the SSO service.
     */
    public String getEnv() {
        return getDelegate().getEnv();
    }

    /**
     * Returns the SsoType currently used.
     * 
     * @return Implementation mode currently used.
     * @see SsoType
     */
    public SsoType getSsoType() {
        return getDelegate().getSsoType();
    }

    /**
     * Changes the environment of the SSO service.
     * 
     * @param env
     *            Specifies the NPENV string.
     * @return <code>true</code> if successful. Otherwise, <code>false</code>.
     */
    public boolean setEnv(String env) {
        // The result of setEnv is the delegate's own success flag. A false result means the
        // environment stayed as it was, as far as this class is concerned.
        return getDelegate().setEnv(env);
    }

    /**
     * Asynchronously signs in.
     *
     * @param showDialog
     *            Whether a confirmation dialog is requested to be shown.
     * @param activity
     *            Caller's activity.
     * @param clientId
     *            Client ID to identify the client app.
     * @param clientSecret
     *            Client secret.
     * @param scope
     *            Access scope.
     * @param redirectUri
     *            Redirect URI.
     * @param serviceEntity
     *            Service entity.
     * @param options
     *            Options to be passed with the request.
     * @param callback
     *            Callback to be invoked when the request completes.
     * @param handler
     *            {@link Handler} to invoke the callback.
     * @throws InvalidInstanceException
     *             The object cannot be used.
     * @return {@link AccountManagerFuture} object wrapping the result Bundle.
     */
    public AccountManagerFuture<Bundle> signIn(boolean showDialog, Activity activity,
            String clientId, String clientSecret, String scope,
            String redirectUri, String serviceEntity, Bundle options, AccountManagerCallback<Bundle> callback, Handler handler)
            throws InvalidInstanceException {
        // The showDialog flag is passed through unchanged. Whether a dialog actually appears is up
        // to the delegate.
        return getDelegate().signIn(showDialog, activity, clientId, clientSecret, scope, redirectUri, serviceEntity, options, callback, handler);
    }

    /**
     * Asynchronously signs in as another account.
     *
     * @param activity
     *            Caller's activity.
     * @param clientId
     *            Client ID to identify the client app.
     * @param clientSecret
     *            Client secret.
     * @param scope
     *            Access scope.
     * @param redirectUri
     *            Redirect URI.
     * @param serviceEntity
     *            Service entity.
     * @param options
     *            Options to be passed with the request.
     * @param callback
     *            Callback to be invoked when the request completes.
     * @param handler
     *            {@link Handler} to invoke the callback.
     * @throws InvalidInstanceException
     *             The object cannot be used.
     * @return {@link AccountManagerFuture} object wrapping the result Bundle.
     */
    public AccountManagerFuture<Bundle> signInAsAnotherAccount(Activity activity,
            String clientId, String clientSecret, String scope,
            String redirectUri, String serviceEntity, Bundle options, AccountManagerCallback<Bundle> callback, Handler handler)
            throws InvalidInstanceException {
        return getDelegate().signInAsAnotherUser(activity, clientId, clientSecret, scope, redirectUri, serviceEntity, options, callback, handler);
    }

    /**
     * Asynchronously signs out.
     * @param activity
     *            Caller's activity.
     * @param clientId
     *            Client ID to identify the client app.
     * @param redirectUri
     *            Redirect URI.
     * @param callback
     *            Callback to be invoked when the request completes.
     * @param handler
     *            {@link Handler} to invoke the callback.
     * @throws InvalidInstanceException
     *             The object cannot be used.
     * @return {@link AccountManagerFuture} object wrapping the result.
     */
    public AccountManagerFuture<Boolean> signOut(Activity activity,
            String clientId, String redirectUri, AccountManagerCallback<Boolean> callback, Handler handler) throws InvalidInstanceException {
        // Sign-out reports a Boolean future, not a Bundle like the other asynchronous calls.
        return getDelegate().signOut(activity, clientId, redirectUri, callback, handler);
    }

    /**
     * Indicates the type of an event that occurs outside this library.
     */
    public static enum SsoEventType {
        /**
         * These values are delivered to the external event listener given to get().
         */
        ACCOUNT_SIGNED_OUT,
        INSTANCE_INVALIDATED,
        ;
    }

}
