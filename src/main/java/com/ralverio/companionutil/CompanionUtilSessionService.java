/*
 * Runs a bound Android service that holds at most one network session to a chosen server and
 * drives server discovery, wakeup and a separate timed anonymous discovery. Clients bind, obtain
 * the service from SessionServiceBinder and register a callback. They then send integer commands
 * with an Object parameter to serviceCommand, which replies at once with a String array or null.
 * Session, discovery and account events come back later through broadCast as onResultReady calls
 * tagged with a CALLBACK_RESULT code. initialize runs on bind and terminate on unbind. While a
 * session is open, alarms and a background task keep sampling whether the app is in the foreground
 * and force-close the session when it has stayed in the background too long; losing Wi-Fi or the
 * signed-in account also force-closes it.
 */
package com.ralverio.companionutil;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;

import com.ralverio.companionutil.web.CompanionUtilNpAccountManager;
import com.ralverio.companionutil.web.ICompanionUtilNpAccountManagerCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class CompanionUtilSessionService extends Service implements
		ICompanionUtilSessionCallback, ICompanionUtilSessionService, ICompanionUtilDiscoveryCallback {
	private static final String TAG = CompanionUtilSessionService.class
			.getSimpleName();

	/**
	 * Command codes for serviceCommand's first argument; each selects one case of its switch, and
	 * an unknown code falls through to the default branch and gets an empty array.
	 */
	static final int SERVICE_COMMAND_SESSION_ALIVE = 0;
	static final int SERVICE_COMMAND_SET_SERVERDATA = 1;
	static final int SERVICE_COMMAND_GET_SERVERDATA = 2;
	static final int SERVICE_COMMAND_LOGIN = 3;
	static final int SERVICE_COMMAND_CLOSE = 4;
	static final int SERVICE_COMMAND_FORCE_CLOSE = 5;
	static final int SERVICE_COMMAND_BUFFER_SIZE_REQUEST = 6;
	static final int SERVICE_COMMAND_PHOTO_SHOT = 7;
	static final int SERVICE_COMMAND_GAME_BOOT = 8;
	static final int SERVICE_COMMAND_SET_GAME_STATUS = 9;
	static final int SERVICE_COMMAND_GET_GAME_STATUS = 10;
	static final int SERVICE_COMMAND_OSK_START = 11;
	static final int SERVICE_COMMAND_OSK_CHANGE_STRING = 12;
	static final int SERVICE_COMMAND_OSK_CONTROL = 13;
	static final int SERVICE_COMMAND_OSK_SYNC = 14;
	static final int SERVICE_COMMAND_SET_TITLE_ID = 15;
	static final int SERVICE_COMMAND_GAME_BOOT_RESET = 16;
	static final int SERVICE_COMMAND_STANDBY = 17;
	static final int SERVICE_COMMAND_STANDBY_RESET = 18;
	static final int SERVICE_COMMAND_RC_STATUS = 19;
	static final int SERVICE_COMMAND_RETRY_LOGIN = 20;
	static final int SERVICE_COMMAND_START_DISCOVERY = 21;
	static final int SERVICE_COMMAND_STOP_DISCOVERY = 22;
	static final int SERVICE_COMMAND_LOGOUT = 23;
	static final int SERVICE_COMMAND_GAME_BOOT2 = 24;
	static final int SERVICE_COMMAND_GET_TITLE_ID = 25;
	static final int SERVICE_COMMAND_IS_ANONYMOUS_DISCOVERY = 26;
	static final int SERVICE_COMMAND_START_ANONYMOUS_DISCOVERY = 27;
	static final int SERVICE_COMMAND_CANCEL_ANONYMOUS_DISCOVERY = 28;
	static final int SERVICE_COMMAND_BOOT_DIALOG_CANCEL2 = 29;
	static final int SERVICE_COMMAND_SEND_CLIENT_STATUS = 30;
	static final int SERVICE_COMMAND_COMMENT_VIEWER_START_REQUEST = 31;
	static final int SERVICE_COMMAND_COMMENT_VIEWER_EVENT = 32;
	static final int SERVICE_COMMAND_COMMENT_VIEWER_SEND_COMMENT = 33;
	static final int SERVICE_COMMAND_CHANGE_SIGNIN_SSO_TYPE = 34;
	
	static final int SERVICE_RESULT_OK = 0;
	static final int SERVICE_RESULT_NG = 1;

	/**
	 * Event codes passed to onResultReady by broadCast; the data object's type depends on the
	 * code, for example a CompanionUtilPacketLoginResult for LOGIN, a Boolean for
	 * OSK_STATUS_UPDATED and COMMENT_VIEWER_AIR, and null for SOCKET_CLOSE.
	 */
	static final int CALLBACK_RESULT_LOGIN = 0;
	static final int CALLBACK_RESULT_BOOT = 1;
	static final int CALLBACK_RESULT_OSK_INIT_STRING = 2;
	static final int CALLBACK_RESULT_OSK_CHANGE_STRING = 3;
	static final int CALLBACK_RESULT_OSK_CONTROL = 4;
	static final int CALLBACK_RESULT_STANDBY = 5;
	static final int CALLBACK_RESULT_HTTPD_STATUS = 6;
	static final int CALLBACK_RESULT_SCREEN_STATUS = 7;
	static final int CALLBACK_RESULT_SOCKET_CLOSE = 8;
	static final int CALLBACK_RESULT_ADD_SERVER = 9;
	static final int CALLBACK_RESULT_DELETE_SERVER = 10;
	static final int CALLBACK_RESULT_CHANGE_SERVER = 11;
	static final int CALLBACK_RESULT_LOGOUT = 12;
	static final int CALLBACK_RESULT_BOOT2 = 13;
	static final int CALLBACK_RESULT_ANONYMOUS_DISCOVERY = 14;
	static final int CALLBACK_RESULT_COMMENT_VIEWER_START_RESULT = 15;
	static final int CALLBACK_RESULT_COMMENT_VIEWER_NEW_COMMENT = 16;
	static final int CALLBACK_RESULT_COMMENT_VIEWER_NEW_COMMENT_HALF = 17;
	static final int CALLBACK_RESULT_COMMENT_VIEWER_EVENT = 18;
	static final int CALLBACK_RESULT_COMMENT_VIEWER_AIR = 19;
	static final int CALLBACK_RESULT_SIGNIN_ACCOUNT_UPDATED = 20;
	static final int CALLBACK_RESULT_OSK_STATUS_UPDATED = 21;

	static final String KEY_IS_SYSTEM_COMPANION = "KEY_IS_SYSTEM_COMPANION";


	/**
	 * Plain list that allows duplicates: registering the same callback twice delivers every event
	 * to it twice, and each unregister removes one occurrence. SERVICE_COMMAND_CLOSE also reads
	 * its size to decide whether other clients still need the session.
	 */
	private final ArrayList<ICompanionUtilSessionServiceCallback> mCallbackList = new ArrayList<ICompanionUtilSessionServiceCallback>();

	/**
	 * Null when no session has been made; set by SERVICE_COMMAND_LOGIN or by changeServer after a
	 * wakeup, and cleared by CLOSE, FORCE_CLOSE and terminate. socketCloseCallback leaves it set,
	 * so liveness is checked with isSocketAlive.
	 */
	private CompanionUtilSession mSession = null;
	/**
	 * Created on the first START_DISCOVERY with this service as its callback, reused on later
	 * starts, and dropped to null when a start fails so the next start builds a fresh one.
	 */
	private CompanionUtilDiscovery mDiscovery = null;
	/**
	 * Kept apart from mDiscovery: it reports to mAnonymousDiscoveryCallback, which collects
	 * servers into mAnonymousDiscoveryResult instead of broadcasting each change.
	 */
	private CompanionUtilDiscovery mAnonymousDiscovery = null;
	private CompanionUtilWakeup mWakeup = null;
	private AnonymousDiscoveryCallback mAnonymousDiscoveryCallback;
	private CompanionUtilDiscoveryResult mAnonymousDiscoveryResult;
	private CompanionUtilNpAccountManager mNpAccountManager;
	/**
	 * Set to true by START_DISCOVERY and not reset anywhere in this class; only when it is true
	 * does LOGIN take the wakeup path for a server in standby.
	 */
	private boolean mIsGameCompanion = false;
	/**
	 * True from a LOGIN that sent a wakeup until changeServer or deleteServer sees that server
	 * again, or until STOP_DISCOVERY; while it is true, those discovery callbacks compare GUIDs
	 * against mServerData.
	 */
	private boolean mIsWakeup = false;
	/**
	 * Set only by SET_TITLE_ID and passed to discovery and to gameBoot; GET_TITLE_ID dereferences
	 * it, so it throws NullPointerException if SET_TITLE_ID was never sent.
	 */
	private ArrayList<String> mTitleIdList = null;
	/**
	 * Target server for LOGIN and the source of SESSION_ALIVE and GET_SERVERDATA replies; LOGIN
	 * dereferences it, so SET_SERVERDATA must come first. changeServer replaces it when a woken
	 * server reports running.
	 */
	private CompanionUtilServerData mServerData;
	private boolean mWifiConnected = false;
	/**
	 * Holds whatever value SET_GAME_STATUS stored, for GET_GAME_STATUS to return; each path that
	 * stops the session resets it to STATUS_GAME_NO_BOOT.
	 */
	private int mGameBootStatus;
	/**
	 * Store singletons fetched in initialize and cleared in terminate; the httpd, screen and OSK
	 * stores are also cleared on every socket close.
	 */
	private CompanionUtilStoreToken mStoreToken;
	private CompanionUtilStoreAccount mStoreAccount;
	private CompanionUtilStoreInitialInfo mStoreInitialInfo;
	private CompanionUtilStoreBaseUrl mStoreBaseUrl;
	private CompanionUtilStoreApplicationInfo mApplicationInfo;
	private CompanionUtilStoreHttpdStatus mHttpdStatus;
	private CompanionUtilStoreScreenStatus mScreenStatus;
	private CompanionUtilStoreOskStatus mOskStatus;
	/**
	 * At most one foreground check task runs at a time; startAppActiveCheckTask stops the old one
	 * before starting another.
	 */
	private ApplicationForegroundCheckTask mTask;
	private MyHandler mMyHandler;

	/**
	 * Lock for mIsAppForeground, which is touched only through isAppForeground and
	 * setAppForeground.
	 */
	private final Object mSyncObject = new Object();
	private boolean mIsAppForeground = false;

	private static final String ACTION_REPEAT_ALARM = "com.ralverio.companionutil.ACTION_REPEAT_ALARM";
	private static final String ACTION_DISCONNECT_ALARM = "com.ralverio.companionutil.ACTION_DISCONNECT_ALARM";
	/**
	 * Seconds; multiplied by 1000 for AlarmManager, so the repeat alarm fires every 30000 ms.
	 */
	private static final int REPEAT_ALARM_TIME = 30; // 30sec
	/**
	 * Seconds; 600 * 1000 = 600000 ms from arming until the disconnect alarm fires.
	 */
	private static final int DISCONNECT_ALARM_TIME = 600; // 10min
	/**
	 * Message code handled by MyHandler; its arrival ends the anonymous discovery and broadcasts
	 * the collected result.
	 */
	static final int MSG_ANONYMOUS_DISCOVERY_TIMER = 0x0300;
	/**
	 * Milliseconds an anonymous discovery runs before MyHandler stops it and reports.
	 */
	private static final int ANONYMOUS_DISCOVERY_TIMER = 5000; // 5000ms
	static final int STATUS_GAME_NO_BOOT = 0;
	static final int STATUS_GAME_ALREADY_BOOT = 1;

	/**
	 * Builds the stores, receivers, handler and account manager with the web-browser SSO type
	 * before returning the binder; onUnbind undoes all of this through terminate.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		CompanionUtilLogUtil.d(TAG, "onBind");
		initialize(CompanionUtilNpAccountManager.USE_SSO_TYPE_WEB_BROWSER);
		return new SessionServiceBinder();
	}

	@SuppressLint({ "WorldReadableFiles", "WorldWriteableFiles" })
	@Override
	public void onCreate() {
		super.onCreate();
		CompanionUtilLogUtil.d(TAG, "onCreate");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		CompanionUtilLogUtil.d(TAG, "onDestroy");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		CompanionUtilLogUtil.d(TAG, "onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Tears down everything initialize set up; returning true asks the system to call onRebind
	 * rather than onBind for a later client.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		super.onUnbind(intent);
		CompanionUtilLogUtil.d(TAG, "onUnbind");
		terminate();
		return true;
	}

	/**
	 * getService hands out the service itself as ICompanionUtilSessionService, so clients in the
	 * same process call serviceCommand and registerCallback directly on it.
	 */
	public class SessionServiceBinder extends Binder {
		ICompanionUtilSessionService getService() {
			return CompanionUtilSessionService.this;
		}
	}

	@Override
	public void registerCallback(ICompanionUtilSessionServiceCallback cb) {
		mCallbackList.add(cb);
		int count = mCallbackList.size();
		CompanionUtilLogUtil.i(TAG, "ISessionService.Stub registerCallback[" + count + "]");
	}

	@Override
	public void unregisterCallback(ICompanionUtilSessionServiceCallback cb) {
		mCallbackList.remove(cb);
		int count = mCallbackList.size();
		CompanionUtilLogUtil.i(TAG, "ISessionService.Stub unregisterCallback[" + count + "]");
	}

	@Override
	public void bootResultCallback(CompanionUtilPacketBootResult result) {
		CompanionUtilLogUtil.i(TAG, "PacketBootResult Result "+result);
		broadCast(CALLBACK_RESULT_BOOT, result);
	}

	/**
	 * Discovery is stopped as soon as any login result arrives, whether the login succeeded or
	 * failed.
	 */
	@Override
	public void loginResultCallback(CompanionUtilPacketLoginResult result) {
		CompanionUtilLogUtil.i(TAG, "loginResultCallback Result"+result);
		broadCast(CALLBACK_RESULT_LOGIN, result);
		if(mDiscovery != null) {
			mDiscovery.stopDiscovery();
		}
	}

	@Override
	public void standbyResultCallback(CompanionUtilPacketStandbyResult result) {
		CompanionUtilLogUtil.i(TAG, "standbyResultCallback Result "+result);
		broadCast(CALLBACK_RESULT_STANDBY, result);
	}

	@Override
	public void oskChangeStringsCallback(CompanionUtilPacketOSKChangeStrings result) {
		CompanionUtilLogUtil.i(TAG, "oskChangeStringsCallback Result "+result);
		broadCast(CALLBACK_RESULT_OSK_CHANGE_STRING, result);
	}

	@Override
	public void oskControlCallback(CompanionUtilPacketOSKControl result) {
		CompanionUtilLogUtil.i(TAG, "oskControlCallback Option [" + result.getOption() + "]");
		broadCast(CALLBACK_RESULT_OSK_CONTROL, result);
	}

	@Override
	public void oskStartResultCallback(CompanionUtilPacketOSKStartResult result) {
		CompanionUtilLogUtil.i(TAG, "oskStartResultCallback Result "+result);
		broadCast(CALLBACK_RESULT_OSK_INIT_STRING, result);
	}

	@Override
	public void bootResult2Callback(CompanionUtilPacketBootResult2 result) {
		CompanionUtilLogUtil.i(TAG, "PacketBootResult2 Result " + result);
		broadCast(CALLBACK_RESULT_BOOT2, result);
	}

	@Override
	public void addServer(CompanionUtilServerData serverData){
		CompanionUtilLogUtil.d(TAG + ":addServer", serverData.toString());
		broadCast(CALLBACK_RESULT_ADD_SERVER, serverData);
	}

	/**
	 * When a wakeup is pending and the vanished server has the GUID being woken, the pending login
	 * is reported as failed with ERR_NO_RESPONSE, discovery and wakeup are stopped, and discovery
	 * goes back to plain discovery mode.
	 */
	@Override
	public void deleteServer(CompanionUtilServerData serverData){
		CompanionUtilLogUtil.d(TAG + ":deleteServer", serverData.toString());
		broadCast(CALLBACK_RESULT_DELETE_SERVER, serverData);
		if (mIsWakeup) {
			if (serverData.getGuid().equals(mServerData.getGuid())) {
				CompanionUtilPacketLoginResult result = new CompanionUtilPacketLoginResult(CompanionUtilPacket.ERR_NO_RESPONSE, 0);
				broadCast(CALLBACK_RESULT_LOGIN, result);
				mDiscovery.stopDiscovery();
				mWakeup.stopWakeup();
				mIsWakeup = false;
				mDiscovery.setSearchMode(CompanionUtilDiscovery.MODE_DISCOVERY);
			}
		}
	}

	/**
	 * When a wakeup is pending for this GUID, discovery and wakeup are stopped. If the server now
	 * reports running, its new data is adopted and a session starts the same way as in LOGIN, with
	 * discovery switched to launch mode; any other status ends the wakeup with no session and no
	 * event beyond CHANGE_SERVER.
	 */
	@Override
	public void changeServer(CompanionUtilServerData serverData){
		CompanionUtilLogUtil.d(TAG + ":changeServer", serverData.toString());
		broadCast(CALLBACK_RESULT_CHANGE_SERVER, serverData);
		if (mIsWakeup) {
			if (serverData.getGuid().equals(mServerData.getGuid())) {
				mDiscovery.stopDiscovery();
				mWakeup.stopWakeup();
				mIsWakeup = false;
				if (serverData.getStatus() == CompanionUtilDiscovery.STATUS_RUNNING) {
					mServerData = serverData;
					mSession = new CompanionUtilSession(mServerData.getIpAddress(), mServerData.getPort());
					mSession.setCallback(this);
					startAlarm();
					mSession.startSession();
					mDiscovery.setSearchMode(CompanionUtilDiscovery.MODE_LAUNCH);
				}
			}
		}
	}

	@Override
	public void logoutResultCallback(CompanionUtilPacketLogoutResult result) {
		CompanionUtilLogUtil.i(TAG, "logoutResultCallback Result"+result);
		broadCast(CALLBACK_RESULT_LOGOUT, result);
	}

	/**
	 * The OSK-closed event is sent before the stores are cleared, because clearing loses the open
	 * flag that decides whether listeners must hear of it; alarms stop because the alarm receiver
	 * has no live socket left to watch.
	 */
	@Override
	public void socketCloseCallback() {
		CompanionUtilLogUtil.i(TAG, "socketCloseCallback");
		if(mOskStatus.isServerOskOpened()) {
			broadCast(CALLBACK_RESULT_OSK_STATUS_UPDATED, false);
		}
		mHttpdStatus.clear();
		mScreenStatus.clear();
		mOskStatus.clear();
		cancelAlarm();
		broadCast(CALLBACK_RESULT_SOCKET_CLOSE, null);
	}

	/**
	 * Runs one command synchronously on the caller's thread. Most commands return an empty array,
	 * but START_DISCOVERY returns null on success and {"false"} on failure, and STOP_DISCOVERY and
	 * LOGOUT always return null, so callers must accept a null reply. Replies from the server come
	 * back later through broadCast.
	 */
	@Override
	public String[] serviceCommand(int command, Object param) {
		CompanionUtilLogUtil.i(TAG, "ISessionService.serviceCommand[" + command + "]");
		CompanionUtilStringArray data = new CompanionUtilStringArray();
		switch (command) {
		case SERVICE_COMMAND_SESSION_ALIVE:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_SESSION_ALIVE");
			// An empty array means no usable session. With a live socket and known server data the
			// reply has five entries in order: GUID, name, IP address, port, status.
			if (mSession == null) {
				CompanionUtilLogUtil.d(TAG, "ISessionService.serviceCommand session==null");
				return data.toArray();
			} else if (!mSession.isSocketAlive()) {
				CompanionUtilLogUtil.d(TAG, "ISessionService.serviceCommand isSocketAlive==false");
				return data.toArray();
			} else {
				CompanionUtilLogUtil.d(TAG, "ISessionService.serviceCommand isSocketAlive==true");
				if (mServerData != null) {
					data.add(mServerData.getGuid());
					data.add(mServerData.getName());
					data.add(mServerData.getIpAddress());
					data.add(mServerData.getPort());
					data.add(mServerData.getStatus());
				}
			}
			return data.toArray();
		case SERVICE_COMMAND_SET_SERVERDATA:
			// param must be a ConcurrentHashMap holding the server under the key "ServerData"; any
			// other type throws ClassCastException, and a missing key stores null.
			mServerData = (CompanionUtilServerData) ((ConcurrentHashMap) param).get("ServerData");
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_SET_SERVERDATA[" + mServerData + "]");
			return data.toArray();
		case SERVICE_COMMAND_GET_SERVERDATA:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_GET_SERVERDATA");
			if (mServerData != null) {
				data.add(mServerData.getGuid());
				data.add(mServerData.getName());
				data.add(mServerData.getIpAddress());
				data.add(mServerData.getPort());
				data.add(mServerData.getStatus());
			}
			return data.toArray();
		case SERVICE_COMMAND_LOGIN:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_LOGIN");
			// Two paths. A game companion aiming at a server in standby sends a wakeup and returns
			// with no session; the session is opened later by changeServer once the server reports
			// running. Otherwise a new session is created, its callbacks are routed here, and the
			// alarms are armed before the session starts.
			if (mIsGameCompanion && (mServerData.getStatus() == CompanionUtilDiscovery.STATUS_STANDBY)) {
				mIsWakeup = true;
				CompanionUtilLogUtil.d(TAG, "STATUS_STANDBY .. start wakeup");
				String uid = CompanionUtilStoreAccount.getInstance().getmAccountId();
				// A new wakeup each time, for this server and this account; the one before is
				// stopped first.
				if (mWakeup != null) {
					mWakeup.stopWakeup();
				}
				mWakeup = new CompanionUtilWakeup(mServerData.getIpAddress(), CompanionUtilDiscovery.DISCOVERY_PORT, uid);
				mWakeup.startWakeup();
				// The discovery search mode is switched here so that changeServer and deleteServer
				// can follow the server that is being woken. Without a discovery (its start failed),
				// only the wakeup is sent.
				if (mDiscovery != null) {
					mDiscovery.setSearchMode(CompanionUtilDiscovery.MODE_WAKEUP);
				}
				return data.toArray();
			}
			mSession = new CompanionUtilSession(mServerData.getIpAddress(), mServerData.getPort());
	    	mSession.setCallback(this);
	    	startAlarm();
	    	mSession.startSession();
	    	return data.toArray();
		case SERVICE_COMMAND_CLOSE:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_CLOSE ["+mCallbackList.size()+"]");
			// Alarms are cancelled in every case, but the session is stopped only when at most one
			// callback is registered, so with two bound clients one client's close leaves the
			// session open for the other.
			cancelAlarm();
			if (mSession != null) {
				if(mCallbackList.size() <= 1) {
					mSession.stopSession();
					mSession = null;
					mGameBootStatus = STATUS_GAME_NO_BOOT;
				}
			}
			return data.toArray();
		case SERVICE_COMMAND_FORCE_CLOSE:
			// Stops the session regardless of how many clients are bound; this is the path used on
			// Wi-Fi loss, on the disconnect alarm and on an account change.
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_FORCE_CLOSE");
			cancelAlarm();
			if (mSession != null) {
				mSession.stopSession();
				mSession = null;
				mGameBootStatus = STATUS_GAME_NO_BOOT;
			}
			return data.toArray();
		case SERVICE_COMMAND_GAME_BOOT:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_GAME_BOOT");
			// RESULT_OK only reports that a session existed to take the request; any boot result
			// from the session arrives through bootResultCallback as CALLBACK_RESULT_BOOT.
			if(mSession != null) {
				mSession.gameBoot(mTitleIdList);
				data.add(CompanionUtilResult.RESULT_OK);
			} else {
        		data.add(CompanionUtilResult.ERROR_SESSION_FAILED);
			}
			return data.toArray();
		case SERVICE_COMMAND_SET_GAME_STATUS:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_SET_GAME_STATUS");
			// param must be an Integer here. A null value throws on unboxing.
			mGameBootStatus = (Integer) param;
			return data.toArray();
		case SERVICE_COMMAND_GET_GAME_STATUS:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_GET_GAME_STATUS");
			data.add(mGameBootStatus);
			return data.toArray();
		case SERVICE_COMMAND_OSK_START:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_OSK_START");
			// This and the other session commands below hand param to the session unchanged and do
			// nothing when there is no session; their answers, if any, return through the session
			// callbacks.
			if(mSession != null) {
				mSession.oskStart();
			}
			return data.toArray();
		case SERVICE_COMMAND_OSK_CHANGE_STRING:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_OSK_CHANGE_STRING");
			if(mSession != null) {
				mSession.oskChgStr(param);
			}
			return data.toArray();
		case SERVICE_COMMAND_OSK_CONTROL:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_OSK_CONTROL");
			if(mSession != null) {
				mSession.oskControl(param);
			}
			return data.toArray();
		case SERVICE_COMMAND_SET_TITLE_ID:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_SET_TITLE_ID");
			mTitleIdList = (ArrayList<String>) param;
			return data.toArray();
		case SERVICE_COMMAND_GAME_BOOT_RESET:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_GAME_BOOT_RESET");
			if(mSession != null) {
				mSession.gameBootReset();
			}
			return data.toArray();
		case SERVICE_COMMAND_STANDBY:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_STANDBY");
			if(mSession != null) {
				mSession.standbyRequest();
			}
			return data.toArray();
		case SERVICE_COMMAND_STANDBY_RESET:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_STANDBY_RESET");
			if(mSession != null) {
				mSession.standbyResetRequest();
			}
			return data.toArray();
		case SERVICE_COMMAND_RC_STATUS:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_RC_STATUS");
			if(mSession != null) {
				mSession.remoteControlRequest(param);
			}
			return data.toArray();
		case SERVICE_COMMAND_RETRY_LOGIN:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_RETRY_LOGIN");
			if(mSession != null) {
				mSession.retryLogin();
			}
			return data.toArray();
		case SERVICE_COMMAND_START_DISCOVERY:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_START_DISCOVERY");
			// Marks the service as a game companion even if the start below fails, which enables
			// the wakeup path of LOGIN.
			mIsGameCompanion = true;
			if (mDiscovery == null) {
				mDiscovery = new CompanionUtilDiscovery(CompanionUtilDummyActivity.isEmulator(), CompanionUtilManager.mBroadCastAddress);
				mDiscovery.setCallback(this);
			}
			if(!mDiscovery.startDiscovery(mTitleIdList)) {
				mDiscovery = null;
				return new String[] {"false"};
			}
			// Success is signalled with null, not with an array.
			return null;
		case SERVICE_COMMAND_STOP_DISCOVERY:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_STOP_DISCOVERY");
			if (mDiscovery != null) {
				mDiscovery.stopDiscovery();
			}
			// Stopping discovery also abandons any pending wakeup, so changeServer and
			// deleteServer no longer react to the woken server.
			if (mWakeup != null) {
				mWakeup.stopWakeup();
			}
			mIsWakeup = false;
			return null;
		case SERVICE_COMMAND_LOGOUT:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_LOGOUT");
			if(mSession != null) {
				mSession.logout();
			}
			return null;
		case SERVICE_COMMAND_GAME_BOOT2:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_GAME_BOOT2");
			if(mSession != null) {
				mSession.gameBoot2(param);
				data.add(CompanionUtilResult.RESULT_OK);
			} else {
				data.add(CompanionUtilResult.ERROR_SESSION_FAILED);
			}
			return data.toArray();
		case SERVICE_COMMAND_GET_TITLE_ID:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_GET_TITLE_ID");
			// Returns the stored title IDs themselves, one per entry, rather than a built reply.
			return mTitleIdList.toArray(new String[0]);
		case SERVICE_COMMAND_IS_ANONYMOUS_DISCOVERY:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_IS_ANONYMOUS_DISCOVERY");
			if (mAnonymousDiscovery != null && mAnonymousDiscovery.isDiscovery()) {
				return data.add("true").toArray();
			} else {
				return data.add("false").toArray();
			}
		case SERVICE_COMMAND_START_ANONYMOUS_DISCOVERY:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_START_ANONYMOUS_DISCOVERY");
			// Runs only with Wi-Fi or on an emulator. On a successful start a fresh OK result is
			// created and the 5000 ms timer is re-armed; removing the old message first keeps one
			// pending timer, so a restart pushes the deadline back. On no Wi-Fi or a failed start
			// the result carries the no-network error with REASON_NO_WIFI in both cases, and the
			// message is sent at once, so a failure reaches listeners through the same
			// CALLBACK_RESULT_ANONYMOUS_DISCOVERY event as a success.
			if (mAnonymousDiscovery == null) {
				mAnonymousDiscovery = new CompanionUtilDiscovery(CompanionUtilDummyActivity.isEmulator(), CompanionUtilManager.mBroadCastAddress);
				mAnonymousDiscovery.setCallback(mAnonymousDiscoveryCallback);
			}
			if (mWifiConnected || CompanionUtilDummyActivity.isEmulator()) {
				if (mAnonymousDiscovery.startDiscovery((ArrayList<String>) param)) {
					mAnonymousDiscoveryResult = new CompanionUtilDiscoveryResult();
					mAnonymousDiscoveryResult.setError(CompanionUtilResult.RESULT_OK);
					mAnonymousDiscoveryResult.setDetailError(CompanionUtilResult.ERROR_DETAIL_NONE);
					mAnonymousDiscoveryResult.setReason(CompanionUtilDiscoveryResult.REASON_NONE);
					mMyHandler.removeMessages(MSG_ANONYMOUS_DISCOVERY_TIMER);
					mMyHandler.sendEmptyMessageDelayed(MSG_ANONYMOUS_DISCOVERY_TIMER, ANONYMOUS_DISCOVERY_TIMER);
					return data.add("true").toArray();
				}
				mAnonymousDiscovery = null;
			}
			mAnonymousDiscoveryResult = new CompanionUtilDiscoveryResult();
			mAnonymousDiscoveryResult.setError(CompanionUtilResult.ERROR_SESSION_FAILED);
			mAnonymousDiscoveryResult.setDetailError(CompanionUtilResult.ERROR_DETAIL_NO_NETWORK);
			mAnonymousDiscoveryResult.setReason(CompanionUtilDiscoveryResult.REASON_NO_WIFI);
			mMyHandler.removeMessages(MSG_ANONYMOUS_DISCOVERY_TIMER);
			mMyHandler.sendEmptyMessage(MSG_ANONYMOUS_DISCOVERY_TIMER);
			return data.add("false").toArray();
		case SERVICE_COMMAND_CANCEL_ANONYMOUS_DISCOVERY:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_CANCEL_ANONYMOUS_DISCOVERY");
			// Removing the timer message means a cancelled anonymous discovery never broadcasts
			// its result.
			if (mAnonymousDiscovery != null && mAnonymousDiscovery.isDiscovery()) {
				mMyHandler.removeMessages(MSG_ANONYMOUS_DISCOVERY_TIMER);
				mAnonymousDiscovery.stopDiscovery();
			}
			return data.toArray();
		case SERVICE_COMMAND_BOOT_DIALOG_CANCEL2:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_BOOT_DIALOG_CANCEL2");
			if (mSession != null) {
				mSession.bootDialogCancel2(param);
			}
			return data.toArray();
		case SERVICE_COMMAND_SEND_CLIENT_STATUS:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_SEND_CLIENT_STATUS");
			if (mSession != null) {
				mSession.sendClientStatus();
			}
			return data.toArray();
		case SERVICE_COMMAND_COMMENT_VIEWER_START_REQUEST:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_COMMENT_VIEWER_START_REQUEST");
			if (mSession != null) {
				mSession.commentViewerStartRequest(param);
			}
			return data.toArray();
		case SERVICE_COMMAND_COMMENT_VIEWER_EVENT:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_COMMENT_VIEWER_START_REQUEST");
			if (mSession != null) {
				mSession.commentViewerEvent(param);
			}
			return data.toArray();
		case SERVICE_COMMAND_COMMENT_VIEWER_SEND_COMMENT:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_COMMENT_VIEWER_SEND_COMMENT");
			if (mSession != null) {
				mSession.commentViewerSendComment(param);
			}
			return data.toArray();
		case SERVICE_COMMAND_CHANGE_SIGNIN_SSO_TYPE:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_CHANGE_SIGNIN_SSO_TYPE");
			// A null param is ignored; otherwise it must be an Integer SSO type.
			if(param != null){
				int type = (Integer)param;
				mNpAccountManager.changeSsoType(type);
			}
			return data.toArray();
		default:
			break;
		}
		return data.toArray();
	}
	
	@Override
	public String getWifiIpAddress() {
		return getWifiIp();
	}

	/**
	 * Each of the two flags is stored, then broadcast only when it differs from the stored value.
	 * Example: stored OSK flag false, packet says open, so the store becomes true and
	 * OSK_STATUS_UPDATED true is sent; a second packet saying open sends nothing.
	 */
	@Override
	public void serverStatusCallback(CompanionUtilPacketServerStatus result) {
		CompanionUtilLogUtil.i(TAG, "serverStatusCallback Result "+result);
		boolean current = mScreenStatus.isCommentViewerOnAir();
		boolean recv = result.isCommentViewerOnAir();
		mScreenStatus.setCommentViewerOnAir(recv);
		if(current != recv) {
			broadCast(CALLBACK_RESULT_COMMENT_VIEWER_AIR, recv);
		}
		current = mOskStatus.isServerOskOpened();
		recv = result.isOskOpened();
		mOskStatus.setServerOpened(recv);
		if(current != recv) {
			broadCast(CALLBACK_RESULT_OSK_STATUS_UPDATED, recv);
		}
	}

	@Override
	public void httpdStatusCallback(CompanionUtilPacketHttpdStatus result) {
		CompanionUtilLogUtil.i(TAG, "httpdStatusCallback Result "+result);
		// The store is filled before the broadcast, so listeners that read
		// CompanionUtilStoreHttpdStatus inside onResultReady see the new values.
		mHttpdStatus.setStatus(result.getStatusHttpd());
		mHttpdStatus.setPort(result.getPort());
		mHttpdStatus.setOrientation(result.getOptionOrientation());
		mHttpdStatus.setSupportHostInformation(result.isSupportHostInformation());
		mHttpdStatus.setLanguage(result.getOptionLanguage());
		mHttpdStatus.setDateFormat(result.getOptionDateFormat());
		mHttpdStatus.setTimeFormat(result.getOptionTimeFormat());
		mHttpdStatus.setTimeZone(result.getOptionTimeZoneOffset());
		mHttpdStatus.setSummertime(result.getOptionSummertimeSetting());
		mHttpdStatus.setSupportZoom(result.isSupportZoom());
		broadCast(CALLBACK_RESULT_HTTPD_STATUS, result);
	}

	@Override
	public void screenStatusCallback(CompanionUtilPacketScreenStatus result) {
		CompanionUtilLogUtil.i(TAG, "screenStatusCallback Result "+result);
		// Updates the store before broadcasting, for the same reason as httpdStatusCallback.
		mScreenStatus.setStatus(result.getStatus());
		broadCast(CALLBACK_RESULT_SCREEN_STATUS, result);
	}

	@Override
	public void commentViewerStartResultCallback(CompanionUtilPacketCommentViewerStartResult result) {
		CompanionUtilLogUtil.i(TAG, "commentViewerStartResultCallback Result " + result);
		broadCast(CALLBACK_RESULT_COMMENT_VIEWER_START_RESULT, result);
	}

	@Override
	public void commentViewerNewCommentCallback(CompanionUtilPacketCommentViewerNewComment result) {
		CompanionUtilLogUtil.i(TAG, "commentViewerNewCommentCallback Result " + result);
		broadCast(CALLBACK_RESULT_COMMENT_VIEWER_NEW_COMMENT, result);
	}

	@Override
	public void commentViewerNewCommentHalfCallback(CompanionUtilPacketCommentViewerNewCommentHalf result) {
		CompanionUtilLogUtil.i(TAG, "commentViewerNewCommentHalfCallback Result " + result);
		broadCast(CALLBACK_RESULT_COMMENT_VIEWER_NEW_COMMENT_HALF, result);
	}

	@Override
	public void commentViewerEventCallback(CompanionUtilPacketCommentViewerEvent result) {
		CompanionUtilLogUtil.i(TAG, "commentViewerEventCallback Result " + result);
		broadCast(CALLBACK_RESULT_COMMENT_VIEWER_EVENT, result);
	}

	/**
	 * @brief	コールバックを登録しているActivityにイベントを送信する
	 * @param	result 結果の種類
	 * @param	data 結果データ
	 */
	private void broadCast(int result, Object data) {
		// Iterating over a copy lets a callback register or unregister during onResultReady
		// without breaking the loop; each call runs on the thread that called broadCast.
		for (ICompanionUtilSessionServiceCallback cb : new ArrayList<ICompanionUtilSessionServiceCallback>(mCallbackList)) {
			cb.onResultReady(result, data);
		}
	}

	/**
	 * Static with a weak reference, so a pending delayed message does not keep the service alive;
	 * if the service is gone the message is dropped. It uses the looper of the thread that runs
	 * initialize.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<CompanionUtilSessionService> mService;

		public MyHandler(CompanionUtilSessionService service) {
			mService = new WeakReference<CompanionUtilSessionService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			CompanionUtilLogUtil.d(TAG, "what[" + msg.what + "]");

			CompanionUtilSessionService service = mService.get();
			if (service != null) {
				switch (msg.what) {
				case MSG_ANONYMOUS_DISCOVERY_TIMER:
					// The broadcast result is either the servers collected through
					// AnonymousDiscoveryCallback or the error result set when the start failed.
					if (service.mAnonymousDiscovery != null) {
						service.mAnonymousDiscovery.stopDiscovery();
					}
					service.broadCast(CALLBACK_RESULT_ANONYMOUS_DISCOVERY, service.mAnonymousDiscoveryResult);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Reads the latest sample taken by ApplicationForegroundCheckTask; false until the first
	 * sample arrives.
	 */
	private boolean isAppForeground() {
		synchronized (mSyncObject){
			return mIsAppForeground;
		}
	}
	
	private void setAppForeground(boolean isAppForeground) {
		synchronized (mSyncObject) {
			mIsAppForeground = isAppForeground;
		}
	}

	/**
	 * No debug settings are provided; callers always get null.
	 */
	@Override
	public CompanionUtilDebugSetting loadDebugSettings() {
		return null;
	}

	/**
	 * Acts only on a change of state, and only the loss of Wi-Fi does anything: the session is
	 * force-closed, and regaining Wi-Fi does not reopen it.
	 */
	private void onWifiConnectedChanged(boolean wifiConnected){
		if(wifiConnected!= mWifiConnected){
			mWifiConnected = wifiConnected;
			if(!mWifiConnected){
				CompanionUtilLogUtil.i(TAG, "Wifi Disconnected!!");
				serviceCommand(SERVICE_COMMAND_FORCE_CLOSE, null);
			}
		}
	}

	private void initialize(int ssoType){
		mWifiConnected = false;

		// Reads the current Wi-Fi state so that mWifiConnected is valid before any connectivity
		// broadcast arrives; no active network counts as disconnected.
		ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null) {
			if ((info.getType() == ConnectivityManager.TYPE_WIFI) && (info.isConnected())) {
				mWifiConnected = true;
			}
		}

		mNpAccountManager = new CompanionUtilNpAccountManager(getApplicationContext(),mNpAccountManagerCallback);
		mNpAccountManager.initialize(ssoType);

		// These registrations are undone in terminate, which must therefore run only after
		// initialize.
		registerReceiver(mConnectivityActionReceiver,	new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_REPEAT_ALARM);
		filter.addAction(ACTION_DISCONNECT_ALARM);
		registerReceiver(mAlarmReceiver, filter);

		mStoreToken = CompanionUtilStoreToken.getInstance();
		mStoreAccount = CompanionUtilStoreAccount.getInstance();
		mStoreInitialInfo = CompanionUtilStoreInitialInfo.getInstance();
		mStoreBaseUrl = CompanionUtilStoreBaseUrl.getInstance();
		mApplicationInfo = CompanionUtilStoreApplicationInfo.getInstance();
		mHttpdStatus = CompanionUtilStoreHttpdStatus.getInstance();
		mScreenStatus = CompanionUtilStoreScreenStatus.getInstance();
		mOskStatus = CompanionUtilStoreOskStatus.getInstance();

		mAnonymousDiscoveryCallback = new AnonymousDiscoveryCallback();
		mMyHandler = new MyHandler(this);
	}

	private void terminate(){
		// Discovery, wakeup and the discovery timer are stopped whether or not a session exists;
		// the alarms and the session only when one does. The stores are always cleared.
		if(mDiscovery!= null){
			mDiscovery.stopDiscovery();
		}
		if(mAnonymousDiscovery != null){
			mMyHandler.removeMessages(MSG_ANONYMOUS_DISCOVERY_TIMER);
			mAnonymousDiscovery.stopDiscovery();
		}
		if (mWakeup != null) {
			mWakeup.stopWakeup();
		}
		if(mSession != null) {
			cancelAlarm();
			mSession.stopSession();
			mSession = null;
			mGameBootStatus = STATUS_GAME_NO_BOOT;
		}
		mStoreToken.clear();
		mStoreAccount.clear();
		mStoreInitialInfo.clear();
		mStoreBaseUrl.clear();
		mApplicationInfo.clear();
		mHttpdStatus.clear();
		mScreenStatus.clear();
		mOskStatus.clear();
		unregisterReceiver(mConnectivityActionReceiver);
		unregisterReceiver(mAlarmReceiver);
		mNpAccountManager.terminate();
	}
	
	private void startAlarm(){
		CompanionUtilLogUtil.i(TAG, "startAlarm");
		startRepeatAlarm();
		startDisconnectAlarm();
		startAppActiveCheckTask();
	}

	private void cancelAlarm(){
		CompanionUtilLogUtil.i(TAG, "cancelAlarm");
		cancelRepeatAlarm();
		cancelDisconnectAlarm();
		cancelAppActiveCheckTask();
	}

	@SuppressLint("ShortAlarm")
	private void startRepeatAlarm(){
		CompanionUtilLogUtil.i(TAG, "startRepeatAlarm");	
        Intent intent = new Intent();
        intent.setAction(ACTION_REPEAT_ALARM);
        intent.setPackage(getPackageName()); 
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        
     	//現在時刻の取得
		long time = SystemClock.elapsedRealtime();
		
		//time+REPEAT_ALARM_TIME秒後に起動
		time = time + (REPEAT_ALARM_TIME*1000);
		
		 //繰り返しタイマーのセット
	    AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
	    am.setRepeating(AlarmManager.ELAPSED_REALTIME, time, (REPEAT_ALARM_TIME*1000), sender);
	}
	
	private void cancelRepeatAlarm(){
		CompanionUtilLogUtil.i(TAG, "cancelRepeatAlarm");	
	    // Builds the same action, package and request code as startRepeatAlarm, so the
	    // PendingIntent matches the registered one and am.cancel removes it.
	    Intent intent = new Intent();
        intent.setAction(ACTION_REPEAT_ALARM);
        intent.setPackage(getPackageName()); 
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        
	    AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
	    am.cancel(sender);
	}

	private void startDisconnectAlarm(){
		CompanionUtilLogUtil.i(TAG, "startDisconnectAlarm");	
        Intent intent = new Intent(); 
        intent.setAction(ACTION_DISCONNECT_ALARM);
        intent.setPackage(getPackageName()); 
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        
     	//現在時刻の取得
		long time = SystemClock.elapsedRealtime();
		
		//time+DISCONNECT_ALARM_TIME秒後に起動 
		time = time + (DISCONNECT_ALARM_TIME*1000);

		 //アラームセット
	    AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
	    // One-shot alarm that can wake the device. Because the PendingIntent is the same each
	    // time, arming it again replaces the pending alarm, so each call moves the deadline to
	    // 600000 ms from now.
	    am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, sender);
	}
	
	private void cancelDisconnectAlarm(){
		CompanionUtilLogUtil.i(TAG, "cancelDisconnectAlarm");	
        Intent intent = new Intent(); 
        intent.setAction(ACTION_DISCONNECT_ALARM);
        intent.setPackage(getPackageName()); 
        // Matches the PendingIntent built by startDisconnectAlarm so the pending alarm is removed.
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);

	    AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
	    am.cancel(sender);
	}

	private void startAppActiveCheckTask() {
		if (null != mTask) {
			// Clearing the flag ends the loop, and cancel(true) interrupts the sleep so the old
			// task stops promptly.
			mTask.setRunning(false);
			mTask.cancel(true);
		}
		mTask = new ApplicationForegroundCheckTask();
		mTask.setRunning(true);
		mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void cancelAppActiveCheckTask() {
		if (null != mTask) {
			mTask.setRunning(false);
			mTask.cancel(true);
			mTask = null;
		}
	}

	/**
	 * Loops in the background, publishing progress every 10 seconds; onProgressUpdate then runs on
	 * the main thread, queries ActivityManager and stores whether the app is in the foreground for
	 * the alarm receiver to read.
	 */
	private class ApplicationForegroundCheckTask extends
			AsyncTask<Void, String, String> {

		private boolean mIsRunning = false;
		
		public ApplicationForegroundCheckTask() {

		}
		
		@Override
		protected String doInBackground(Void... args) {
			CompanionUtilLogUtil.d(TAG, "doInBackground start");

			while(mIsRunning) {
				publishProgress("");
				try {
					// An interrupt from cancel(true) lands in the catch below; the loop then
					// rechecks mIsRunning, which has already been set to false, and exits.
					Thread.sleep(10000);
				} catch (Exception e) {
					CompanionUtilLogUtil.e(TAG, e.getClass() + " : " + e.getCause());
				}
			}

			CompanionUtilLogUtil.d(TAG, "doInBackground end");
			
			return null;
		}
			

		@Override
		protected void onPostExecute(String param) {
			super.onPostExecute(param);
			CompanionUtilLogUtil.d(TAG, "onPostExecute");
		}
		
		@Override
		protected void onProgressUpdate(String... progress) {
			super.onProgressUpdate(progress);
			setAppForeground(isApplicationActive());
		}
		
		public void setRunning(boolean isRunning) {
			mIsRunning = isRunning;
		}
	}
	
	 /**
	  * Reports foreground only when a process named exactly like the package has
	  * IMPORTANCE_FOREGROUND; a matching process with any other importance gives false. A null
	  * process list or any exception gives true, so when the state is unknown the session is kept
	  * open.
	  */
	 private boolean isApplicationActive(){
		 CompanionUtilLogUtil.d(TAG, "isApplicationActive");
		 boolean isActive = true;
		 try {
			 ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
			 List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
			 if(appProcesses != null){
				 String packageName = getPackageName();
				 int cntAppProcesses = appProcesses.size();
				 for(int i=0; i<cntAppProcesses; i++){
					 if(appProcesses.get(i).processName.equals(packageName)){
						 CompanionUtilLogUtil.d(TAG, "isApplicationActive:true:importance = " + appProcesses.get(i).importance);
						 if(appProcesses.get(i).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
							 CompanionUtilLogUtil.d(TAG, "isApplicationActive:true");
							 return true;
						 }
					 }
				 }
				 CompanionUtilLogUtil.d(TAG, "isApplicationActive:false");
				 return false;
			 } else {
				 isActive = true;
				 CompanionUtilLogUtil.w(TAG, "isApplicationActive:true[appProcesses is null]");
			 }
		 } catch(Exception e) {
			isActive = true;
			CompanionUtilLogUtil.e(TAG, e.getClass() + " : " + e.getCause());
			CompanionUtilLogUtil.w(TAG, "isApplicationActive:true[unknown]");
		 }

		return isActive;
	}

	/* NpAccountManager */
	private ICompanionUtilNpAccountManagerCallback mNpAccountManagerCallback = new ICompanionUtilNpAccountManagerCallback() {

		@Override
		public void handleEvent(CompanionUtilNpAccountManager.EventType event, Bundle bundle) {
			CompanionUtilLogUtil.i(TAG, "notifyEvent:" + event);
			switch (event) {
			case INSTANCE_INVALIDATED:
				notifyAccountUpdated(event);
				break;
			case ACCOUNT_SIGNED_OUT:
				notifyAccountUpdated(event);
				break;
			case ACCOUNT_CHANGED:
				if (!checkMatchDigest(bundle))
					notifyAccountUpdated(event);
				break;
			case ACCOUNT_REMOVED:
				notifyAccountUpdated(event);
				break;
			default:
				break;
			}
		}

		//==================================================================
		// 現在のpl1と比べる必要あり。
		private boolean checkMatchDigest(Bundle data) {
			// Returns true only when the bundle carries a non-empty "pl1" equal to the stored
			// token's digest. A null bundle or a missing or empty value gives false, so the change
			// is treated as a real account change.
			boolean res = false;
			if (data != null) {
				String chg = data.getString("pl1", "");
				String now = mStoreToken.getToken().digest;
				CompanionUtilLogUtil.d(TAG, "[now]:" + now + " [chg]:" + chg);
				if ("".equals(chg)) {
					res = false;
				} else {
					if (chg.equals(now)) {
						res = true;
					}
				}
			}
			CompanionUtilLogUtil.d(TAG, "checkMatchDigest: " + res);
			return res;
		}
		//==================================================================

		public void notifyAccountUpdated(CompanionUtilNpAccountManager.EventType event) {
			// Does nothing when no access token is held. Otherwise it clears the token and account
			// stores, force-closes the session, and only then tells listeners, so they never see a
			// session still tied to the old account.
			final boolean hasAccessToken = CompanionUtilStoreToken.getInstance().hasAccessToken();
			CompanionUtilLogUtil.d(TAG, "notifyAccountUpdated:[" + hasAccessToken + "]" + event);
			if(hasAccessToken){
				CompanionUtilStoreToken.getInstance().clear();
				CompanionUtilStoreAccount.getInstance().clear();
				serviceCommand(SERVICE_COMMAND_FORCE_CLOSE, null);
				broadCast(CALLBACK_RESULT_SIGNIN_ACCOUNT_UPDATED, event);
			}
		}
	};

	/* Receiver */
	private BroadcastReceiver mConnectivityActionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Wi-Fi counts as connected only when the active network is Wi-Fi and connected, so
			// switching the active network to mobile data also force-closes the session.
			boolean wifiConnected = false;
			ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null) {
				if ((info.getType() == ConnectivityManager.TYPE_WIFI) && (info.isConnected())) {
					wifiConnected = true;
				}
			}
			onWifiConnectedChanged(wifiConnected);
		}
	};
	
	private BroadcastReceiver mAlarmReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// An alarm that arrives after the socket has died cancels every alarm and the check
			// task instead of acting on a stale session.
			if(mSession == null || !mSession.isSocketAlive()) {
				cancelAlarm();
				return;
			}
			boolean isAppForeground = isAppForeground();
			CompanionUtilLogUtil.d(TAG, "onReceive : " + isAppForeground);
			// The repeat alarm re-arms the disconnect alarm only while the app is in the
			// foreground; in the background it does nothing, so the countdown continues. Example:
			// last foreground re-arm at time T, app then backgrounded; the disconnect alarm fires
			// at T plus 600 s, sees background and force-closes.
			if(intent.getAction().equals(ACTION_REPEAT_ALARM)){
				CompanionUtilLogUtil.i(TAG, "ACTION_REPEAT_ALARM time up");
				if(isAppForeground){
					startDisconnectAlarm();
				}
			} else if(intent.getAction().equals(ACTION_DISCONNECT_ALARM)){
				CompanionUtilLogUtil.i(TAG, "ACTION_DISCONNECT_ALARM time up");
				if(isAppForeground){
					startDisconnectAlarm();
				} else {
					serviceCommand(SERVICE_COMMAND_FORCE_CLOSE, null);
				}
			}
    	}
	};

    /**
     * Returns "ip,broadcast" for the Wi-Fi interface, or just the IP when no DHCP info is
     * available. It returns null without ACCESS_WIFI_STATE permission or without connection info.
     */
    public String getWifiIp() {
    	/* check permission state */
        if (!CompanionUtilRuntimePermissionUtils.checkSelfPermission(this, android.Manifest.permission.ACCESS_WIFI_STATE)) {
        	CompanionUtilLogUtil.w(TAG, "no permission warning:android.Manifest.permission.ACCESS_WIFI_STATE");
        	return null;
        }
    	
		WifiManager wm = (WifiManager)getSystemService(WIFI_SERVICE);
		WifiInfo info = wm.getConnectionInfo();
		if(info == null) {
			return null;
		}
		// insert address
		String result = intToIpString(info.getIpAddress());

		// insert broadcast address
		DhcpInfo dhcp = wm.getDhcpInfo();
		if (dhcp != null) {
			result += "," + intToIpString(info.getIpAddress() | ~dhcp.netmask);
		}
		return result;
    }

	private String intToIpString(int ipAddress) {
		return String.format(Locale.ENGLISH, "%d.%d.%d.%d",
				(ipAddress & 0xff),(ipAddress >> 8 & 0xff),(ipAddress >> 16 & 0xff),(ipAddress >> 24 & 0xff));
	}

	/**
	 * Routes anonymous discovery events into the current mAnonymousDiscoveryResult with no
	 * broadcast; listeners see only the final result when the timer message fires, and each new
	 * start replaces that result object.
	 */
	class AnonymousDiscoveryCallback implements ICompanionUtilDiscoveryCallback {
		@Override
		public void addServer(CompanionUtilServerData serverData) {
			CompanionUtilLogUtil.d(TAG, "Anonymous:addServer");
			mAnonymousDiscoveryResult.addServer(serverData);
		}

		@Override
		public void deleteServer(CompanionUtilServerData serverData) {
			CompanionUtilLogUtil.d(TAG, "Anonymous:deleteServer");
			mAnonymousDiscoveryResult.deleteServer(serverData);
		}

		@Override
		public void changeServer(CompanionUtilServerData serverData) {
			CompanionUtilLogUtil.d(TAG, "Anonymous:changeServer");
			mAnonymousDiscoveryResult.changeServer(serverData);
		}

		@Override
		public String getWifiIpAddress() {
			return getWifiIp();
		}
	}
}
