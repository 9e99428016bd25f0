/*
 * Runs a sign-in flow for an activity: onCreate binds the session service, and once it connects
 * the runtime permissions are checked before the shared OAuth client starts an account-manager
 * sign-in. The result comes back through mSigninCallback. It may cancel the activity, show an
 * error dialog, retry with UI, or switch to signing in as another user. On success it starts
 * AccountLoadTask, which fetches the account, stores token, digest and account, then finishes with
 * RESULT_OK. Failures put one error code in mPsnError, whose encoding and error detail depend on
 * mMode. The error dialog then finishes with ERROR_SESSION_FAILED. terminate releases the task,
 * dialog, OAuth request, callback and binding, from onPause while finishing and from onDestroy.
 */
package com.ralverio.companionutil;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.ralverio.companionutil.web.CompanionUtilAccount;
import com.ralverio.companionutil.web.CompanionUtilAccountClient;
import com.ralverio.companionutil.web.CompanionUtilNpAccountManagerResult;
import com.ralverio.companionutil.web.CompanionUtilOAuthClient;
import com.ralverio.companionutil.web.CompanionUtilOAuthToken;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Set;

public abstract class CompanionUtilSigninBaseActivity extends CompanionUtilBaseActivity implements ICompanionUtilSessionServiceCallback, ActivityCompat.OnRequestPermissionsResultCallback {

	private static final String TAG = CompanionUtilSigninBaseActivity.class.getSimpleName();

	/**
	 * Set only in onServiceConnected and cleared by onServiceDisconnected or terminate; null means
	 * no live service, which makes terminate skip cleanup and doSigninAsAnotherUserProcess skip
	 * the force-close command.
	 */
	private ICompanionUtilSessionService mSessionServiceIf;
	// Set while this activity holds its binding to the service, connected or not.
	private boolean mIsBound = false;
	/**
	 * Grows by PROGRESS_ROTATE_DEGREE on every rotateProgressImage call and is never reset, so
	 * after three calls the image is drawn at 36 degrees.
	 */
	private float mDegree = 0.0f;
	
	/**
	 * Chooses the error detail in getErrorDetail and the server-error formula in setPsnError;
	 * OAUTH while the account manager sign-in runs, LOGIN once the account fetch starts.
	 */
	CompanionUtilSigninBaseActivity.Mode mMode = CompanionUtilSigninBaseActivity.Mode.UNKNOWN;
	/**
	 * Normalised in onCreate to REQUEST_SIGNIN or REQUEST_SIGNIN_AS_ANOTHER_USER, and switched to
	 * the latter when a token or account belongs to a different user.
	 */
	protected int mRequestCode = 0;
	private CompanionUtilAlertDialog mFailDialog;
	protected CompanionUtilOAuthClient mOAuthClient;
	private CompanionUtilAccountClient mAccountClient;

	/**
	 * Last recorded error; shown in hex in the error dialog and returned as the psn error in
	 * CompanionUtilSigninData.
	 */
	private int mPsnError = 0;
	
	private static final int PROGRESS_ROTATE_DEGREE = 12;
	protected static final int PROGRESS_TIMER = 40;
	
	/**
	 * Passed to requestPermissions and matched again in onRequestPermissionsResult; other request
	 * codes are ignored there.
	 */
	private static final int REQUEST_PERMISSION_FOR_SIGNIN = 100;

	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName component, IBinder binder) {
			CompanionUtilLogUtil.d(TAG, "onServiceConnected");

			mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder) binder).getService();
			if (mSessionServiceIf == null) {
				CompanionUtilLogUtil.e(TAG, "getService() is failed");
				return;
			}
			// The callback is registered before preparePermissions, so sign-in only ever starts
			// with the service connected and its events routed to onResultReady.
			mSessionServiceIf.registerCallback(CompanionUtilSigninBaseActivity.this);
			preparePermissions();
		}

		public void onServiceDisconnected(ComponentName component) {
			CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");

			if (mSessionServiceIf != null) {
				mSessionServiceIf.unregisterCallback(CompanionUtilSigninBaseActivity.this);
				mSessionServiceIf = null;
			}
		}
	};

	protected AccountManagerCallback<Bundle> mSigninCallback = new AccountManagerCallback<Bundle>() {

		public void run(AccountManagerFuture<Bundle> result) {
			try {
				// The account manager can answer after the activity started finishing; dropping
				// the result avoids a second setResult or a dialog on a finished activity.
				if (isFinishing()) {
					return;
				}
				CompanionUtilNpAccountManagerResult authResult = new CompanionUtilNpAccountManagerResult();
				authResult.parse(result);
				
				if (authResult.isCanceled()) {
					finishResult(Activity.RESULT_CANCELED, 0, 0);
					return;
				}

				// Recorded before branching so that the maintenance, closed-service and failure
				// paths all finish with this code when the dialog is dismissed.
				setPsnError(authResult);
				
				if (authResult.isServiceGone()) {
					onErrorOccurred(getResources().getString(
							R_string("com_ralverio_companionutil_msg_error_psn_closed")));
					return;
				} else if (authResult.isMaintenance()) {
					onErrorOccurred(getResources().getString(
							R_string("com_ralverio_companionutil_msg_error_psn_maintenance")));
					return;
				} else if (authResult.getHasIntent()) {
					CompanionUtilLogUtil.w(TAG, "need to signin with UI");
					doSigninProcess();
					return;
				} else if (!authResult.isFailed()) {
					CompanionUtilOAuthToken token = new CompanionUtilOAuthToken();
					token.accessToken = authResult.getAccessToken();
					token.idToken = authResult.getIdToken();
					token.expirationDate = authResult.getExpirationDate();
					token.digest = authResult.getDigest();
					
					// A token whose digest does not match leads to clearing the stored token,
					// account and digest and signing in again as another user rather than loading
					// the account.
					if (CompanionUtilOAuthClient.isMatchDigest(getApplicationContext(), token.digest)) {
						doAfterSignin(token);
					} else {
						mRequestCode = CompanionUtilManager.REQUEST_SIGNIN_AS_ANOTHER_USER;
						doSigninAsAnotherUserProcess();
					}
					return;
				} else {
					// No return here: a failed result falls through to onErrorOccurred below with
					// the code recorded by setPsnError(authResult).
					CompanionUtilLogUtil.w(TAG, "signin failed:" + authResult.toString());
				}
			} catch (AuthenticatorException e) {
				CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
				setPsnError(SCE_COMPANION_UTIL_PSN_ERROR_LS_AUTHENTICATOR_EXCEPTION);
			} catch (IOException e) {
				CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
				setPsnError(SCE_COMPANION_UTIL_PSN_ERROR_LS_IOEXCEPTION);
			}
			// Reached only by a failed result or either caught exception; every other branch has
			// returned already.
			onErrorOccurred();
		}

	};

	protected CompanionUtilSigninExceptionCallback mSigninExceptionCallback = new CompanionUtilSigninExceptionCallback() {

		public void callbackCall(Exception e) {

			// Any exception other than the two named types is reported with the generic
			// other-exception code.
			int errorCode = SCE_COMPANION_UTIL_PSN_ERROR_LS_OTHER_EXCEPTION;
			if (e instanceof PackageManager.NameNotFoundException) {
				errorCode = SCE_COMPANION_UTIL_PSN_ERROR_LS_NAME_NOT_FOUND_EXCEPTION;
			} else if (e instanceof SecurityException) {
				errorCode = SCE_COMPANION_UTIL_PSN_ERROR_LS_SECURITY_EXCEPTION;
			}
			setPsnError(errorCode);
			onErrorOccurred();
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to run before a content view is set, so subclasses must set
		// their layout after calling super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mOAuthClient = CompanionUtilOAuthClient.INSTANCE;
		CompanionUtilNpConfig config = new CompanionUtilNpConfig();
		mAccountClient = new CompanionUtilAccountClient(config.getNpName(this));
		mRequestCode = getIntent().getIntExtra("request_code", CompanionUtilManager.REQUEST_SIGNIN);

		// Folds the transparent request and any unknown value into REQUEST_SIGNIN; e.g. a missing
		// extra gives the default REQUEST_SIGNIN and stays there.
		switch (mRequestCode) {
		case CompanionUtilManager.REQUEST_SIGNIN:
		case CompanionUtilManager.REQUEST_SIGNIN_TRANSPARENT:
			mRequestCode = CompanionUtilManager.REQUEST_SIGNIN;
			break;
		case CompanionUtilManager.REQUEST_SIGNIN_AS_ANOTHER_USER:
			mRequestCode = CompanionUtilManager.REQUEST_SIGNIN_AS_ANOTHER_USER;
			break;
		default:
			mRequestCode = CompanionUtilManager.REQUEST_SIGNIN;
			break;
		}

		// An intent carrying a data URI is cancelled with an internal-error detail and no service
		// is bound, so terminate later has nothing to release.
		if (getIntent().getData() == null) {
			Intent intent = new Intent(this, CompanionUtilSessionService.class);
			// bindService returns false when binding fails; mIsBound then stays false and no
			// connection callback arrives.
			mIsBound = bindService(intent, mConnection, BIND_AUTO_CREATE);
		} else {
			finishResult(Activity.RESULT_CANCELED, CompanionUtilResult.ERROR_DETAIL_INTERNAL_ERROR, 0);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		terminate();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The new intent is not stored, so getIntent and mRequestCode keep the values from the
		// first launch.
		CompanionUtilLogUtil.v(TAG, "onNewIntent called");
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (isFinishing()) {
			terminate();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = false;
		// Only the down event of the back key cancels the sign-in; returning false reports it as
		// unconsumed, and every other event goes to the superclass.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) { // when the back key is pressed
			finishResult(Activity.RESULT_CANCELED, 0, 0);
		} else {
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// neverAskAgain is only logged; a refusal finishes the same way whether or not it can be
		// asked again.
		boolean grant = CompanionUtilRuntimePermissionUtils.verifyPermissions(grantResults);
		boolean neverAskAgain = CompanionUtilRuntimePermissionUtils.isAlreadySetNeverAskAgain(this, permissions);

		CompanionUtilLogUtil.i(TAG, "onRequestPermissionsResult[" + requestCode + "][" + grant + "][" + neverAskAgain + "]");

		switch (requestCode) {
			case REQUEST_PERMISSION_FOR_SIGNIN:
				if (grant) {
					setup();
					doSignin();
				} else {
					// The permission error is passed as the activity result code itself, since
					// finishResult hands resultCode to setResult.
					finishResult(CompanionUtilResult.ERROR_PERMISSION_NOT_GRANTED, getErrorDetail(), 0);
				}
				break;
		default:
			break;
		}
	}

	private void preparePermissions() {
		Set<String> permissions = mOAuthClient.getRequiredRuntimePermissions(this);

		// Three outcomes: all granted starts sign-in at once, requestable ones are asked for and
		// continue in onRequestPermissionsResult, otherwise the activity finishes with a
		// permission error.
		if (CompanionUtilRuntimePermissionUtils.checkSelfPermissions(this, permissions)) {
			setup();
			doSignin();
		} else if(CompanionUtilRuntimePermissionUtils.enableRuntimePermission(this)) {
			CompanionUtilRuntimePermissionUtils.requestPermissions(this, permissions, REQUEST_PERMISSION_FOR_SIGNIN);
		} else {
			finishResult(CompanionUtilResult.ERROR_PERMISSION_NOT_GRANTED, getErrorDetail(), 0);
		}
	}

	private void setup() {
		// Both sign-in paths call this before doSignin, so the OAuth client is set up before any
		// signin request.
		mOAuthClient.setup(this, false);
	}

	/**
	 * Everything here is guarded by mSessionServiceIf and mIsBound, so the second call (from
	 * onPause while finishing, and again from onDestroy) does nothing. Callers must not unbind
	 * elsewhere, or unbindService would run on a connection that is no longer bound.
	 */
	private void terminate() {
		if (mSessionServiceIf != null) {
			if (mAccountLoadTask != null) {
				mAccountLoadTask.cancel(true);
				mAccountLoadTask = null;
			}
			if (mFailDialog != null) {
				mFailDialog.dismiss();
				mFailDialog = null;
			}
			// Only an OAuth request still in flight is cancelled; in LOGIN mode the running work
			// is the account task cancelled above.
			if (mMode == CompanionUtilSigninBaseActivity.Mode.OAUTH) {
				mOAuthClient.cancel();
			}
			mSessionServiceIf.unregisterCallback(this);
			mSessionServiceIf = null;
		}
		// Released whenever it is held, also before the service connected, so sign-in does not
		// start later on a finished activity.
		if (mIsBound) {
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	private CompanionUtilSigninBaseActivity.AccountLoadTask mAccountLoadTask;

	/**
	 * Fetches the account for a token off the main thread; doInBackground maps network failures to
	 * error codes, and onPostExecute on the main thread stores the result or reports the error.
	 */
	private class AccountLoadTask extends AsyncTask<CompanionUtilOAuthToken, Void, CompanionUtilAccount> {
		private final String TAG = AccountLoadTask.class.getSimpleName();
		private CompanionUtilOAuthToken token;

		@Override
		protected CompanionUtilAccount doInBackground(CompanionUtilOAuthToken... params) {
			CompanionUtilLogUtil.i(TAG, "doInBackground");
			CompanionUtilAccount result = null;

			try {
				// Kept in the field because onPostExecute needs the token to store it and its
				// digest.
				token = params[0];
				result = mAccountClient.getAccount(token.accessToken);
			} catch (UnknownHostException e) {
				CompanionUtilLogUtil.w(TAG, e.getClass() + " : " + e.getMessage());
				setPsnError(SCE_COMPANION_UTIL_PSN_ERROR_CANNOT_FIND_HOST);
			} catch (SocketException e) {
				CompanionUtilLogUtil.w(TAG, e.getClass() + " : " + e.getMessage());
				setPsnError(SCE_COMPANION_UTIL_PSN_ERROR_CANNOT_CONNECT_TO_HOST);
			} catch (SocketTimeoutException e) {
				CompanionUtilLogUtil.w(TAG, e.getClass() + " : " + e.getMessage());
				setPsnError(SCE_COMPANION_UTIL_PSN_ERROR_NETWORK_TIMEOUT);
			} catch (CompanionUtilHttpResponseLoginException ex) {
				CompanionUtilLogUtil.w(TAG, ex.getClass() + " : " + ex.getMessage());
				// Mode is LOGIN here, since doAfterSignin set it before starting this task, so the
				// server-error formula is used.
				setPsnError(ex.getStatusCode(), ex.getErrorCode());
			} catch (IOException e) {
				CompanionUtilLogUtil.w(TAG, e.getClass() + " : " + e.getMessage());
				setPsnError(SCE_COMPANION_UTIL_PSN_ERROR_UNKNOWN);
			}
			// Null on any failure; onPostExecute turns that into the error dialog with the code
			// just recorded.
			return result;
		}

		@Override
		protected void onCancelled() {
			CompanionUtilLogUtil.i(TAG, "onCancelled");
		}

		@Override
		protected void onPostExecute(CompanionUtilAccount result) {
			CompanionUtilLogUtil.i(TAG, "onPostExecute:" + result);
			if (result == null) {
				onErrorOccurred();
			} else {
				CompanionUtilStoreToken store = CompanionUtilStoreToken.getInstance();
				CompanionUtilStoreAccount account = CompanionUtilStoreAccount.getInstance();
				// A stored account id that differs from the fetched one forces sign-in as another
				// user; with no stored id the fetched account is accepted.
				if (account.getmAccountId() != null && !account.getmAccountId().equals(result.mAccountId)) {
					mRequestCode = CompanionUtilManager.REQUEST_SIGNIN_AS_ANOTHER_USER;
					doSigninAsAnotherUserProcess();
				} else {
					// Token, digest and account are all stored before finishing OK, so the next
					// sign-in can compare against them.
					store.setToken(token);
					CompanionUtilOAuthClient.setDigest(getApplicationContext(), token.digest);
					account.setAccount(result);
					finishResult(Activity.RESULT_OK, 0, 0);
				}
			}
		}
	}

	private void doAfterSignin(CompanionUtilOAuthToken token) {
		mMode = CompanionUtilSigninBaseActivity.Mode.LOGIN;
		// get the private account info with AsyncTask
		mAccountLoadTask = new CompanionUtilSigninBaseActivity.AccountLoadTask();
		mAccountLoadTask.execute(token);
	}

	/**
	 * resultCode serves both as the activity result and as the error in CompanionUtilSigninData;
	 * success and back-key cancel pass zero for both other codes.
	 */
	void finishResult(int resultCode, int detailResultCode, int psnErrCode) {
		CompanionUtilLogUtil.i(TAG, "finishResult");
		Intent intent = new Intent();
		CompanionUtilSigninData data = new CompanionUtilSigninData();
		data.setError(resultCode);
		data.setDetailError(detailResultCode);
		data.setPsnError(psnErrCode);
		intent.putExtra("SigninData", data);
		setResult(resultCode, intent);
		finish();
	}

	protected void doSignin() {
		try {
			if (mRequestCode == CompanionUtilManager.REQUEST_SIGNIN_AS_ANOTHER_USER) {
				doSigninAsAnotherUserProcess();
			} else {
				doSigninProcess();
			}
		} catch (ActivityNotFoundException e) {
			CompanionUtilLogUtil.e(TAG, "doSignin: No Activity");
			// Clears any earlier code, so the dialog shows C-00000000 for a missing sign-in
			// activity.
			setPsnError(0);
			onErrorOccurred();
			return;
		}
	}

	protected void doSigninProcess() {
		// Set before the request so errors raised during it are reported with the OAuth error
		// detail.
		mMode = CompanionUtilSigninBaseActivity.Mode.OAUTH;
		mOAuthClient.signin(
				CompanionUtilStoreInitialInfo.getInstance().getClientId(),
				CompanionUtilStoreInitialInfo.getInstance().getClientSecret(),
				mSigninCallback,
				mSigninExceptionCallback);
	}

	protected void doSigninAsAnotherUserProcess() {
		if (mSessionServiceIf != null) {
			CompanionUtilLogUtil.d(TAG, "doSigninAsAnotherUserProcess SERVICE_COMMAND_FORCE_CLOSE");
			mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
		}
		// Stored token, account and digest are cleared first, so the digest and account-id checks
		// in the callbacks compare against the new user only.
		CompanionUtilStoreToken.getInstance().clear();
		CompanionUtilStoreAccount.getInstance().clear();
		CompanionUtilOAuthClient.clearDigest(getApplicationContext());
		mMode = CompanionUtilSigninBaseActivity.Mode.OAUTH;
		mOAuthClient.signinWithAnotherUser(
				CompanionUtilStoreInitialInfo.getInstance().getClientId(),
				CompanionUtilStoreInitialInfo.getInstance().getClientSecret(),
				mSigninCallback,
				mSigninExceptionCallback);
	}

	protected void onErrorOccurred() {
		String message = getResources().getString(R_string("com_ralverio_companionutil_msg_error_occurred"))
				+ "\n";
		// The code is printed as eight hex digits in two's complement and upper-cased, e.g. -1
		// gives "(C-FFFFFFFF)" and 26 gives "(C-0000001A)".
		onErrorOccurred(message + "(C-" + String.format("%08x", getPsnError()).toUpperCase(Locale.ENGLISH) + ")");
	}

	protected void onErrorOccurred(String message) {
		// Only one dialog exists at a time; errors arriving while it is open are dropped and the
		// first message stays.
		if (mFailDialog == null) {
			mFailDialog = new CompanionUtilAlertDialog(this);
			mFailDialog.setMessage(message);
			mFailDialog.setPositiveButton(
					getResources().getString(R_string("com_ralverio_companionutil_msg_ok")),
					new View.OnClickListener() {
						public void onClick(View v) {
							mFailDialog.dismiss();
							mFailDialog = null;
							// The button and the cancel path both end the activity with the
							// session-failed result, the current mode's detail and the recorded
							// code.
							finishResult(CompanionUtilResult.ERROR_SESSION_FAILED, getErrorDetail(), getPsnError());
						}
					});
			mFailDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					mFailDialog.dismiss();
					mFailDialog = null;
					finishResult(CompanionUtilResult.ERROR_SESSION_FAILED, getErrorDetail(), getPsnError());
				}
			});
			// The dialog is still built while finishing but not shown, so it stays in mFailDialog
			// until terminate dismisses it.
			if (!isFinishing()) {
				mFailDialog.show();
			}
		}
	}

	int getErrorDetail() {
		int errorDetail;
		// UNKNOWN is reported like OAUTH, so errors before any sign-in step started still get the
		// OAuth detail.
		switch (mMode) {
		case LOGIN:
			errorDetail = CompanionUtilResult.ERROR_DETAIL_SIGNIN_LOGIN_GENERIC;
			break;
		case OAUTH:
			errorDetail = CompanionUtilResult.ERROR_DETAIL_SIGNIN_OAUTH_GENERIC;
			break;
		default:
			errorDetail = CompanionUtilResult.ERROR_DETAIL_SIGNIN_OAUTH_GENERIC;
			break;
		}
		return errorDetail;
	}

	int getPsnError() {
		return mPsnError;
	}

	void setPsnError(int psnError) {
		mPsnError = psnError;
	}

	/**
	 * Both callers pass the HTTP status first and the server error code second; the formulas
	 * receive them the other way round, server code first, and LOGIN picks the server formula
	 * while all other modes use the auth-server one.
	 */
	void setPsnError(int errorCode, int errorJsonCode) {
		switch (mMode) {
		case LOGIN:
			mPsnError = CompanionUtilSceServerError.SCE_SERVER_ERROR_SERVER_JSON_CODE(errorJsonCode, errorCode);
			break;
		default:
			mPsnError = CompanionUtilSceServerError.SCE_AUTH_SERVER_ERROR_SERVER_JSON_CODE(errorJsonCode, errorCode);
			break;
		}
	}

	void setPsnError(CompanionUtilNpAccountManagerResult authResult) {
		int errCode = authResult.getReasonCode();
		int errorJsonCode = authResult.getVersaErrorHttpStatusCode();
		int errorCode = authResult.getVersaErrorCode();
		// A non-zero HTTP status from the result marks a server error encoded through the mode's
		// formula; otherwise the plain reason code is stored unchanged.
		if (errorJsonCode != 0) {
			setPsnError(errorJsonCode, errorCode);
		} else {
			mPsnError = errCode;
		}
	}

	/**
	 * onResultReady is called by the SessionService with its events; the event is only logged.
	 * 
	 * @param event
	 *            The various events from the SessionService
	 * @param data
	 *            The event data
	 */
	@Override
	public void onResultReady(int event, Object data) {
		// Events from the session service are only logged; none of them changes the sign-in flow.
		CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + event + "]");
	}

	protected void rotateProgressImage() {
		ImageView progressImageView = (ImageView) findViewById(R_id("com_ralverio_companionutil_id_phone_loading_image_view"));
		if (progressImageView != null) {
			// The bitmap is decoded again on every call, and only its size is used, to build the
			// matrix.
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R_drawable("companionutil_drawable_phone_loading"));
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			float scaleWidth = (float) progressImageView.getWidth();
			float scaleHeight = (float) progressImageView.getHeight();
			Matrix matrix = new Matrix();

			// Rotation pivots on the bitmap centre, using integer halves (101 px gives 50), and
			// the scale applied afterwards maps the rotated bitmap onto the view, e.g. 100x100
			// into 200x200 gives factor 2.
			matrix.postRotate(mDegree, width / 2, height / 2);
			matrix.postScale(scaleWidth / width, scaleHeight / height);
			mDegree += PROGRESS_ROTATE_DEGREE;

			progressImageView.setScaleType(ImageView.ScaleType.MATRIX);
			progressImageView.setImageMatrix(matrix);
		}
	}

	enum Mode {
		UNKNOWN, OAUTH, LOGIN
	}

	/**
	 * Fixed codes recorded in mPsnError for local network and account-manager failures and
	 * reported unchanged through finishResult and the dialog.
	 */
	private static final int SCE_COMPANION_UTIL_PSN_ERROR_CANNOT_FIND_HOST = -2131228665;
	private static final int SCE_COMPANION_UTIL_PSN_ERROR_CANNOT_CONNECT_TO_HOST = -2131228666;
	private static final int SCE_COMPANION_UTIL_PSN_ERROR_NETWORK_TIMEOUT = -2131228668;

	private static final int SCE_COMPANION_UTIL_PSN_ERROR_UNKNOWN = -2131228415;

	private static final int SCE_COMPANION_UTIL_PSN_ERROR_LS_NAME_NOT_FOUND_EXCEPTION = -2131227391;
	private static final int SCE_COMPANION_UTIL_PSN_ERROR_LS_AUTHENTICATOR_EXCEPTION = -2131227389;
	private static final int SCE_COMPANION_UTIL_PSN_ERROR_LS_IOEXCEPTION = -2131227388;
	private static final int SCE_COMPANION_UTIL_PSN_ERROR_LS_SECURITY_EXCEPTION = -2131227390;
	private static final int SCE_COMPANION_UTIL_PSN_ERROR_LS_OTHER_EXCEPTION = -2131227387;

}
