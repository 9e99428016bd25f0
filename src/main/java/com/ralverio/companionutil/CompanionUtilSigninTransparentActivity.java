/*
 * Signs in from an activity that shows at most a spinning progress image. A plain request goes
 * straight to the OAuth client's no-display sign-in, using the stored client id and secret. A
 * request to sign in as another user, or a call to doSigninProcess, hands over to
 * CompanionUtilSigninActivity with the result forwarded, then finishes this activity. The spinner
 * runs on a handler message that reschedules itself: onResume posts the first one, each
 * rotateProgressImage call posts the next, and onPause and onDestroy drop whatever is pending.
 */
package com.ralverio.companionutil;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 画面を表示せずにサインイン処理を行う透過Activity。
 */
public class CompanionUtilSigninTransparentActivity extends CompanionUtilSigninBaseActivity {

	/**
	 * ログ用タグ
	 */
	private static final String TAG = CompanionUtilSigninTransparentActivity.class.getSimpleName();

	/**
	 * メッセージの種類
	 */
	private static final int MSG_PROGRESS_TIMER = 1;

	/**
	 * Holds the activity only weakly, so a message still queued after the activity is gone does
	 * not keep it in memory; such a message is ignored.
	 */
	private MyHandler mHandler = new MyHandler(this);

	/**
	 * Set only when the start intent's "type" extra is 0 or missing. While it is false, the
	 * spinner is not drawn and the timer loop stops after its first message.
	 */
	private boolean mShowIndicator = false;

	/**
	 * @brief 暗黙的サインイン実行
	 * <p>
	 */
	private void doSigninProcessWithNoDisplay(){
		mMode = Mode.OAUTH;
		mOAuthClient.signinWithNoDisplay(
				CompanionUtilStoreInitialInfo.getInstance().getClientId(),
				CompanionUtilStoreInitialInfo.getInstance().getClientSecret(),
				mSigninCallback, mSigninExceptionCallback);
	}
	/**
	 * @brief CompanionUtilSigninActivityを呼び出す
	 * <p>
	 */
	private void launchActivity(int signinRequestCodeDisp ){
		Intent intent = new Intent(this, CompanionUtilSigninActivity.class);
		// With FLAG_ACTIVITY_FORWARD_RESULT, the result that CompanionUtilSigninActivity sets goes
		// back to whoever started this activity for a result, so the callers can finish this
		// activity right after launching.
		intent.addFlags( Intent.FLAG_ACTIVITY_FORWARD_RESULT );
		intent.putExtra("request_code",signinRequestCodeDisp );
		startActivity(intent);
	}

	/**
	 * @brief サインイン処理実行
	 * <p>
	 */
	@Override
	protected void doSignin(){
		try {
			// 他のアカウントでサインイン
			if (mRequestCode == CompanionUtilManager.REQUEST_SIGNIN_AS_ANOTHER_USER) {
				doSigninAsAnotherUserProcess();
			// 通常のサインイン
			} else {
				doSigninProcessWithNoDisplay();
			}

		} catch (ActivityNotFoundException e) {
			// A missing target activity is reported as a sign-in error: the error code is set to 0
			// first, then onErrorOccurred handles it.
			CompanionUtilLogUtil.e(TAG, "doSignin: No Activity");

			// エラー結果の管理クラスに値を設定
			setPsnError(0);

			// エラーハンドリング
			onErrorOccurred();
		}
	}

	/**
	 * @brief 他のアカウントでサインイン
	 * <p>
	 */
	@Override
	protected void doSigninAsAnotherUserProcess(){
		mMode = Mode.UNKNOWN;
		launchActivity(CompanionUtilManager.REQUEST_SIGNIN_AS_ANOTHER_USER );
		finish();
	}

	/**
	 * @brief 通常サインイン処理実行
	 * <p>
	 */
	@Override
	protected void doSigninProcess(){
		mMode = Mode.UNKNOWN;
		launchActivity(CompanionUtilManager.REQUEST_SIGNIN );
		finish();
	}


	/**
	 * @brief onCreate
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		CompanionUtilLogUtil.v(TAG, "onCreate called");
		CompanionUtilStoreInitialInfo.getInstance().setSigninBackground(true);
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		final int startType = intent.getIntExtra("type", 0);
		// getIntExtra falls back to 0, so an intent without "type" also gets the layout and the
		// spinner; any other value leaves the activity with no content view.
		if ( startType == 0) {
			mShowIndicator	= true;
			setContentView(R_layout("companionutil_layout_activity_signin_transparent"));
		}
	}

	/**
	 * onDestroy
	 */
	@Override
	protected void onDestroy() {
		CompanionUtilLogUtil.v(TAG, "onDestroy called");
		super.onDestroy();

		// Handlerのメッセージ削除
		mHandler.removeMessages(MSG_PROGRESS_TIMER);
	}

	/**
	 * onNewIntent
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		CompanionUtilLogUtil.v(TAG, "onNewIntent called");
		super.onNewIntent(intent);
	}

	/**
	 * onPause
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Handlerのメッセージ削除
		mHandler.removeMessages(MSG_PROGRESS_TIMER);
	}

	/**
	 * onResume
	 */
	@Override
	protected void onResume() {
		CompanionUtilLogUtil.v(TAG, "onResume called");
		super.onResume();

		// Starts the spinner loop. onPause removes the pending message, so each resume restarts
		// the loop exactly once.
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);
	}

	/**
	 * プログレス画像を回転させる
	 */
	@Override
	protected void rotateProgressImage() {
		if ( mShowIndicator ) {
			super.rotateProgressImage();
			mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);
		}
	}

	/**
	 * Handlerクラス
	 */
	private static class MyHandler extends Handler {
	     private final WeakReference<CompanionUtilSigninTransparentActivity> mActivity;

	     public MyHandler(CompanionUtilSigninTransparentActivity activity) {
	    	 mActivity = new WeakReference<CompanionUtilSigninTransparentActivity>(activity);
	     }

	     @Override
	     public void handleMessage(Message msg) {
	    	 CompanionUtilLogUtil.i(TAG, "what[" + msg.what + "]");

	         CompanionUtilSigninTransparentActivity activity = mActivity.get();
	         if (activity != null) {
	             // Messages that arrive after finish() are dropped, so no rotation runs on an
	             // activity that is being torn down.
	             if (activity.isFinishing() == false ) {
		             switch (msg.what) {
			             case MSG_PROGRESS_TIMER:
			            	 activity.rotateProgressImage();
			            	 break;
		             }
	             }
	         }
	     }
	}
}
