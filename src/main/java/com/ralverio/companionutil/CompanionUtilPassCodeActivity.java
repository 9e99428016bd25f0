/*
 * Runs a four-digit passcode screen that binds to a session service, reads server data from it,
 * starts a login through it and returns the outcome to the caller with setResult. stateTransition
 * is the one place that swaps layouts and rewires views for the entering, processing, error and
 * terminating states. The four input boxes store one digit each in mInputChars while showing '*',
 * and they move focus forward on input and back on Backspace. Service callbacks, the login timeout
 * and spinner ticks all pass through MyHandler, so login results, timeouts and socket closes all
 * reach onLoginResult. finishResult ends the activity at most once and returns an errorDetail
 * extra.
 */
package com.ralverio.companionutil;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * @~japanese
 *            Passcode入力のアクティビティです
 *
 * @~english
 *           Passcode Insert Activity
 */
public class CompanionUtilPassCodeActivity extends CompanionUtilBaseActivity implements
        ICompanionUtilSessionServiceCallback {

    private static final String TAG = CompanionUtilPassCodeActivity.class.getSimpleName();

    /* STATE */
    protected static final int STATE_ENTER_PASSCODE     = 0;
    protected static final int STATE_LOGIN_PROCESSING   = 1;
    protected static final int STATE_LOGIN_ERROR        = 2;
    protected static final int STATE_TERMINATE          = 3;

    /**
     * Message codes for MyHandler; the service callback, the login timeout and the spinner
     * animation all go through the handler.
     */
    private static final int MSG_PROGRESS_TIMER     = 0;
    private static final int MSG_RESULT_LOGIN       = 1;
    private static final int MSG_LOGIN_TIMER        = 2;
    private static final int MSG_SOCKET_CLOSE       = 3;

    /**
     * Delay in milliseconds between spinner frames; at 12 degrees per frame, 30 frames of 40 ms
     * give one full turn in 1.2 seconds.
     */
    private static final int PROGRESS_TIMER = 40;
    private static final int PROGRESS_ROTATE_DEGREE = 12; // 360 degree / 30 frames

    /**
     * Used as a float when compared with String.length() in isValidInputText, and cast to int to
     * size mInputChars to 4 slots.
     */
    private static final float VALID_PASSCODE_LENGTH = 4;

    /**
     * Milliseconds (60 seconds) before MSG_LOGIN_TIMER turns an unanswered login into a
     * network-disconnected result.
     */
    private static final int LOGIN_TIMEOUT = 60000;
    /**
     * Bundle key under which finishResult always returns the error detail, even when it is 0.
     */
    static final String KEY_ERROR_DETAIL = "errorDetail";

    /* UI components */
    private EditText mEditText1;
    private EditText mEditText2;
    private EditText mEditText3;
    private EditText mEditText4;
    private CompanionUtilSoftKeyListenerLinearLayout mPasscodeInputLinearLayout;
    private CompanionUtilAlertDialog mLoginFailDialog;

    private LinearLayout mInstructionLayout;
    private TextView mWarningText;

    /* Variables */
    private MyHandler mHandler;
    /**
     * Latest window focus, read later by the runnable posted in onWindowFocusChanged rather than
     * by the value seen when it was posted.
     */
    private boolean mHasFocus;
    /**
     * Spinner angle, raised by PROGRESS_ROTATE_DEGREE each frame and never wrapped.
     */
    private float mDegree;
    /**
     * One char per box, with '\0' for an empty box; it outlives layout rebuilds so stateTransition
     * can refill the boxes.
     */
    char[] mInputChars;
    /**
     * Set after a passcode mismatch so the rebuilt screen shows the warning; updateWarning clears
     * it on the next edit.
     */
    boolean mFailRetry;
    /**
     * Starts at -1, which matches no state, until the first stateTransition.
     */
    private int mState;
    private boolean mIsSystemCompanion;
    /**
     * Error detail handed back by finishResult after the error dialog or a system-companion
     * failure.
     */
    private int mErrorDetail;
    /**
     * Chooses the small input layout; only mListener sets it to true, and nothing in this class
     * sets it back.
     */
    private boolean mIsSmallLayout;

    /* Service用 */
    private ICompanionUtilSessionService mSessionServiceIf;
    // Set while this activity holds its binding to the service, connected or not.
    private boolean mIsBound = false;

    /* Input情報格納用 */
    private CompanionUtilServerData mServerData;


    /**
     * コンストラクタ
     */
    public CompanionUtilPassCodeActivity() {
        // The handler exists before onCreate, so callbacks and timers can be posted as soon as the
        // service is bound.
        this.mHandler = new MyHandler(this);
        this.mHasFocus = false;
        this.mDegree = 0;
        this.mInputChars = new char[ (int) VALID_PASSCODE_LENGTH ];
        this.mFailRetry = false;
        this.mServerData = null;
        this.mState = -1;
        this.mIsSystemCompanion = false;
        this.mIsSmallLayout = false;
    }

    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before any setContentView; the content comes
        // later from stateTransition, once the service connects.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        /* システム伴アプリか伴アプリか判定する */
        if ((CompanionUtilStoreApplicationInfo.getInstance().getInfo() & 0xf) == 0) {
            // Zero in the low four bits of the stored info marks a system companion; onLoginResult
            // then ends with an error at once instead of showing a dialog.
            this.mIsSystemCompanion = true;
        } else {
            this.mIsSystemCompanion = false;
        }

        /* Serviceに接続する */
        Intent connectIntent = new Intent(this, CompanionUtilSessionService.class);
        // bindService reports whether binding started; mIsBound records it so onDestroy unbinds
        // only a binding that exists. The rest of the setup continues in
        // mConnection.onServiceConnected.
        mIsBound = bindService(connectIntent, mConnection, BIND_AUTO_CREATE);

    }

    // onConfigurationChanged()
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // ソフトキーの表示状態によって表示が崩れる場合の修正のため、入力画面を作り直す
        if (this.mState == STATE_ENTER_PASSCODE) {
            // Rebuilding the input screen reloads the layout, and any typed digits come back from
            // mInputChars.
            stateTransition(STATE_ENTER_PASSCODE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        /* Serviceの切断 */
        if(mSessionServiceIf != null) {
            // The callback is unregistered before unbinding, so the service stops calling this
            // activity once it is destroyed.
            mSessionServiceIf.unregisterCallback(this);
            mSessionServiceIf = null;
        }
        if(mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }

        // A pending login timeout would otherwise still be delivered after destruction.
        this.mHandler.removeMessages(MSG_LOGIN_TIMER);
    }

    /**
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();

        // ソフト入力を非表示にする（新たに呼び出しが出来ないようにする）
        if(this.mState == STATE_ENTER_PASSCODE) {
            // Hidden only in the entry state, because only there are the input boxes bound.
            hideSoftInput();
        }

        // Activityの終了時はログイン処理も終了する
        if(isFinishing()) {
            // The timeout is cancelled only when the activity is finishing; a plain pause keeps
            // the login deadline running.
            this.mHandler.removeMessages(MSG_LOGIN_TIMER);
        }

        // Stops the spinner chain while paused; onResume restarts it through rotateProgressImage.
        this.mHandler.removeMessages(MSG_PROGRESS_TIMER);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        // rotateProgressImage does nothing outside the processing and error states, so resuming
        // the entry screen starts no animation.
        super.onResume();

        // プログレスバーをセットする
        rotateProgressImage();
    }

    // onWindowFocusChanged()
    @Override
    public void onWindowFocusChanged(boolean hasfocus) {
        super.onWindowFocusChanged(hasfocus);

        this.mHasFocus = hasfocus;

        // The runnable runs later from the main queue and checks mHasFocus and mState again, so a
        // focus loss or state change in between stops the keyboard from showing.
        Handler handler = new Handler();
        handler.sendMessage(Message.obtain(handler, new Runnable() {
            @Override
            public void run() {
                if( mHasFocus && (mState == STATE_ENTER_PASSCODE)) {
                    showSoftInput();
                }
            }
        }));
    }

    /**
     * ログイン完了コールバック
     * @see com.ralverio.companionutil.ICompanionUtilSessionServiceCallback#onResultReady(int, java.lang.Object)
     */
    @Override
    public void onResultReady(int result, Object data) {
        CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + result + "]");
        // The message is taken before the switch, but it is sent only for the two handled result
        // codes.
        Message message = this.mHandler.obtainMessage();
        switch (result) {
        // Only results 0 and 8 are forwarded; both are posted to the handler so that they
        // are handled on the main thread.
        case CompanionUtilSessionService.CALLBACK_RESULT_LOGIN: // ログイン結果
            message.what = MSG_RESULT_LOGIN;
            message.obj = data;
            this.mHandler.sendMessage(message);
            break;
        case CompanionUtilSessionService.CALLBACK_RESULT_SOCKET_CLOSE: // ソケット切断
            message.what = MSG_SOCKET_CLOSE;
            message.obj = data;
            this.mHandler.sendMessage(message);
            break;
        default:
            // 何もしない
            break;
        }
    }

    /** キー押下時処理 */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // キーのハンドラになってみる
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
            // Back on key-down cancels the session and consumes the event, so the default back
            // handling never runs.
            case KeyEvent.KEYCODE_BACK:
                finishResult(RESULT_CANCELED);
                return true;
            default:
                // 何もしない
                break;
            }
        }

        // キー処理に失敗した->通常のディスパッチに任せる
        return super.dispatchKeyEvent(event);
    }


    /**
     * Passcode入力欄クリック時処理（ソフト入力を表示）
     * @param view View
     */
    public void onClickPasscodeArea(View view) {
        CompanionUtilLogUtil.d(TAG, "onClickPasscodeArea");
        // Brings the keyboard back when the user taps the passcode area after dismissing it.
        showSoftInput();
    }

    /**
     * Cancelボタンの制御
     * @param v View
     */
    public void onButtonCancelClick(View v) {
        CompanionUtilLogUtil.d(TAG, "onButtonCancelClick");
        finishResult(RESULT_CANCELED);
    }

    /**
     * ソフトキーボード画面表示
     */
    private void showSoftInput() {
        // Returns until stateTransition has looked up all four boxes, for example when focus
        // arrives before the service connects.
        if( ( mEditText1 == null ) || ( mEditText2 == null || ( mEditText3 == null || ( mEditText4 == null ) ) ) ) {
            return;
        }

        // The keyboard is aimed at whichever box holds focus, falling back to box 1 when none
        // does.
        EditText focusedEditableView;
        if(mEditText1.isFocused() == true) {
            focusedEditableView = mEditText1;
        } else if(mEditText2.isFocused() == true) {
            focusedEditableView = mEditText2;
        } else if(mEditText3.isFocused() == true) {
            focusedEditableView = mEditText3;
        } else if(mEditText4.isFocused() == true) {
            focusedEditableView = mEditText4;
        } else {
            focusedEditableView = mEditText1;
        }

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(focusedEditableView, InputMethodManager.SHOW_FORCED);
    }

    /**
     *  ソフトキーボード非表示
     */
    private void hideSoftInput() {
        if( (mEditText1 == null) || (mEditText2 == null) || (mEditText3 == null) || (mEditText4 == null) ) {
            return;
        }

        EditText focusedEditableView;
        if(mEditText1.isFocused() == true) {
            focusedEditableView = mEditText1;
        } else if(mEditText2.isFocused() == true) {
            focusedEditableView = mEditText2;
        } else if(mEditText3.isFocused() == true) {
            focusedEditableView = mEditText3;
        } else if(mEditText4.isFocused() == true) {
            focusedEditableView = mEditText4;
        } else {
            focusedEditableView = mEditText1;
        }

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(focusedEditableView.getWindowToken(), 0);
    }

    /**
     *  Serviceとのバインダ管理
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            /* Serviceと接続した際に呼ばれます */
            CompanionUtilLogUtil.d(TAG, "onServiceConnected");

            // The cast expects the binder returned by CompanionUtilSessionService, so the service
            // has to be bound in this process.
            mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder)service).getService();

            // When getService returns null, only a log is written, no state transition happens and
            // no layout is set.
            if(mSessionServiceIf == null) {
                CompanionUtilLogUtil.e(TAG, "getService() is failed");
                return;
            } else {
                /* Service側のコールバックに自分を登録する */
                mSessionServiceIf.registerCallback(CompanionUtilPassCodeActivity.this);
            }

            // Service クラスからServerDataを取得(会話1)
            String[] stringArray = mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_GET_SERVERDATA, null );
            // The wrapped array is empty when the service could not supply server data.
            CompanionUtilStringArray strArray = new CompanionUtilStringArray( stringArray );

            // ServerDataの読み込みに失敗した場合、終了する
            if( strArray.isEmpty() == true ) {
                CompanionUtilLogUtil.e( TAG, "fail to get ServerData" );
                // Missing server data ends the activity with a session failure and the
                // internal-error detail.
                finishResult( CompanionUtilResult.ERROR_SESSION_FAILED, CompanionUtilResult.ERROR_DETAIL_INTERNAL_ERROR );
            } else {
                // mServerData must be set before the transition, because the entry state reads its
                // name for the title.
                mServerData = strArray.getServerData();

                // PassCode入力欄をセットする
                stateTransition( STATE_ENTER_PASSCODE );
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // After this, MyHandler drops every message because mSessionServiceIf is null.
            CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");
            // 異常切断時に呼ばれる
            if(mSessionServiceIf != null) {
                mSessionServiceIf.unregisterCallback(CompanionUtilPassCodeActivity.this);
                mSessionServiceIf = null;
            }
        }
    };

    /**
     * 登録結果の処理
     * @param result 結果
     */
    private void finishResult(int result) {
        // Cancel and success paths pass 0 as the detail.
        finishResult(result, 0);
    }

    /**
     * 登録結果の処理
     * @param result 結果
     * @param errorDetail 失敗時のエラー情報
     */
    private void finishResult(int result, int errorDetail) {
        // 既に終了処理中の場合は何もしない
        if (this.mState == STATE_TERMINATE) {
            // The guard lets several exit paths (Back, Cancel, dialog OK or cancel, login result)
            // call this safely; only the first one takes effect.
            return;
        }
        CompanionUtilLogUtil.i(TAG, "finishResult");
        // Moving to TERMINATE first makes any later login result return early in onLoginResult.
        stateTransition(STATE_TERMINATE);

        // 成功以外の場合はサービスへ通知する
        if(result != RESULT_OK) {
            if(this.mSessionServiceIf != null) {
                // Any result other than RESULT_OK, including a user cancel, asks the service to
                // force-close the session.
                mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
            }
        }

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_ERROR_DETAIL, errorDetail);
        intent.putExtras(bundle);
        setResult(result, intent);
        finish();
    }

    /**
     * 端末登録要求
     * @param passcode passcode
     */
    private void requestLogin(String passcode) {
        // The state changes first, so the processing layout and spinner are shown before the
        // request goes out.
        stateTransition(STATE_LOGIN_PROCESSING);

        // ストアアカウント情報を使った会話開始(会話2)
        CompanionUtilStoreAccount storeAccount =
                        CompanionUtilStoreAccount.getInstance();
        // The service command carries no arguments, so the passcode reaches it only through the
        // store account set here, with the pin cleared.
        storeAccount.setPinCode("");
        storeAccount.setPassCode(passcode);
        this.mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_RETRY_LOGIN, null);

        // Cancelled by onLoginResult or when the activity is finishing; if it fires first,
        // onLoginTimeout ends the wait.
        this.mHandler.sendMessageDelayed(this.mHandler.obtainMessage(MSG_LOGIN_TIMER), LOGIN_TIMEOUT);
    }

    /**
     * Passcode入力処理
     */
    private void onInputTextDone() {
        // Called after every digit, but only the entry state may start a login.
        if(this.mState == STATE_ENTER_PASSCODE) {
            // Empty slots hold '\0', so a partial entry such as {'1','2','\0','4'} fails the check
            // and no login is sent.
            String passcode = new String(this.mInputChars);
            if( isValidInputText( passcode ) == true ) {
                requestLogin( passcode );
            }
        }
    }

    /**
     * Passcode入力文字列チェック<br>
     * 0から9の4桁の数字
     * @param inputText 入力文字列
     * @return 有効な文字列の場合はtrue
     */
    private boolean isValidInputText(String inputText) {
        boolean result = false;

        // The pattern allows only ASCII digits 0-9, and the length must equal 4; for example
        // "1234" passes, while "12a4" and "12345" fail.
        if( (inputText != null) && (inputText.matches("^[\\u0030-\\u0039]+$") == true ) && (inputText.length() == VALID_PASSCODE_LENGTH) ) {
            result = true;
        }

        return result;
    }

    private void updateWarning() {
        // The first edit after a mismatch swaps the warning back to the instruction text, and it
        // does so only once per failure.
        if(this.mFailRetry == true) {
            this.mFailRetry = false;
            this.mInstructionLayout.setVisibility(View.VISIBLE);
            this.mWarningText.setVisibility(View.GONE);
        }
    }

    /**
     * ログイン結果処理
     * @param obj Object
     */
    private void onLoginResult(Object obj) {
        // The cast happens before the state check, so every message sent here must carry a
        // CompanionUtilPacketLoginResult.
        int result = ((CompanionUtilPacketLoginResult) obj).getResult();
        if( this.mState == STATE_TERMINATE ) {
            return;
        } else if( (this.mState == STATE_LOGIN_PROCESSING) || (result == CompanionUtilPacket.ERR_NETWORK_DISCONNECTED) ) {
            this.mHandler.removeMessages(MSG_LOGIN_TIMER);
        } else {
            // 何もせずに終了する
            return;
        }

        switch (result) {
        case CompanionUtilPacket.OCCP_OK:
            /* 登録完了 */
            CompanionUtilConnectedDevice.set( this, this.mServerData.getGuid() );
            finishResult( RESULT_OK );
            break;
        case CompanionUtilPacket.OCCP_PASSCODE_IS_UNMATCHED:
            // 再入力させる
            showLoginErrorRetry( result );
            break;
        default:
            // A system companion returns the raw result code as detail; other apps show a dialog
            // that stores the converted code instead.
            if( this.mIsSystemCompanion == true ) {
                // システムアプリの場合、処理を終了する
                this.mErrorDetail = result;
                finishResult( CompanionUtilResult.ERROR_SESSION_FAILED, this.mErrorDetail );
            } else {
                // errorメッセージ画面
                showLoginError(result);
            }
            break;
        }
    }

    /**
     * ERROR画面
     * @param errorCode  エラーコード
     */
    private void showLoginError(int errorCode) {
        // The dialog is built only once; later errors that arrive while it exists are ignored.
        if(this.mLoginFailDialog == null) {
            stateTransition(STATE_LOGIN_ERROR);
            String errorMessage = CompanionUtilLogUtilErrorString
                            .getStringForLogin(this, errorCode);
            // errorCodeをCompanionUtilApi用の値に変換する
            this.mErrorDetail = CompanionUtilResult.convertErrorCode( errorCode );

            mLoginFailDialog = new CompanionUtilAlertDialog(this);
            mLoginFailDialog.setMessage(errorMessage);

            Resources resources = this.getResources();

            // OKボタン
            mLoginFailDialog.setPositiveButton(
                            resources.getString(R_string( "com_ralverio_companionutil_msg_ok")),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finishResult( CompanionUtilResult.ERROR_SESSION_FAILED, mErrorDetail );
                                }
                            });

            mLoginFailDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                // キャンセル
                @Override
                public void onCancel(DialogInterface dialog) {
                    finishResult( CompanionUtilResult.ERROR_SESSION_FAILED, mErrorDetail );
                }
            });

            // 表示
            if( isFinishing() != true ) {
                mLoginFailDialog.show();
            }
        }
    }

    /**
     * エラー時のリトライ表示
     * @param errorCode エラーコード
     */
    private void showLoginErrorRetry(int errorCode) {
        // Clears all four digits and sets the flag so the rebuilt entry screen shows the warning
        // in place of the instruction.
        this.mFailRetry = true;
        this.mInputChars = new char[ (int) VALID_PASSCODE_LENGTH ];
        stateTransition(STATE_ENTER_PASSCODE);
    }

    private void onLoginTimeout() {
        // The timeout is turned into a network-disconnected result, which gets past the state
        // filter in onLoginResult and ends in its default branch.
        onLoginResult( new CompanionUtilPacketLoginResult(CompanionUtilPacket.ERR_NETWORK_DISCONNECTED, 0) );
    }

    private void onSocketDisconnected() {
        // ソケットクローズと同等に処理する
        onLoginResult( new CompanionUtilPacketLoginResult(CompanionUtilPacket.ERR_NETWORK_DISCONNECTED, 0) );
    }

    /**
     * プログレス処理<br>
     * グルグル回ってるのを作るために回転させる
     */
    private void rotateProgressImage() {
        // Runs only in the processing and error states; the error state keeps the processing
        // layout, so the image is still present.
        if ((this.mState == STATE_LOGIN_ERROR) ||
                        (this.mState == STATE_LOGIN_PROCESSING)) {
            // グルグル回す画像を用意する
            ImageView imageView = (ImageView) findViewById(R_id(
                        "com_ralverio_companionutil_id_login_processing_loading_image"));

            // Bitmap取得
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                            R_drawable( "companionutil_drawable_phone_loading"));

            // The bitmap is decoded again on every 40 ms frame.
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();

            float frameWidth = imageView.getWidth();
            float frameHeight = imageView.getHeight();

            // The bitmap is stretched to fill the view; for example, a 100×100 bitmap in a 200×150
            // view gives scales of 2.0 and 1.5. Before layout the view is 0 wide, so the scale is
            // 0 until a later frame.
            float xScale = frameWidth / bitmapWidth;
            float yScale = frameHeight / bitmapHeight;

            // Matrixを使って回転・拡縮
            Matrix matrix = new Matrix();
            // Rotation is about the bitmap's own centre and happens before scaling, so the spin
            // stays centred after the stretch.
            matrix.postRotate(this.mDegree, (bitmapWidth / 2), (bitmapHeight / 2));
            matrix.postScale(xScale, yScale);
            this.mDegree += PROGRESS_ROTATE_DEGREE;

            imageView.setScaleType(ImageView.ScaleType.MATRIX);
            imageView.setImageMatrix(matrix);

            // Each frame schedules the next one; the chain stops through removeMessages in
            // stateTransition and onPause, or when the state leaves processing and error.
            this.mHandler.sendMessageDelayed(this.mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);
        }
    }

    /**
     * Holds the activity through a WeakReference, so queued delayed messages do not keep a
     * destroyed activity reachable.
     */
    private static class MyHandler extends Handler {

        private final WeakReference<CompanionUtilPassCodeActivity> mActivity;

        public MyHandler(CompanionUtilPassCodeActivity activity) {
            this.mActivity = new WeakReference<CompanionUtilPassCodeActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CompanionUtilLogUtil.i(TAG, "what["+msg.what+"]");
            CompanionUtilPassCodeActivity activity = this.mActivity.get();

            if (activity != null) {
                // Every message, spinner ticks included, is dropped while the service is not
                // connected.
                if (activity.mSessionServiceIf == null) {
                    return;
                }

                switch (msg.what) {
                case MSG_PROGRESS_TIMER:
                    activity.rotateProgressImage();
                    break;
                case MSG_RESULT_LOGIN:
                    activity.onLoginResult(msg.obj);
                    break;
                case MSG_LOGIN_TIMER:
                    activity.onLoginTimeout();
                    break;
                case MSG_SOCKET_CLOSE:
                    activity.onSocketDisconnected();
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Passcode入力欄処理
     */
    private static class PasscodeOnKeyListener implements View.OnKeyListener {
        /**
         * Holds only the two boxes, which is why the class can be static.
         */
        EditText mOwnEditText;
        EditText mPrevEditText;

        /* コンストラクタ */
        public PasscodeOnKeyListener(EditText ownEditText, EditText prevEditText) {
            this.mOwnEditText = ownEditText;            // 掛けたリスナーの元Controller
            this.mPrevEditText = prevEditText;          // 前の要素のController
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // 制御キー以外で処理をはじく
            switch (keyCode) {
            case KeyEvent.KEYCODE_DEL:  // BackSpaceキー押下で、前の要素へ戻っていく
                if ((event.getAction() == KeyEvent.ACTION_UP)) {
                    // UPのみ処理する
                    if (mOwnEditText.isFocused() == true) {
                        // Backspace on key up clears the previous box and moves focus back, so
                        // box 1, with null, stops; the text of the box itself is left to the
                        // key's normal handling.
                        if (this.mPrevEditText != null) {
                            this.mPrevEditText.setText("");
                            this.mPrevEditText.requestFocus();
                        }
                    }
                }
                break;
            // Left and right are consumed so the cursor cannot move inside a box or across boxes.
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return true;
            default:
                // Other keys return false, so normal text input still reaches the box.
                return false;
            }
            return false;
        }
    };

    /**
     * Passcode入力欄監視
     */
    private class PasscodeTextWatcher implements TextWatcher {
        /**
         * setText("*") below calls afterTextChanged again; this flag turns that nested call into a
         * no-op so '*' is never stored as a digit.
         */
        boolean mSkipOnTextChangedTrig = false;
        EditText mOwnEditText;
        EditText mNextEditText;
        /**
         * 1-based position; it names the matching asterisk view and gives the mInputChars slot
         * mIndex - 1.
         */
        int mIndex;

        public PasscodeTextWatcher(int index, EditText ownEditText, EditText nextEditText) {
            this.mIndex = index;
            this.mOwnEditText = ownEditText;
            this.mNextEditText = nextEditText;
        }

        @Override
        public void afterTextChanged(Editable s) {
            CompanionUtilLogUtil.d(TAG, "afterTextChanged");
            if (this.mSkipOnTextChangedTrig == true) {
                this.mSkipOnTextChangedTrig = false;
            } else {
                // Passcode入力画面の * 表示制御を行う
                updateWarning();

                String asteriskResourceName = "com_ralverio_companionutil_id_passcode_asterisk"
                                + this.mIndex;
                // The asterisk view is looked up by name at run time, for example
                // "...passcode_asterisk3" for box 3.
                int resId = getResources().getIdentifier(asteriskResourceName, "id", getPackageName());
                ImageView imageView = (ImageView) findViewById(resId);
                // An empty box clears its slot and hides its asterisk; the Backspace listener is
                // what moves focus back.
                if (s.length() == 0) {
                    // Sを消した場合にこっちに入る(フォーカスはそのまま)
                    mInputChars[this.mIndex - 1] = '\0'; // Null文字を入れる
                    imageView.setVisibility(View.INVISIBLE);
                } else {
                    // １文字以上が入っている場合に当てはまる
                    mInputChars[this.mIndex - 1] = s.charAt(0);
                    // 自分自身のテキストを書き換える('*'を設定する)
                    this.mSkipOnTextChangedTrig = true;

                    // Stores the digit, then hides it behind '*' so the real value exists only in
                    // mInputChars.
                    mOwnEditText.setText("*");
                    imageView.setVisibility(View.VISIBLE);

                    // Places the cursor after the '*' before focus moves to the next box, if there
                    // is one.
                    mOwnEditText.setSelection(1);
                    if (mNextEditText != null) {
                        // 次の要素がある場合、フォーカスを当てる
                        mNextEditText.requestFocus();
                    }

                    // 入力材料チェック処理
                    onInputTextDone();
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                        int after) {
            // 特に使用予定なし
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                        int count) {
            // 特に使用予定なし
        }

    };

    /**
     * Runs when the soft keyboard appears, and switches once to the small layout when the keyboard
     * is short but enough screen height is left.
     */
    CompanionUtilSoftKeyListenerLinearLayout.OnSoftKeyShownListener mListener = new CompanionUtilSoftKeyListenerLinearLayout.OnSoftKeyShownListener() {
        private static final int DISPLAY_HEIGHT_MINIMUM = 110;
        private static final int KEYBOARD_HEIGHT_MINIMUM = 120;

        @Override
        public void onSoftKeyShown(int visibleKeyboardHeight) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            float density = dm.density;

            // ソフトキーが出現したとき実機サイズをチェックし、
            // 一定以下の端末であればリソースを入れ替える
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            // キーボードの高さが一定以下かどうか
            float minimumKeyboardHeight = DISPLAY_HEIGHT_MINIMUM * density;
            boolean isSmall = false;
            if (minimumKeyboardHeight > visibleKeyboardHeight) {
                isSmall = true;
            }

            Rect r = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
            // The top of the visible frame is used as the status bar height.
            int statusBarHeight = r.top;

            // ActionBarの高さ
            int actionBarHeight = (int) (44 * density);

            // Screen height minus status bar, keyboard and a fixed 44 dp bar; for example 1920 -
            // 50 - 800 - 88 = 982, which is above 120, so isNormal is true.
            int remainingHeight = size.y;
            remainingHeight -= statusBarHeight;
            remainingHeight -= visibleKeyboardHeight;
            remainingHeight -= actionBarHeight;

            // キーボードの表示エリアからステータスバー・ナビゲーションバー・アクションバーのエリア、それにキーボードエリアを減算したときに、
            // 0以下になるのは変
            boolean isNormal = (remainingHeight > KEYBOARD_HEIGHT_MINIMUM);

            // mIsSmallLayout makes the switch happen only once, so the rebuilt layout's own
            // keyboard callback does not rebuild it again.
            if (isNormal && isSmall && !mIsSmallLayout) {
                mIsSmallLayout = true;
                stateTransition(CompanionUtilPassCodeActivity.STATE_ENTER_PASSCODE);
            }
        }
    };

    /**
     * Only the entry and processing states load a layout; the error and terminate states keep
     * whatever is on screen.
     */
    protected void setMyContentView(int state) {
        if( state == CompanionUtilPassCodeActivity.STATE_ENTER_PASSCODE ) {
            if( this.mIsSmallLayout == true ) {
                setContentView(R_layout("companionutil_layout_activity_passcode_input_small"));
            } else {
                setContentView(R_layout("companionutil_layout_activity_passcode_input"));
            }
        } else if( state == CompanionUtilPassCodeActivity.STATE_LOGIN_PROCESSING ) {
            setContentView(R_layout("companionutil_layout_activity_login_processing"));
        }
    }

    /**
     * 画面遷移処理
     * @param state 遷移先の状態
     */
    private void stateTransition(int state) {
        // prevState is used only to decide whether leaving for error or terminate has to hide the
        // keyboard.
        int prevState = this.mState;
        this.mState = state;

        // Every transition stops the spinner chain; the processing state starts it again.
        this.mHandler.removeMessages(MSG_PROGRESS_TIMER);

        switch (state) {
        case STATE_ENTER_PASSCODE:
            // Every entry inflates fresh views, so watchers and key listeners are attached to new
            // boxes each time.
            setMyContentView( state );

            // サーバ名を表示する
            TextView tv = (TextView) findViewById( R_id(
                            "com_ralverio_companionutil_id_passcode_input_title_text") );
            // Needs mServerData, which onServiceConnected sets before the first transition.
            tv.setText( this.mServerData.getName() );

            /* UI初期化 */
            this.mPasscodeInputLinearLayout = (CompanionUtilSoftKeyListenerLinearLayout)
                            findViewById( R_id( "com_ralverio_companionutil_id_passcode_linear_layout") );
            this.mPasscodeInputLinearLayout.setListener( mListener );

            this.mEditText1 = (EditText) findViewById(R_id(
                            "com_ralverio_companionutil_id_passcode_edit_text1"));
            this.mEditText2 = (EditText) findViewById(R_id(
                            "com_ralverio_companionutil_id_passcode_edit_text2"));
            this.mEditText3 = (EditText) findViewById(R_id(
                            "com_ralverio_companionutil_id_passcode_edit_text3"));
            this.mEditText4 = (EditText) findViewById(R_id(
                            "com_ralverio_companionutil_id_passcode_edit_text4"));

            this.mInstructionLayout = (LinearLayout) findViewById(R_id(
                            "com_ralverio_companionutil_id_passcode_instruction_layout"));
            this.mWarningText = (TextView) findViewById(R_id(
                            "com_ralverio_companionutil_id_passcode_warning_text"));

            // EditText1-4に文字を入れたら、次の要素へ飛ばす
            this.mEditText1.addTextChangedListener(new PasscodeTextWatcher(1, mEditText1, mEditText2));
            this.mEditText2.addTextChangedListener(new PasscodeTextWatcher(2, mEditText2, mEditText3));
            this.mEditText3.addTextChangedListener(new PasscodeTextWatcher(3, mEditText3, mEditText4));
            this.mEditText4.addTextChangedListener(new PasscodeTextWatcher(4, mEditText4, null));
            // EditText1-4にBackSpaceが来たら前の要素へ飛ばす
            this.mEditText1.setOnKeyListener(new PasscodeOnKeyListener(mEditText1, null));
            this.mEditText2.setOnKeyListener(new PasscodeOnKeyListener(mEditText2, mEditText1));
            this.mEditText3.setOnKeyListener(new PasscodeOnKeyListener(mEditText3, mEditText2));
            this.mEditText4.setOnKeyListener(new PasscodeOnKeyListener(mEditText4, mEditText3));

            // After a mismatch the warning replaces the instruction until updateWarning runs.
            if (this.mFailRetry == true) {
                this.mInstructionLayout.setVisibility(View.GONE);
                this.mWarningText.setVisibility(View.VISIBLE);
            } else {
                this.mInstructionLayout.setVisibility(View.VISIBLE);
                this.mWarningText.setVisibility(View.GONE);
            }

            // Focus starts on box 1 before any refill.
            this.mEditText1.requestFocus();

            // 文字が既にあるなら画面に反映すること
            if (this.mInputChars[0] != '\0') {
                // Refilling goes through the watchers, so each restored box shows '*' and focus
                // moves on past it; onInputTextDone also runs, but it starts a login only if all
                // four digits are present.
                this.mEditText1.setText(String.valueOf(this.mInputChars[0]));
            }
            if (this.mInputChars[1] != '\0') {
                this.mEditText2.setText(String.valueOf(this.mInputChars[1]));
            }
            if (this.mInputChars[2] != '\0') {
                this.mEditText3.setText(String.valueOf(this.mInputChars[2]));
            }
            if (this.mInputChars[3] != '\0') {
                this.mEditText4.setText(String.valueOf(this.mInputChars[3]));
            }

            // Also asked again from onWindowFocusChanged once the window has focus.
            showSoftInput();

            break;
        case STATE_LOGIN_PROCESSING:
            // Hidden before the layout is replaced, because hideSoftInput needs the old boxes and
            // their window token.
            hideSoftInput();

            setMyContentView( state );

            // サーバ名を表示する
            tv = (TextView) findViewById( R_id(
                            "com_ralverio_companionutil_id_login_processing_title_text") );
            tv.setText( this.mServerData.getName() );

            /* UI初期化 */
            rotateProgressImage();

            break;
        case STATE_LOGIN_ERROR:
        // Neither state changes the layout; the keyboard is hidden only when coming directly from
        // the entry screen.
        case STATE_TERMINATE:
            // ソフト入力を非表示にする
            if( prevState == STATE_ENTER_PASSCODE ) {
                hideSoftInput();
            }
            break;
        default:
            // Any unknown state is stored as TERMINATE.
            this.mState = STATE_TERMINATE;
            break;
        }
    }


}
