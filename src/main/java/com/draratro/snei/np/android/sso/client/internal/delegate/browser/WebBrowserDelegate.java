/*
 * Drives sign-in, sign-out, authorization and token refresh through a browser activity. Each
 * public operation builds its request URI up front, then hands execute() an anonymous
 * BrowserActivityTask. That task checks the delegate state and the arguments in validateRequest,
 * does the blocking work in performRequest (browser round trip, token exchange, token check,
 * storage update), and then onSuccess or onError sets the next delegate state or maps the failure.
 * The static helpers turn the browser reply into an authorization code and build the success,
 * token and error bundles handed back through the AccountManagerFuture.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.browser;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.draratro.snei.np.android.sso.client.BrowserActivity;
import com.draratro.snei.np.android.sso.client.InvalidInstanceException;
import com.draratro.snei.np.android.sso.client.SsoType;
import com.draratro.snei.np.android.sso.client.internal.delegate.BaseDelegate;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateListener;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateStateId;
import com.draratro.snei.np.android.sso.client.internal.delegate.SsoDelegate;
import com.draratro.snei.np.android.sso.client.internal.delegate.client.ClientDelegate;
import com.draratro.snei.np.android.sso.client.internal.util.ApkCapabilityChecker;
import com.draratro.snei.np.android.sso.client.internal.util.ErrorBundles;
import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;
import com.draratro.snei.np.android.sso.share.data.CommonReasonCodeSpec;
import com.draratro.snei.np.android.sso.share.oauth.common.OAuthClientInfo;
import com.draratro.snei.np.android.sso.share.oauth.common.OAuthResponseParser;
import com.draratro.snei.np.android.sso.share.oauth.common.OAuthResponseParserUtils;
import com.draratro.snei.np.android.sso.share.oauth.common.OAuthToken;
import com.draratro.snei.np.android.sso.share.oauth.exception.AccountWebAppException;
import com.draratro.snei.np.android.sso.share.oauth.exception.NpamException;
import com.draratro.snei.np.android.sso.share.oauth.exception.NpamReasonCodeException;
import com.draratro.snei.np.android.sso.share.oauth.exception.OAuthResponseParserException;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaException;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaProtocolException;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaServerException;
import com.draratro.snei.np.android.sso.share.oauth.versa.VersaCheckTokenData;
import com.draratro.snei.np.android.sso.share.oauth.versa.VersaOAuthClientOption;
import com.draratro.snei.np.android.sso.share.oauth.versa.VersaUtils;

import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * <p>
 * Functionality of the single sign-on using the web browser.
 */
public class WebBrowserDelegate extends BaseDelegate 
{    
    // Activity class of BrowserActivity
    private final Class<? extends Activity> browserActivityClass;        

    

    /**
     * <p>
     * Constructor.
     * 
     * @param context Context.
     * @param delegates list of delegates that can be connected.
     * @param index index of this delegate in the list.
     * @param listener DelegateListener instance.
     */
    public WebBrowserDelegate(Context context, List<SsoDelegate> delegates, int index, DelegateListener listener) {
        
        // Super constructor
        super(context, delegates, index, listener);
        
        // Look up activity class for processing.
        browserActivityClass = getListener().findActivityClass(BrowserActivity.class);
        // Failing here means no instance can exist without a browser activity class, so every
        // later launchBrowserAndWait call has a class to start.
        if (browserActivityClass == null) {
             
            // [Assertion]
            throw new IllegalStateException("BrowserActivity is not found.");
        }        
    }
    
    /**
     * Create an intent for the View action.
     * @param uri the input URI
     * @return an intent for the View action
     */
    private static Intent createViewIntent(Uri uri) {
        // A plain VIEW intent carrying the request URI, so a caller can open the same page in any
        // handler that accepts it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        return intent;
    }

    /**
     * Builds the success bundle for the token-issuing flows from the issued token and its check
     * data. The account name comes from the check data, while the auth token slot holds the access
     * token.
     */
    private Bundle buildResultBundle(OAuthToken token, VersaCheckTokenData checkTokenData) {
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        result.putString(AccountManager.KEY_ACCOUNT_NAME, checkTokenData.name);
        // The account type is a fixed string; it does not depend on the token or the client.
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.draratro.snei.np.android.account");
        result.putString(AccountManager.KEY_AUTHTOKEN, token.accessToken);
        // Key "SRQ" carries token.expiresAbsolute exactly as it came back with the token; nothing
        // is converted here.
        result.putLong("SRQ", token.expiresAbsolute);
        result.putString("dfg", token.tokenType);
        // The "V4e" entry is added only when an id token came back, so callers must treat it as
        // optional.
        if (!TextUtils.isEmpty(token.idToken)) {
            result.putString("V4e", token.idToken);
        }
        // "pl1" holds the check-data digest, the same value the sign-in flows store as the account
        // id.
        result.putString("pl1", checkTokenData.digest);
        return result;
    }
    
    /**
     * Maps any failure from a request into a result bundle instead of an exception. The returned
     * bundle can still carry a VIEW intent for the same URI, letting the caller retry the flow in
     * a browser.
     */
    private static Bundle buildErrorBundle(ClientDelegate delegate, Exception e, Uri uri) throws Exception {
        Bundle result = ErrorBundles.buildErrorBundle(e);
        // The reason code is read back from the bundle ErrorBundles built under key "9qz", so this
        // lookup relies on that builder filling the key.
        final int reasonCode = result.getInt("9qz");
        CommonReasonCodeSpec reasonCodeSpec = CommonReasonCodeSpec.lookupReasonCodeSpec(reasonCode);
        // The spec for the reason code decides whether the bundle gets an intent. When the spec
        // says no, the bundle is returned exactly as ErrorBundles built it.
        if (reasonCodeSpec.isReturnIntentInAuthenticator()) {
            result.putParcelable(AccountManager.KEY_INTENT, createViewIntent(uri));
        }
        return result;
    }
    
    /**
     * Extract the authorization code from the bundle returned from the BrowserActivity.
     * @param bundle the bundle returned from the BrowserActivity
     * @return the authorization code
     * @throws OperationCanceledException if the user cancels, the function throws the operation canceled exception.
     * @throws NpamException if an error occurs, the function throws the NPAM exception.
     */
    protected static String extractAuthCode(Bundle bundle) 
            throws OperationCanceledException, NpamException {
        
        // Extract authorization code
        try {

            // Check the result bundle
            if (bundle == null) {
                // A null bundle from the browser step is treated as a cancel. This throw sits
                // outside the catch clauses below, so it reaches the caller unchanged.
                throw new OperationCanceledException();
            }
            
            // Extract the authorization code from the result
            OAuthResponseParser parser = 
                OAuthResponseParserUtils.newParser(Uri.parse(bundle.getString("MPc")));
            // The redirect URI is read from "MPc" and checked for errors reported by the account
            // web app before any code is read. The same value 302 is passed to every protocol
            // exception raised in this method.
            OAuthResponseParserUtils.verifyFromAccountWebApp(parser, 302);            

            try {

                // Get the code from the parser
                String code = parser.getCode();
                // An empty code is reported as invalid data rather than as a cancel.
                if (TextUtils.isEmpty(code)) {
                    throw new VersaProtocolException(302, CommonReasonCode.CODE_PR_INVALID_DATA);
                }
                // A non-empty code is the only way this method returns normally; every other path
                // throws.
                return code;
                
            } catch (OAuthResponseParserException e) {

                // Obtained unexpected values
                throw new VersaProtocolException(302, CommonReasonCode.CODE_PR_INVALID_DATA, e);
            }
            
        } catch (VersaServerException e) {

            // Check the reason code
            if (CommonReasonCode.isUserCancel(
                    CommonReasonCode.makeReasonCode(CommonReasonCode.VERSA_SV_MASK, e.getErrorCode()))) {
                // A server error whose reason code, built with the server mask, counts as a user
                // cancel becomes OperationCanceledException. Any other server error is rethrown as
                // is.
                throw new OperationCanceledException();
            }
            throw e;
            
        } catch (AccountWebAppException e) {

            // Check the reason code
            if (CommonReasonCode.isUserCancel(
                    CommonReasonCode.makeReasonCode(CommonReasonCode.ACCOUNT_WEBAPP_MASK, e.getPdrErrorCode()))) {
                // Same rule as above for web-app errors, except the reason code is built with the
                // account web-app mask from the PDR error code.
                throw new OperationCanceledException();
            }
            throw e;
        }
    }
    
    /**
     * Decides whether a failed refresh-token call should fall back to the browser. It reuses the
     * same reason-code spec lookup as buildErrorBundle.
     */
    private static boolean shouldReturnIntent(VersaException ve) {        
        boolean result = false;
        // Any exception while building the bundle or looking up the spec is swallowed, which
        // leaves the result false.
        try {
            Bundle bundle = ErrorBundles.buildErrorBundle(ve);
            int reasonCode = bundle.getInt("9qz");
            CommonReasonCodeSpec reasonCodeSpec = CommonReasonCodeSpec.lookupReasonCodeSpec(reasonCode);
            result = reasonCodeSpec.isReturnIntentInAuthenticator();
        } catch (Exception ignored) {
        }
        // A false result makes signIn rethrow the refresh failure instead of opening the browser.
        return result;
    }
    
    /**
     * Used only by authorize. Here the auth token slot carries the raw authorization code, not an
     * access token, and no account name or type is set.
     */
    private static Bundle buildTokenBundle(final String code) {
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        // The code is stored as is; the caller must still exchange it for a token.
        result.putString(AccountManager.KEY_AUTHTOKEN, code);
        return result;
    }
    
    // Access to the field
    private Class<? extends Activity> getBrowserActivityClass() {
        // Returns the class resolved in the constructor, which is never null because construction
        // fails otherwise.
        return browserActivityClass;
    }
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public AccountManagerFuture<Boolean> signOut(final Activity activity, final String clientId, 
            final String redirectUri, AccountManagerCallback<Boolean> cb, Handler handler) 
                    throws InvalidInstanceException {
        
        // State check
        checkNotDisposed();

        // Save account id
        final String accountId = getAccountId();
        
        // Execute the request
        return execute(new BrowserActivityTask<Boolean>(getContext(), cb, wrapHandler(handler)) {

            // Runs before performRequest. The capability check comes first, so a missing
            // capability is reported even when the arguments are also invalid.
            @Override
            protected void validateRequest(ClientDelegate delegate) 
                    throws IllegalStateException, NpamException {
                
                // Check the functionality
                ApkCapabilityChecker.getInstance().check();
                
                // Check delegate's state 
                switch (delegate.getState()) {
                // Disposed and Invalidated both fall through to the same throw, and the state name
                // becomes the exception message.
                case Disposed:
                case Invalidated:
                    throw new IllegalStateException(
                        delegate.getState().name());
                default:
                    // no operation
                    break;
                }           
                // Empty client id or redirect URI throws IllegalArgumentException, an unchecked
                // exception that is not in the declared throws list.
                if (TextUtils.isEmpty(clientId)) {
                    throw new IllegalArgumentException();
                }
                if (TextUtils.isEmpty(redirectUri)) {
                    throw new IllegalArgumentException();
                }
            }

            // The sign-out is skipped when no NpId is stored, so no browser opens and the request
            // completes with false.
            @Override
            protected Boolean performRequest(ClientDelegate delegate) throws OperationCanceledException, NpamException {
                
                // Sign out in the browser, if a token is present. Otherwise nothing is done.
                if (!TextUtils.isEmpty(getStoredNpId())) {                        
                    // The activity is checked only after a stored NpId is found, so a null
                    // activity is accepted when there is nothing to sign out.
                    if (activity == null) {
                        throw new NpamReasonCodeException(CommonReasonCode.GENERAL_ACTIVITY_NOT_SPECIFIED);
                    }
                    OAuthClientInfo clientInfo = new OAuthClientInfo(clientId, null, redirectUri, null);
                    VersaOAuthClientOption option = new VersaOAuthClientOption();
                    option.setDuid(getDuid());
                    // hashCode() here is called inside the anonymous task, so the value passed to
                    // the URI builder is this task's hash code and not the delegate's.
                    Uri uri = VersaUtils.createSignOutUri(accountId, clientInfo, option, String.valueOf(hashCode()));
                    // The bundle returned by the browser is ignored. Only a normal return counts
                    // as success, because a cancel or reason-code error escapes as an exception.
                    launchBrowserAndWait(activity, getBrowserActivityClass(), uri);
                    // True means a browser sign-out was performed.
                    return true;
                } else {                    
                    // False means there was no stored NpId to sign out.
                    return false;
                }
            }

            // The account id and storage are cleared and the state becomes SignedOut even when
            // performRequest returned false.
            @Override
            protected Boolean onSuccess(ClientDelegate delegate, Boolean result) {
                
                // Reset
                setAccountId(null);
                // Clearing storage removes the data that signIn and refreshSignIn look up, so they
                // no longer find a stored refresh token.
                getStorage().clear();
                
                // Set the next state.
                delegate.setState(DelegateStateId.SignedOut, null);
                return result;
            }

            // Errors after the request started still clear the local sign-in, so a failed browser
            // sign-out does not leave tokens stored on the device.
            @Override
            protected Boolean onError(ClientDelegate delegate, Exception e) throws Exception {
                
                // When the request never started (for example a validation failure), nothing is
                // reset and the future yields false.
                if (!isStarted()) {
                    
                    return false;
                    
                } else {
                    
                    // Reset
                    setAccountId(null);
                    // The reset here matches onSuccess, so the local result does not depend on
                    // whether the browser step failed.
                    getStorage().clear();
                    
                    // Set the next state.
                    delegate.setState(DelegateStateId.SignedOut, null);
                    
                    // Return the default value if it is NpamException.
                    if (e instanceof NpamException) {                        
                        // NpamException failures are reported as false. OperationCanceledException
                        // is not an NpamException, so a cancel falls to the rethrow below.
                        return false;
                    }
                    // Rethrown exceptions reach the future's caller after the state has already
                    // moved to SignedOut.
                    throw e;
                }
            }
            
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AccountManagerFuture<Bundle> authorize(
            final Activity activity, 
            final String clientId, 
            final String scope, 
            final String redirectUri, 
            final String serviceEntity, 
            final Bundle queryExtras,
            AccountManagerCallback<Bundle> cb, 
            Handler handler, 
            boolean newAccount) 
        throws InvalidInstanceException, UnsupportedOperationException {
        
        // State check
        checkNotDisposed();

        // Save account id
        final String accountId = getAccountId();
        
        // Create client info data
        final OAuthClientInfo clientInfo = new OAuthClientInfo(clientId, 
            null, redirectUri, scope);
        
        // Create versa options data
        final VersaOAuthClientOption option = new VersaOAuthClientOption();
        // The service entity is stored here before validation, which later rejects an empty value.
        option.setServiceEntity(serviceEntity);
        // The DUID is taken from the caller's query extras and passed to the URI builder together
        // with those extras.
        option.setDuid(extractDuid(queryExtras));
        option.setQueryExtras(queryExtras);
        // newAccount picks the prompt variant of the authorization URI; otherwise the plain
        // authorization URI is used. Both request the "code" response type. The URI is built once,
        // before execute, so performRequest and onError use the same value.
        final Uri uri = 
            newAccount ? 
            VersaUtils.createAuthorizationPromptUri(accountId, 
                "code", clientInfo, option, String.valueOf(hashCode())) 
            : VersaUtils.createAuthorizationUri(accountId, "code", 
                clientInfo, option, String.valueOf(hashCode()));
        
        // Execute the request
        return execute(new BrowserActivityTask<Bundle>(getContext(), cb, wrapHandler(handler)) {

            // Authorization uses isValidForAuthorize, since clientInfo here is built without a
            // client secret; the other flows call isValid.
            @Override
            protected void validateRequest(ClientDelegate delegate) 
                    throws IllegalStateException, NpamException {
                
                // Check the functionality
                ApkCapabilityChecker.getInstance().check();
                
                // Check delegate's state
                switch (delegate.getState()) {
                case Disposed:
                case Invalidated:
                    throw new IllegalStateException(delegate.getState().name());
                default:
                    // no operation
                    break;
                }        
                // Invalid client data throws IllegalArgumentException, which is unchecked and
                // separate from the declared exceptions.
                if (!clientInfo.isValidForAuthorize()) {
                    throw new IllegalArgumentException();
                }
                if (TextUtils.isEmpty(serviceEntity)) {
                    throw new IllegalArgumentException();
                }
            }

            // Only performs the browser round trip and returns the authorization code. No token
            // exchange, storage write or state change happens in this flow.
            @Override
            protected Bundle performRequest(ClientDelegate delegate) throws OperationCanceledException, NpamException {
                
                // The activity is checked here rather than in validateRequest, so validation can
                // pass with a null activity and the failure comes from performRequest.
                if (activity == null) {
                    throw new NpamReasonCodeException(CommonReasonCode.GENERAL_ACTIVITY_NOT_SPECIFIED);
                }
                // Blocks this worker thread until the browser activity replies through the pending
                // response.
                Bundle result = 
                    launchBrowserAndWait(
                            activity, getBrowserActivityClass(), uri);
                // A user cancel in the browser ends up as OperationCanceledException from either
                // launchBrowserAndWait or extractAuthCode.
                String code = extractAuthCode(result);
                
                // Finish
                return buildTokenBundle(code);
            }

            // The token bundle is passed through unchanged and the delegate state is left as it
            // was.
            @Override
            protected Bundle onSuccess(ClientDelegate delegate, Bundle result) {
                return result;
            }
            
            // Failures become an error bundle, with a VIEW intent for the authorization URI when
            // the reason-code spec asks for one.
            @Override
            protected Bundle onError(ClientDelegate delegate, Exception e) throws Exception {
                // Returning the bundle instead of throwing lets the future report the error as
                // data.
                return WebBrowserDelegate.buildErrorBundle(delegate, e, uri);
            }
        });        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AccountManagerFuture<Bundle> signInAsAnotherUser(
        final Activity activity, final String clientId, final String clientSecret, 
        final String scope, final String redirectUri, final String serviceEntity, 
        final Bundle queryExtras, 
        AccountManagerCallback<Bundle> cb, Handler handler) 
        throws InvalidInstanceException {
        
        // State check
        checkNotDisposed();

        // Save account id
        final String accountId = getAccountId();
        
        // Create client info data
        final OAuthClientInfo clientInfo = new OAuthClientInfo(clientId, 
            clientSecret, redirectUri, scope);
        
        // Create versa options data
        final VersaOAuthClientOption option = new VersaOAuthClientOption();
        // Unlike authorize, clientInfo here includes the client secret, because this flow
        // exchanges the code for a token itself.
        option.setServiceEntity(serviceEntity);
        option.setDuid(extractDuid(queryExtras));
        option.setQueryExtras(queryExtras);
        
        // Create the URI
        final Uri uri = VersaUtils.createSignInAsAnotherUserUri(accountId, 
            "YOUR_CLIENT_ID", 
            "code", clientInfo, option, 
            String.valueOf(hashCode()));
                                
        // Execute the request
        return execute(new BrowserActivityTask<Bundle>(getContext(), cb, wrapHandler(handler)) {

            // In this flow the activity is checked during validation, so a null activity fails
            // before any browser launch.
            @Override
            protected void validateRequest(ClientDelegate delegate) 
                    throws IllegalStateException, NpamException {
                
                // Check the functionality
                ApkCapabilityChecker.getInstance().check();
                
                // Check delegate's state
                switch (delegate.getState()) {
                case Disposed:
                case Invalidated:
                    throw new IllegalStateException(delegate.getState().name());
                default:
                    // no operation
                    break;
                }        
                // isValid is used here because this flow needs the full client data, including the
                // secret, for the token exchange.
                if (!clientInfo.isValid()) {
                    throw new IllegalArgumentException();
                }
                if (TextUtils.isEmpty(serviceEntity)) {
                    throw new IllegalArgumentException();
                }
                // The null-activity check raises a reason-code exception rather than
                // IllegalArgumentException.
                if (activity == null) {
                    throw new NpamReasonCodeException(CommonReasonCode.GENERAL_ACTIVITY_NOT_SPECIFIED);
                }
            }

            // Runs the browser step, exchanges the code, checks the token, then records the
            // verified digest as the new account id and saves the refresh token under it.
            @Override
            protected Bundle performRequest(ClientDelegate delegate) throws OperationCanceledException, NpamException {
                
                // Only set once verifyAccessToken returns, so later steps always use the verified
                // digest.
                String verifiedAccountId = null;

                // Process the token request.
                Bundle result = 
                    launchBrowserAndWait(activity, getBrowserActivityClass(), uri);
                String code = extractAuthCode(result);
                // The code is exchanged for a token using the account id captured before the
                // request ran, not the id set later in this method.
                OAuthToken token = VersaUtils.retrieveTokenByGrantCode(
                    accountId, clientInfo, option, code);
                                    
                VersaCheckTokenData checkTokenData = null;
                try {
                    // The digest of the check data becomes the new account id, replacing whatever
                    // account was signed in before.
                    checkTokenData = VersaUtils.verifyAccessToken(accountId, clientInfo, token.accessToken);
                    verifiedAccountId = checkTokenData.digest;
                } catch (NoSuchAlgorithmException e) {
                    // A missing algorithm during the check is wrapped in a reason-code exception,
                    // which then reaches the error bundle.
                    throw new NpamReasonCodeException(CommonReasonCode.SEC_NO_SUCH_ALGORITHM, e);
                }

                // The account id is updated only after the check succeeds; an earlier failure
                // leaves the previous id in place.
                setAccountId(verifiedAccountId);
                // The digest fills both the account-id and NpId slots, followed by the client id,
                // scope and service entity that refreshSignIn later uses to look up the refresh
                // token.
                getStorage().save(
                    verifiedAccountId, verifiedAccountId, clientId, scope, serviceEntity, 
                    token.refreshToken);                                          
                
                // Finish
                return buildResultBundle(token, checkTokenData);
            }

            // The state becomes SignedIn only when the result bundle has a true boolean result;
            // buildResultBundle always sets it.
            @Override
            protected Bundle onSuccess(ClientDelegate delegate, Bundle result) {
                
                // Modify the state to signed-in
                if (result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT, false)) {
                    // Passing null as the second argument to setState matches every other state
                    // change in this class.
                    delegate.setState(DelegateStateId.SignedIn, null);
                }
                return result;
            }
            
            // Uses the same error mapping as the other flows, with this flow's URI.
            @Override
            protected Bundle onError(ClientDelegate delegate, Exception e) throws Exception {
                return WebBrowserDelegate.buildErrorBundle(delegate, e, uri);
            }
        });
    }
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public AccountManagerFuture<Bundle> refreshSignIn(final String clientId, 
            final String clientSecret, final String scope, final String redirectUri, 
            final String serviceEntity, final Bundle queryExtras, AccountManagerCallback<Bundle> cb, 
            Handler handler) throws InvalidInstanceException {
        
        // State check
        checkNotDisposed();

        // Save account id
        final String accountId = getAccountId();
        
        // Create client info data
        final OAuthClientInfo clientInfo = new OAuthClientInfo(clientId, 
            clientSecret, redirectUri, scope);
        
        // Create versa options data
        final VersaOAuthClientOption option = new VersaOAuthClientOption();
        // This URI is never opened by this flow; it is used only in the error bundle if the
        // reason-code spec calls for an intent.
        option.setServiceEntity(serviceEntity);
        option.setDuid(extractDuid(queryExtras));
        option.setQueryExtras(queryExtras);
        
        // Create the URI
        final Uri uri = VersaUtils.createAuthorizationUri(accountId, "code", 
            clientInfo, option, String.valueOf(hashCode()));
                   
        // Execute the request
        return execute(new BrowserActivityTask<Bundle>(getContext(), cb, wrapHandler(handler)) {

            // Refresh is also rejected in SignedOut, because signing out clears the storage that
            // holds the refresh token.
            @Override
            protected void validateRequest(ClientDelegate delegate) 
                    throws IllegalStateException, NpamException {
                
                // Check the functionality
                ApkCapabilityChecker.getInstance().check();
                
                // Check delegate's state
                switch (delegate.getState()) {
                case Disposed:
                case Invalidated:
                // Only this flow lists SignedOut; the other flows accept it.
                case SignedOut: // signed out state is not allowed
                    throw new IllegalStateException(
                        delegate.getState().name());
                default:
                    // no operation
                    break;
                }  
                if (!clientInfo.isValid()) {
                    throw new IllegalArgumentException();
                }
                if (TextUtils.isEmpty(serviceEntity)) {
                    throw new IllegalArgumentException();
                }
            }

            // Never opens the browser. It uses the stored refresh token for the current account id
            // and NpId, and the scope and service entity must match the saved values exactly.
            @Override
            protected Bundle performRequest(ClientDelegate delegate) throws OperationCanceledException, NpamException {
                        
                // find the refresh token
                String refreshToken = getStorage().loadToken(
                        accountId, getStoredNpId(), clientId, scope, serviceEntity);

                // No stored refresh token means the account is treated as not registered, not as a
                // cancel.
                if (TextUtils.isEmpty(refreshToken)) {
                    throw new NpamReasonCodeException(CommonReasonCode.ACC_NOT_REGISTERED);
                }  
                            
                // A VersaException from the refresh call is not caught here, so it goes to onError
                // and the error bundle.
                OAuthToken token = VersaUtils.retrieveTokenByRefreshToken(
                        accountId, clientInfo, option, refreshToken);
                                    
                // The check data is used only to fill the result bundle; the digest is not written
                // back to the account id or storage.
                VersaCheckTokenData checkTokenData = null;
                try {
                    checkTokenData = VersaUtils.verifyAccessToken(accountId, clientInfo, token.accessToken);
                } catch (NoSuchAlgorithmException e) {
                    throw new NpamReasonCodeException(CommonReasonCode.SEC_NO_SUCH_ALGORITHM, e);
                }

                // The account id and storage are left unchanged on refresh; only a fresh token
                // bundle is returned.
                // Finish
                return buildResultBundle(token, checkTokenData);
            }

            // No state change on refresh; the delegate stays in whatever state validation allowed.
            @Override
            protected Bundle onSuccess(ClientDelegate delegate, Bundle result) {
                return result;
            }
            
            // Errors, including the not-registered case, become an error bundle that may carry a
            // VIEW intent for the authorization URI.
            @Override
            protected Bundle onError(ClientDelegate delegate, Exception e) throws Exception {
                return WebBrowserDelegate.buildErrorBundle(delegate, e, uri);
            }
        });        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AccountManagerFuture<Bundle> signIn(
            final boolean testingMode, 
            final Activity activity, 
            final String clientId, 
            final String clientSecret, 
            final String scope, 
            final String redirectUri, 
            final String serviceEntity, 
            final Bundle queryExtras,
            AccountManagerCallback<Bundle> cb, 
            Handler handler) 
        throws InvalidInstanceException {
        
        // State check
        checkNotDisposed();

        // Save account id
        final String accountId = getAccountId();
        
        // Create client info data
        final OAuthClientInfo clientInfo = new OAuthClientInfo(clientId, 
            clientSecret, redirectUri, scope);
        
        // Create versa options data
        final VersaOAuthClientOption option = new VersaOAuthClientOption();
        // The options are built once and shared by the refresh-token call and the grant-code
        // exchange below.
        option.setServiceEntity(serviceEntity);
        option.setDuid(extractDuid(queryExtras));
        option.setQueryExtras(queryExtras);
        
        // Create the URI
        final Uri uri = VersaUtils.createAuthorizationUri(accountId, "code", 
            clientInfo, option, String.valueOf(hashCode()));
            
        // Execute the request
        return execute(new BrowserActivityTask<Bundle>(getContext(), cb, wrapHandler(handler)) {

            // Same validation as signInAsAnotherUser, except the activity is not checked here; it
            // is needed only if the browser path runs.
            @Override
            protected void validateRequest(ClientDelegate delegate) 
                    throws IllegalStateException, NpamException {
                
                // Check the functionality
                ApkCapabilityChecker.getInstance().check();

                // Check delegate's state
                switch (delegate.getState()) {
                case Disposed:
                case Invalidated:
                    throw new IllegalStateException(
                        delegate.getState().name());
                default:
                    // no operation
                    break;
                }   
                if (!clientInfo.isValid()) {
                    throw new IllegalArgumentException();
                }
                if (TextUtils.isEmpty(serviceEntity)) {
                    throw new IllegalArgumentException();
                }
            }

            // Tries the stored refresh token first, falls back to the browser when none works,
            // then checks the token and stores the result exactly as signInAsAnotherUser does.
            @Override
            protected Bundle performRequest(ClientDelegate delegate) throws OperationCanceledException, NpamException {
                
                // Try the stored refresh token first, unless testing mode is set.
                OAuthToken token = null;
                // Testing mode skips stored tokens entirely and always goes through the browser.
                if (!testingMode) {
                    // The NpId is loaded for the captured account id, unlike refreshSignIn, which
                    // uses getStoredNpId().
                    String npId = getStorage().loadNpId(accountId);
                    String refreshToken = 
                        getStorage().loadToken(
                            accountId, npId, clientId, scope, serviceEntity);
                    // With no stored refresh token, token stays null and the browser path runs.
                    if (!TextUtils.isEmpty(refreshToken)) {
                        try {
                            token = VersaUtils.retrieveTokenByRefreshToken(
                                accountId, clientInfo, option, refreshToken);
                        } catch (VersaException ve) {
                            // When the error's reason-code spec would return an intent, the
                            // failure is dropped and the browser is used instead; otherwise it is
                            // rethrown at once. For example, a refresh error whose spec has
                            // isReturnIntentInAuthenticator true leaves token null and reaches the
                            // browser step.
                            if (!shouldReturnIntent(ve)) {
                                throw ve;
                            }
                        }
                    }
                }

                // If the token has not been obtained, sign in via the browser.
                if (token == null) {
                    
                    // Process the token request.
                    if (activity == null) {
                        // The activity is needed only on this path, so a successful refresh works
                        // with a null activity.
                        throw new NpamReasonCodeException(CommonReasonCode.GENERAL_ACTIVITY_NOT_SPECIFIED);
                    }
                    // Uses the authorization URI built before execute; the account id in it is the
                    // one captured at call time.
                    Bundle result = 
                        launchBrowserAndWait(
                                activity, getBrowserActivityClass(), uri);
                    String code = extractAuthCode(result);
                    // The grant-code exchange replaces the null token, so token is always non-null
                    // past this block.
                    token = 
                        VersaUtils.retrieveTokenByGrantCode(
                                accountId, clientInfo, option, code);
                }
                    
                // Done. Lets update the current account ID
                VersaCheckTokenData checkTokenData = null;
                // Both the refresh path and the browser path reach this check before anything is
                // stored.
                try {
                    checkTokenData = VersaUtils.verifyAccessToken(accountId, clientInfo, token.accessToken);
                } catch (NoSuchAlgorithmException e) {
                    throw new NpamReasonCodeException(CommonReasonCode.SEC_NO_SUCH_ALGORITHM, e);
                }

                // The verified digest becomes the account id and is also saved as the NpId that
                // later refresh lookups use.
                setAccountId(checkTokenData.digest);
                
                // Start storing the parameters in the local storage.
                getStorage().save(
                    checkTokenData.digest, checkTokenData.digest, clientId, scope, serviceEntity, 
                    token.refreshToken);
                    
                // Finish
                return buildResultBundle(token, checkTokenData);
            }

            // getBoolean without a default returns false when the key is missing, so the state
            // stays unchanged in that case.
            @Override
            protected Bundle onSuccess(ClientDelegate delegate, Bundle result) {
                
                // Modify the state to signed-in
                if (result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
                    delegate.setState(DelegateStateId.SignedIn, null);
                }
                return result;
            }

            // Error mapping is the same as in the other bundle flows, using the authorization URI.
            @Override
            protected Bundle onError(ClientDelegate delegate, Exception e) throws Exception {
                return WebBrowserDelegate.buildErrorBundle(delegate, e, uri);
            }

        });        
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public SsoType getSsoType() {
        // Identifies this delegate as the browser-based sign-in type.
        return SsoType.WEB_BROWSER;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAccountValid(String accountId) {
        // No browser-specific rule; the base class decides validity.
        return super.isAccountValid(accountId);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getAccountId() {
        // Returns the base class value unchanged. The public flows read it once before building
        // their tasks, and the sign-in flows replace it with the verified digest.
        return super.getAccountId();
    }
}
