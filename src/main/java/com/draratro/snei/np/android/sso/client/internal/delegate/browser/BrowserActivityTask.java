package com.draratro.snei.np.android.sso.client.internal.delegate.browser;

import android.accounts.AccountManagerCallback;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.draratro.snei.np.android.sso.client.internal.delegate.client.ClientDelegate;
import com.draratro.snei.np.android.sso.client.internal.global.PendingResponse;
import com.draratro.snei.np.android.sso.client.internal.request.CallbackRequest;
import com.draratro.snei.np.android.sso.client.internal.util.ActivityResponseReceiver;
import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;
import com.draratro.snei.np.android.sso.share.oauth.exception.NpamException;
import com.draratro.snei.np.android.sso.share.oauth.exception.NpamReasonCodeException;
import com.draratro.snei.np.android.sso.share.util.FindBugsUtils;
import com.draratro.snei.np.android.sso.share.util.NpLog;

/**
 * <p>
 * The task to launch the browser activity.
 * 
 */
public abstract class BrowserActivityTask<V> extends CallbackRequest<V> {
    
    // Main handler
    private final Handler mainHandler;
    
    // Lock
    private final Object lock = new Object();

    /**
     * <p>
     * Constructor.
     * 
     * @param context the context
     * @param accountManagerCallback callback at the completion of the request
     * @param handler handler for the callback.
     */
	public BrowserActivityTask(Context context,
			AccountManagerCallback<V> accountManagerCallback, Handler handler) {

		super(accountManagerCallback, handler);

		// Store the main handler.
		this.mainHandler = new Handler(context.getMainLooper());
	}
    
    /**
     * Launch the Browser activity and wait the response.
     *
     * @param activity activity of current context
     * @param activityClass the activity class to launch
     * @param uri the input URI
     * @return a bundle containing result.
     * @throws OperationCanceledException if the user cancels, the function throws the operation canceled exception.
     * @throws NpamReasonCodeException if an error occurs, the function throws the NPAM reason code exception.
     */
    public Bundle launchBrowserAndWait(Activity activity, Class<? extends Activity> activityClass, Uri uri) 
            throws OperationCanceledException, NpamReasonCodeException {

        // Prepare for waiting
        ActivityResponseReceiver response = new ActivityResponseReceiver(mainHandler, lock);
        PendingResponse pendingResponse = PendingResponse.getInstance();
        
        // Send intent
        try {
            
            // The lock is held from registration through the wait, so the response cannot signal
            // before this thread is waiting on it.
            synchronized (lock) {

                // Add some information to the intent
                Intent intent = new Intent(activity, activityClass);
                // These extras are what the browser activity reads to learn it was started by this
                // task and which URI to load.
                intent.putExtra("EGH", true);
                intent.putExtra("GnH", uri.toString());

                try {

                    // Register to the pending response
                    pendingResponse.register(response);

                    // Start activity
                    activity.startActivity(intent);

                } catch (RuntimeException e) {

                    // Throw the operation canceled exception
                    NpLog.trace(BrowserActivityTask.class.getSimpleName(), "Caught the exception. %s: %s", 
                        e.getClass().getSimpleName(), e.getMessage());
                    // A failure to start the activity, such as no matching activity, is reported
                    // as a cancel.
                    throw new OperationCanceledException(e);
                }

                // Wait
                FindBugsUtils.waitObject(lock);
            }
        } catch (InterruptedException e) {

            // Throw the operation canceled exception
            throw new OperationCanceledException();

        } finally {
                	
            // Unregister from the pending response
            pendingResponse.unregister();
        }
        
        // Check the result
        if (response.getResultCode() == 0) {
            
            // Check the result bundle
            if (!response.getResultBundle().containsKey("pD3")) {
                // Result code 0 with no reason code is taken as the user leaving the activity, so
                // it is treated as a cancel.
                throw new OperationCanceledException();
            }
            
            // Get the reason code
            int reasonCode = response.getResultBundle().getInt("pD3");
            // Only user-cancel codes become a cancel; every other code is raised as a reason-code
            // error.
            if (CommonReasonCode.isUserCancel(reasonCode)) {                
                throw new OperationCanceledException();
            } else {                
                throw new NpamReasonCodeException(reasonCode);
            }
        } else {
            
            // Any non-zero result code counts as success, and the bundle is returned as is for the
            // caller to parse.
            return response.getResultBundle();
        }
    }
    
    @Override
    protected abstract V performRequest(ClientDelegate delegate) throws OperationCanceledException, NpamException ;
}
