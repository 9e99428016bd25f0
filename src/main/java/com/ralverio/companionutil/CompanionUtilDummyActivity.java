/*
 * An invisible activity that turns one request from its launching intent into a chain of child
 * activities and session-service commands, then returns a single result to its caller. For
 * connect-and-start-game it binds CompanionUtilSessionService, and onServiceConnected picks the
 * next step: replay a buffered result, skip sign-in when an access token is stored, or start
 * sign-in. onActivityResult chains sign-in, discovery and connecting, and setResultAndFinish
 * returns mServerData under "ServerData". Sign-in requests are forwarded to another activity, and
 * disconnect or bind requests just echo a result code.
 */
package com.ralverio.companionutil;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Service callbacks arrive through onResultReady, which only logs them; all flow control is driven
 * by onActivityResult.
 */
public class CompanionUtilDummyActivity extends CompanionUtilBaseActivity implements ICompanionUtilSessionServiceCallback{

	private static final String TAG = CompanionUtilDummyActivity.class.getSimpleName();
	/**
	 * Request codes for child activities; each one has its own case in onActivityResult.
	 */
	private static final int COMMAMD_SIGNIN = 1;
	private static final int COMMAMD_DISCOVERY = 2;
	private static final int COMMAND_CONNECT = 3;
	private static final int COMMAND_START_GAME = 4;
    private ICompanionUtilSessionService mSessionServiceIf = null;
    // Set while this activity holds its binding to the service, connected or not.
    private boolean mIsBound = false;
    /**
     * Taken from the "request_code" extra, 0 when absent; it selects the branch in onCreate and
     * the result shape in setNoNetworkResultAndFinish.
     */
    private int mRequestCode = 0;
    /**
     * The server picked by discovery or reported alive by the service; its error and detailError
     * fields carry the outcome that setResultAndFinish returns.
     */
    private CompanionUtilServerData mServerData = null;
	/**
	 * Set once finishDelayed has scheduled the finish; from then on dispatchKeyEvent no longer
	 * swallows the back key.
	 */
	private boolean mOnFinishDelayed = false;

	/**
	 * Holds the arguments of one onActivityResult call so they can be replayed after the service
	 * connects; a later result overwrites an earlier one.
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
	ActivityResult mActivityResult = null;



    private  ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        	CompanionUtilLogUtil.d(TAG, "onServiceConnected()");
        	// The cast assumes the binder is CompanionUtilSessionService's own
        	// SessionServiceBinder, so the service must run in this process.
        	mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder)service).getService();
        	if( mSessionServiceIf != null ){
        		// Registered before any command is issued, so callbacks caused by the commands
        		// below reach this activity.
        		mSessionServiceIf.registerCallback(CompanionUtilDummyActivity.this);

        		// Replaying calls onActivityResult again, which now sees a connected service,
        		// clears mActivityResult and handles the result normally.
        		if(mActivityResult != null){
        			// サービス接続前に受け取っていたresultを処理
            		onActivityResult(mActivityResult.requestCode,mActivityResult.resultCode,mActivityResult.data);
        		} else {
        			// A stored access token skips sign-in; otherwise sign-in needs some network
        			// connection, not necessarily Wi-Fi.
        			if(CompanionUtilStoreToken.getInstance().hasAccessToken()){
        				doConnectAndStartGame();
        			} else {
        				if(!isNetworkConnected(CompanionUtilDummyActivity.this)){
    						showNetworkErrorDialog();
    					} else{
    						Intent intent = new Intent(CompanionUtilDummyActivity.this, CompanionUtilSigninActivity.class);
                			startActivityForResult(intent, COMMAMD_SIGNIN);
    					}
        			}
        		}
        	} else {
        		CompanionUtilLogUtil.e(TAG, "getService() is failed");
        	}
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
        	CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");
        	if(mSessionServiceIf != null){
        		mSessionServiceIf.unregisterCallback(CompanionUtilDummyActivity.this);
        		mSessionServiceIf = null;
        	}
        }
    };

    private void doConnectAndStartGame() {
    	// SESSION_ALIVE returns a string array; a non-empty one means a session already exists, so
    	// discovery is skipped and the game is started directly.
    	String[] rtn = mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_SESSION_ALIVE, null);
    	CompanionUtilStringArray connect = new CompanionUtilStringArray(rtn);
		if(!connect.isEmpty()){
			mServerData = connect.getServerData();
			CompanionUtilLogUtil.v(TAG,"Already Connect");
			CompanionUtilLogUtil.v(TAG,"guid = " + mServerData.getGuid());
            CompanionUtilLogUtil.v(TAG,"addr = " + mServerData.getName());
            CompanionUtilLogUtil.v(TAG,"name = " + mServerData.getIpAddress());
            CompanionUtilLogUtil.v(TAG,"port = " + mServerData.getPort());
            CompanionUtilLogUtil.v(TAG,"status = " + mServerData.getStatus());
            // アプリ起動
			Intent intent = new Intent(this, CompanionUtilConnectingActivity.class);
			intent.putExtra( "start_mode", CompanionUtilConnectingActivity.MODE_START_GAME);
			startActivityForResult(intent,COMMAND_START_GAME);
		} else {
			// No live session, so a server has to be found first; the result returns under
			// COMMAMD_DISCOVERY.
			CompanionUtilLogUtil.d(TAG, "startActivity(Discovery)");
			Intent intent =
		    		new Intent(CompanionUtilDummyActivity.this, CompanionUtilDiscoveryActivity.class);
			startActivityForResult(intent, COMMAMD_DISCOVERY);
		}
	}

	/**
	 * Posts the finish to a Handler on the calling thread's looper after delay milliseconds. The
	 * isFinishing check avoids a second finish, and overridePendingTransition(0, 0) suppresses the
	 * exit animation.
	 */
	private void finishDelayed(long delay) {
		mOnFinishDelayed = true;
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				CompanionUtilLogUtil.d(TAG, "finish call");
				if(!CompanionUtilDummyActivity.this.isFinishing()){
					CompanionUtilDummyActivity.this.finish();
					CompanionUtilDummyActivity.this.overridePendingTransition(0, 0) ;
				}
			}
		}, delay);
	}

    /**
     * Returns true only when the "ServerData" extra has error RESULT_OK and the service is
     * connected. Null data, missing extras or a missing entry throw inside the try; the catch
     * replaces mServerData with an empty record with errors 0, and the method returns false.
     */
    private boolean isDiscoverySuccess(Intent data){
    	boolean result = false;
    	try{
    		Bundle bun = data.getExtras();
    		mServerData = (CompanionUtilServerData)bun.getSerializable("ServerData");
    		CompanionUtilLogUtil.v(TAG,"getResult="+mServerData.getName());
    		CompanionUtilLogUtil.v(TAG,"getResult="+mServerData.getIpAddress());
    		CompanionUtilLogUtil.v(TAG,"getResult="+mServerData.getPort());
    		//Discoveryが正常終了してin,mSessionServiceIfがnullでないかを確認
    		if(mServerData.getError() == CompanionUtilResult.RESULT_OK && mSessionServiceIf != null){
    			result = true;
			}
    	} catch(Exception e){
    		// 一応、Exception対応...
    		mServerData = new CompanionUtilServerData("","","",0);
    		mServerData.setError(0);
    		mServerData.setDetailError(0);
        }
    	return result;
    }

    /**
     * エミュレータ実行判定.
     *
     * @return	true:エミュレータ
     */
    static boolean isEmulator() {
    	// Emulator detection relies only on the build product name.
    	return Build.PRODUCT.contains("google_sdk")
    		|| Build.PRODUCT.startsWith("sdk");
    }

    /**
     * ネットワーク接続状態確認
     *
     * @param context
     * @return	ネットワークに接続されている場合は true を返す。それ以外は false を返す
     */

    public static boolean isNetworkConnected(Context context) {
        // Accepts any active connected network, Wi-Fi or mobile.
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo n = cm.getActiveNetworkInfo();
        return (n != null) && n.isConnected();
    }

    /**
     * Wi-Fi接続状態確認
     * @return	Wi-Fiに接続されている場合は true を返す。それ以外は false を返す。ただし、エミュレータの場合は常に true を返す。
     */
    private boolean isWifiConnected() {
    	ConnectivityManager cm = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active = cm.getActiveNetworkInfo();
		// Wi-Fi is required, except on an emulator, where the result is always true.
		return	(active != null
           		 && active.getType() == ConnectivityManager.TYPE_WIFI
           		 && active.isConnected() )
           		 || isEmulator();
	}

    /**
     * ネットワークエラーダイアログ表示
     */
    private void showNetworkErrorDialog() {
    	String message = getResources().getString(R_string("com_ralverio_companionutil_msg_error_network_connection"));
    	CompanionUtilAlertDialog dialog = new CompanionUtilAlertDialog(this);
    	dialog.setMessage(message);
    	// Both OK and cancel end in setNoNetworkResultAndFinish, so the caller gets a result
    	// however the dialog is closed.
    	dialog.setPositiveButton(getResources().getString(R_string("com_ralverio_companionutil_msg_ok")), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setNoNetworkResultAndFinish();
			}
		});
    	dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				setNoNetworkResultAndFinish();
			}
    	});
    	// The dialog is not shown on an activity that is already finishing.
    	if(!isFinishing()){
    		dialog.show();
    	}
    }

    /**
     * ネットワークエラーの結果をセットして finish
     */
    private void setNoNetworkResultAndFinish() {
    	// The extra depends on what the caller expects: ServerData for connect, SigninData for the
    	// three sign-in requests. Both use ERROR_SESSION_FAILED as result code and
    	// ERROR_DETAIL_NO_NETWORK as detail. Other request codes set no result before finish.
    	switch(mRequestCode){
    		case CompanionUtilManager.REQUEST_CONNECT_AND_START_GAME:{
				Intent result = new Intent();
				CompanionUtilServerData data = new CompanionUtilServerData("","","",0);
				data.setError(CompanionUtilResult.ERROR_SESSION_FAILED);
				data.setDetailError(CompanionUtilResult.ERROR_DETAIL_NO_NETWORK);
				result.putExtra("ServerData", data);
				setResult(CompanionUtilResult.ERROR_SESSION_FAILED,result);
    			break;	
    		}
    		case CompanionUtilManager.REQUEST_SIGNIN:
			case CompanionUtilManager.REQUEST_SIGNIN_AS_ANOTHER_USER:
			case CompanionUtilManager.REQUEST_SIGNIN_TRANSPARENT:{
    			Intent result = new Intent();
    			CompanionUtilSigninData data = new CompanionUtilSigninData();
    			data.setError(CompanionUtilResult.ERROR_SESSION_FAILED);
    			data.setDetailError(CompanionUtilResult.ERROR_DETAIL_NO_NETWORK);
    			result.putExtra("SigninData", data);
    			setResult(CompanionUtilResult.ERROR_SESSION_FAILED,result);
    			break;
    		}
    	}   	
    	finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	CompanionUtilLogUtil.d(TAG, "onActivityResult requestCode[" + requestCode + "],resultCode[" + resultCode + "]");
		// A result can arrive before the service connection is made, for example after the
		// activity was restarted, so it is buffered.
		if(mSessionServiceIf == null){
			// サービス接続前のresultは保持して接続後に処理する
			mActivityResult = new ActivityResult(requestCode, resultCode, data);
		} else {
			mActivityResult = null;
	        switch (requestCode) {
	        	// On sign-in failure the error comes from the SigninData extra when present;
	        	// otherwise the result code itself becomes the error. For example, a cancelled
	        	// sign-in (RESULT_CANCELED, 0) yields error 0 with detail 0.
	        	case COMMAMD_SIGNIN:{
					if (resultCode == RESULT_OK) {
						doConnectAndStartGame();
					} else {
						mServerData = new CompanionUtilServerData("","","",0);
						CompanionUtilSigninData signin = null;
						if(data != null) {
							Bundle b = data.getExtras();
							if(b != null) {
								signin = (CompanionUtilSigninData)b.getSerializable("SigninData");
							}
						}
						if(signin != null) {
							mServerData.setError(signin.getError());
							mServerData.setDetailError(signin.getDetailError());
						} else {
							mServerData.setError(resultCode);
							mServerData.setDetailError(0);
						}
						setResultAndFinish();
					}
		            break;
				}
	        	case 	COMMAMD_DISCOVERY:{			//Discoveryから結果をもらった場合
	        		// On success the server data goes to the service through SET_SERVERDATA before
	        		// the connecting activity starts in MODE_LOGIN. On failure discovery is
	        		// stopped and mServerData, possibly the empty record, is returned.
	        		if(isDiscoverySuccess(data)){
	        			ConcurrentHashMap<String,Object> map = new ConcurrentHashMap<String,Object>();
	        			map.put("ServerData", this.mServerData);
	        			mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_SET_SERVERDATA,map);
	        			Intent intent = new Intent(this, CompanionUtilConnectingActivity.class);
	        			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	        			intent.putExtra( "start_mode", CompanionUtilConnectingActivity.MODE_LOGIN);
	        			startActivityForResult(intent,COMMAND_CONNECT);
	        		} else {
	    				mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY,null);
	        			setResultAndFinish();
	        		}
	        		break;
	        	}
	        	case COMMAND_CONNECT:
	        	case COMMAND_START_GAME:{
	                // Ensures there is a record to write the error fields into before any branch
	                // below uses it.
	                if (mServerData == null) {
	                    mServerData = new CompanionUtilServerData("","","",0);
	                }
	                // runningAppName and connectableGameNpTitleId are copied only when extras
	                // exist, and are null when a key is missing.
	                if (resultCode == RESULT_OK) {
	                	if (data != null) {
							Bundle b = data.getExtras();
							if (b != null) {
								String runningAppName = b.getString("runningAppName", null);
								mServerData.setRunningAppName(runningAppName);
								String connectableGameNpTitleId = b.getString("connectableGameNpTitleId", null);
								mServerData.setConnectableGameNpTitleId(connectableGameNpTitleId);
							}
						}
	                	mServerData.setError(CompanionUtilResult.RESULT_OK);
	                	mServerData.setDetailError(0);
	            		setResultAndFinish();
	                }
	                else if(resultCode == CompanionUtilResult.ERROR_SESSION_FAILED){
	                	CompanionUtilLogUtil.d(TAG, "onActivityResult ERROR_SESSION_FAILED");
	                	mServerData.setError(CompanionUtilResult.ERROR_SESSION_FAILED);
	                	// The detail code is read from the "errorDetail" extra sent by the
	                	// connecting activity.
	                	mServerData.setDetailError(data.getExtras().getInt("errorDetail"));
	            		setResultAndFinish();
	                }
	                else if(resultCode == CompanionUtilResult.RETRY_DISCOVERY){
	                	mServerData.setError(0);
	                	mServerData.setDetailError(0);
	                	CompanionUtilLogUtil.d(TAG, "onActivityResult RESULT_RETRY_DISCOVERY");
						Intent intent = new Intent(this, CompanionUtilDiscoveryActivity.class);
    					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	        			startActivityForResult(intent, COMMAMD_DISCOVERY);
	                }
	                else{
	                	// Any other result code returns the server data with both error fields
	                	// cleared to 0.
	                	mServerData.setError(0);
	                	mServerData.setDetailError(0);
	                	setResultAndFinish();
	                }
	                break;
	        	}
	        	// Unknown request codes are only logged; no result is set and the activity stays
	        	// open.
	        	default: {
	        		CompanionUtilLogUtil.e(TAG, "onActivityResult default");
	        	}

	        }
		}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	CompanionUtilLogUtil.d(TAG, "onCreate start");
		// A non-null state means the system recreated the activity, so it finishes at once instead
		// of restarting the flow. The caller gets the default cancelled result.
		if(savedInstanceState != null){
			finish();
			return;
		}
    	mRequestCode = getIntent().getIntExtra("request_code", 0);
    	int result_code = getIntent().getIntExtra("result_code", 0);
        switch(mRequestCode){
        	case CompanionUtilManager.REQUEST_CONNECT_AND_START_GAME:{
        		// Connecting requires Wi-Fi, which is stricter than the any-network check used for
        		// sign-in.
        		if(!isWifiConnected()){
					showNetworkErrorDialog();
				} else{
					Intent intent = new Intent(this, CompanionUtilSessionService.class);
	        		// mIsBound records whether bindService succeeded, so onDestroy unbinds only a
	        		// binding that exists.
	        		mIsBound = bindService(intent, mConnection, BIND_AUTO_CREATE);
				}
        		break;
        	}
			case CompanionUtilManager.REQUEST_SIGNIN:
		    case CompanionUtilManager.REQUEST_SIGNIN_AS_ANOTHER_USER: {
				if(!isNetworkConnected(this)){
					showNetworkErrorDialog();
				} else{
					Intent intent = new Intent(this, CompanionUtilSigninActivity.class);
					// FLAG_ACTIVITY_FORWARD_RESULT hands this activity's result target to the
					// sign-in activity. This activity can then finish immediately while the
					// sign-in result still reaches the original caller.
					intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
					intent.putExtra("request_code", mRequestCode);
					startActivity(intent);
					finish();
				}
          		break;
          	}
			case CompanionUtilManager.REQUEST_DISCONNECT:
			case CompanionUtilManager.REQUEST_BIND_SERVICE:
			case CompanionUtilManager.REQUEST_UNBIND_SERVICE: {
				// The "result_code" extra is echoed back unchanged, and the finish is delayed by
				// 500 ms.
				setResult(result_code);
				finishDelayed(500);
				break;
			}
			case CompanionUtilManager.REQUEST_SIGNIN_TRANSPARENT:{
				if(!isNetworkConnected(this)){
					showNetworkErrorDialog();
				} else{
					Intent intent = new Intent(this, CompanionUtilSigninTransparentActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
					intent.putExtra("request_code", mRequestCode);
					// The "type" extra is forwarded as is, with 0 when it is absent.
					intent.putExtra("type", getIntent().getIntExtra("type", 0));
					startActivity(intent);
					finish();
				}
				break;
			}
        	default:
        		break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CompanionUtilLogUtil.d(TAG, "onDestroy()");
        // The callback is unregistered only while the service is still connected; the binding is
        // released whenever it is held, also before a connection or after one was lost.
        if(mSessionServiceIf != null){
        	mSessionServiceIf.unregisterCallback(this);
        	mSessionServiceIf = null;
        }
        if(mIsBound){
        	unbindService(mConnection);
        	mIsBound = false;
        }
    }

	@Override
	protected void onResume() {
	    super.onResume();
	    CompanionUtilLogUtil.d(TAG, "onResume()");
	}


    /**
     * 結果を返す
     */
    private void setResultAndFinish() {
    	Intent result = new Intent();
    	result.putExtra("ServerData", this.mServerData);
        // The result code is always RESULT_OK; the real outcome is in mServerData's error and
        // detailError.
        setResult(RESULT_OK, result);
        CompanionUtilLogUtil.d(TAG, "setResult ServerData[" + mServerData.getName() + "]");
		finish();
    }

	/**
	 * Back Key無効化
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The back key is consumed on ACTION_DOWN so the user cannot abandon the flow midway; it
		// works again once finishDelayed has run.
		if(event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK && mOnFinishDelayed == false){
			CompanionUtilLogUtil.d(TAG, "dispatchKeyEvent KEYCODE_BACK canceled");
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	public void onResultReady(int recv, Object data) {
    	// Nothing depends on the callback beyond this log line.
    	CompanionUtilLogUtil.d(TAG, "onResultReady recv[" + recv + "]");
	}

}
