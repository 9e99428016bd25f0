/*
 * Runs a connection screen that logs in to a server through a bound session service, then asks
 * that service to boot an application and returns the outcome to the caller as an activity result.
 * onCreate binds the service, and onServiceConnected reads the server data and title ids, then
 * calls login() or startGame() depending on the start mode. Service callbacks and delayed timer
 * messages all go through MyHandler, which drives a state machine kept in mState: login,
 * PIN/passcode entry, boot, boot done and terminating. Every setResult call goes through
 * finishResult, which switches to STATE_START_TERMINATE so that later messages and repeated finish
 * calls are ignored.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Activity shown while logging in to the server and booting an application.
 */
public class CompanionUtilConnectingActivity extends CompanionUtilBaseActivity implements ICompanionUtilSessionServiceCallback {
  private static final String TAG = CompanionUtilConnectingActivity.class.getSimpleName();

  // Message to self
  private static final int MSG_RESULT_LOGIN = 1;
  private static final int MSG_RESULT_BOOT = 2;
  private static final int MSG_DISPLAY_TIMER = 3;
  private static final int MSG_PROGRESS_TIMER = 4;
  private static final int MSG_GAME_BOOT_TIMER = 5;
  private static final int MSG_LOGIN_TIMER = 6;
  private static final int MSG_LOGIN_WAKEUP_TIMER = 7;
  private static final int MSG_CHANGE_STATUS = 8;

  private static final int DISPLAY_TIME = 2000;  // minimum display time of the boot message (ms)
  private static final int PROGRESS_TIMER = 40;  // rotation interval of the progress image (ms)
  private static final int PROGRESS_ROTATE_DEGREE = 12;  // rotation step (degrees)

  /**
   * Limits how long STATE_START_GAME waits for a boot result: 10 * 60 * 1000 = 600000 ms. When it
   * expires, MSG_GAME_BOOT_TIMER feeds an ERR_NO_RESPONSE result into startGameHandler.
   */
  private static final int GAME_BOOT_TIMEOUT = 10 * 60 * 1000;
  /**
   * Login timeout used when the server was not in standby at connect time: 60000 ms. When it
   * expires, MSG_LOGIN_TIMER aborts the login as ERR_NETWORK_DISCONNECTED.
   */
  private static final int LOGIN_TIMEOUT = 1 * 60 * 1000;

  // State values
  private static final int STATE_START_TERMINATE = -1;
  private static final int STATE_LOGIN = 0;
  private static final int STATE_LOGIN_PIN_PASS = 1;
  private static final int STATE_START_GAME = 2;
  private static final int STATE_START_GAME_DONE = 3;

  // Start modes
  static final int MODE_LOGIN = 0;
  /**
   * Read from KEY_START_MODE in onCreate. Any value other than MODE_LOGIN skips login and goes
   * straight to startGame once the service connects.
   */
  static final int MODE_START_GAME = 1;

  // Intent keys
  static final String KEY_START_MODE = "start_mode";
  /**
   * Read from the extras of the PIN/passcode screen result, and always written into this
   * activity's own result bundle.
   */
  static final String KEY_ERROR_DETAIL = "errorDetail";
  /**
   * This key and KEY_CONNECTABLE_NP_TITLE_ID are put into the result only when the result code is
   * RESULT_OK.
   */
  static final String KEY_RUNNING_APP_NAME = "runningAppName";
  static final String KEY_CONNECTABLE_NP_TITLE_ID = "connectableGameNpTitleId";

  // Request codes
  private static final int COMMAMD_PINCODE = 0;
  /**
   * Request codes for the PIN and passcode screens. onActivityResult handles both the same way.
   */
  private static final int COMMAMD_PASSCODE = 1;

  /**
   * Login timeout of 180000 ms for a server in standby. It arms MSG_LOGIN_TIMER when the server is
   * already in standby at connect time, or MSG_LOGIN_WAKEUP_TIMER when a later status change
   * reports standby.
   */
  private static final int WAKEUP_LOGIN_TIMEOUT = 3 * 60 * 1000;

  /**
   * Created with the looper of the thread that constructs the activity, the main thread, so every
   * state change made through it runs on the UI thread in posting order.
   */
  private MyHandler mHandler = new MyHandler(this);

  /**
   * Null until onServiceConnected sets it, and again after a disconnect or onDestroy. login,
   * startGame, cancelGameBoot and the timer cases call it directly, so they must only run after
   * the connection is up.
   */
  private ICompanionUtilSessionService mSessionServiceIf;
  // Set while this activity holds its binding to the service, connected or not.
  private boolean mIsBound = false;
  /**
   * Starts at the field default 0, which equals STATE_LOGIN, so checks for STATE_LOGIN pass until
   * another state is assigned.
   */
  private int mState;
  /**
   * Accumulated rotation angle of the spinner. It grows by PROGRESS_ROTATE_DEGREE on each tick and
   * is passed to Matrix.postRotate as it is.
   */
  private float mDegree = 0;
  private CompanionUtilServerData mServerData = null;
  /**
   * -1 means no status text. updateView uses this cached id and mConnectingNameText to restore the
   * texts after it rebuilds the layout.
   */
  private int mConnectingStatusTextId = -1;
  private String mConnectingNameText = "";
  private int mMode;
  private Button mButtonCancel;
  private CompanionUtilAlertDialog mLoginFailDialog;
  private CompanionUtilAlertDialog mGameBootFailDialog;
  private CompanionUtilAlertGameConfirmDialog mGameBootConfirmDialog;

  /**
   * 0 means the server has no obstruction dialog open. A non-zero id is sent back in the next boot
   * request and in the dialog cancel command.
   */
  private int mObstructionDialogId = 0;
  private String mObstructionTitleName = null;
  private String mObstructionTitleName2 = null;
  private String mBootTitleId = null;
  private String mBootTitleName = null;
  /**
   * Title ids supplied by the service. They are passed in every boot request and searched by
   * searchConnectableGameNpTitleId.
   */
  private ArrayList<String> mTitleIdList = null;
  
  private int mObstructionType = CompanionUtilPacketBootResult2.OBSTRUCTION_TYPE_NONE;

  /**
   * Shared by both failure dialogs. It is set when a dialog is built and read when that dialog
   * finishes the activity.
   */
  private int mErrorDetail;

  // Activity result received before the service was connected; handled in onServiceConnected()
  ActivityResult mActivityResult = null;

  /**
   * Connection to the SessionService.
   */
  private ServiceConnection mConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      CompanionUtilLogUtil.d(TAG, "onServiceConnected");
      // The cast works only when the service returns its local SessionServiceBinder, which means
      // the service runs in the same process.
      mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder) service).getService();
      if (mSessionServiceIf == null) {
        CompanionUtilLogUtil.e(TAG, "getService() is failed");
      } else {
        mSessionServiceIf.registerCallback(CompanionUtilConnectingActivity.this);

        // get server data
        String[] retParms = mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_GET_SERVERDATA, null);
        CompanionUtilStringArray dataArray = new CompanionUtilStringArray(retParms);
        // An empty array leaves mServerData null, so the code finishes at once with an
        // internal-error detail instead of starting a login.
        if (!dataArray.isEmpty()) {
          mServerData = dataArray.getServerData();

          CompanionUtilLogUtil.v(TAG, "guid = " + mServerData.getGuid());
          CompanionUtilLogUtil.v(TAG, "addr = " + mServerData.getName());
          CompanionUtilLogUtil.v(TAG, "name = " + mServerData.getIpAddress());
          CompanionUtilLogUtil.v(TAG, "port = " + mServerData.getPort());
          CompanionUtilLogUtil.v(TAG, "status = " + mServerData.getStatus());

          // get title id list
          String[] titleIdParms = mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_GET_TITLE_ID, null);
          CompanionUtilStringArray titleIdArray = new CompanionUtilStringArray(titleIdParms);
          mTitleIdList = titleIdArray.get();

          // A result that arrived before the connection replaces the first login or boot. That
          // result alone decides whether to boot or to finish.
          if (mActivityResult != null) {
            // handle the activity result that arrived before the service was connected
            onActivityResult(mActivityResult.requestCode, mActivityResult.resultCode, mActivityResult.data);

          } else {
            // The timeout depends on the status at connect time. A standby server gets 180000 ms,
            // any other status gets 60000 ms. Start-game mode arms no login timer.
            if (mMode == MODE_LOGIN) {
              // longer timeout while the server is in rest mode
              if (mServerData.getStatus() == CompanionUtilDiscovery.STATUS_STANDBY) {
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_LOGIN_TIMER), WAKEUP_LOGIN_TIMEOUT);
              } else {
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_LOGIN_TIMER), LOGIN_TIMEOUT);
              }
              login();
            } else {
              startGame();
            }
          }

        } else {
          CompanionUtilLogUtil.e(TAG, "fail to get ServerData");

          finishResult(CompanionUtilResult.ERROR_SESSION_FAILED, CompanionUtilResult.ERROR_DETAIL_INTERNAL_ERROR);
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");
      // The callback is dropped on an unexpected disconnect, but mIsBound stays true, so onDestroy
      // still unbinds.
      if (mSessionServiceIf != null) {
        mSessionServiceIf.unregisterCallback(CompanionUtilConnectingActivity.this);
        mSessionServiceIf = null;
      }
    }
  };

  /**
   * Holds an activity result received while mSessionServiceIf is not yet available.
   */
  private static class ActivityResult {
    int requestCode;
    int resultCode;
    Intent data;

    ActivityResult(int requestCode, int resultCode, Intent data) {
      this.requestCode = requestCode;
      this.resultCode = resultCode;
      this.data = data;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    boolean ret = false;

    // Back is handled on key down: it cancels through finishResult and consumes the event. All
    // other keys and actions go to the default dispatch.
    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      finishResult(RESULT_CANCELED);
      ret = true;
    } else {
      ret = super.dispatchKeyEvent(event);
    }
    return ret;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
    CompanionUtilLogUtil.d(TAG, "onActivityResult requestCode[" + requestCode + "]" + ",resultCode[" + resultCode + "]");

    // Without the service the request cannot be handled yet, so it is parked in mActivityResult.
    // onServiceConnected replays it.
    if (mSessionServiceIf == null) {
      // service not connected yet; handled later in onServiceConnected()
      this.mActivityResult = new ActivityResult(requestCode, resultCode, resultData);
    } else {
      this.mActivityResult = null;

      switch (requestCode) {
      case COMMAMD_PINCODE:
      case COMMAMD_PASSCODE:
        // Going back to STATE_LOGIN makes finishResult treat a failure here as a login failure: it
        // clears the remembered device and force-closes the session. On success, startGame moves
        // on to STATE_START_GAME.
        mState = STATE_LOGIN;
        if (resultCode == RESULT_OK) {
          startGame();
        } else {
          // Expects the child screen to return data that has extras. Bundle.getInt gives 0 when
          // KEY_ERROR_DETAIL is absent.
          Bundle bundle = resultData.getExtras();
          finishResult(resultCode, bundle.getInt(KEY_ERROR_DETAIL)); // pass on the error detail
        }
        break;
      default:
        CompanionUtilLogUtil.e(TAG, "onActivityResult default");
        break;
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    CompanionUtilLogUtil.d(TAG, "onConfigurationChanged");

    // Rebuilds the layout for the new configuration and restores the name and status texts from
    // the cached fields.
    updateView();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Falls back to MODE_LOGIN when the launching intent has no start mode.
    mMode = this.getIntent().getIntExtra(KEY_START_MODE, MODE_LOGIN);

    // hide the activity title
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    // connect to the SessionService
    Intent serviceIntent = new Intent(this, CompanionUtilSessionService.class);
    // Records whether the binding succeeded, so onDestroy calls unbindService only for a binding
    // that exists.
    mIsBound = bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
    // onServiceConnected is delivered on the main thread after onCreate returns, so the views it
    // fills in already exist.
    updateView();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Stops discovery and detaches the callback before the binding is released, so the service
    // stops calling into this destroyed activity.
    if (mSessionServiceIf != null) {
      mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY, null);
      mSessionServiceIf.unregisterCallback(this);
      mSessionServiceIf = null;
    }
    if (mIsBound) {
      unbindService(mConnection);
      mIsBound = false;
    }

    // Drops every pending timer so no delayed message fires against a destroyed activity.
    mHandler.removeMessages(MSG_DISPLAY_TIMER);
    mHandler.removeMessages(MSG_PROGRESS_TIMER);
    mHandler.removeMessages(MSG_GAME_BOOT_TIMER);
    mHandler.removeMessages(MSG_LOGIN_TIMER);
    mHandler.removeMessages(MSG_LOGIN_WAKEUP_TIMER);

    // Dismisses any open dialog so its window does not outlive the activity.
    this.dismissLoginFailDialog();
    this.dismissGameBootFailDialog();
    this.dismissGameBootConfirmDialog();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onPause() {
    super.onPause();
    // Stops the spinner chain while paused. onResume starts a new chain, so only one chain of
    // ticks is pending.
    mHandler.removeMessages(MSG_PROGRESS_TIMER);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onResultReady(int recv, Object object) {
    CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + recv + "]");

    // Results are re-posted to MyHandler and are not handled here. This keeps them in order with
    // the timer messages, and lets the handler drop them once the activity is terminating.
    Message msg = mHandler.obtainMessage();
    switch (recv) {
    case CompanionUtilSessionService.CALLBACK_RESULT_LOGIN:
      msg.what = MSG_RESULT_LOGIN;
      msg.obj = object;
      mHandler.sendMessage(msg);
      break;

    case CompanionUtilSessionService.CALLBACK_RESULT_CHANGE_SERVER:
      CompanionUtilServerData serverData = (CompanionUtilServerData) object;
      // Status changes are reported for any discovered server. Only the one whose guid matches the
      // server being connected updates mServerData.
      if (mServerData.getGuid().equals(serverData.getGuid())) {
        // only update the data of the same server
        mServerData = serverData;
        mHandler.sendMessage(mHandler.obtainMessage(MSG_CHANGE_STATUS));
        // When the server enters rest mode, the normal login timeout is cancelled and
        // MSG_LOGIN_WAKEUP_TIMER fires after WAKEUP_LOGIN_TIMEOUT; in STATE_LOGIN it then aborts
        // the login with result 2050.
        if (mServerData.getStatus() == CompanionUtilDiscovery.STATUS_STANDBY) {
          // server is in rest mode: switch to the wakeup login timeout
          mHandler.removeMessages(MSG_LOGIN_TIMER);
          // This message is posted in any state. MyHandler acts on it only while mState is
          // STATE_LOGIN.
          mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_LOGIN_WAKEUP_TIMER), WAKEUP_LOGIN_TIMEOUT);
        }
      }
      break;

    case CompanionUtilSessionService.CALLBACK_RESULT_BOOT:
    // Both kinds of boot packet go to one handler, which tells them apart with instanceof.
    case CompanionUtilSessionService.CALLBACK_RESULT_BOOT2:
      msg.what = MSG_RESULT_BOOT;
      msg.obj = object;
      mHandler.sendMessage(msg);
      break;

    case CompanionUtilSessionService.CALLBACK_RESULT_SIGNIN_ACCOUNT_UPDATED:
      // Finishes directly instead of going through MyHandler, cancelling the connection.
      finishResult(RESULT_CANCELED);
      break;

    default:
      break;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onResume() {
    super.onResume();

    // The first spinner tick comes after 40 ms. Each tick then schedules the next one.
    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);
  }

  /**
   * Starts the login.
   */
  private void login() {
    // Drops the reference to an earlier login dialog so showLoginFailDialog can build a new one
    // for this attempt.
    mLoginFailDialog = null;
    // Clears any stored PIN and passcode before each login, so only codes entered for this attempt
    // are used.
    setApplicationInfo();

    // show the server name
    TextView nameText = (TextView) findViewById(R_id("com_ralverio_companionutil_id_connecting_name_text"));
    mConnectingNameText = mServerData.getName();
    nameText.setText(mConnectingNameText);

    // show the server status
    setStatus();

    // show the connecting text
    TextView connectingProgressText = (TextView) findViewById(R_id("com_ralverio_companionutil_id_connecting_progress_text"));
    connectingProgressText.setText(getResources().getString(R_string("com_ralverio_companionutil_msg_comp_connecting")));

    // The service looks up the server under the key "ServerData".
    ConcurrentHashMap<String, CompanionUtilServerData> serverDataMap = new ConcurrentHashMap<String, CompanionUtilServerData>();
    serverDataMap.put("ServerData", mServerData);
    mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_LOGIN, serverDataMap);
    // The state is set after the command is sent. The login result still reaches loginHandler in
    // STATE_LOGIN, because it is delivered as a later handler message.
    mState = STATE_LOGIN;
  }

  /**
   * Handles the login result.
   * @param data received packet
   */
  private void loginHandler(Object data) {
    // Results that arrive outside STATE_LOGIN are ignored. This covers a login that has moved on
    // to PIN/passcode entry, or one already timed out or finished.
    if (mState == STATE_LOGIN) {
      CompanionUtilPacketLoginResult packet = (CompanionUtilPacketLoginResult) data;
      int retCode = packet.getResult();
      // Both login timers are cancelled for every result, real or one made up by a timer, so only
      // one timeout can fire.
      mHandler.removeMessages(MSG_LOGIN_TIMER);
      mHandler.removeMessages(MSG_LOGIN_WAKEUP_TIMER);
      switch (retCode) {
      case CompanionUtilPacket.OCCP_OK:
        // remember the server last logged in to
        CompanionUtilConnectedDevice.set(CompanionUtilConnectingActivity.this, mServerData.getGuid());

        String[] retParms = mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_GET_GAME_STATUS, null);
        CompanionUtilStringArray dataArray = new CompanionUtilStringArray(retParms);
        // If the application is already running on the server, the activity finishes with
        // RESULT_OK and no boot request is sent.
        if (dataArray.getInt(0) == CompanionUtilSessionService.STATUS_GAME_ALREADY_BOOT) {
          finishResult(RESULT_OK);
        } else {
          startGame();
        }
        break;

      case CompanionUtilPacket.OCCP_PIN_IS_NEEDED:
        // go to the PinCode input screen
        Intent pinCodeIntent = new Intent(this, CompanionUtilPinCodeActivity.class);
        pinCodeIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(pinCodeIntent, COMMAMD_PINCODE);
        // Leaving STATE_LOGIN makes late login results and timers ignored until onActivityResult
        // sets the state back.
        mState = STATE_LOGIN_PIN_PASS;
        break;

      case CompanionUtilPacket.OCCP_PASSCODE_IS_NEEDED:
        // go to the PassCode input screen
        Intent passCodeIntent = new Intent(this, CompanionUtilPassCodeActivity.class);
        passCodeIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(passCodeIntent, COMMAMD_PASSCODE);
        mState = STATE_LOGIN_PIN_PASS;
        break;
      default:
        // Any other code ends in a dialog. The activity finishes only when the user confirms or
        // cancels that dialog.
        showLoginFailDialog(retCode);
        break;
      }
    }
  }

  /**
   * Rotates the progress image.
   */
  private void rotateProgressImage() {
    ImageView image = (ImageView) findViewById(R_id("com_ralverio_companionutil_id_phone_loading_image_view"));
    // The drawable is decoded on each tick and mapped onto the view's current size. Example: a
    // 100x100 bitmap in a 200x200 view rotates around (50, 50), then scales by sx = sy = 2.
    Bitmap bm = BitmapFactory.decodeResource(getResources(), R_drawable("companionutil_drawable_phone_loading"));
    int bmWidth = bm.getWidth();
    int bmHeight = bm.getHeight();
    float toWidth = image.getWidth();
    float toHeight = image.getHeight();

    Matrix matrix = new Matrix();
    float sx = toWidth / bmWidth;
    float sy = toHeight / bmHeight;
    matrix.postRotate(mDegree, bmWidth / 2, bmHeight / 2);
    matrix.postScale(sx, sy);

    // 12 degrees every 40 ms gives 300 degrees per second, one full turn every 1.2 s.
    mDegree += PROGRESS_ROTATE_DEGREE;

    image.setScaleType(ImageView.ScaleType.MATRIX);
    image.setImageMatrix(matrix);
    // Schedules the next tick. The chain stops only when onPause or onDestroy removes
    // MSG_PROGRESS_TIMER.
    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);
  }

  /**
   * Finishes the activity.
   * @param resultCode result
   */
  private void finishResult(int resultCode) {
    // Uses an error detail of 0.
    finishResult(resultCode, 0);
  }

  /**
   * Returns the first entry of mTitleIdList that starts with the first 9 characters of
   * bootTitleId. It returns null when the list or the id is null, the id is shorter than 9
   * characters, or nothing matches. Example: an id whose first 9 characters are ABCDE1234 matches
   * the first list entry that begins with ABCDE1234.
   */
  private String searchConnectableGameNpTitleId(String bootTitleId) {
    String titleId = null;
    if (mTitleIdList != null && bootTitleId != null && bootTitleId.length() >= 9) {
      for (int idx = 0; idx < mTitleIdList.size(); idx++) {
        titleId = mTitleIdList.get(idx);
        if (titleId.startsWith(bootTitleId.substring(0, 9))) {
          break;
        }
        // Reset after each miss, so running out of entries without a match returns null and not
        // the last entry.
        titleId = null;
      }
    }
    return titleId;
  }

  /**
   * Finishes the activity.
   * @param resultCode result
   * @param errorDetail error detail
   */
  private void finishResult(int resultCode, int errorDetail) {
    // Once terminating, later calls from dialogs, timers or callbacks do nothing, so the result is
    // set and finish is called only once.
    if (mState != STATE_START_TERMINATE) {
      // A login that ends without success forgets the remembered server.
      if (mState == STATE_LOGIN) {
        if (resultCode != RESULT_OK) {
          CompanionUtilConnectedDevice.clear(this);
        }
      }

      // The session is force-closed when the activity finishes during the login phase, or when the
      // caller is sent back to discovery, whatever the state.
      if ((mState == STATE_LOGIN) || (resultCode == CompanionUtilResult.RETRY_DISCOVERY)) {
        if (mSessionServiceIf != null) {
          mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
        }
      }

      // Switched to terminating before finish, so MyHandler ignores any message still queued.
      mState = STATE_START_TERMINATE;

      CompanionUtilLogUtil.i(TAG, "finishResult");

      Intent intent = new Intent();
      Bundle bundle = new Bundle();
      bundle.putInt(KEY_ERROR_DETAIL, errorDetail);
      if(resultCode == RESULT_OK){
        // only when the application was started
        bundle.putString(KEY_RUNNING_APP_NAME, mBootTitleName);
        // Uses the boot title id from the last BootResult2 packet. It is null after an older
        // packet or when no boot was done, and the search then returns null.
        bundle.putString(KEY_CONNECTABLE_NP_TITLE_ID, searchConnectableGameNpTitleId(mBootTitleId));
      }
      intent.putExtras(bundle);
      setResult(resultCode, intent);
      finish();
    }
  }

  /**
   * Handler for results and timers.
   */
  private static class MyHandler extends Handler {
    private final WeakReference<CompanionUtilConnectingActivity> mActivity;

    /**
     * @param activity activity
     */
    public MyHandler(CompanionUtilConnectingActivity activity) {
      mActivity = new WeakReference<CompanionUtilConnectingActivity>(activity);
    }

    /**
     *@param msg Message
     */
    @Override
    public void handleMessage(Message msg) {
      // Spinner ticks come every 40 ms and are left out of the log.
      if (msg.what != MSG_PROGRESS_TIMER) {
        CompanionUtilLogUtil.i(TAG, "what[" + msg.what + "]");
      }
      CompanionUtilConnectingActivity activity = mActivity.get();
      // The activity has been collected, so the message has nothing to act on.
      if (activity == null) {
        return;
      }

      if (activity.mState == STATE_START_TERMINATE) {
        // finishing; ignore messages
      } else {
        switch (msg.what) {
        case MSG_RESULT_LOGIN:
          activity.loginHandler(msg.obj);
          break;

        case MSG_RESULT_BOOT:
          activity.startGameHandler(msg.obj);
          break;

        case MSG_DISPLAY_TIMER:
          // Together with the hasMessages check in startGameHandler, this makes the boot message
          // stay visible for at least DISPLAY_TIME. Whichever comes later, the boot result or this
          // timer, triggers the finish.
          if (activity.mState == STATE_START_GAME_DONE) {
            activity.finishResult(RESULT_OK);
          }
          break;

        case MSG_PROGRESS_TIMER:
          activity.rotateProgressImage();
          break;

        case MSG_GAME_BOOT_TIMER:
          if (activity.mState == STATE_START_GAME) {
            // Tells the service to drop the boot attempt, discards any boot result still queued,
            // and feeds an ERR_NO_RESPONSE result into the normal path, which shows the failure
            // dialog.
            activity.mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_GAME_BOOT_RESET, null);
            activity.mHandler.removeMessages(MSG_RESULT_BOOT);
            msg.obj = new CompanionUtilPacketBootResult2(CompanionUtilPacket.ERR_NO_RESPONSE);
            activity.startGameHandler(msg.obj);
          }
          break;

        case MSG_LOGIN_TIMER:
          if (activity.mState == STATE_LOGIN) {
            // Closes the session, discards any queued login result, and passes
            // ERR_NETWORK_DISCONNECTED to loginHandler, which shows the login failure dialog.
            activity.mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
            activity.mHandler.removeMessages(MSG_RESULT_LOGIN);
            msg.obj = new CompanionUtilPacketLoginResult(CompanionUtilPacket.ERR_NETWORK_DISCONNECTED, 0);
            activity.loginHandler(msg.obj);
          }
          break;

        case MSG_LOGIN_WAKEUP_TIMER:
          if (activity.mState == STATE_LOGIN) {
            // The standby variant of the timeout. It reports ERR_NO_RESPONSE and not a disconnect.
            activity.mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
            activity.mHandler.removeMessages(MSG_RESULT_LOGIN);
            msg.obj = new CompanionUtilPacketLoginResult(CompanionUtilPacket.ERR_NO_RESPONSE, 0);
            activity.loginHandler(msg.obj);
          }
          break;

        case MSG_CHANGE_STATUS:
          activity.setStatus();
          break;
        default:
          break;
        }
      }
    }
  }

  /**
   * Shows the server status (running or rest).
   */
  private void setStatus() {
    // Any status other than running or standby leaves the id at -1, which shows an empty text and
    // is what updateView restores.
    mConnectingStatusTextId = -1;
    if (mServerData.getStatus() == CompanionUtilDiscovery.STATUS_RUNNING) {
      mConnectingStatusTextId = R_string("com_ralverio_companionutil_msg_comp_running");
    } else if (mServerData.getStatus() == CompanionUtilDiscovery.STATUS_STANDBY) {
      mConnectingStatusTextId = R_string("com_ralverio_companionutil_msg_comp_rest");
    }

    TextView statusText = (TextView) findViewById(R_id("com_ralverio_companionutil_id_connecting_status_text"));
    statusText.setText((mConnectingStatusTextId != -1) ? getResources().getString(mConnectingStatusTextId) : "");
  }

  // builds the UI (called from onCreate and onConfigurationChanged)
  private void updateView() {
    // setContentView replaces every view, so the cancel listener and the texts are set again from
    // the cached fields on each call.
    setContentView(R_layout("companionutil_layout_activity_connecting"));

    // Cancel button
    mButtonCancel = (Button) findViewById(R_id("com_ralverio_companionutil_id_connecting_cancel_button"));
    // Cancel finishes through finishResult, so it follows the same session and terminate rules as
    // the Back key.
    mButtonCancel.setOnClickListener(new onButtonCancelClick());

    // server status
    TextView statusText = (TextView) findViewById(R_id("com_ralverio_companionutil_id_connecting_status_text"));
    statusText.setText((mConnectingStatusTextId != -1) ? getResources().getString(mConnectingStatusTextId) : "");

    // server status
    statusText = (TextView) findViewById(R_id("com_ralverio_companionutil_id_connecting_status_text"));
    statusText.setText((mConnectingStatusTextId != -1) ? getResources().getString(mConnectingStatusTextId) : "");

    // server name
    TextView consoleText = (TextView) findViewById(R_id("com_ralverio_companionutil_id_connecting_name_text"));
    consoleText.setText(mConnectingNameText);
  }

  class onButtonCancelClick implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      finishResult(RESULT_CANCELED);
    }
  }

  /**
   * Set application info
   */
  private void setApplicationInfo() {
    // Clears the stored PIN and passcode in addition to setting the application info.
    CompanionUtilManager.setApplicationInfo(getApplicationContext());
    CompanionUtilStoreAccount storeAccount = CompanionUtilStoreAccount.getInstance();
    storeAccount.setPinCode("");
    storeAccount.setPassCode("");
  }

  /**
   * Shows the dialog asking to close the application that obstructs the boot.
   */
  private void showGameBootConfirmDialog() {
    // Only one confirm dialog exists at a time. While it is open, the boot, login and display
    // timers are cleared so the screen waits for the user.
    if (mGameBootConfirmDialog == null) {
      mHandler.removeMessages(MSG_GAME_BOOT_TIMER);
      mHandler.removeMessages(MSG_LOGIN_TIMER);
      mHandler.removeMessages(MSG_DISPLAY_TIMER);

      mGameBootConfirmDialog = new CompanionUtilAlertGameConfirmDialog(this);
      String confirmMessage = null;
      switch (mObstructionType) {
      case CompanionUtilPacketBootResult2.OBSTRUCTION_TYPE_REBOOT:
        confirmMessage = getString(R_string("com_ralverio_companionutil_msg_app_close_and_start_again"));
        break;

      case CompanionUtilPacketBootResult2.OBSTRUCTION_TYPE_SUSPEND:
        confirmMessage = getString(R_string("com_ralverio_companionutil_msg_suspend_application_conf"));
        break;

      default:
        // The plural message is used only when both obstruction names are present.
        if ((mObstructionTitleName == null) || (mObstructionTitleName2 == null)) {
          confirmMessage = getString(R_string("com_ralverio_companionutil_msg_close_following_application"));
        } else {
          confirmMessage = getString(R_string("com_ralverio_companionutil_msg_close_following_application_plural"));
        }
        break;
      }
      mGameBootConfirmDialog.setMessage(confirmMessage);
      if ((mObstructionTitleName == null) || (mObstructionTitleName2 == null)) {
        mGameBootConfirmDialog.setGameName(mObstructionTitleName); // currently running application
      } else {
        mGameBootConfirmDialog.setGameName(mObstructionTitleName, mObstructionTitleName2); // currently running applications
      }

      // Yes button
      mGameBootConfirmDialog.setPositiveButton(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dismissGameBootConfirmDialog();
          // Yes sends the boot request again. startGame passes the current mObstructionDialogId,
          // so the server can act on its own open dialog.
          startGame();
        }
      });

      // No button
      mGameBootConfirmDialog.setNegativeButton(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dismissGameBootConfirmDialog();
          // No first tells the server to cancel its dialog, then returns a cancel result to the
          // caller.
          cancelGameBoot();
          finishResult(RESULT_CANCELED);
        }
      });

      // Back button
      mGameBootConfirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          dismissGameBootConfirmDialog();
          cancelGameBoot();
          finishResult(RESULT_CANCELED);
        }
      });

      // Skips show() once finish() has been called, so no dialog is attached to an activity that
      // is going away.
      if (!isFinishing()) {
        mGameBootConfirmDialog.show();
      }
    }
  }

  /**
   * Closes the game boot confirm dialog.
   */
  private void dismissGameBootConfirmDialog() {
    if (mGameBootConfirmDialog != null) {
      mGameBootConfirmDialog.dismiss();
      // Clears the button listeners so the dismissed dialog holds no reference to this activity.
      mGameBootConfirmDialog.setPositiveButton(null);
      mGameBootConfirmDialog.setNegativeButton(null);
      mGameBootConfirmDialog = null;
    }
  }

  /**
   * Cancel dialog
   */
  private void cancelGameBoot() {
    // Nothing is sent when no server dialog id was received.
    if (mObstructionDialogId != 0) {
      CompanionUtilPacketBootDialogCancel2 cancelParam = new CompanionUtilPacketBootDialogCancel2(mObstructionDialogId);
      mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_BOOT_DIALOG_CANCEL2, cancelParam);
    }
  }

  /**
   * Shows the game boot failure dialog.
   * @param retCode result code
   */
  private void showGameBootFailDialog(int retCode) {
    // The message is looked up on every call. It is used only when no failure dialog is showing
    // yet.
    String errLogMessage = CompanionUtilLogUtilErrorString.getStringForGameBoot(this, retCode);
    if (mGameBootFailDialog == null) {
      // The converted code is kept in mErrorDetail and sent with ERROR_SESSION_FAILED when the
      // user closes the dialog.
      mErrorDetail = CompanionUtilResult.convertErrorCode(retCode);
      mHandler.removeMessages(MSG_GAME_BOOT_TIMER);
      mHandler.removeMessages(MSG_LOGIN_TIMER);
      mHandler.removeMessages(MSG_DISPLAY_TIMER);

      mGameBootFailDialog = new CompanionUtilAlertDialog(this);
      mGameBootFailDialog.setMessage(errLogMessage);
      mGameBootFailDialog.setPositiveButton(getResources().getString(R_string("com_ralverio_companionutil_msg_ok")), new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dismissGameBootFailDialog();
          finishResult(CompanionUtilResult.ERROR_SESSION_FAILED, mErrorDetail);
        }
      });
      mGameBootFailDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          dismissGameBootFailDialog();
          finishResult(CompanionUtilResult.ERROR_SESSION_FAILED, mErrorDetail);
        }
      });

      if (!isFinishing()) {
        mGameBootFailDialog.show();
      }
    }
  }

  /**
   * Closes the game boot failure dialog.
   */
  private void dismissGameBootFailDialog() {
    if (mGameBootFailDialog != null) {
      mGameBootFailDialog.dismiss();
      mGameBootFailDialog = null;
    }
  }

  /**
   * Shows the login failure dialog.
   * @param retCode result code
   */
  private void showLoginFailDialog(int retCode) {
    // The failure text is built from the raw login code, and the converted detail goes into the
    // activity result.
    String errLogMessage = CompanionUtilLogUtilErrorString.getStringForLogin(this, retCode);
    if (mLoginFailDialog == null) {
      mErrorDetail = CompanionUtilResult.convertErrorCode(retCode);
      mLoginFailDialog = new CompanionUtilAlertDialog(this);
      mLoginFailDialog.setMessage(errLogMessage);
      mLoginFailDialog.setPositiveButton(getResources().getString(R_string("com_ralverio_companionutil_msg_ok")), new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dismissLoginFailDialog();
          finishResult(CompanionUtilResult.ERROR_SESSION_FAILED, mErrorDetail);
        }
      });
      mLoginFailDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          dismissLoginFailDialog();
          finishResult(CompanionUtilResult.ERROR_SESSION_FAILED, mErrorDetail);
        }
      });

      if (!isFinishing()) {
        mLoginFailDialog.show();
      }
    }
  }

  /**
   * Closes the login failure dialog.
   */
  private void dismissLoginFailDialog() {
    if (mLoginFailDialog != null) {
      mLoginFailDialog.dismiss();
      mLoginFailDialog = null;
    }
  }

  /**
   * Starts the application on the server.
   */
  private void startGame() {
    // show the server name
    TextView consoleText = (TextView) findViewById(R_id("com_ralverio_companionutil_id_connecting_name_text"));
    mConnectingNameText = mServerData.getName();
    consoleText.setText(mConnectingNameText);

    // connected status
    TextView statusText = (TextView) findViewById(R_id("com_ralverio_companionutil_id_connecting_status_text"));
    mConnectingStatusTextId = R_string("com_ralverio_companionutil_msg_comp_connected");
    statusText.setText(getResources().getString(mConnectingStatusTextId));

    // application starting
    TextView connectingProgressText = (TextView) findViewById(R_id("com_ralverio_companionutil_id_connecting_progress_text"));
    connectingProgressText.setText(getResources().getString(R_string("com_ralverio_companionutil_msg_comp_app_starting")));

    // Remove pre-registered messages
    mHandler.removeMessages(MSG_DISPLAY_TIMER);
    mHandler.removeMessages(MSG_GAME_BOOT_TIMER);
    mHandler.removeMessages(MSG_LOGIN_TIMER);

    // Set timers
    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_DISPLAY_TIMER), DISPLAY_TIME);
    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_GAME_BOOT_TIMER), GAME_BOOT_TIMEOUT);

    // Issue app boot command
    try {
      // Sends the obstruction dialog id from the previous result, which is 0 on the first attempt,
      // together with the title id list.
      CompanionUtilPacketBootRequest2 paramBoot2 = new CompanionUtilPacketBootRequest2(mObstructionDialogId,
          0, mTitleIdList);
      String[] retParms2 = mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_GAME_BOOT2, paramBoot2);

      CompanionUtilStringArray dataArray2 = new CompanionUtilStringArray(retParms2);
      CompanionUtilLogUtil
          .i(TAG, "serviceCommand(SERVICE_COMMAND_GAME_BOOT2[" + dataArray2.getInt(0) + "]");

      // A synchronous failure shows the failure dialog and leaves mState as it was, so
      // startGameHandler ignores any boot result that follows.
      if (dataArray2.getInt(0) == CompanionUtilResult.ERROR_SESSION_FAILED) {
        CompanionUtilLogUtil.w(TAG, "ERROR_SESSION_FAILED");
        this.showGameBootFailDialog(CompanionUtilResult.ERROR_DETAIL_INTERNAL_ERROR);
      } else {
        // Results only reach startGameHandler through later handler messages, so setting the state
        // after the command is enough for them to be accepted.
        mState = STATE_START_GAME;
      }
    } catch (Exception e) {
      CompanionUtilLogUtil.e(TAG, "Exception:" + e.getClass());
      CompanionUtilLogUtil.w(TAG, "ERROR_SESSION_FAILED");
      this.showGameBootFailDialog(CompanionUtilResult.ERROR_DETAIL_INTERNAL_ERROR);
    }
  }

  /**
   * Handles the application boot result.
   * @param data received packet
   */
  private void startGameHandler(Object data) {
    // Boot results are handled only in STATE_START_GAME. Late results after a timeout, or once the
    // activity is terminating, are dropped.
    if (mState == STATE_START_GAME) {
      int retCode;
      // BootResult2 carries obstruction and boot title details. The older packet clears them, so
      // values from an earlier attempt cannot reach the confirm dialog or the result extras.
      if (data instanceof CompanionUtilPacketBootResult2) {
        CompanionUtilLogUtil.d(TAG, "recv CompanionUtilPacketBootResult2");
        CompanionUtilPacketBootResult2 packet = (CompanionUtilPacketBootResult2) data;
        retCode = packet.getResult();

        mObstructionTitleName = packet.getObstructionTitleName();
        mObstructionTitleName2 = packet.getObstructionTitleName2();
        mObstructionType = packet.getObstructionType();
        mObstructionDialogId = packet.getObstructionDialogId();
        mBootTitleId = packet.getBootTitleId();
        mBootTitleName = packet.getBootTitleName();
      } else {
        CompanionUtilLogUtil.d(TAG, "recv CompanionUtilPacketBootResult");
        CompanionUtilPacketBootResult packet = (CompanionUtilPacketBootResult) data;
        retCode = packet.getResult();

        // reset the obstruction and boot info
        mObstructionTitleName = null;
        mObstructionTitleName2 = null;
        mObstructionType = CompanionUtilPacketBootResult2.OBSTRUCTION_TYPE_NONE;
        mObstructionDialogId = 0;
        mBootTitleId = null;
        mBootTitleName = null;
      }

      switch (retCode) {
      case CompanionUtilPacket.OCCP_OK:
      case CompanionUtilPacket.OCCP_ALREADY_RUNNING:
        // The activity finishes only after the display timer has run. Example: a result at 500 ms
        // waits for the timer at 2000 ms, while a result at 3000 ms finds no pending timer and
        // finishes at once.
        mState = STATE_START_GAME_DONE;
        if (!mHandler.hasMessages(MSG_DISPLAY_TIMER)) {
          // display time already elapsed: finish now
          finishResult(RESULT_OK);
        }
        break;

      case CompanionUtilPacket.OCCP_ANOTHER_GAME_IS_ACTIVE:
        // The state stays STATE_START_GAME, so the retry from the dialog's Yes button can accept a
        // new result.
        showGameBootConfirmDialog();
        break;

      default:
        // Any other code, including the ERR_NO_RESPONSE sent by the boot timer, ends in the
        // failure dialog.
        this.showGameBootFailDialog(retCode);
        break;
      }
    }
  }
}
