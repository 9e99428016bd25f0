/*
 * Runs the PIN-code step of a login: it binds to the session service, fetches the server data,
 * shows a PIN entry screen, and finishes with a result intent. A valid eight-character PIN is
 * stored in the shared store account, and the service is told to retry the login. The outcome
 * comes back through onResultReady. It is posted to MyHandler and handled in onLoginResult. mState
 * drives which layout stateTransition builds, and it gates which results are still accepted. The
 * handler also carries the spinner frames, the 60-second login timeout and socket-close events.
 * The service must connect and supply server data before any screen is shown, because each layout
 * reads mServerData.
 */
package com.ralverio.companionutil;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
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
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class CompanionUtilPinCodeActivity extends CompanionUtilBaseActivity implements
        ICompanionUtilSessionServiceCallback {

    private static final String TAG = CompanionUtilPinCodeActivity.class
            .getSimpleName();

    /**
     * Extra key in the result intent; finishResult always puts it, with 0 when no detail is given.
     */
    static final String KEY_ERROR_DETAIL = "errorDetail";

    /**
     * Message codes for MyHandler; the progress and timer codes are also removed by code, so they
     * must stay distinct.
     */
    private static final int MSG_PROGRESS_TIMER = 0;
    private static final int MSG_RESULT_LOGIN = 1;
    private static final int MSG_LOGIN_TIMER = 2;
    private static final int MSG_SOCKET_CLOSE = 3;

    /**
     * Delay in milliseconds between spinner frames; at 12 degrees per frame a full turn takes 30
     * frames, or 1200 ms.
     */
    private static final int PROGRESS_TIMER = 40;
    private static final int PROGRESS_ROTATE_DEGREE = 12;

    private static final float ALPHA_ENABLE = 1f;
    private static final float ALPHA_DISABLE = 0.4f;

    /**
     * Compared with an int String.length(), which is promoted to float, so only text of exactly
     * eight characters counts as valid.
     */
    private static final float VALID_PINCODE_LENGTH = 8.0f;

    /**
     * Milliseconds (60 s) after requestLogin before a missing result is handled as a network
     * disconnect.
     */
    private static final int LOGIN_TIMEOUT = 60000;

    /**
     * mState starts at -1, which matches none of these, so the first move to STATE_ENTER_PINCODE
     * counts as a change and raises the keyboard.
     */
    protected static final int STATE_ENTER_PINCODE = 0;
    protected static final int STATE_LOGIN_PROCESSING = 1;
    protected static final int STATE_LOGIN_ERROR = 2;
    protected static final int STATE_TERMINATE = 3;

    private EditText mEditText;
    private Button mButtonDone;
    /**
     * Grows by 12 each spinner frame without wrapping; Matrix.postRotate accepts angles past 360.
     */
    private float mDegree = 0.0F;
    /**
     * Non-null while an error dialog is open; both show methods return at once while it is set, so
     * a second error cannot stack another dialog.
     */
    private CompanionUtilAlertDialog mLoginFailDialog;
    /**
     * Mirrors the edit field's text, so rebuilding the entry layout (configuration change, retry)
     * can restore it; cleared after a retryable error.
     */
    private String mInputPincode = "";
    private CompanionUtilServerData mServerData = null;
    protected int mState = -1;
    /**
     * Created with the activity, so it runs on the thread that built the activity; all service
     * results and timers are funnelled through it.
     */
    private MyHandler mHandler = new MyHandler(this);
    /**
     * Set in onCreate; when true, an unexpected login result ends the activity at once instead of
     * showing an error dialog.
     */
    private boolean mIsSystemCompanion = false;
    /**
     * Latest window focus, read later by the runnable posted in onWindowFocusChanged.
     */
    private boolean mHasFocus = false;
    /**
     * Detail put into the result intent when an error dialog closes the activity.
     */
    private int mErrorDetail;
    private ICompanionUtilSessionService mSessionServiceIf;
    // Set while this activity holds its binding to the service, connected or not.
    private boolean mIsBound = false;

    /**
     * Tells the service about this activity, pulls the server data and only then shows the entry
     * screen; empty data ends the activity with a session failure and internal-error detail.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            CompanionUtilLogUtil.d(TAG, "onServiceConnected");
            // The cast requires an in-process binder of this service class; any other binder type
            // would throw here.
            CompanionUtilSessionService.SessionServiceBinder binder
                    = (CompanionUtilSessionService.SessionServiceBinder) service;
            mSessionServiceIf = binder.getService();
            if (mSessionServiceIf == null) {
                CompanionUtilLogUtil.e(TAG, "getService() is failed");
            } else {
                mSessionServiceIf.registerCallback(CompanionUtilPinCodeActivity.this);
                String[] stringArray
                        = mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_GET_SERVERDATA, null);
                CompanionUtilStringArray dataArray = new CompanionUtilStringArray(stringArray);

                if (!dataArray.isEmpty()) {
                    mServerData = dataArray.getServerData();
                    stateTransition(STATE_ENTER_PINCODE);
                } else {
                    CompanionUtilLogUtil.e(TAG, "fail to get ServerData");
                    finishResult(CompanionUtilResult.ERROR_SESSION_FAILED, CompanionUtilResult.ERROR_DETAIL_INTERNAL_ERROR);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");

            // Drops the interface so MyHandler, which checks it, ignores any further messages.
            if (mSessionServiceIf != null) {
                mSessionServiceIf.unregisterCallback(CompanionUtilPinCodeActivity.this);
                mSessionServiceIf = null;
            }
        }
    };

    /**
     * Convenience form with an error detail of 0.
     */
    private void finishResult(final int resultCode) {
        finishResult(resultCode, 0);
    }

    /**
     * Runs at most once: moving to STATE_TERMINATE first makes the next call skip, and it makes
     * onLoginResult ignore late results. A non-OK result also tells the service to force-close its
     * session before the result intent is set.
     */
    private void finishResult(final int resultCode, final int errorDetail) {
        if (mState != STATE_TERMINATE) {
            CompanionUtilLogUtil.i(TAG, "finishResult");

            stateTransition(STATE_TERMINATE);

            if (resultCode != RESULT_OK && mSessionServiceIf != null) {
                mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
            }

            final Intent intent = new Intent();
            final Bundle data = new Bundle();
            data.putInt(KEY_ERROR_DETAIL, errorDetail);
            intent.putExtras(data);
            setResult(resultCode, intent);
            finish();
        }
    }

    /**
     * Null gives false; for example "1234567" (7) and "123456789" (9) fail, and "12345678" passes.
     */
    private boolean isValidInputText(final String str) {
        if (str == null) {
            return false;
        }
        return str.length() == VALID_PINCODE_LENGTH;
    }

    /**
     * Reached from the send button and from the editor action; it does nothing outside entry state
     * or with invalid text. Editing is disabled before requestLogin so the PIN cannot change while
     * it is being sent.
     */
    private void onInputTextDone() {
        if (mEditText != null && mState == STATE_ENTER_PINCODE) {
            final String text = mEditText.getText().toString();
            if (isValidInputText(text)) {
                final InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                mEditText.setEnabled(false);
                mEditText.setFocusable(false);

                requestLogin(text);
            }
        }
    }

    /**
     * A result counts only while a login is in progress, or when it is a network disconnect in any
     * state but terminate. A timeout or socket close can therefore still end the entry screen. A
     * disconnect while an error dialog is open changes nothing unless this is a system companion.
     * Cancelling the timeout first stops a late timer from reporting a second result.
     */
    private void onLoginResult(final Object obj) {
        CompanionUtilPacketLoginResult r = (CompanionUtilPacketLoginResult) obj;
        final int loginState = r.getResult();
        if (mState != STATE_TERMINATE
                && (mState == STATE_LOGIN_PROCESSING
                || loginState == CompanionUtilPacket.ERR_NETWORK_DISCONNECTED)) {
            mHandler.removeMessages(MSG_LOGIN_TIMER);

            switch (loginState) {
                case CompanionUtilPacket.OCCP_OK:
                    // Records the server's GUID as the connected device before returning
                    // RESULT_OK.
                    CompanionUtilConnectedDevice.set(this, mServerData.getGuid());
                    finishResult(RESULT_OK);
                    break;
                // FORWARD_RESULT passes this activity's result request to the passcode screen, so
                // the caller gets its result from there. finish() is called directly, so no
                // force-close is sent and the state is left unchanged.
                case CompanionUtilPacket.OCCP_PASSCODE_IS_NEEDED:
                    final Intent intent
                            = new Intent(this, CompanionUtilPassCodeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    startActivity(intent);
                    finish();
                    break;

                // Recoverable errors: the dialog returns to PIN entry instead of ending the
                // activity.
                case CompanionUtilPacket.OCCP_PIN_IS_UNMATCHED:
                case CompanionUtilPacket.OCCP_TOO_MANY_REGISTERED_DEVICES:
                    showLoginErrorRetry(loginState);
                    break;
                // Any other code, including the disconnect made by a timeout or a socket close, is
                // fatal. It either ends the activity with the raw code as the detail, or it shows
                // a dialog that ends it.
                default:
                    if (mIsSystemCompanion) {
                        mErrorDetail = loginState;
                        finishResult(CompanionUtilResult.ERROR_SESSION_FAILED, mErrorDetail);
                    } else {
                        showLoginError(loginState);
                    }
                    break;
            }
        }
    }

    /**
     * A timeout is reported exactly like a lost connection.
     */
    private void onLoginTimeout() {
        onLoginResult(new CompanionUtilPacketLoginResult(CompanionUtilPacket.ERR_NETWORK_DISCONNECTED, 0));
    }

    private void onSocketDisconnected() {
        onLoginResult(new CompanionUtilPacketLoginResult(CompanionUtilPacket.ERR_NETWORK_DISCONNECTED, 0));
    }

    /**
     * The state moves to processing before the command is sent, so the result that MyHandler
     * delivers later is accepted. The passcode is cleared so that only the new PIN is used for
     * this attempt. The 60-second timer is armed last, and onLoginResult cancels it.
     */
    private void requestLogin(final String pincode) {
        stateTransition(STATE_LOGIN_PROCESSING);

        CompanionUtilStoreAccount storeAccount = CompanionUtilStoreAccount.getInstance();
        storeAccount.setPinCode(pincode);
        storeAccount.setPassCode("");
        mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_RETRY_LOGIN, null);

        mHandler.sendMessageDelayed(
                mHandler.obtainMessage(MSG_LOGIN_TIMER), LOGIN_TIMEOUT);
    }

    /**
     * The weak reference means pending delayed messages do not keep a destroyed activity alive. A
     * message arriving after the activity is gone is dropped.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<CompanionUtilPinCodeActivity> mActivity;

        public MyHandler(final CompanionUtilPinCodeActivity activity) {
            mActivity = new WeakReference<CompanionUtilPinCodeActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CompanionUtilLogUtil.i(TAG, "what[" + msg.what + "]");

            CompanionUtilPinCodeActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            // Once the service interface is null (disconnected or destroyed), every message is
            // dropped, including spinner frames, which ends the animation loop.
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

    /**
     * Works as a self-rescheduling loop: each call draws one frame and posts the next after 40 ms.
     * It runs only in processing or error state, so the spinner keeps turning behind an error
     * dialog. stateTransition and onPause cancel the pending frame, and onResume restarts the
     * loop.
     */
    private void rotateProgressImage() {
        if (mState == STATE_LOGIN_ERROR || mState == STATE_LOGIN_PROCESSING) {
            final ImageView imageView = (ImageView) findViewById(
                    R_id("com_ralverio_companionutil_id_login_processing_loading_image"));

            // The bitmap is decoded again on every frame.
            final Bitmap bitmap = BitmapFactory.decodeResource(
                    getResources(),
                    R_drawable("companionutil_drawable_phone_loading"));
            final int bitmapWidth = bitmap.getWidth();
            final int bitmapHeight = bitmap.getHeight();
            final int imageWidth = imageView.getWidth();
            final int imageHeight = imageView.getHeight();

            final Matrix matrix = new Matrix();
            // The image is rotated about the bitmap's centre and then scaled to fill the view. For
            // example, a 100x100 bitmap in a 200x200 view turns about (50,50) and is then scaled
            // by 2 on both axes. The centre uses integer division, so an odd width of 101 gives
            // 50.
            matrix.postRotate(mDegree, bitmapWidth / 2, bitmapHeight / 2);
            matrix.postScale(
                    (float) imageWidth / (float) bitmapWidth,
                    (float) imageHeight / (float) bitmapHeight);
            // The angle is advanced after the matrix is built, so the first frame is drawn at the
            // current angle.
            mDegree += PROGRESS_ROTATE_DEGREE;
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
            imageView.setImageMatrix(matrix);
            mHandler.sendMessageDelayed(
                    mHandler.obtainMessage(MSG_PROGRESS_TIMER),
                    PROGRESS_TIMER);
        }
    }

    /**
     * Used for non-recoverable errors. Both OK and cancel end the activity with a session failure
     * and the converted detail. The dialog is built even when the activity is finishing, but it is
     * only shown otherwise.
     */
    private void showLoginError(int errorCode) {
        if (mLoginFailDialog == null) {
            stateTransition(STATE_LOGIN_ERROR);
            String message;

            message = CompanionUtilLogUtilErrorString.getStringForLogin(this, errorCode);

            // Stored before the dialog exists because the button and cancel handlers read it when
            // they fire.
            mErrorDetail = CompanionUtilResult.convertErrorCode(errorCode);

            mLoginFailDialog = new CompanionUtilAlertDialog(this);
            mLoginFailDialog.setMessage(message);
            mLoginFailDialog.setPositiveButton(
                    getResources().getString(R_string(
                            "com_ralverio_companionutil_msg_ok")),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            finishResult(CompanionUtilResult.ERROR_SESSION_FAILED, mErrorDetail);
                        }
                    });
            mLoginFailDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    finishResult(CompanionUtilResult.ERROR_SESSION_FAILED, mErrorDetail);
                }
            });
            if (!isFinishing()) {
                mLoginFailDialog.show();
            }
        }
    }

    /**
     * Used for a wrong PIN or too many registered devices. Closing the dialog either way clears
     * the PIN and the dialog reference, then rebuilds the entry screen for another try.
     */
    private void showLoginErrorRetry(int errorCode) {
        if (mLoginFailDialog == null) {
            stateTransition(STATE_LOGIN_ERROR);
            String message;

            message = CompanionUtilLogUtilErrorString.getStringForLogin(this, errorCode);
            // The generic login message is replaced with a wrong-number message for this code
            // only.
            if (errorCode == CompanionUtilPacket.OCCP_PIN_IS_UNMATCHED) {
                message = getResources().getString(
                        R_string(
                                "com_ralverio_companionutil_msg_comp_error_wrong_number_entered"));
            }

            mErrorDetail = CompanionUtilResult.convertErrorCode(errorCode);

            mLoginFailDialog = new CompanionUtilAlertDialog(this);
            mLoginFailDialog.setMessage(message);
            mLoginFailDialog.setPositiveButton(
                    getResources().getString(R_string(
                            "com_ralverio_companionutil_msg_ok")),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            mInputPincode = "";
                            // Must be cleared so a later error can open a new dialog.
                            mLoginFailDialog = null;
                            stateTransition(STATE_ENTER_PINCODE);
                        }
                    });
            mLoginFailDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    mInputPincode = "";
                    mLoginFailDialog = null;
                    stateTransition(STATE_ENTER_PINCODE);
                }
            });
            if (!isFinishing()) {
                mLoginFailDialog.show();
            }
        }
    }

    /**
     * This is the single place that changes mState. Pending spinner frames are cancelled on every
     * call. Entry and processing states rebuild their whole layout; error and terminate keep the
     * current view. Any unknown value becomes terminate. It is also called with the current state
     * to rebuild views after a configuration change.
     */
    private void stateTransition(final int state) {
        final int oldState = mState;
        mState = state;
        mHandler.removeMessages(MSG_PROGRESS_TIMER);

        switch (state) {
            case STATE_ENTER_PINCODE:
                // A new content view creates a new EditText, so the field reference and both
                // listeners must be set again each time.
                setMyContentView(state);

                final TextView titleView = (TextView) findViewById(
                        R_id("com_ralverio_companionutil_id_pincode_input_title_text"));
                titleView.setText(mServerData.getName());
                mEditText = (EditText) findViewById(
                        R_id("com_ralverio_companionutil_id_pincode_edit_text"));
                // The restored text is followed by a cursor at its end; an empty PIN leaves it at
                // 0.
                mEditText.setText(mInputPincode);
                mEditText.setSelection(mInputPincode.length());

                mEditText.setOnEditorActionListener(new PincodeEditorAction());
                mEditText.addTextChangedListener(new PincodeTextWatcher());

                mButtonDone = (Button) findViewById(
                        R_id("com_ralverio_companionutil_id_send_button"));
                // The send button must match the restored text, because the text watcher is
                // attached only after setText and does not run for it.
                if (isValidInputText(mInputPincode)) {
                    mButtonDone.setAlpha(ALPHA_ENABLE);
                    mButtonDone.setEnabled(true);
                } else {
                    mButtonDone.setAlpha(ALPHA_DISABLE);
                    mButtonDone.setEnabled(false);
                }

                mEditText.requestFocus();

                titleView.setText(mServerData.getName());
                ((CompanionUtilAdjustHeaderTextView) titleView).resize();

                setMyOnSoftKeyShownListener();

                // The keyboard is forced up only when arriving from another state; rebuilding the
                // same state, as after a configuration change, does not raise it here.
                if (oldState != STATE_ENTER_PINCODE) {
                    final InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
                }
                break;
            case STATE_LOGIN_PROCESSING:
                // The keyboard is hidden through the old EditText before the layout is replaced.
                // This needs mEditText, which exists only once the entry screen has been built.
                final InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

                setMyContentView(state);

                ((TextView) findViewById(
                        R_id("com_ralverio_companionutil_id_login_processing_title_text")))
                        .setText(mServerData.getName());
                // Starts the spinner loop for the new layout.
                rotateProgressImage();
                break;
            case STATE_LOGIN_ERROR:
                break;
            case STATE_TERMINATE:
                break;
            default:
                // An unknown state is stored as terminate, so no later result or timer is acted
                // on.
                mState = STATE_TERMINATE;
                break;
        }
    }

    /**
     * A BACK key press is consumed in every state and cancels the activity. The default back
     * handling never runs, so the cancel result and force-close always happen.
     */
    @Override
    public boolean dispatchKeyEvent(final KeyEvent ev) {
        boolean ret = false;
        if (ev.getAction() == KeyEvent.ACTION_DOWN
                && ev.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finishResult(RESULT_CANCELED);
            ret = true;
        } else {
            ret = super.dispatchKeyEvent(ev);
        }
        return ret;
    }

    public void onButtonCancelClick(View v) {
        CompanionUtilLogUtil.d(TAG, "onButtonCancelClick");
        finishResult(RESULT_CANCELED);
    }

    public void onButtonSendClick(View v) {
        CompanionUtilLogUtil.d(TAG, "onButtonSendClick");
        onInputTextDone();
    }

    /**
     * Rebuilds the current state's layout for the new configuration. In entry state the keyboard
     * is hidden first, using the field that is about to be replaced.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mState == STATE_ENTER_PINCODE) {
            final InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
        stateTransition(mState);
    }

    /**
     * No screen is set here. The UI first appears when the service connects and supplies server
     * data.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        int info = CompanionUtilStoreApplicationInfo.getInstance().getInfo();
        // Only the low four bits are tested: for example, info 0x10 marks a system companion,
        // while 0x11 does not.
        if ((info & 0xf) == 0) {
            mIsSystemCompanion = true;
        } else {
            mIsSystemCompanion = false;
        }

        // Bind Session Service start.
        Intent serviceIntent = new Intent(this, CompanionUtilSessionService.class);
        // bindService returns whether the binding was started; that flag decides whether onDestroy
        // unbinds.
        mIsBound = bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The callback is unregistered only if a connection was made; the binding is released
        // whenever it is held, so a late connection cannot reach a destroyed activity.
        if (mSessionServiceIf != null) {
            mSessionServiceIf.unregisterCallback(this);

            mSessionServiceIf = null;
        }
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }

        // Stops a pending timeout; MyHandler would drop it anyway once the interface is null.
        mHandler.removeMessages(MSG_LOGIN_TIMER);
    }

    /**
     * The login timer is cancelled only when finishing, so an activity that is just paused still
     * times out. Spinner frames always stop here, and onResume starts them again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mEditText != null) {
            final InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }

        if (isFinishing()) {
            mHandler.removeMessages(MSG_LOGIN_TIMER);
        }
        mHandler.removeMessages(MSG_PROGRESS_TIMER);
    }

    /**
     * The service calls in here, and the handler moves the work onto the activity's thread. Only
     * login results and socket closes are forwarded; other codes are ignored.
     */
    @Override
    public void onResultReady(final int result, final Object obj) {
        CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + result + "]");
        final Message msg = mHandler.obtainMessage();
        switch (result) {
            case CompanionUtilSessionService.CALLBACK_RESULT_LOGIN:
                msg.what = MSG_RESULT_LOGIN;
                msg.obj = obj;
                mHandler.sendMessage(msg);
                break;
            case CompanionUtilSessionService.CALLBACK_RESULT_SOCKET_CLOSE:
                msg.what = MSG_SOCKET_CLOSE;
                msg.obj = obj;
                mHandler.sendMessage(msg);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the spinner; it draws nothing unless the state is processing or error.
        rotateProgressImage();
    }

    /**
     * Gets only touches that no view consumed. In entry state it hides the keyboard, and it always
     * returns false.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        CompanionUtilLogUtil.i(TAG, "X:" + event.getX() + ",Y:" + event.getY());
        if (mState == STATE_ENTER_PINCODE) {
            final InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
        return false;
    }

    /**
     * Posts the check instead of running it now, so the keyboard is requested after the focus
     * change has been handled. The posted runnable reads mHasFocus at run time, so a quick loss of
     * focus cancels the request.
     */
    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mHasFocus = hasFocus;

        final Handler handler = new Handler();
        handler.sendMessage(Message.obtain(handler, new Runnable() {
            @Override
            public void run() {
                if (mHasFocus && mState == STATE_ENTER_PINCODE) {
                    final InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
                }
            }
        }));
    }

    /**
     * Only the entry and processing states have layouts; any other state leaves the current view
     * in place.
     */
    protected void setMyContentView(final int state) {
        if (state == STATE_ENTER_PINCODE) {
            setContentView(R_layout("companionutil_layout_activity_pincode_input"));
        } else if (state == STATE_LOGIN_PROCESSING) {
            setContentView(R_layout(
                    "companionutil_layout_activity_login_processing"));
        }

    }

    /**
     * The listening layout exists only in the PIN entry layout, so this is called only from entry
     * state.
     */
    protected void setMyOnSoftKeyShownListener() {
        ((CompanionUtilSoftKeyListenerLinearLayout)
                findViewById(R_id("com_ralverio_companionutil_id_pincode_linear_layout")))
                .setListener(mListener);
    }

    /**
     * Keeps mInputPincode in step with the field and enables the send button only at exactly eight
     * characters.
     */
    private class PincodeTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(final Editable s) {
            CompanionUtilLogUtil.d(TAG, "afterTextChanged:" + s.toString());
            mInputPincode = s.toString();
            if (isValidInputText(mInputPincode)) {
                mButtonDone.setAlpha(ALPHA_ENABLE);
                mButtonDone.setEnabled(true);
            } else {
                mButtonDone.setAlpha(ALPHA_DISABLE);
                mButtonDone.setEnabled(false);
            }
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start,
                                      final int count, final int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start,
                                  final int before, final int count) {
        }
    }

    /**
     * Fires on an Enter key event, or on any IME action other than unspecified, and consumes it
     * even when the PIN is not valid; onInputTextDone then does nothing.
     */
    private class PincodeEditorAction implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
            CompanionUtilLogUtil.d(TAG,
                    "onEditorAction:actionId = " + actionId + " event = " +
                            (event == null ? "null" : event));

            if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER ||
                    actionId != EditorInfo.IME_ACTION_UNSPECIFIED)) {
                CompanionUtilLogUtil.d(TAG, "onEditorAction check");
                onInputTextDone();
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Works out the space left once the keyboard is shown: display height, minus the top of the
     * visible frame, minus the keyboard, minus a 44 dp title. For example, density 2, display
     * 1920, top 50 and keyboard 800 give 1920-50-800-88 = 982, which is more than 120, so the
     * message area is adjusted.
     */
    private CompanionUtilSoftKeyListenerLinearLayout.OnSoftKeyShownListener mListener
            = new CompanionUtilSoftKeyListenerLinearLayout.OnSoftKeyShownListener() {
        // Compared in raw pixels against the computed difference, not scaled by density.
        private static final int KEYBOARD_HEIGHT_MINIMUM = 120;

        @Override
        public void onSoftKeyShown(int keyboardHeight) {
            if (mState != STATE_ENTER_PINCODE) {
                return;
            }

            boolean adjust;

            float density = getResources().getDisplayMetrics().density;
            Display disp
                    = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            Point displaySize = new Point();
            disp.getSize(displaySize);

            Rect rect = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

            int titleHeight = (int)(44.0f * density);
            int difference = displaySize.y - rect.top - keyboardHeight - titleHeight;

            adjust = (difference > KEYBOARD_HEIGHT_MINIMUM ? true : false);

            if (adjust) {
                // Shift the message area up so it stays visible above the keyboard
                LinearLayout layout
                        = (LinearLayout) findViewById(
                        R_id("com_ralverio_companionutil_id_pincode_message_linear_layout"));
                int layoutHeight = layout.getHeight();
                // A negative top padding pulls the layout up by the overlap. For example, a layout
                // height of 900 with a keyboard of 800 gives a top padding of -100. Otherwise all
                // padding is reset to zero.
                if (layoutHeight > keyboardHeight) {
                    layout.setPadding(layout.getPaddingLeft(),
                            keyboardHeight - layoutHeight,
                            layout.getPaddingRight(),
                            layout.getPaddingBottom());
                } else {
                    layout.setPadding(0,0,0,0);
                }
            }
        }
    };
}
