package com.ralverio.companionutil;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class CompanionUtilRemoteOskActivity extends CompanionUtilBaseActivity implements ICompanionUtilSessionServiceCallback {

    private static final String TAG = CompanionUtilRemoteOskActivity.class.getSimpleName();

    public static final String KEY_MODE = "mode";

    private static final float ALPHA_ENABLE = 1.0f;

    private static final float ALPHA_DISABLE = 0.4f;

    private static final int MSG_RETRY_OSK_START = 1;

    private static final int MSG_INITIAL_STRING = 2;

    private static final int MSG_CHANGE_STRING = 3;

    private static final int MSG_CONTROL_OPTION = 4;

    private static final int MSG_SOCKET_CLOSE = 5;

    private static final int MSG_INPUT_ENTER = 6;

    private static final int MSG_OSK_STATUS_UPDATED = 7;

    private static final int RETRY_OSK_START_DELAY = 1000;

    private static final int RETRY_OSK_START_TIMEOUT = 10000;

    private ICompanionUtilSessionService mSessionServiceIf = null;
    // Set while this activity holds its binding to the service, connected or not.
    private boolean mIsBound = false;

    private OskHandler mHandler;

    private EditText mEditText;

    private TextView mWarningText;

    private LinearLayout mPaddingLayoutonWarning;

    private TextView mInfoTextView;

    private LinearLayout mHeaderPaddingLayout;

    private Button mButtonDone;

    private CompanionUtilAlertDialog mFailDialog;
    private String mInputString = null;

    private String mReceiveString = "";

    private boolean mIsPassword = false;

    protected boolean mIsMultiLine = false;

    private boolean mIsAutoCapitalize = false;

    private boolean mIsEnableAutoClose = false;

    private int mInputType = 0;

    private int mActionType = 0;

    private int mEditCaretIndex = 0;

    private int mEditCharMax = 0;

    private boolean mIsOskConnected = false;
    private CompanionUtilSoftKeyListenerLinearLayout mRemoteOskLinearLayout;

    boolean mIsSoftKeyboardShown = false;
    private boolean mIsSlideOut = false;

    private boolean mIsForeground = true;
    private boolean mHasFocus = false;

    CompanionUtilSoftKeyListenerLinearLayout.OnSoftKeyShownListener mListener = new CompanionUtilSoftKeyListenerLinearLayout.OnSoftKeyShownListener() {

        private static final int KEYBOARD_HEIGHT_MINIMUM = 120;
        private static final int DISPLAY_HEIGHT_MINIMUM = 70;

        @Override
        public void onSoftKeyShown(final int softKeyHeight) {

            final float density = getResources().getDisplayMetrics().density;
            final WindowManager windowManager =
                    (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            final Display display = windowManager.getDefaultDisplay();
            final Point displaySize = new Point();
            display.getSize(displaySize);
            final int displayParentHeight = displaySize.y;

            final Rect rect = new Rect();
            final Window window = getWindow();
            final View decorView = window.getDecorView();
            decorView.getWindowVisibleDisplayFrame(rect);
            final int deviceStatusHeight = rect.top;

            final int checkKeyboardHeight = displayParentHeight - deviceStatusHeight - softKeyHeight;
            final boolean isKeyboardShown = checkKeyboardHeight > KEYBOARD_HEIGHT_MINIMUM;


            if (isKeyboardShown != mIsSoftKeyboardShown) {



                if (softKeyHeight < DISPLAY_HEIGHT_MINIMUM * density) {

                    final int orientation = getResources().getConfiguration().orientation;
                    if (orientation != Configuration.ORIENTATION_PORTRAIT) {


                        CompanionUtilRemoteOskActivity.this
                        .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    }
                }

                mIsSoftKeyboardShown = isKeyboardShown;

            }
        }
    };

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder iservice) {
            CompanionUtilLogUtil.d(TAG, "onServiceConnected");
            mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder)iservice).getService();
            if(mSessionServiceIf == null){
                CompanionUtilLogUtil.e(TAG, "getService() is failed");
            }else{
                mSessionServiceIf.registerCallback(CompanionUtilRemoteOskActivity.this);

                String[] list = mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_SESSION_ALIVE,null);

                if(!new CompanionUtilStringArray(list).isEmpty()){
                    cmdOskStart();
                }else{
                    showErrorDialog();
                }
                sendOskStatus(true);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            CompanionUtilLogUtil.d(TAG,"onServiceDisconnected");
            if (mSessionServiceIf != null) {
                sendOskStatus(false);
                mSessionServiceIf.unregisterCallback(CompanionUtilRemoteOskActivity.this);
                mSessionServiceIf = null;
            }
        }
    };



    public void onButtonBackClick(View view) {
        CompanionUtilLogUtil.d(TAG,"onButtonBackClick");
        onInputTextCancel();
    }

    public void onButtonDoneBackClick(View view) {
        CompanionUtilLogUtil.d(TAG,"onButtonDoneBackClick");
        onInputTextDone();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mEditText != null) {
            int listenerCaretIndex = mEditText.getSelectionEnd();

            if (listenerCaretIndex >= 0) {
                mEditCaretIndex = listenerCaretIndex;
            }
        }

        updateView();
        updateFocus();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        CompanionUtilLogUtil.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();

        if (intent != null) {
            final Bundle extras = intent.getExtras();

            if (extras != null) {
                mIsSlideOut = extras.getBoolean("slideOut", false);

                final int mode = extras.getInt(KEY_MODE, 0);
                final int autoClose = mode & 1;

                if (autoClose == 1) {
                    mIsEnableAutoClose = true;
                }
            }
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mHandler = new OskHandler(this);

        updateView();
        updateFocus();
        Intent serviceIntent = new Intent(CompanionUtilRemoteOskActivity.this, CompanionUtilSessionService.class);
        mIsBound = bindService(serviceIntent, mConnection, BIND_AUTO_CREATE);
    }



    @Override
    protected void onDestroy() {
        CompanionUtilLogUtil.d(TAG, "onDestroy");

        super.onDestroy();

        sendOskStatus(false);

        if (mSessionServiceIf != null) {
            mSessionServiceIf.unregisterCallback(this);
        }
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }

        mHandler.removeMessages(MSG_RETRY_OSK_START);
        mHandler.removeMessages(MSG_INPUT_ENTER);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsForeground = false;

        InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        sendOskStatus(false);

        if(isFinishing()){

        }else{
            onInputTextCancel();
        }
    }

    @Override
    public void onResultReady(int info_code, Object obj) {
        CompanionUtilLogUtil.d(TAG, "onResultReady() recv[" + info_code + "]");
        Message message = mHandler.obtainMessage();

        switch (info_code) {
        default:
            break;
        case CompanionUtilSessionService.CALLBACK_RESULT_OSK_INIT_STRING:
            message.what = MSG_INITIAL_STRING;
            message.obj = obj;
            mHandler.sendMessage(message);
            break;
        case CompanionUtilSessionService.CALLBACK_RESULT_SOCKET_CLOSE:
            message.what = MSG_SOCKET_CLOSE;
            message.obj = obj;
            mHandler.sendMessage(message);
            break;
        case CompanionUtilSessionService.CALLBACK_RESULT_OSK_CHANGE_STRING:
            message.what = MSG_CHANGE_STRING;
            message.obj = obj;
            mHandler.sendMessage(message);
            break;
        case CompanionUtilSessionService.CALLBACK_RESULT_OSK_CONTROL:
            message.what = MSG_CONTROL_OPTION;
            message.obj = obj;
            mHandler.sendMessage(message);
            break;
        case CompanionUtilSessionService.CALLBACK_RESULT_OSK_STATUS_UPDATED:
            message.what = MSG_OSK_STATUS_UPDATED;
            message.obj = obj;
            mHandler.sendMessage(message);
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsForeground = true;
    }



    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        if((mHasFocus != hasFocus) && hasFocus){
            mHasFocus = hasFocus;
            final Handler h = new Handler();
            h.sendMessage(Message.obtain(h, new Runnable() {
                @Override
                public void run() {
                    if(mHasFocus){
                        updateFocus();
                    }

                }
            }));
        } else {
            // A lost focus is kept, so the next gain restores the focus again.
            mHasFocus = hasFocus;
        }
    }


    protected void setMyContentView() {

        if (mIsMultiLine) {
            setContentView(R_layout("companionutil_layout_activity_remote_osk_multi_line"));
        } else {
            setContentView(R_layout("companionutil_layout_activity_remote_osk_single_line"));
        }
    }

    private void cmdOskChangeStrings(final int aPreEditIndex,
            final int aPreEditLen,
            final int aCaretIndex,
            final int aEditIndex,
            final int aEditLen,
            final String aString)
    {
        if (mIsOskConnected) {
            CompanionUtilPacketOSKChangeStrings changeStrings = new CompanionUtilPacketOSKChangeStrings(aPreEditIndex, aPreEditLen, aCaretIndex, aEditIndex, aEditLen, aString);
            mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_OSK_CHANGE_STRING, changeStrings);
        }
    }

    private void cmdOskControlClose()
    {
        if (mIsOskConnected) {
            CompanionUtilPacketOSKControl packetOSKControl = new CompanionUtilPacketOSKControl(1);
            mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_OSK_CONTROL, packetOSKControl);
        }
    }

    private void cmdOskControlReturn()
    {
        if (mIsOskConnected) {
            CompanionUtilPacketOSKControl packetOSKControl = new CompanionUtilPacketOSKControl(0);
            mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_OSK_CONTROL, packetOSKControl);
        }
    }

    private String[] cmdOskStart() {
        String[] response = null;
        if (mSessionServiceIf != null) {
            response = mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_OSK_START,null);
            mHandler.removeMessages(MSG_RETRY_OSK_START);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_RETRY_OSK_START), RETRY_OSK_START_TIMEOUT);
        }

        return response;
    }

    private void doSingleLineEnterAction()
    {
        mHandler.removeMessages(MSG_INPUT_ENTER);
        if (!mIsMultiLine) {
            if (mButtonDone.isEnabled()) {
                onInputTextDone();
            } else {
                InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
            }
        }
    }



    private String getCurrentInputText() {
        return (mInputString != null) ? mInputString : mReceiveString;
    }

    private static String getLineSeparator() {
        final String receivedLineSeparator = System.getProperty("line.separator");
        String lineSeparator = null;

        if (receivedLineSeparator != null) {
            if (receivedLineSeparator.equals("\r\n")) {
                lineSeparator = "\r\n";
            } else {
                lineSeparator = "\n";
            }
        } else {
            lineSeparator = "\n";
        }

        return lineSeparator;
    }

    private static boolean isEnableDoneInputText(boolean isMultiLine, int inputType, String input) {
        boolean isEnable = false;

        if (isValidInputText(isMultiLine, inputType, input)) {
            if (input.isEmpty() == false) {
                isEnable = true;
            }
        }

        return isEnable;
    }



    private static boolean isExtendNumber(boolean isMultiLine, String str) {
        boolean isNumber = false;

        if (str != null) {
            if (str.isEmpty()) {
                isNumber = true;
            } else {
                String checkStr = str;

                if (isMultiLine) {
                    final String lineSeparator = getLineSeparator();

                    if (lineSeparator != null) {
                        checkStr = checkStr.replaceAll(lineSeparator, "");
                    }
                    checkStr = checkStr.replaceAll("\\u000A", "");
                }

                if (checkStr.matches("^[\\u0030-\\u0039\\u002C-\\u002E]+$")) {
                    isNumber = true;
                }
            }
        }

        return isNumber;
    }

    private static boolean isLatin(boolean isMultiLine, String str) {
        boolean isLatin = false;

        if (str != null) {
            if (str.isEmpty()) {
                isLatin = true;
            } else {
                String checkStr = str;

                if (isMultiLine) {
                    final String lineSeparator = getLineSeparator();

                    if (lineSeparator != null) {
                        checkStr = checkStr.replaceAll(lineSeparator, "");
                    }
                    checkStr = checkStr.replaceAll("\\u000A", "");
                }

                if (checkStr.matches("^[\\u0020-\\u007E]+$")) {
                    isLatin = true;
                }
            }
        }

        return isLatin;
    }

    private static boolean isText(boolean isMultiLine, String str) {
        boolean isText = false;

        if (str != null) {
            isText = true;
        }

        return isText;
    }

    private static boolean isValidInputText(boolean isMultiLine, int inputType, String input) {
        boolean isValid = false;

        switch (inputType) {
        default:
            isValid = isText(isMultiLine, input);
            break;
        case CompanionUtilPacketOSKStartResult.TYPE_BASIC_LATIN:
        case CompanionUtilPacketOSKStartResult.TYPE_URL:
        case CompanionUtilPacketOSKStartResult.TYPE_MAIL:
            isValid = isLatin(isMultiLine, input);
            break;
        case CompanionUtilPacketOSKStartResult.TYPE_NUMBER:
        case CompanionUtilPacketOSKStartResult.TYPE_EXTENDED_NUMBER:
            isValid = isExtendNumber(isMultiLine, input);
            break;
        }

        return isValid;
    }


    private void msgProcChangeString(Object obj) {
        CompanionUtilPacketOSKChangeStrings changeStr = (CompanionUtilPacketOSKChangeStrings)obj;
        CompanionUtilLogUtil.d(TAG, "msgProcChangeString:" + changeStr.toString());
        mInputString = null;


        mReceiveString = (changeStr.getChangeStr() != null) ? changeStr.getChangeStr() : "";

        mEditCaretIndex = mReceiveString.length();
        if (mEditCaretIndex > mEditCharMax) {
            mEditCaretIndex = mEditCharMax;
        }

        mEditText.setText(mReceiveString);
        mEditText.setSelection(mEditCaretIndex);

        updateFocus();
    }

    private void msgProcInitialString(Object obj) {
        CompanionUtilPacketOSKStartResult initialStr = (CompanionUtilPacketOSKStartResult)obj;
        CompanionUtilLogUtil.d(TAG, "msgProcInitialString obj:" + initialStr);
        mHandler.removeMessages(MSG_RETRY_OSK_START);

        int iResult = initialStr.getResult();
        if (iResult != 0) {
            CompanionUtilLogUtil.w(TAG, "StartResult Error:" + iResult);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_RETRY_OSK_START), RETRY_OSK_START_DELAY);
        } else {
            mIsOskConnected = true;


            mIsPassword = initialStr.isPasswordMode();

            mIsMultiLine = initialStr.isMultipleLines();

            if (mIsPassword == true) {

                mIsMultiLine = false;
            }

            mIsAutoCapitalize = initialStr.isAutoCapitalize();
            mInputType = initialStr.getInputType();
            mActionType = initialStr.getActionType();

            mEditCharMax = initialStr.getMax();
            mReceiveString = (initialStr.getInitialStr() != null) ? initialStr.getInitialStr() : "";

            mEditCaretIndex = mReceiveString.length();
            if (mEditCaretIndex > mEditCharMax) {
                mEditCaretIndex = mEditCharMax;
            }

            updateView();
            updateFocus();
        }
    }




    private void msgProcOption( Object obj )
    {
        CompanionUtilPacketOSKControl packetOSKControl = (CompanionUtilPacketOSKControl)obj;
        CompanionUtilLogUtil.d(TAG, "msgProcOption:" + packetOSKControl.getOption());

        setInputTextDone();
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_RETRY_OSK_START), RETRY_OSK_START_DELAY);
    }

    private void msgProcOskStart( Object obj )
    {
        cmdOskStart();
    }

    private void msgProcOskStatusUpdated( Object obj )
    {
        if (mIsEnableAutoClose) {
            final boolean isConnected = (Boolean)obj;

            if (!isConnected) {

                onInputTextCancel();
            }
        }
    }

    private void onInputTextCancel() {
        cmdOskControlClose();

        final Intent intent = new Intent();
        final CompanionUtilRemoteOskData oskData = new CompanionUtilRemoteOskData();

        oskData.setError(CompanionUtilResult.RESULT_OK);
        oskData.setDetailError(0);
        intent.putExtra("RemoteOskData", oskData);

        setResult(RESULT_OK, intent);
        finish();

        if (mIsSlideOut) {
            overridePendingTransition(0, R_anim("companionutil_anim_slide_out_osk"));
        }
    }

    private void onInputTextDisconnected() {
        final Intent intent = new Intent();
        final CompanionUtilRemoteOskData oskData = new CompanionUtilRemoteOskData();

        oskData.setError(CompanionUtilResult.ERROR_SESSION_FAILED);
        oskData.setDetailError(CompanionUtilResult.ERROR_DETAIL_NETWORK_DISCONNECTED);
        intent.putExtra("RemoteOskData", oskData);

        setResult(CompanionUtilResult.ERROR_SESSION_FAILED, intent);
        finish();

        if (mIsSlideOut) {
            overridePendingTransition(0, R_anim("companionutil_anim_slide_out_osk"));
        }
    }

    private void onInputTextDone() {
        final String inputText = mEditText.getText().toString();

        if (!isEnableDoneInputText(mIsMultiLine, mInputType, inputText) || !mIsOskConnected) {

        } else {
            cmdOskControlReturn();

            setInputTextDone();
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_RETRY_OSK_START), RETRY_OSK_START_DELAY);
        }
    }

    private void sendOskStatus(final boolean isConnected) {
        final CompanionUtilStoreOskStatus oskStatus = CompanionUtilStoreOskStatus.getInstance();

        oskStatus.setClientStatus(isConnected);

        if (mSessionServiceIf != null) {
            mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_SEND_CLIENT_STATUS, null);
        }
    }

    private void setInputTextDone() {
        mIsOskConnected = false;

        mIsPassword = false;
        mIsMultiLine = false;
        mIsAutoCapitalize = false;
        mInputType = 0;
        mActionType = 0;
        mEditCharMax = 0;
        mEditCaretIndex = 0;
        mInputString = null;
        mReceiveString = "";

        mHandler.removeMessages(MSG_INPUT_ENTER);

        updateView();
        updateFocus();
    }

    private void showErrorDialog() {
        if (!isFinishing()) {
            if (mFailDialog == null) {
                final String title = getResources().getString(
                        R_string("com_ralverio_companionutil_msg_comp_error_disconnected"));

                mFailDialog = new CompanionUtilAlertDialog(this);
                mFailDialog.setMessage(title);
                mFailDialog.setPositiveButton(getResources().getString(
                        R_string("com_ralverio_companionutil_msg_ok")), new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onInputTextDisconnected();
                    }
                });

                mFailDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onInputTextDisconnected();
                    }
                });

                if (!isFinishing()) {
                    mFailDialog.show();
                }
            }
        }
    }

    private void updateFocus() {
        if (mIsOskConnected == true) {

            mEditText.setFocusable(true);
            mEditText.setEnabled(true);
            mEditText.setFocusableInTouchMode(true);

            InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
        } else {

            mEditText.setEnabled(false);
            mEditText.setFocusable(false);

            InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
    }



    private void updateInformText() {
        if (mIsMultiLine == false) {
            if (mIsOskConnected == true) {
                mInfoTextView.setVisibility(View.GONE);
                mHeaderPaddingLayout.setVisibility(View.VISIBLE);
            } else {
                mInfoTextView.setVisibility(View.VISIBLE);
                mHeaderPaddingLayout.setVisibility(View.GONE);
            }
        }
    }

    private void updateView() {

        setMyContentView();

        if (mIsMultiLine == false) {

            mRemoteOskLinearLayout =
                    (CompanionUtilSoftKeyListenerLinearLayout)findViewById(
                            R_id("com_ralverio_companionutil_id_remote_osk_linear_layout"));
            mRemoteOskLinearLayout.setListener(mListener);
            mInfoTextView =
                    (TextView)findViewById(R_id("com_ralverio_companionutil_id_remote_osk_info_text"));
            mHeaderPaddingLayout = (LinearLayout)findViewById(
                    R_id("com_ralverio_companionutil_id_remote_osk_header_padding"));

            updateInformText();
        }

        final String inputText = getCurrentInputText();
        int inputTypeValue = 0;


        mEditText = (EditText)findViewById( R_id("com_ralverio_companionutil_id_remote_osk_edit_text") );



        inputTypeValue = mEditText.getInputType();

        inputTypeValue = (mIsMultiLine == true)
                ? (inputTypeValue | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE) : inputTypeValue;

        inputTypeValue = (mIsPassword == true)
                ? (inputTypeValue | InputType.TYPE_TEXT_VARIATION_PASSWORD) : inputTypeValue;

        inputTypeValue = (mIsAutoCapitalize == true)
                ? (inputTypeValue | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES) : inputTypeValue;

        mEditText.setInputType(inputTypeValue);



        InputFilter filter = new InputFilter.LengthFilter(mEditCharMax);
        mEditText.setFilters(new InputFilter[]{ filter, new OskInputFilter() });



        mEditText.setText(inputText);
        mEditText.requestFocus();

        int textLength = mEditText.getText().toString().length();
        if (mEditCaretIndex > textLength) {
            mEditCaretIndex = textLength;
        }

        mEditText.setSelection(mEditCaretIndex);
        mEditText.setVerticalScrollBarEnabled(true);



        mEditText.setOnEditorActionListener(new OskEditorAction());
        mEditText.addTextChangedListener(new OskTextWatcher());

        if (mIsOskConnected == true) {
            mEditText.setAlpha(ALPHA_ENABLE);
        } else {
            mEditText.setAlpha(ALPHA_DISABLE);
        }

        mButtonDone =
                (Button)findViewById( R_id("com_ralverio_companionutil_id_remote_osk_done_button") );

        if ((mIsOskConnected == true)
                && (isEnableDoneInputText(mIsMultiLine, mInputType, inputText) == true)) {
            mButtonDone.setAlpha(ALPHA_ENABLE);
            mButtonDone.setEnabled(true);
        } else {
            mButtonDone.setAlpha(ALPHA_DISABLE);
            mButtonDone.setEnabled(false);
        }

        switch (mActionType) {
        default:
            mButtonDone.setText( R_string("com_ralverio_companionutil_msg_osk_enter") );
            break;
        case CompanionUtilPacketOSKStartResult.TYPE_ACTION_SEND:
            mButtonDone.setText( R_string("com_ralverio_companionutil_msg_send_vb") );
            break;
        case CompanionUtilPacketOSKStartResult.TYPE_ACTION_SEARCH:
            mButtonDone.setText( R_string("com_ralverio_companionutil_msg_search") );
            break;
        case CompanionUtilPacketOSKStartResult.TYPE_ACTION_GO:
            mButtonDone.setText( R_string("com_ralverio_companionutil_msg_osk_go") );
            break;
        }


        mWarningText =
                (TextView)findViewById( R_id("com_ralverio_companionutil_id_remote_osk_warning_text") );
        mPaddingLayoutonWarning = (LinearLayout)findViewById(
                R_id("com_ralverio_companionutil_id_remote_osk_padding_layout") );
        if (isValidInputText(mIsMultiLine, mInputType, inputText) == true) {
            mWarningText.setVisibility(View.GONE);
            mPaddingLayoutonWarning.setVisibility(View.GONE);
        } else {
            mWarningText.setVisibility(View.VISIBLE);
            mPaddingLayoutonWarning.setVisibility(View.VISIBLE);
        }


        final ScrollView textScroll = (ScrollView)findViewById(
                R_id("com_ralverio_companionutil_id_remote_osk_edit_scroll") );
        if (textScroll != null) {
            textScroll.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(final View v, final MotionEvent event) {

                    updateFocus();

                    return false;
                }
            });
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret;

        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
            CompanionUtilLogUtil.d(TAG, "onKeyBack");
            onInputTextCancel();
            ret = false;
        } else {
            ret = super.dispatchKeyEvent(event);
        }

        return ret;
    }

    private static class OskHandler extends Handler {
        private final WeakReference<CompanionUtilRemoteOskActivity> mActivity;

        public OskHandler(CompanionUtilRemoteOskActivity activity) {
            mActivity = new WeakReference<CompanionUtilRemoteOskActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CompanionUtilRemoteOskActivity activity = mActivity.get();
            if (activity != null) {
                if (!activity.isFinishing()) {
                    CompanionUtilLogUtil.i(TAG, "handleMessage what[" + msg.what + "]");
                    switch (msg.what) {
                    default:
                        break;
                    case MSG_INITIAL_STRING:
                        activity.msgProcInitialString(msg.obj);
                        break;
                    case MSG_CHANGE_STRING:
                        activity.msgProcChangeString(msg.obj);
                        break;
                    case MSG_CONTROL_OPTION:
                        activity.msgProcOption(msg.obj);
                        break;
                    case MSG_RETRY_OSK_START:
                        activity.msgProcOskStart(msg.obj);
                        break;
                    case MSG_SOCKET_CLOSE:
                        if (activity.mIsForeground) {
                            activity.showErrorDialog();
                        } else {
                            if (activity.mIsSlideOut) {
                                activity.onInputTextDisconnected();
                            } else {
                                activity.showErrorDialog();
                            }
                        }
                        break;
                    case MSG_INPUT_ENTER:
                        activity.doSingleLineEnterAction();
                        break;
                    case MSG_OSK_STATUS_UPDATED:
                        activity.msgProcOskStatusUpdated(msg.obj);
                        break;
                    }
                }
            }
        }
    }

    private class OskEditorAction implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            CompanionUtilLogUtil.d(TAG, "onEditorAction:actionId = " + actionId
                    + " event = " + ((event == null) ? "null" : event));

            boolean isActionDone = false;

            if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                CompanionUtilLogUtil.d(TAG, "onEditorAction check");

                if (mIsMultiLine) {
                    isActionDone = false;
                } else {
                    isActionDone = true;
                    doSingleLineEnterAction();
                }
            }

            return isActionDone;
        }
    }

    private class OskInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                int dstart, int dend) {
            if (!mIsMultiLine) {
                final String lineSeparator = getLineSeparator();

                 if ((source.toString().equals(lineSeparator))
                         || (source.toString().equals("\\u000A"))) {
                     Message message = mHandler.obtainMessage();
                     message.what = MSG_INPUT_ENTER;
                     message.obj = null;

                     mHandler.sendMessage(message);


                     source = "";
                 }
             }

            return source;
        }
    }

    private class OskTextWatcher implements TextWatcher {
        private int editIndex = 0;
        private int editLen = 0;
        private int caretIndex = 0;
        private int preEditIndex = 0;
        private int preEditLen = 0;
        private boolean spanFlag = false;
        private boolean preSpanFlag = false;

        @Override
        public void afterTextChanged(Editable s) {
            CompanionUtilLogUtil.d(TAG, "afterTextChanged:" + s.toString());


            boolean isValid =
                    isValidInputText(mIsMultiLine, mInputType, s.toString());

            if ((isEnableDoneInputText(mIsMultiLine, mInputType, s.toString()) == true)
                    && (mIsOskConnected == true)) {
                mButtonDone.setAlpha(ALPHA_ENABLE);
                mButtonDone.setEnabled(true);
            } else {
                mButtonDone.setAlpha(ALPHA_DISABLE);
                mButtonDone.setEnabled(false);
            }

            if ((isValid == true) || (mIsOskConnected == false)) {
                mWarningText.setVisibility(View.GONE);
                mPaddingLayoutonWarning.setVisibility(View.GONE);
            } else {
                mWarningText.setVisibility(View.VISIBLE);
                mPaddingLayoutonWarning.setVisibility(View.VISIBLE);
            }



            {


                preSpanFlag = spanFlag;
                spanFlag = false;

                Object[] spans = s.getSpans(0, s.length(), Object.class);
                if (spans != null) {
                    for (final Object span : spans) {
                        if ((s.getSpanFlags(span) & Spanned.SPAN_COMPOSING) == Spanned.SPAN_COMPOSING) {

                            spanFlag = true;
                            break;
                        }
                    }
                }
            }


            {
                boolean isChanged = false;

                if (mInputString != null) {

                    if ((spanFlag != preSpanFlag)
                            || (!mInputString.equals(s.toString()))) {
                        isChanged = true;
                    }
                } else {

                    if (!mReceiveString.equals(s.toString())) {
                        isChanged = true;
                    }
                }

                if (!isChanged) {
                    return;
                }

                mInputString = s.toString();
            }



            if (isValid == true) {


                if (spanFlag == true) {
                    preEditIndex = editIndex;
                    preEditLen = editLen;
                    caretIndex = editIndex + editLen;



                    editIndex = 0;
                    editLen = 0;





                    spanFlag = true;
                }



                CompanionUtilLogUtil.d(TAG, "afterTextChanged preEditIndex[" + preEditIndex
                        + "],preEditLen[" + preEditLen
                        + "],caretIndex[" + caretIndex
                        + "],editIndex[" + editIndex
                        + "],editLen[" + editLen
                        + "],str[" + s + "]");

                mEditCaretIndex = caretIndex;
                cmdOskChangeStrings( preEditIndex, preEditLen, caretIndex, editIndex, editLen, s.toString() );
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            CompanionUtilLogUtil.d(TAG, "beforeTextChanged start[" + start + "],count[" + count + "],after[" + after + "]");
            preEditIndex = 0;
            preEditLen = 0;
            caretIndex = 0;
            editIndex = 0;
            editLen = 0;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count){
            CompanionUtilLogUtil.d(TAG, "onTextChanged start[" + start + "],before[" + before + "],count[" + count + "]");
            preEditIndex = 0;
            preEditLen = 0;
            editIndex = start;
            editLen = count;
            caretIndex = editIndex + editLen;
        }

    }
}
