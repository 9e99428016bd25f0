package com.ralverio.companionutil.web;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.ralverio.companionutil.CompanionUtilCoordinationAppUnsupportedException;
import com.ralverio.companionutil.CompanionUtilInsufficientPermissionException;
import com.ralverio.companionutil.CompanionUtilLogUtil;
import com.ralverio.companionutil.CompanionUtilNpConfig;
import com.ralverio.companionutil.CompanionUtilRuntimePermissionUtils;
import com.ralverio.companionutil.CompanionUtilSigninExceptionCallback;
import com.ralverio.companionutil.CompanionUtilStoreInitialInfo;
import com.draratro.snei.np.android.sso.client.InsufficientApkCapabilityException;
import com.draratro.snei.np.android.sso.client.InsufficientRuntimePermissionException;
import com.draratro.snei.np.android.sso.client.InvalidInstanceException;
import com.draratro.snei.np.android.sso.client.InvalidSsoTypeException;
import com.draratro.snei.np.android.sso.client.OnExternalSsoEventListener;
import com.draratro.snei.np.android.sso.client.SsoClientManager;
import com.draratro.snei.np.android.sso.client.SsoServiceInstallationStatus;
import com.draratro.snei.np.android.sso.client.SsoSpec;
import com.draratro.snei.np.android.sso.client.SsoType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * OAuth client class.<br>
 * This class acts as a facade for Single Sign-On library, and it provides an access to PSN.
 * This class is a singleton.
 */
public enum CompanionUtilOAuthClient {

    /**
     * Enum singleton: every caller shares one set of fields (manager, future, redirect URI,
     * scope), so a second setup call overwrites the values the first caller relied on.
     */
    INSTANCE;

    /**
     * Capability version : Any.
     */
    public static final int CAPABILITY_VERSION_ANY = 0;

    /**
     * Capability version : 2.
     */
    public static final int CAPABILITY_VERSION_AUTHORIZE = 2;

    /**
     * 引数useSsoTypesに渡すことが可能な値.<br>
     * Web Browserのみをsso利用の候補とします.
     */
    public static final int USE_SSO_TYPE_WEB_BROWSER = 0;

    /**
     * 引数useSsoTypesに渡すことが可能な値.<br>
     * SSO Serviceをsso利用の候補とします.
     */
    public static final int USE_SSO_TYPE_SSO_SERVICE = 1;


    /** Log tag. */
    private static final String TAG = CompanionUtilOAuthClient.class.getSimpleName();

    /** Preference name used to save information. */
    private static final String PREFERENCES = "com.ralverio.companionutil.web.CompanionUtilOAuthClient";

    /** Property : Digest. */
    private static final String PROPERTY_DIGEST = "digest";

    /** {@link SsoClientManager} instance. */
    private SsoClientManager mSsoClientManager;

    /** {@link SsoClientManager} initialize parameter. */
    private Initialize mInitialize;

    /** Activity context. */
    private Activity mActivity;

    /** Target np environment. */
    private String mNpName;

    /** OAuth token's scope, which the client app requests. */
    private String mSigninScope;

    /** Service entity passed to the sign-in request. */
    private String mServiceEntity;

    /** Extra parameter sent with authorize request. */
    private Bundle mExtraQueries;

    /** Redirect URI passed to sign-in and sign-out. */
    private String mRedirectUri;

    /** Future of the running sign-in request. */
    private AccountManagerFuture<Bundle> mFuture = null;


    /**
     * Singleton.
     */
    private CompanionUtilOAuthClient() {
    }

    /**
     * Check whether there is the necessary permission.
     * @throws SecurityException In case of having no permission.
     */
    private void checkPermissions() {
        // Only runs the permission check when no manager exists yet but initialize has been
        // called; with a live manager, or before initialize, this method does nothing.
        if (mSsoClientManager == null && mInitialize != null && mInitialize.context != null) {
            // examine permissions
            if (!CompanionUtilRuntimePermissionUtils.checkSelfPermissions(mInitialize.context, getRequiredRuntimePermissions(mInitialize.context))) {
                // Thrown when a permission of the required set is not granted; callers' catch-all
                // blocks turn this into an exceptionCallback call instead of letting it escape.
                throw new SecurityException("Need permissions");
            }
        }
    }

    /**
     * Clear digest's cache.
     */
    public static void clearDigest(Context context) {
        // Clearing stores an empty string rather than removing the key; isMatchDigest treats an
        // empty saved digest as matching anything.
        setDigest(context, "");
    }

    /**
     * Clear sso type's cache.
     * @param context Caller context.
     * @return Result of clearing the cache.
     */
    public static boolean clearSsoClientCache(Context context) {
        // Static and independent of the singleton state, so it can be called before initialize or
        // after terminate.
        return SsoClientManager.clearSsoClientCache(context);
    }

    /**
     * Get cache information.
     * @param context Activity context.
     * @return {@link SharedPreferences} instance.
     */
    private static SharedPreferences getPreferences(Context context) {
        // One private preferences file holds only the digest; clearDigest and setDigest both write
        // through here.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * 引数に応じたSso候補の有効な{@link SsoSpec}リストを取得します.
     * @param useSsoTypes Sso利用候補 {@link #USE_SSO_TYPE_WEB_BROWSER} : Web Browserのみ {@link #USE_SSO_TYPE_SSO_SERVICE} : SSO Serviceも
     * @return Sso候補の有効な{@link SsoSpec}リスト.
     */
    private static List<SsoSpec> getUseSsoSpec(int useSsoTypes) {
        return getUseSsoSpec(useSsoTypes, CAPABILITY_VERSION_ANY);
    }

    /**
     * 引数に応じたSso候補の有効な{@link SsoSpec}リストを取得します.
     * @param useSsoTypes Sso利用候補 {@link #USE_SSO_TYPE_WEB_BROWSER} : Web Browserのみ {@link #USE_SSO_TYPE_SSO_SERVICE} : SSO Serviceも
     * @param capabilityVersion Capability version.
     * @return Sso候補の有効な{@link SsoSpec}リスト.
     */
    private static List<SsoSpec> getUseSsoSpec(int useSsoTypes, int capabilityVersion) {
        // Order matters: the list is tried as a ranked set of candidates, so SSO_SERVICE is placed
        // before WEB_BROWSER when the service is allowed.
        List<SsoSpec> validSsoSpecList = new ArrayList<SsoSpec>();
        switch (useSsoTypes) {
            case USE_SSO_TYPE_WEB_BROWSER:
                validSsoSpecList.add(new SsoSpec(SsoType.WEB_BROWSER, capabilityVersion));
                break;
            case USE_SSO_TYPE_SSO_SERVICE:
                validSsoSpecList.add(new SsoSpec(SsoType.SSO_SERVICE, capabilityVersion));
                validSsoSpecList.add(new SsoSpec(SsoType.WEB_BROWSER, capabilityVersion));
                break;
            // Any value other than 0 or 1 falls back to the web-browser-only list, so an unknown
            // useSsoTypes never produces an empty list.
            default:
                validSsoSpecList.add(new SsoSpec(SsoType.WEB_BROWSER, capabilityVersion));
                break;
        }
        return validSsoSpecList;
    }

    /**
     * Match digest.
     * @param context Activity context.
     * @param digest The digest value in oauth token when using.
     * @return True if the digest equals the saved one, or if either of them is null or empty.
     */
    public static boolean isMatchDigest(Context context, String digest) {
        SharedPreferences prefs = getPreferences(context);
        String oldDigest = prefs.getString(PROPERTY_DIGEST, "");
        boolean isMatch = true;
        // A check is only made when both digests are non-empty; for example, a first sign-in with
        // no saved digest returns true for any incoming digest.
        if (digest != null && !digest.isEmpty()
            && oldDigest != null && !oldDigest.isEmpty()) {
            isMatch = digest.equals(oldDigest);
        }
        // Logs both digest values at debug level.
        CompanionUtilLogUtil.d(TAG, "[ret]" + isMatch + "[last]" + oldDigest + "[now]" + digest);
        return isMatch;
    }

    /**
     * Update 3OC settings to adjust to service application.
     * @param context Activity context.
     */
    private void setAuthorizeExtraQueries(Context context) {
        Bundle authorizeBundle = new Bundle();
        // Requires mSsoClientManager and mExtraQueries to be non-null; setup only reaches here
        // after confirming the manager exists.
        if (mSsoClientManager.getSsoType() == SsoType.WEB_BROWSER) {
            authorizeBundle.putString("ui", "pr");
            authorizeBundle.putString("service_logo", "ps");
            authorizeBundle.putString("smcid", "app:" + context.getPackageName());
        }
        // Values the app already placed under "3OC" are added after the defaults, so an
        // app-supplied "ui", "service_logo" or "smcid" overrides the browser defaults.
        Bundle extraQueries3OC = mExtraQueries.getBundle("3OC");
        if (extraQueries3OC != null) {
            authorizeBundle.putAll(extraQueries3OC);
        }
        // Replaces the "3OC" entry in the shared Bundle returned by CompanionUtilStoreInitialInfo,
        // modifying it in place.
        mExtraQueries.putBundle("3OC", authorizeBundle);
    }

    /**
     * Save digest value in sharedpreferences.
     * <br>
     * <b>CAUTION: You must call this method in worker thread because it includes IO processes.</b>
     * @param context Activity context.
     * @param digest The digest value in oauth token when using.
     */
    @SuppressLint("CommitPrefEdits")
    public static void setDigest(Context context, String digest) {
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_DIGEST, digest);
        // commit() writes synchronously and blocks; that is why the method must be called off the
        // main thread.
        editor.commit();
    }

    /**
     * Update DUID settings to adjust to service application.
     * @param context Activity context.
     */
    private void setDuidExtraQueries(Context context) {
    }

    /**
     * Setup environment.
     */
    private void setEnv() {
        // A setEnv failure is only logged; sign-in still proceeds with whatever environment the
        // manager already had.
        if (mSsoClientManager != null && !getSsoClientManager().setEnv(mNpName)) {
            CompanionUtilLogUtil.e(TAG, "setEnv is failed:" + mNpName);
        }
    }

    /**
     * Provide extra queries to SignIn process.
     * @param context Activity context.
     */
    private void setExtraQueries(Context context) {
        // The order is fixed: authorize queries read and merge the "3OC" entry of this Bundle, so
        // it must be loaded first.
        mExtraQueries = CompanionUtilStoreInitialInfo.getInstance().getExtraQueries();
        setAuthorizeExtraQueries(context);
        setTokenExtraQueries(context);
        setDuidExtraQueries(context);
    }

    /**
     * Update Token settings to adjust to service application.
     * @param context Activity context.
     */
    private void setTokenExtraQueries(Context context) {
    }

    /**
     * Execute signout process without keeping the returned future.
     * @param clientId Client id.
     */
    private void signoutInternal(String clientId) {
        try {
            // Passes a null activity and keeps no future, so this sign-out cannot be cancelled by
            // cancel() and runs without UI.
            getSsoClientManager().signOut(null, clientId, mRedirectUri, new AccountManagerCallback<Boolean>() {
                @Override
                public void run(AccountManagerFuture<Boolean> future) {
                    try {
                        CompanionUtilLogUtil.d(TAG, "SignOut result:" + future.getResult());
                    } catch (OperationCanceledException e) {
                        CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
                    } catch (AuthenticatorException e) {
                        CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
                    } catch (IOException e) {
                        CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
                    }
                }
            }, null);
        } catch (InvalidInstanceException e) {
            // In case of having an incorrect instance
            CompanionUtilLogUtil.w(TAG, e.getClass() + ":" + e.getMessage());
            // Rebuilds the manager and retries; if updateInstance cannot build a manager, the
            // retry throws IllegalStateException, which the generic catch logs, ending the
            // recursion.
            updateInstance();
            signoutInternal(clientId);
        } catch (Exception e) {
            CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
        }
    }

    /**
     * Verify if the SignIn process is successful or not.
     * This process merely verifies whether the <code>pl1</code> value is present.
     * @param bundle The return value from SignIn process.
     * @return True If SignIn process is successful, otherwise false.
     */
    public static boolean verifyResponseBundle(Bundle bundle) {
        boolean isSuccess = false;
        // Success is judged only by a non-null "pl1" string; an empty string still counts as
        // success.
        if (bundle != null &&  bundle.getString("pl1", null) != null) {
            isSuccess = true;
        }
        return isSuccess;
    }

    /**
     * Cancel the request being run.
     */
    public void cancel() {
        // Does nothing when no request was started or the manager is gone; sign-out futures are
        // never stored here.
        if (mSsoClientManager == null || mFuture == null) {
            return;
        }
        try {
            if (!mFuture.isDone() && !mFuture.isCancelled()) {
                mFuture.cancel(true);
            }
        } finally {
            // The future is cleared even if cancel throws, so a later call never tries to cancel
            // the same request again.
            mFuture = null;
        }
    }

    /**
     * SSOタイプを動的に変更します.
     * @param useSsoTypes 変更先のタイプ {@link #USE_SSO_TYPE_WEB_BROWSER} : Web Browserのみ {@link #USE_SSO_TYPE_SSO_SERVICE} : SSO Serviceも
     */
    public void changeSsoTypes(int useSsoTypes) {
        CompanionUtilLogUtil.i(TAG, "changeSsoTypes");
        if (mInitialize != null) {
            try {
                // Rebuilding happens only when the type actually changes; passing the current
                // value keeps the existing manager and any running request.
                if (mInitialize.useSsoTypes != useSsoTypes) {
                    mInitialize.setUseSsoTypes(useSsoTypes);
                    if (mSsoClientManager != null) {
                        // The old manager is disposed before the new one is created, and its
                        // pending future is dropped without being cancelled.
                        mSsoClientManager.dispose();
                        mFuture = null;
                    }
                    // If get throws, mSsoClientManager still points at the disposed manager while
                    // useSsoTypes already holds the new value.
                    mSsoClientManager = SsoClientManager.get(mInitialize.context, mInitialize.getUseSsoSpec(), mInitialize.listener, mInitialize.handler);
                }
            } catch (InsufficientRuntimePermissionException e) {
                CompanionUtilLogUtil.e(TAG, "InsufficientRuntimePermissionException:" + Arrays.toString(e.getRevokedPermissions()));
            } catch (InvalidSsoTypeException e) {
                CompanionUtilLogUtil.e(TAG, "InvalidSsoTypeException");
            } catch (InsufficientApkCapabilityException e) {
                CompanionUtilLogUtil.e(TAG, "InsufficientApkCapabilityException");
            } catch (SecurityException e) {
                CompanionUtilLogUtil.e(TAG, "SecurityException");
            } catch (Exception e) {
                CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
            }
        }
    }

    /**
     * Obtain DUID.
     * @param context Activity context.
     * @return DUID value, or null on error.
     * @throws CompanionUtilInsufficientPermissionException In case runtime permissions are missing.
     */
    public String getDuid(Context context) throws CompanionUtilInsufficientPermissionException {
        String duid = null;
        try {
            // Uses a short-lived manager with no listener or handler, independent of the
            // singleton's manager, and disposes it right after reading the DUID.
            SsoClientManager ssoClientManager = SsoClientManager.get(context, getUseSsoSpec(USE_SSO_TYPE_SSO_SERVICE), null, null);
            try {
                duid = ssoClientManager.getDuid();
            } finally {
                ssoClientManager.dispose();
            }
        } catch (InsufficientRuntimePermissionException e) {
            CompanionUtilLogUtil.e(TAG, "InsufficientRuntimePermissionException:" + Arrays.toString(e.getRevokedPermissions()));
            // Only missing permissions reach the caller; every other failure is logged and yields
            // null.
            throw new CompanionUtilInsufficientPermissionException(e.getRevokedPermissions());
        } catch (Exception e) {
            CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
        }
        return duid;
    }

    /**
     * Obtain permission necessary to operate {@link SsoClientManager} from SSO-SDK.
     * @param context Activity context.
     * @return Set of permissions necessary to operate SsoClientManager.
     */
    public Set<String> getRequiredRuntimePermissions(Context context) {
        // Always asks for the permissions of the SSO-service list, the widest set, whatever type
        // was passed to initialize.
        return SsoClientManager.getRequiredRuntimePermissions(context, getUseSsoSpec(USE_SSO_TYPE_SSO_SERVICE), false);
    }

    /**
     * {@link SsoClientManager} instance.
     * @return {@link SsoClientManager}.
     * @throws IllegalStateException Throws in case of instance being null.
     */
    public SsoClientManager getSsoClientManager() {
        if (mSsoClientManager == null) {
            // The message names a different field, but the check is on mSsoClientManager.
            throw new IllegalStateException("mNpAccountManager is null");
        }

        return mSsoClientManager;
    }

    /**
     * Obtain authorization mechanism being used.
     * @return Returns {@link SsoType} of the {@link SsoClientManager} instance.
     */
    public SsoType getSsoType() {
        // With no manager, reports WEB_BROWSER rather than failing.
        return (this.mSsoClientManager != null) ? this.getSsoClientManager().getSsoType() : SsoType.WEB_BROWSER;
    }

    /**
     * Initialize {@link SsoClientManager} instance.
     * @param context Caller context.
     * @param listener External SSO event listener.
     * @param handler Handler for the listener's events.
     * @param useSsoTypes Sso利用候補 {@link #USE_SSO_TYPE_WEB_BROWSER} : Web Browserのみ {@link #USE_SSO_TYPE_SSO_SERVICE} : SSO Serviceも
     */
    public void initialize(Context context, OnExternalSsoEventListener listener, Handler handler, int useSsoTypes) {
        CompanionUtilLogUtil.i(TAG, "initialize");
        // Parameters are stored before the manager is built, so updateInstance can retry later
        // even when this get call fails.
        mInitialize = new Initialize(context, listener, handler, useSsoTypes);
        try {
            mSsoClientManager = SsoClientManager.get(context, mInitialize.getUseSsoSpec(), listener, handler);
        } catch (InsufficientRuntimePermissionException e) {
            CompanionUtilLogUtil.e(TAG, "InsufficientRuntimePermissionException:" + Arrays.toString(e.getRevokedPermissions()));
        } catch (InvalidSsoTypeException e) {
            CompanionUtilLogUtil.e(TAG, "InvalidSsoTypeException");
        } catch (InsufficientApkCapabilityException e) {
            CompanionUtilLogUtil.e(TAG, "InsufficientApkCapabilityException");
        } catch (SecurityException e) {
            CompanionUtilLogUtil.e(TAG, "SecurityException");
        } catch (Exception e) {
            CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
        }
    }

    /**
     * <p>対象のCapabilityVersionがサポートされているかどうかを確認します.</p>
     * @param context Caller context.
     * @param capabilityVersion Target capability version.
     * @throws CompanionUtilCoordinationAppUnsupportedException Coordination App Unsupported Exception.
     */
    public void isSupportedCapabilityVersion(Context context, int capabilityVersion) throws CompanionUtilCoordinationAppUnsupportedException {
        try {
            // check if status is installed
            if (SsoClientManager.getSsoServiceInstallationStatus(context) == SsoServiceInstallationStatus.INSTALLED_AVAILABLE) {
                SsoClientManager ssoClientManager = SsoClientManager.get(context, getUseSsoSpec(USE_SSO_TYPE_SSO_SERVICE, capabilityVersion), null, null);
                ssoClientManager.dispose();
            }
        } catch (InsufficientApkCapabilityException e) {
            // Only a capability shortfall is reported, carrying the library's intent; other errors
            // are logged and treated as supported.
            throw new CompanionUtilCoordinationAppUnsupportedException(e.getIntent());
        } catch (Exception e) {
            CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
        }
    }

    /**
     * <p>Set parameters to sign in to network.
     * If instance is null, it will be obtained once again.</p>
     * @param activity Activity context.
     * @param fullScope Passed to the scope lookup.
     */
    public void setup(Activity activity, boolean fullScope) {

        // Check if there is instance error
        if (mSsoClientManager == null) {
            // One rebuild attempt; if it fails, none of the fields below are set and later sign-in
            // calls use stale or null values.
            updateInstance();
        }

        if (mSsoClientManager != null) {
            mActivity = activity;
            CompanionUtilStoreInitialInfo storeManager = CompanionUtilStoreInitialInfo.getInstance();
            // Obtain PSN environment information
            mNpName = new CompanionUtilNpConfig().getNpName(mActivity);
            // Obtain redirect uri
            mRedirectUri = storeManager.getRedirectUri(mActivity.getPackageName());
            // Obtain scope
            mSigninScope = storeManager.getScope(fullScope);
            // Obtain serviceEntity
            mServiceEntity = storeManager.getServiceEntity();
            // Setup environment
            setEnv();
            // Setup Extra Parameter
            setExtraQueries(activity);
        }
    }

    /**
     * 既にIDとパスワード情報を持っている場合に使える認証.
     * @param clientId Client id.
     * @param clientSecret Client secret.
     * @param callback Callback receiving the result.
     * @param exceptionCallback Callable during exception occurrence.
    */
    public void signin(String clientId, String clientSecret, AccountManagerCallback<Bundle> callback, CompanionUtilSigninExceptionCallback exceptionCallback) {
        signin(clientId, clientSecret, false, callback, exceptionCallback);
    }

    /**
     * 既にIDとパスワード情報を持っている場合に使える認証.
     * @param clientId Client id.
     * @param clientSecret Client secret.
     * @param issuingCode Issue Authorization Code.
     * @param callback Callback receiving the result.
     * @param exceptionCallback Callable during exception occurrence.
    */
    public void signin(String clientId, String clientSecret, boolean issuingCode, AccountManagerCallback<Bundle> callback, CompanionUtilSigninExceptionCallback exceptionCallback) {
        try {
            checkPermissions();
            // Cancel process being run
            cancel();
            // mActivity stays null if setup was never completed.
            mFuture = getSsoClientManager().signIn(issuingCode, mActivity, clientId, clientSecret, mSigninScope, mRedirectUri, mServiceEntity, mExtraQueries, callback, null);
        } catch (InvalidInstanceException e) {
            // In case of having an incorrect instance
            CompanionUtilLogUtil.w(TAG, e.getClass() + ":" + e.getMessage());
            updateInstance();
            // Retries by recursion after a rebuild; if no manager could be built, the retry fails
            // and the generic catch reports it.
            signin(clientId, clientSecret, issuingCode, callback, exceptionCallback);
        } catch (Exception e) {
            CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
            // exceptionCallback must not be null here, unlike signout which checks it.
            exceptionCallback.callbackCall(e);
        }
    }

    /**
     * 認証(別ユーザーを指定する場合).
     * @param clientId Client id.
     * @param clientSecret Client secret.
     * @param callback Callback receiving the result.
     * @param exceptionCallback Callable during exception occurrence.
    */
    public void signinWithAnotherUser(String clientId, String clientSecret, AccountManagerCallback<Bundle> callback, CompanionUtilSigninExceptionCallback exceptionCallback) {
        try {
            checkPermissions();
            // Cancel process being run
            cancel();
            // Sign out invalid Account information
            signoutInternal(clientId);
            // -> Assign again
            mFuture = getSsoClientManager().signInAsAnotherAccount(mActivity, clientId, clientSecret, mSigninScope, mRedirectUri, mServiceEntity, mExtraQueries, callback, null);
        } catch (InvalidInstanceException e) {
            // In case of having an incorrect instance
            CompanionUtilLogUtil.w(TAG, e.getClass() + ":" + e.getMessage());
            updateInstance();
            signinWithAnotherUser(clientId, clientSecret, callback, exceptionCallback);
        } catch (Exception e) {
            CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
            exceptionCallback.callbackCall(e);
        }
    }

    /**
     * 既にIDとパスワード情報を持っている場合に使える認証(UIを表示せず).
     * @param clientId Client id.
     * @param clientSecret Client secret.
     * @param callback Callback receiving the result.
     * @param exceptionCallback Callable during exception occurrence.
     */
    public void signinWithNoDisplay(String clientId, String clientSecret, AccountManagerCallback<Bundle> callback, CompanionUtilSigninExceptionCallback exceptionCallback) {
        signinWithNoDisplay(clientId, clientSecret, false, callback, exceptionCallback);
    }

    /**
     * 既にIDとパスワード情報を持っている場合に使える認証(UIを表示せず).
     * @param clientId Client id.
     * @param clientSecret Client secret.
     * @param issuingCode Issue Authorization Code.
     * @param callback Callback receiving the result.
     * @param exceptionCallback Callable during exception occurrence.
     */
    public void signinWithNoDisplay(String clientId, String clientSecret, boolean issuingCode, AccountManagerCallback<Bundle> callback, CompanionUtilSigninExceptionCallback exceptionCallback) {
        try {
            checkPermissions();
            // Cancel process being run
            cancel();

            // Null activity means the library gets no UI host, which is what makes this variant
            // display nothing.
            mFuture = getSsoClientManager().signIn(issuingCode, null, clientId, clientSecret, mSigninScope, mRedirectUri, mServiceEntity, mExtraQueries, callback, null);
        } catch (InvalidInstanceException e) {
            // In case of having an incorrect instance
            CompanionUtilLogUtil.w(TAG, e.getClass() + ":" + e.getMessage());
            updateInstance();
            signinWithNoDisplay(clientId, clientSecret, issuingCode, callback, exceptionCallback);
        } catch (Exception e) {
            CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
            exceptionCallback.callbackCall(e);
        }
    }

    /**
     * Sign out the given account.
     * @param accountId Account id to sign out.
     * @param callback Callback receiving the result.
     * @param exceptionCallback Callable during exception occurrence.
     */
    public void signout(String accountId, AccountManagerCallback<Boolean> callback, CompanionUtilSigninExceptionCallback exceptionCallback) {
        try {
            checkPermissions();
            // Cancel process being run
            cancel();
            // Result goes only to the caller's callback; mFuture is not set, so cancel() cannot
            // stop this sign-out.
            getSsoClientManager().signOut(mActivity, accountId, mRedirectUri, callback, null);
        } catch (InvalidInstanceException e) {
            // In case of having an incorrect instance
            CompanionUtilLogUtil.w(TAG, e.getClass() + ":" + e.getMessage());
            updateInstance();
            signout(accountId, callback, exceptionCallback);
        } catch (Exception e) {
            CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
            // Null is allowed here, unlike the sign-in methods.
            if (exceptionCallback != null) {
                exceptionCallback.callbackCall(e);
            }
        }
    }

    /**
     * <p>Dispose the {@link SsoClientManager} instance and assign null to it.</p>
     */
    public void terminate() {
        if (mSsoClientManager != null) {
            // Dispose
            getSsoClientManager().dispose();
            // assign null to instance
            mFuture = null;
            mSsoClientManager = null;
        }
    }

    /**
     * Rebuild the {@link SsoClientManager} instance from the initialize parameters.
     */
    public void updateInstance() {
        CompanionUtilLogUtil.i(TAG, "updateInstance");
        if (mInitialize != null) {
            // The old manager is disposed and dropped first, so a rebuild that fails leaves none:
            // the retry of the caller then reports the error instead of meeting the old one again.
            terminate();
            try {
                mSsoClientManager = SsoClientManager.get(mInitialize.context, mInitialize.getUseSsoSpec(), mInitialize.listener, mInitialize.handler);
            } catch (InsufficientRuntimePermissionException e) {
                CompanionUtilLogUtil.e(TAG, "InsufficientRuntimePermissionException:" + Arrays.toString(e.getRevokedPermissions()));
            } catch (InvalidSsoTypeException e) {
                CompanionUtilLogUtil.e(TAG, "InvalidSsoTypeException");
            } catch (InsufficientApkCapabilityException e) {
                CompanionUtilLogUtil.e(TAG, "InsufficientApkCapabilityException");
            } catch (SecurityException e) {
                CompanionUtilLogUtil.e(TAG, "SecurityException");
            } catch (Exception e) {
                CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
            }
        }
    }

    /**
     * initialize parameter.
     * init{@link SsoClientManager} instance parameter class
     */
    private static class Initialize {

        /** Caller context. */
        public Context context;

        /** External SSO event listener. */
        public OnExternalSsoEventListener listener;

        /** Handler for the listener's events. */
        public Handler handler;

        /** 引数useSsoTypesに渡すことが可能な値. USE_SSO_TYPE_WEB_BROWSER : Web Browserのみをsso利用の候補とします. */
        public int useSsoTypes;

        /**
         * Constructor.
         * @param context Caller context.
         * @param listener Event listener.
         * @param handler Callback handler.
         * @param useSsoTypes Sso利用候補 {@link #USE_SSO_TYPE_WEB_BROWSER} : Web Browserのみ {@link #USE_SSO_TYPE_SSO_SERVICE} : SSO Serviceも
         */
        public Initialize(Context context, OnExternalSsoEventListener listener, Handler handler, int useSsoTypes) {
            super();
            this.context = context;
            this.listener = listener;
            this.handler = handler;
            this.useSsoTypes = useSsoTypes;
        }

        /**
         * 有効な{@link SsoSpec}リストを取得します.
         * @return 有効な{@link SsoSpec}リスト.
         */
        public List<SsoSpec> getUseSsoSpec() {
            // Resolved on every call, so a change made by setUseSsoTypes takes effect on the next
            // manager build.
            return CompanionUtilOAuthClient.getUseSsoSpec(useSsoTypes);
        }

        /**
         * 引数に対する値でSso利用候補を変更します.
         * @param useSsoTypes Sso利用候補
         */
        public void setUseSsoTypes(int useSsoTypes) {
            this.useSsoTypes = useSsoTypes;
        }
    }
}
