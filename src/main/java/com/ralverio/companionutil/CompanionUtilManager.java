package com.ralverio.companionutil;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.ralverio.companionutil.web.CompanionUtilBaseUrl;
import com.ralverio.companionutil.web.CompanionUtilBaseUrlClient;
import com.ralverio.companionutil.web.CompanionUtilNpAccountManager;
import com.ralverio.companionutil.web.CompanionUtilOAuthClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Management function for the companion utility
 */
public class CompanionUtilManager {
    private static final String TAG = CompanionUtilManager.class.getSimpleName();

    /**
     * Remote OSK mode related values
     *
     * Do not close automatically
     */
    public static final int REMOTE_OSK_MODE_NONE = 0;

    /**
     * Remote OSK mode related values
     *
     * Close automatically
     */
    public static final int REMOTE_OSK_MODE_AUTO_CLOSE = 1;

    /**
     * Broadcast address
     */
    public static String mBroadCastAddress = null;

    private ICompanionUtilSessionService mSessionServiceIf = null;
    private Activity mHostActivity;
    private ICompanionUtilManagerOnCallbackListener mBindCallback;

    /**
     * Maximum number of title IDs to be set for connectAndStartGame()
     */
    public static final int MAX_NUMBER_GAME_TITLE_ID = 10;

    /**
     * KEY name of request code
     */
    static final String KEY_REQUEST_CODE = "request_code";

    /**
     * KEY name of result code
     */
    static final String KEY_RESULT_CODE = "result_code";

    /**
     * Request code for bindservice()
     */
    public static final int REQUEST_BIND_SERVICE = 259;

    /**
     * Request code for connectAndStartGame()
     */
    public static final int REQUEST_CONNECT_AND_START_GAME = 256;

    /**
     * RequestCode for openRemoteOsk()
     */
    public static final int REQUEST_OPEN_REMOTE_OSK = 257;

    /**
     * RequestCode for disconnect()
     */
    public static final int REQUEST_DISCONNECT = 258;

    /**
     * RequestCode for unbindService()
     */
    public static final int REQUEST_UNBIND_SERVICE = 260;

    /**
     * RequestCode for signin()
     */
    public static final int REQUEST_SIGNIN = 261;

    /**
     * RequestCode for signinAsAnotherUser()
     */
    public static final int REQUEST_SIGNIN_AS_ANOTHER_USER = 262;

    /**
     * RequestCode for signinTransparent() under Indicator is showing situation.
     */
    public static final int REQUEST_SIGNIN_TRANSPARENT = 263;

    /**
     * The value which uses as a argument of handler for indication of server connect-cancel occurrence
     */
    public static final int NOTIFY_NETWORK_DISCONNECT = 512;

    /**
     * The value which uses as a argument of handler
     * for indication of reply-to-find-PlayStation® occurrence
     */
    public static final int NOTIFY_DISCOVERY = 513;
    /**
     * The value of the argument of the handler to notify that the signed-in account was updated
     */
    public static final int NOTIFY_SIGNIN_ACCOUNT_UPDATED = 514;
    /**
     * The value of the argument of the handler to notify that the display state of the PlayStation (R) device-based on-screen keyboard was updated
     */
    public static final int NOTIFY_OSK_UPDATED = 515;

    /**
     * Signin transparent type indicator when showing option.
     */
    public static final int TYPE_SIGNIN_TRANSPARENT_INDICATOR = 0;

    /**
     * Signin transparent type without indicator when showing option.
     */
    public static final int TYPE_SIGNIN_TRANSPARENT_WITHOUT_INDICATOR = 1;

    /**
     * Authorize transparent type indicator when showing option.
     */
    public static final int TYPE_AUTHORIZE_TRANSPARENT_INDICATOR = 0;

    /**
     * Authorize transparent type without indicator when showing option.
     */
    public static final int TYPE_AUTHORIZE_TRANSPARENT_WITHOUT_INDICATOR = 1;

    private Handler mHandler;

    private int mOffset = 0;

    /**
     * Associates this object the offset of the request code passed to startActivityForResult()
     *
     * @param offset of the requestCode
     */
    public CompanionUtilManager(int offset) {
        mOffset = offset;
    }

    /**
     * Binds the service only while no interface is held, so a second call reuses the current
     * binding and only swaps the stored host activity and handler. Returns true when no bind was
     * needed.
     */
    private boolean bindServiceInternal(Activity activity, Handler handler) {
        boolean result = true;

        // The adjust ratio is initialized from the application context before anything else, on
        // every call, even when the binding already exists.
        CompanionUtilAdjustRatio.initialize(activity.getApplicationContext());

        setHostActivity(activity);
        mHandler = handler;

        if (null == mSessionServiceIf) {
            Intent i = new Intent(activity, CompanionUtilSessionService.class);
            i.putExtra("KEY_IS_SYSTEM_COMPANION", false);

            // Bound on the application context, so the binding outlives the host activity and a
            // recreated host that calls bindService again can unbind it.
            result = activity.getApplicationContext().bindService(i, mServiceConnection, Context.BIND_AUTO_CREATE);
        }

        return result;
    }

    private String combineUrl(String baseUrl, String urlPath) {
        if (baseUrl.endsWith("/")) {
            if (urlPath.startsWith("/")) {
                return baseUrl + urlPath.substring(1);
            }

            return baseUrl + urlPath;
        }

        if (urlPath.startsWith("/")) {
            return baseUrl + urlPath;
        } else {
            return baseUrl + "/" + urlPath;
        }
    }

    /**
     * Launch a process for binding to SessionService,
     * and stores objects required to launch Activity
     *
     * @param activity Specify the object of the Activity working as a client
     * @param handler Set the handler which will receive notice from the SessionService
     * @param callback Callback function to be notified of the finish of processing
     */
    public void bindService(Activity activity, Handler handler, ICompanionUtilManagerOnCallbackListener callback) {
        CompanionUtilLogUtil.i(TAG, "bindService(callback) call");

        int result = CompanionUtilResult.RESULT_OK;

        // Three outcomes are possible. If the bind request fails, the callback gets 2 straight
        // away. If the interface already exists, it gets -1 straight away. Otherwise the callback
        // is held until onServiceConnected delivers -1.
        if (bindServiceInternal(activity, handler)) {
            if (null != mSessionServiceIf) {
                result = CompanionUtilResult.RESULT_OK;
            } else {
                // Only one pending callback is held, so a second call made before the connection
                // completes replaces the first, and the first is never notified.
                mBindCallback = callback;
                return;
            }
        } else {
            result = CompanionUtilResult.ERROR_BIND_FAILED;
        }

        deliver(callback, result);
    }

    /**
     * Launch a process for binding to SessionService,
     * and stores objects required to launch Activity
     *
     * @param activity Specify the object of the Activity working as a client
     * @param handler Set the handler which will receive notice from the SessionService
     */
    public void bindService(Activity activity, Handler handler) {
        CompanionUtilLogUtil.i(TAG, "bindService call");
        int ret = CompanionUtilResult.RESULT_OK;

        // The result goes back through the dummy activity's onActivityResult instead of a
        // callback, as -1 on success or 2 when bindService returned false.
        if (!bindServiceInternal(activity, handler)) {
            ret = CompanionUtilResult.ERROR_BIND_FAILED;
        }

        Intent i = new Intent(activity, CompanionUtilDummyActivity.class);
        i.putExtra(KEY_REQUEST_CODE, REQUEST_BIND_SERVICE);
        i.putExtra(KEY_RESULT_CODE, ret);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // Every request code is shifted by mOffset so it cannot clash with the host's own codes.
        // getResult subtracts the same offset, so both must use one instance. For example, offset
        // 1000 sends 1259 for bind.
        startActivityForResult(activity, i, REQUEST_BIND_SERVICE + mOffset);
    }

    /**
     * When connecting to the server that runs the game
     * connects to a PlayStation (R) device,
     * and start games by using the game title ID
     *
     * @param titleIdList Specify the game title ID to be processed.
     * Number of game title ID to specify is, must be up to 10
     */
    public void connectAndStartGame(ArrayList<String> titleIdList) {
        CompanionUtilLogUtil.i(TAG, "connectAndStartGame call");

        // Accepts 1 to MAX_NUMBER_GAME_TITLE_ID entries. A null list throws NullPointerException
        // here, before the binding check runs.
        if ((0 == titleIdList.size()) || (MAX_NUMBER_GAME_TITLE_ID < titleIdList.size())) {
            throw new IllegalArgumentException("titleIdList is bad size");
        }

        if (null == mSessionServiceIf) {
            throw new CompanionUtilException("not exist bind service");
        }

        // Initial info must be set by setInitialInfo before any session or sign-in request.
        // Without it the call throws with code 2.
        if (false == CompanionUtilStoreInitialInfo.getInstance().hasInitialData()) {
            throw new CompanionUtilInitialInfoException("not set initial data", CompanionUtilInitialInfoException.ERROR_NOT_SET_INITIAL_INFO);
        }

        // Set the session-related parameters
        mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_SET_TITLE_ID, titleIdList);

        //Start the dummy Activity for processing
        Activity a = getHostActivity();
        Intent i = new Intent(a, CompanionUtilDummyActivity.class);

        i.putExtra(KEY_REQUEST_CODE, REQUEST_CONNECT_AND_START_GAME);
        i.putExtra(KEY_RESULT_CODE, CompanionUtilResult.RESULT_OK);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivityForResult(a, i, REQUEST_CONNECT_AND_START_GAME + mOffset);
    }

    /**
     * End the connection with PlayStation (R)device.
     *
     */
    public void disconnect() {
        CompanionUtilLogUtil.i(TAG, "disconnect call");

        Activity a = getHostActivity();

        // The disconnect command is sent before the dummy activity starts. If no service is bound,
        // the exception is thrown and no activity is launched.
        disconnectInternal();

        Intent i = new Intent(a, CompanionUtilDummyActivity.class);
        i.putExtra(KEY_REQUEST_CODE, REQUEST_DISCONNECT);
        i.putExtra(KEY_RESULT_CODE, CompanionUtilResult.RESULT_OK);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivityForResult(a, i, REQUEST_DISCONNECT + mOffset);
    }

    /**
     * End the connection with PlayStation (R)device.
     *
     * @param callback Callback function to be notified of the finish of processing
     */
    public void disconnect(ICompanionUtilManagerOnCallbackListener callback) {
        CompanionUtilLogUtil.i(TAG, "disconnect(callback) call");

        disconnectInternal();

        // The callback runs later on the calling thread's looper, never inside this call.
        deliver(callback, CompanionUtilResult.RESULT_OK);
    }

    /**
     * Obtain the access token required to use the Web API.
     *
     * @return Access token
     */
    public String getAccessToken() {
        CompanionUtilLogUtil.i(TAG, "getAccessToken call");

        if(null ==mSessionServiceIf){
            throw new CompanionUtilException("not exist bind service");
        }

        CompanionUtilStoreToken storeToken = CompanionUtilStoreToken.getInstance();
        if (false == storeToken.hasAccessToken()) {
            throw new CompanionUtilNotSigninException("not exist access token");
        }
        return storeToken.getAccessToken();
    }

    /**
     * Attempt to obtain the DUID
     * (Device Unique Identifier:
     *  app-specific device unique ID) data on the device
     *
     * @return DUID
     */
    public String getDuid() throws CompanionUtilInsufficientPermissionException{
        CompanionUtilLogUtil.i(TAG, "getDuid call");

        if (null == mSessionServiceIf) {
            throw new CompanionUtilException("not exist bind service");
        }

        // Needs only a bound service, not a sign-in.
        return CompanionUtilOAuthClient.INSTANCE.getDuid(mHostActivity);
    }

    /**
     * To get the ID Token required when you use the authentication API.
     *
     * @return ID Token
     */
    public String getIdToken() {
        CompanionUtilLogUtil.i(TAG, "getIdToken call");

        if(null ==mSessionServiceIf){
            throw new CompanionUtilException("not exist bind service");
        }

        CompanionUtilStoreToken storeToken = CompanionUtilStoreToken.getInstance();
        // Sign-in is judged by whether an access token exists, even though the value returned is
        // the ID token.
        if (false == storeToken.hasAccessToken()) {
            throw new CompanionUtilNotSigninException("not exist access token");
        }
        return storeToken.getIdToken();
    }

    /**
     * Acquire the online ID of signed-in PlayStation (R) user.
     *
     * @return online ID
     */
    public String getOnlineId() {
        CompanionUtilLogUtil.i(TAG, "getOnlineId call");

        if(null ==mSessionServiceIf){
            throw new CompanionUtilException("not exist bind service");
        }

        if(false == CompanionUtilStoreToken.getInstance().hasAccessToken()){
            throw new CompanionUtilNotSigninException("not exist access token");
        }

        CompanionUtilStoreAccount account = CompanionUtilStoreAccount.getInstance();
        return account.getOnlineId();
    }

    /**
     * Get the result of executing the Activity,
     * convert it to an easy-to-use object.
     *
     * @param calledActivityRequestCode Request code used to launch the Activity.
     * @param calledActivityResultCode Result code that returns from the Activity.
     * @param calledActivityIntent Member of the onActivityResult.
     * @return Results of executing the Activity
     */
    public Object getResult(int calledActivityRequestCode, int calledActivityResultCode, Intent calledActivityIntent) {
        CompanionUtilLogUtil.i(TAG, "getResult requestCode[" + calledActivityRequestCode + "]");

        Object data = null;
        // The offset is removed first, so the case labels compare against the unshifted REQUEST_
        // constants.
        switch (calledActivityRequestCode - mOffset) {
            case REQUEST_CONNECT_AND_START_GAME:
                if (null != calledActivityIntent) {
                    Bundle bundle = calledActivityIntent.getExtras();
                    // The Bundle is read without a null check, so an intent with no extras throws
                    // NullPointerException here. A missing key falls through to the error-100
                    // default.
                    data = (CompanionUtilServerData) bundle.getSerializable("ServerData");
                }
                if (null == data) {
                    // Error 100 stands for a missing result, so callers always get a non-null
                    // object of the expected type.
                    data = new CompanionUtilServerData("unknown", "unknown", "unknown", 100);
                }
                break;

            case REQUEST_OPEN_REMOTE_OSK:
                if (null != calledActivityIntent) {
                    Bundle bundle = calledActivityIntent.getExtras();
                    data = (CompanionUtilRemoteOskData) bundle.getSerializable("RemoteOskData");
                }
                if (null == data) {
                    data = new CompanionUtilRemoteOskData();
                    ((CompanionUtilRemoteOskData)data).setError(CompanionUtilResult.ERROR_UNKNOWN);
                }
                break;

            case REQUEST_SIGNIN:
            case REQUEST_SIGNIN_AS_ANOTHER_USER:
			case REQUEST_SIGNIN_TRANSPARENT:
                if (null != calledActivityIntent) {
                    Bundle bundle = calledActivityIntent.getExtras();
                    data = (CompanionUtilSigninData) bundle.getSerializable("SigninData");
                }
                if (null == data) {
                    data = new CompanionUtilSigninData();
                    ((CompanionUtilSigninData)data).setError(CompanionUtilResult.ERROR_UNKNOWN);
                }
                break;

            default:
                // Requests with no payload return the raw result code as an Integer, capped at
                // 100. For example, 120 becomes 100 and -1 stays -1.
                data = calledActivityResultCode > CompanionUtilResult.ERROR_UNKNOWN ? CompanionUtilResult.ERROR_UNKNOWN : calledActivityResultCode;
        }

        return data;
    }

    /**
     * Acquire information for whether or not PlayStation (R)device side is displaying an On-Screen Keyboard.
     *
     * @return false: OSK is closed / true: OSK is opened
     */
    public boolean isOskOpened() {
        CompanionUtilLogUtil.i(TAG, "isOskOpened call");
        if (null == mSessionServiceIf) {
            throw new CompanionUtilException("not exist bind service");
        }

        return CompanionUtilStoreOskStatus.getInstance().isServerOskOpened();
    }

    /**
     * Determining the logged state of PlayStation (R) Account.
     *
     * @return true -> signed in / false -> signed out
     */
    public boolean isSignin() {
        // The log tag says "signin" although this method only queries state.
        CompanionUtilLogUtil.i(TAG, "signin call");
        if (null == mSessionServiceIf) {
            throw new CompanionUtilException("not exist bind service");
        }

        return CompanionUtilStoreToken.getInstance().hasAccessToken();
    }

    /**
     * You can use the on-screen keyboard that PlayStation (R) device side supports.
     */
    public void openRemoteOsk() {
        openRemoteOsk(REMOTE_OSK_MODE_NONE);
    }

    /**
     * You can use the on-screen keyboard that PlayStation (R) device side supports.
     *
     * @param mode Switching to close automatically or not the OSK, when you
     * change the server-side keyboard input are present. 0: off / 1: on
     */
    public void openRemoteOsk(int mode) {
        CompanionUtilLogUtil.i(TAG, "openRemoteOsk call");
        if (null == mSessionServiceIf) {
            throw new CompanionUtilException("not exist bind service");
        }

        Activity a = getHostActivity();

        // This is the only request that launches a visible activity without
        // FLAG_ACTIVITY_NO_ANIMATION. The mode is passed to it unchecked.
        Intent i = new Intent(a, CompanionUtilRemoteOskActivity.class);
        i.putExtra(KEY_REQUEST_CODE, REQUEST_OPEN_REMOTE_OSK);
        i.putExtra(KEY_RESULT_CODE, CompanionUtilResult.RESULT_OK);
        i.putExtra("mode", mode);

        startActivityForResult(a, i, REQUEST_OPEN_REMOTE_OSK + mOffset);
    }

    /**
     * Get Web API-compatible HttpURLConnection objects
     *
     * @param baseUrlKey Base URL that corresponds to the API to be used
     * @param urlPath URL path to be merged with base URL
     * @return HttpUrlConnection Object
     */
    public java.net.HttpURLConnection psnWebApiGetUrlConnection(String baseUrlKey, String urlPath) throws CompanionUtilWebApiException, IOException {
        if (null == mSessionServiceIf) {
            throw new CompanionUtilException("not exist bind service");
        }

        CompanionUtilStoreToken token = CompanionUtilStoreToken.getInstance();
        if (false == token.hasAccessToken()) {
            throw new CompanionUtilNotSigninException("not exist access token");
        }

        URL fullUrl;
        CompanionUtilStoreBaseUrl store = CompanionUtilStoreBaseUrl.getInstance();

        // Base URLs are cached per key. On a cache miss, a network lookup runs on the calling
        // thread, so this method must not run on the main thread.
        String baseUrl = store.getCache(baseUrlKey);
        if (null != baseUrl) {
            // combineUrl joins the parts with exactly one slash. For example, "a/" + "/b" gives
            // "a/b", and "a" + "b" gives "a/b".
            fullUrl = new URL(combineUrl(baseUrl, urlPath));
        } else {
            CompanionUtilNpConfig config = new CompanionUtilNpConfig();
            CompanionUtilBaseUrlClient urlClient = new CompanionUtilBaseUrlClient(config.getNpName(getHostActivity()));
            CompanionUtilBaseUrl result = urlClient.getBaseUrl(token.getAccessToken(), baseUrlKey);
            // Returns null without caching when the lookup gives no result, so callers must handle
            // a null connection.
            if (null == result) {
                return null;
            }

            store.setCache(baseUrlKey, result.url);
            fullUrl = new URL(combineUrl(result.url,urlPath));
        }

        HttpURLConnection connection = (HttpURLConnection) fullUrl.openConnection();
        if (null != connection) {
            // Connect and read timeouts are both 30000 ms, 30 seconds each. The bearer header uses
            // the token read now, not when the URL was cached.
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);
            connection.setRequestProperty("Authorization", "Bearer " + token.getAccessToken());
        }

        return connection;
    }

    /**
     * Set the customization parameters.
     * Be sure to set before making a call to signin.
     *
     * @param customParams Customization parameter
     */
    public void setCustomParams(CompanionUtilAuthorizationCustomParams customParams) {
        CompanionUtilLogUtil.i(TAG, "setCustomParams call");

        if (null == mSessionServiceIf) {
            throw new CompanionUtilException("not exist bind service");
        }

        CompanionUtilStoreInitialInfo.getInstance().setCustomParams(customParams);
    }

    /**
     * Set the initialization information.
     * Note that, can not be set (override) again
     * the initialization information that is set once.
     *
     * @param initialInfo Attribute to be configured
     */
    public void setInitialInfo(CompanionUtilInitialInfo initialInfo) {
        CompanionUtilLogUtil.i(TAG, "setInitialInfo call");

        if(null ==mSessionServiceIf){
            throw new CompanionUtilException("not exist bind service");
        }

        CompanionUtilStoreInitialInfo store = CompanionUtilStoreInitialInfo.getInstance();
        // Initial info can be set only once per process, and a second attempt throws with code 1.
        // The info is cloned, so later changes to the caller's object have no effect.
        if (true == store.hasInitialData()) {
            throw new CompanionUtilInitialInfoException("already set initial Info", CompanionUtilInitialInfoException.ERROR_ALREADY_SET);
        }

        store.setInitialInfo(initialInfo.clone());

        // The server config and application info are pushed only after the store holds the new
        // info, since both read from it.
        CompanionUtilNpAccountManager.setConfigAttribute(mHostActivity, store.getServer());

        setApplicationInfo(mHostActivity);
    }

    /**
     * Give PlayStation(R) device-side an instruction for starting PlayStation(R) Account authentication.
     */
    public void signin() {
        CompanionUtilLogUtil.i(TAG, "signin call");

        if (null == mSessionServiceIf) {
            throw new CompanionUtilException("not exist bind service");
        }

        if (false == CompanionUtilStoreInitialInfo.getInstance().hasInitialData()) {
            throw new CompanionUtilInitialInfoException("not set initial data", CompanionUtilInitialInfoException.ERROR_NOT_SET_INITIAL_INFO);
        }

        Activity a = getHostActivity();
        Intent i = new Intent(a, CompanionUtilDummyActivity.class);

        i.putExtra(KEY_REQUEST_CODE, REQUEST_SIGNIN);
        i.putExtra(KEY_RESULT_CODE, CompanionUtilResult.RESULT_OK);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivityForResult(a, i, REQUEST_SIGNIN + mOffset);
    }

    /**
     * Give PlayStation(R) device-side an instruction for starting PlayStation(R) Account "Sign-in as another user" authentication.
     */
    public void signinAsAnotherUser() {
        CompanionUtilLogUtil.i(TAG, "signinAsAnotherUser call");

        if (null == mSessionServiceIf) {
            throw new CompanionUtilException("not exist bind service");
        }

        if (false == CompanionUtilStoreInitialInfo.getInstance().hasInitialData()) {
            throw new CompanionUtilInitialInfoException("not set initial data", CompanionUtilInitialInfoException.ERROR_NOT_SET_INITIAL_INFO);
        }

        Activity a = getHostActivity();
        Intent i = new Intent(a, CompanionUtilDummyActivity.class);

        i.putExtra(KEY_REQUEST_CODE, REQUEST_SIGNIN_AS_ANOTHER_USER);
        i.putExtra(KEY_RESULT_CODE, CompanionUtilResult.RESULT_OK);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivityForResult(a, i, REQUEST_SIGNIN_AS_ANOTHER_USER + mOffset);
    }

	/**
	 * Authentication will be done transparently in the state of showing indicator.
	 *
	 * @param type specify whether to show authorize register info which needs to use the with or without indicator.
	 * Only specify TYPE_SIGNIN_TRANSPARENT_INDICATOR or TYPE_SIGNIN_TRANSPARENT_WITHOUT_INDICATOR
	 */
	public void signinTransparent(int type) {
		CompanionUtilLogUtil.i(TAG, "signinTransparent call");
		
		if (null == mSessionServiceIf) {
			throw new CompanionUtilException("not exist bind service");
		}

		if (false == CompanionUtilStoreInitialInfo.getInstance().hasInitialData()) {
			throw new CompanionUtilInitialInfoException("not set initial data", CompanionUtilInitialInfoException.ERROR_NOT_SET_INITIAL_INFO);
		}

        Activity a = getHostActivity();

        Intent i = new Intent(a, CompanionUtilDummyActivity.class);
        i.putExtra(KEY_REQUEST_CODE, REQUEST_SIGNIN_TRANSPARENT);
		i.putExtra(KEY_RESULT_CODE, CompanionUtilResult.RESULT_OK);
        // The type value is not validated here. It is forwarded to the dummy activity as given.
        i.putExtra("type", type);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        
        startActivityForResult(a, i, REQUEST_SIGNIN_TRANSPARENT + mOffset);
	}

    /**
     *  Cancel discovery of PlayStation(R) device.
     */
    public void cancelDiscovery() {
        CompanionUtilLogUtil.i(TAG, "cancelDiscovery call");

        if (null == mSessionServiceIf) {
            throw new CompanionUtilException("not exist bind service");
        }

        if (false == CompanionUtilStoreInitialInfo.getInstance().hasInitialData()) {
            throw new CompanionUtilInitialInfoException("not set initial data", CompanionUtilInitialInfoException.ERROR_NOT_SET_INITIAL_INFO);
        }

        mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_CANCEL_ANONYMOUS_DISCOVERY, null);
    }

    /**
     * Start discovery of PlayStation(R) device
     *
     * @param titleIdList Specify the game title ID to be processed
     */
    public void startDiscovery(ArrayList<String> titleIdList) {
        CompanionUtilLogUtil.i(TAG, "startDiscovery call");

        if (null == mSessionServiceIf) {
            throw new CompanionUtilException("not exist bind service");
        }

        if (false == CompanionUtilStoreInitialInfo.getInstance().hasInitialData()) {
            throw new CompanionUtilInitialInfoException("not set initial data", CompanionUtilInitialInfoException.ERROR_NOT_SET_INITIAL_INFO);
        }

        // Is state that is already running on SessionService side ?
        boolean isDiscovery = false;
        // Command 26 reports the discovery state. The reply's first element must exist and is
        // tested by substring, so any text containing "true" counts as running.
        String[] strs = mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_IS_ANONYMOUS_DISCOVERY, null);
        if (strs[0].contains("true")) {
            isDiscovery = true;
        }

        // Processing to end when it is in a state that is already running
        if (isDiscovery) {
            // A discovery already in progress throws with code 1 instead of being restarted.
            throw new CompanionUtilDiscoveryException("already running.", CompanionUtilDiscoveryException.ERROR_ALREADY_RUNNING);
        }

        // Start discovery
        mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_START_ANONYMOUS_DISCOVERY, titleIdList);
    }

    /**
     * End processing bind to a SessionService
     *
     */
    public void unbindService() {
        CompanionUtilLogUtil.i(TAG, "unbindService call");

        Activity a = getHostActivity();

        unbindServiceInternal();

        Intent i = new Intent(a, CompanionUtilDummyActivity.class);
        i.putExtra(KEY_REQUEST_CODE, REQUEST_UNBIND_SERVICE);
        i.putExtra(KEY_RESULT_CODE, CompanionUtilResult.RESULT_OK);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivityForResult(a, i, REQUEST_UNBIND_SERVICE + mOffset);
    }

    /**
     * End processing bind to a SessionService
     *
     * @param callback Callback function to be notified of the finish of processing
     */
    public void unbindService(ICompanionUtilManagerOnCallbackListener callback) {
        CompanionUtilLogUtil.i(TAG, "unbindService(callback) call");

        unbindServiceInternal();

        deliver(callback, CompanionUtilResult.RESULT_OK);
    }

    private static void deliver(final ICompanionUtilManagerOnCallbackListener callback, final int resultCode) {
        if(null == callback){
            return;
        }

        // A new Handler binds to the current thread's looper, so callers must be on a looper
        // thread, typically the main thread, or this constructor throws.
        Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {
                callback.resultCallback(resultCode);
            }
        });
    }

    private void disconnectInternal() {
        if (null == mSessionServiceIf) {
            throw new CompanionUtilException("not exist bind service");
        }

        mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
    }

    private static String getApplicationName(Context cont) {
        final PackageManager pm = cont.getPackageManager();
        final String pkgName = cont.getPackageName();

        // The application label is only a fallback. The label of this package's launcher activity
        // is preferred when one exists.
        String productName = cont.getApplicationInfo().loadLabel(pm).toString();

        final Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(pkgName);

        final List<ResolveInfo> resInfo = cont.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo r : resInfo) {
            if (r.activityInfo.packageName.equals(pkgName)) {
                return r.activityInfo.loadLabel(pm).toString();
            }
        }

        return productName;
    }

    private Activity getHostActivity() {
        return mHostActivity;
    }

    static void setApplicationInfo(Context context) {
        final CompanionUtilStoreApplicationInfo store = CompanionUtilStoreApplicationInfo.getInstance();

        store.setInfo(2049);
        store.setName(getApplicationName(context));
        store.setOsVersion(android.os.Build.VERSION.RELEASE);
        store.setModelName(android.os.Build.MANUFACTURER + "/" + android.os.Build.MODEL);

        String packageName = context.getPackageName();

        store.setPackageName(packageName);
        try {
            // If the package lookup fails, the app version is simply left unset.
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            store.setAppVersion(info.versionName);
        } catch (NameNotFoundException e) {
            // Dont care.
        }
    }

    private void setHostActivity(Activity activity) {
        mHostActivity = activity;
    }

    /**
     * Binder callback for the ServiceConnection interface
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            CompanionUtilLogUtil.i(TAG, "onServiceConnected");
            CompanionUtilSessionService.SessionServiceBinder b = (CompanionUtilSessionService.SessionServiceBinder) binder;

            mSessionServiceIf = b.getService();

            if (null != mSessionServiceIf) {
                // The pending bind callback is delivered only once the service interface is
                // obtained. If getService returns null, that callback is never called.
                mSessionServiceIf.registerCallback(mCallback);

                if (null != mBindCallback) {
                    deliver(mBindCallback, CompanionUtilResult.RESULT_OK);
                    mBindCallback = null;
                }
            } else {
                CompanionUtilLogUtil.e(TAG, "getService() is failed");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            CompanionUtilLogUtil.i(TAG, "onServiceDisconnected");
            if (null != mSessionServiceIf) {
                // Clearing the interface makes every public method throw "not exist bind service"
                // until a new bind connects.
                mSessionServiceIf.unregisterCallback(mCallback);
                mSessionServiceIf = null;
            }
        }
    };

    private void startActivityForResult(Activity act, Intent i, int requestCode){
        // The launch proceeds anyway; a finishing host only produces a warning log.
        if(act.isFinishing()){
            CompanionUtilLogUtil.w(TAG, "startActivityForResult on isFinishing");
        }

        act.startActivityForResult(i, requestCode);
    }

    private void unbindServiceInternal() {
        if (null == mSessionServiceIf) {
            throw new CompanionUtilException("not exist bind service");
        }

        // The host activity must still be set here, since its application context holds the
        // binding. It is cleared afterwards, so a later call that needs it, such as disconnect(),
        // finds a null host.
        getHostActivity().getApplicationContext().unbindService(mServiceConnection);
        mSessionServiceIf.unregisterCallback(mCallback);
        mSessionServiceIf = null;
        setHostActivity(null);

        // With the handler cleared, any callbacks still arriving are dropped silently by the null
        // checks below.
        mHandler = null;
    }

    private ICompanionUtilSessionServiceCallback mCallback = new ICompanionUtilSessionServiceCallback() {
        @Override
        public void onResultReady(int result, Object data) {
            CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + result + "]");

            switch (result) {
                // socket error
                case CompanionUtilSessionService.CALLBACK_RESULT_SOCKET_CLOSE:
                    // Each notification reaches the host only while a handler is registered. Only
                    // the discovery message carries a payload.
                    if (null != mHandler) {
                        Message message = mHandler.obtainMessage();
                        message.what = NOTIFY_NETWORK_DISCONNECT;
                        message.obj = null;
                        mHandler.sendMessage(message);
                    }
                    break;

                // discovery reply
                case CompanionUtilSessionService.CALLBACK_RESULT_ANONYMOUS_DISCOVERY:
                    if (null != mHandler) {
                        Message message = mHandler.obtainMessage();
                        message.what = NOTIFY_DISCOVERY;
                        message.obj = data;
                        mHandler.sendMessage(message);
                    }

                    break;

                // account data update
                case CompanionUtilSessionService.CALLBACK_RESULT_SIGNIN_ACCOUNT_UPDATED:
                    if (null != mHandler) {
                        Message message = mHandler.obtainMessage();
                        message.what = NOTIFY_SIGNIN_ACCOUNT_UPDATED;
                        message.obj = null;
                        mHandler.sendMessage(message);
                    }
                    break;

                // OSK status update
                case CompanionUtilSessionService.CALLBACK_RESULT_OSK_STATUS_UPDATED:
                    if (null != mHandler) {
                        Message message = mHandler.obtainMessage();
                        message.what = NOTIFY_OSK_UPDATED;
                        message.obj = null;
                        mHandler.sendMessage(message);
                    }
                    break;

                default:
                    break;
            }
        }
    };
}
