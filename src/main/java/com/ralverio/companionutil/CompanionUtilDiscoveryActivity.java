package com.ralverio.companionutil;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * A class for showing list of the console packaged by "Search Remote Play devices" 
 *
 */
public class CompanionUtilDiscoveryActivity extends CompanionUtilBaseListActivity implements ICompanionUtilSessionServiceCallback {
	/** Message: AddServer **/
	private static final int MSG_ADD_SERVER = 0;
	/** Message: DeleteServer **/
	private static final int MSG_DELETE_SERVER = 1;
	/** Message: ChangeServer **/
	private static final int MSG_CHANGE_SERVER = 2;

	/** TAG Name */
	private static final String TAG = CompanionUtilDiscoveryActivity.class.getSimpleName();

	/** button for canceling showing list */
	private Button mButtonCancel;

	/** session service instance */
	private ICompanionUtilSessionService mSessionServiceIf = null;
	// Set while this activity holds its binding to the service, connected or not.
	private boolean mIsBound = false;
	/** List of discovered servers */
	private ArrayList<CompanionUtilServerData> mList = null;
	/** Instance of Adapter class */
	private CompanionUtilServerListAdapter mAdapter = null;
	/** Instance of Handler class */
	private CompanionUtilDiscoveryHandler mHandler;

	/** selection status */
	private boolean mIsServerSelected = false;

	/**
	 * check network connect
	 * @param context context
	 * @return network device exist is true , not exist is false 
	 */
	public static boolean isNetworkConnected(Context context) {
		final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
		
		// Only an active Wi-Fi connection counts, since discovery broadcasts on the Wi-Fi subnet;
		// an emulator always passes.
		return (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI && activeNetwork.isConnected()) || CompanionUtilDummyActivity.isEmulator(); 
	}

	/**
	 * turn off WIFI state dialog displayed
	 */
	private void showNetworkErrorDialog() {
		final String networkErrorMsg = getResources().getString(R_string("com_ralverio_companionutil_msg_error_network_connection"));
		final CompanionUtilAlertDialog alertDialog = new CompanionUtilAlertDialog(this);
		alertDialog.setMessage(networkErrorMsg);
		alertDialog.setPositiveButton(getResources().getString(R_string("com_ralverio_companionutil_msg_ok")), 
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
				        // Both the OK button and cancelling the dialog return the same error
				        // result. Result code 3 with error 3 carries the network failure to the
				        // caller.
				        final CompanionUtilServerData data = new CompanionUtilServerData("", "", "",0);
				        data.setError(CompanionUtilResult.ERROR_SESSION_FAILED);
				        data.setDetailError(CompanionUtilResult.ERROR_DETAIL_NO_NETWORK);
				        final Intent intent = new Intent();
				        intent.putExtra("ServerData", data);
						setResult(CompanionUtilResult.ERROR_SESSION_FAILED, intent);
						finish();
					}
				});
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                final CompanionUtilServerData data = new CompanionUtilServerData("", "", "",0);
                data.setError(CompanionUtilResult.ERROR_SESSION_FAILED);
                data.setDetailError(CompanionUtilResult.ERROR_DETAIL_NO_NETWORK);
                
                final Intent intent = new Intent();
                intent.putExtra("ServerData", data);
                setResult(CompanionUtilResult.ERROR_SESSION_FAILED, intent);
                finish();
            }
        });
		if (!isFinishing()) {
			alertDialog.show();
		}
	}

	/**
	 * The method to update List in the connectable console device
	 */
	private void updateView() {
		// A configuration change re-inflates the layout, so the adapter and the cancel listener
		// must be rebuilt around the same mList.
		setContentView(R_layout("companionutil_layout_activity_discovery"));

		mAdapter = new CompanionUtilServerListAdapter(this, R_layout("companionutil_layout_column"), mList);
		setListAdapter(mAdapter);

        mButtonCancel = (Button) findViewById(R_id("com_ralverio_companionutil_id_discovery_cancel_button"));
        mButtonCancel.setOnClickListener(new onButtonCancelClick());

	}

    /**
     * The method to update List in the connectable console device
     */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		CompanionUtilLogUtil.d(TAG,"onConfigurationChanged");
		updateView();
	}

	/**
	 * The method to update List in the connectable console device and  
	 *  start session service
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, CompanionUtilSessionService.class);
		// Discovery is started only once the service connects (see mConnection), not here.
		mIsBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		mHandler = new CompanionUtilDiscoveryHandler(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        /*Create list*/
        mList = new ArrayList<CompanionUtilServerData>();
		updateView();
	}

	/**
	 * stop Session service
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		CompanionUtilLogUtil.d(TAG,"onDestroy");
		
        if (mSessionServiceIf != null) {

            mSessionServiceIf.unregisterCallback(this);

            mSessionServiceIf = null;
        }
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
	}

	/**
	 * Return the selected console device as the result and finish
	 */
	@Override
	protected void onListItemClick(ListView listView, View v, int position, long id) {
		super.onListItemClick(listView, v, position, id);
		CompanionUtilServerData data = (CompanionUtilServerData) listView.getItemAtPosition(position);
		// Error -1 with result -1 marks a normal selection. mIsServerSelected then stops onPause
		// from sending command 22.
		data.setError(CompanionUtilResult.RESULT_OK);
		data.setDetailError(0);
		CompanionUtilLogUtil.i(TAG, String.format("onListItemClick: %s", data.getName()));
		
		Intent intent = new Intent();
		intent.putExtra("ServerData", data);
		setResult(RESULT_OK, intent);

		mIsServerSelected = true;
		finish();
	}

	/**
	 * Stop discovery unless an item was selected, and release the session service when finishing
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen without a selection sends command 22. The onPause of a selection
		// skips it.
		if(!mIsServerSelected)
		{
			if(mSessionServiceIf != null )
				mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY, null);
		}

        // The service is released here when finishing as well as in onDestroy; clearing
        // mIsBound keeps it from being unbound twice.
        if (isFinishing() && mSessionServiceIf != null) {
            mSessionServiceIf.unregisterCallback(this);

            mSessionServiceIf = null;
        }
        if (isFinishing() && mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
	}

	/**
	 * receive callback from session service
	 */
	@Override
	public void onResultReady(int type, Object param) {
		//Called from thread
		CompanionUtilLogUtil.i(TAG, "onResultReady recv["+type+"]");
		
		// This runs on a service thread, so list changes are posted to the handler and applied on
		// the UI thread. Type 20 finishes the activity directly.
		switch (type){
			case CompanionUtilSessionService.CALLBACK_RESULT_ADD_SERVER:
			{
				mHandler.sendMessage(Message.obtain(mHandler, MSG_ADD_SERVER, param));
				break;	
			}
			case CompanionUtilSessionService.CALLBACK_RESULT_DELETE_SERVER:
			{
				mHandler.sendMessage(Message.obtain(mHandler, MSG_DELETE_SERVER, param));
				break;	
			}
			case CompanionUtilSessionService.CALLBACK_RESULT_CHANGE_SERVER:
			{
				mHandler.sendMessage(Message.obtain(mHandler, MSG_CHANGE_SERVER, param));
				break;
			}
			case CompanionUtilSessionService.CALLBACK_RESULT_SIGNIN_ACCOUNT_UPDATED: 
			{
				//Finish Activity
				finish();
				break;
			}
			default: break;
		}
	}

	/** 
	 *  Clear the list and restart discovery if the session service is bound
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// On the first resume the service is usually not bound yet; onServiceConnected sends the
		// first 21. Later resumes clear stale entries before restarting.
		if(mSessionServiceIf != null )
		{
			//Clear before restart discovery
			mAdapter.clear();
			mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_START_DISCOVERY, null);
		}
	}

	/**
	 * Handler updating the list of console devices on the UI thread
	 */
	private static class CompanionUtilDiscoveryHandler extends Handler {
		/**
		 * A weak reference keeps pending messages from holding a finished activity; messages that
		 * arrive after it is collected are dropped.
		 */
		private final WeakReference<CompanionUtilDiscoveryActivity> mActivity;
		/**
		 * @param activity The Activity that this Handler uses.
		 */
		public CompanionUtilDiscoveryHandler(CompanionUtilDiscoveryActivity activity) {
			mActivity = new WeakReference<CompanionUtilDiscoveryActivity>(activity);
		}
		/**
		 * The method to update List in the connectable console device
		 * @param msg Message informing changed console device state 
		 */
		@Override
		public void handleMessage(Message msg) {
			CompanionUtilDiscoveryActivity act = mActivity.get();

			if (act != null) {
				switch(msg.what){
				case MSG_ADD_SERVER :
					CompanionUtilLogUtil.d(TAG + ":addServer", ((CompanionUtilServerData)msg.obj).toString());	

					act.mAdapter.add((CompanionUtilServerData)msg.obj);

					// If the new console's host-id equals the value stored by
					// CompanionUtilConnectedDevice, it is selected automatically, as a tap selects
					// it: discovery runs on, so that a console at rest is seen to wake.
					if (CompanionUtilConnectedDevice.get(act).equals(((CompanionUtilServerData)msg.obj).getGuid())) {
						final CompanionUtilServerData data = (CompanionUtilServerData)msg.obj;
						final Intent intent = new Intent();
						data.setError(CompanionUtilResult.RESULT_OK);
						data.setDetailError(0);
						intent.putExtra("ServerData", data);
						act.setResult(RESULT_OK, intent);

						act.mIsServerSelected = true;
						act.finish();
					}

					break;
				case MSG_DELETE_SERVER:
					act.mAdapter.remove((CompanionUtilServerData)msg.obj);
					break;
				case MSG_CHANGE_SERVER:
					act.mAdapter.notifyDataSetChanged();
					break;
				default : break;
				}

			}
		}
	}

	/**
	 * Listener class of the cancellation button  
	 */
	class onButtonCancelClick implements View.OnClickListener {
		/**
		 * When button is clicked
		 *  create Intent instance, put exit status 
		 * @param v Button object selected
		 */
		@Override
		public void onClick(View v) {
			// Cancel returns empty server data with error 0 under result -1; the error field tells
			// a cancel apart from a selection.
			final CompanionUtilServerData data = new CompanionUtilServerData("", "", "", 0); 
			data.setError(CompanionUtilResult.RESULT_CANCELED);
			data.setDetailError(0);
			CompanionUtilLogUtil.d(TAG, String.format("onButtonCancelClick: %s", data.getName()));

			final Intent intent = new Intent();
			intent.putExtra("ServerData", data);
			setResult(RESULT_OK, intent);
			
			if(mSessionServiceIf != null )
				mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY, null);
			
			finish();
		}
	}

    /** 
     * create SessionService.Stub instance 
     * and checking for network device exist 
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
        	if (CompanionUtilDiscoveryActivity.isNetworkConnected(CompanionUtilDiscoveryActivity.this))
        	{
	            CompanionUtilLogUtil.d(TAG, "onServiceConnected");
	
	            mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder)service).getService();
	
	            if (mSessionServiceIf == null) {
	                CompanionUtilLogUtil.e(TAG, "getService() is failed");
	            } else {
	                mSessionServiceIf.registerCallback(CompanionUtilDiscoveryActivity.this);
	                String[] result = mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_START_DISCOVERY, null);
	                // A result of "false" for command 21 means discovery could not start; the
	                // callback is removed before the error dialog finishes the activity.
	                if (result != null && result[0].equals("false"))
	                {
	                	/* Turn off WIFI */
	                	mSessionServiceIf.unregisterCallback(CompanionUtilDiscoveryActivity.this);
	                	showNetworkErrorDialog();
	                }
	            }
            } else{
                /* Turn off WIFI */
            	showNetworkErrorDialog();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");

            // The binding stays registered after the connection is lost; onDestroy unbinds it.
            if (mSessionServiceIf != null) {
                mSessionServiceIf.unregisterCallback(CompanionUtilDiscoveryActivity.this);
                mSessionServiceIf = null;
            }
        }

    };
}
