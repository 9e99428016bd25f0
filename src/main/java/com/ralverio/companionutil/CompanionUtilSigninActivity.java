/*
 * Shows the sign-in layout and animates a progress image with a repeating message timer. onResume
 * posts the first tick; each tick rotates the image and posts the next one, so the loop runs until
 * onPause or onDestroy removes the pending message. Cancel finishes with RESULT_CANCELED.
 */
package com.ralverio.companionutil;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.lang.ref.WeakReference;

public class CompanionUtilSigninActivity extends CompanionUtilSigninBaseActivity {

    private static final int MSG_PROGRESS_TIMER = 1;
    private static final String TAG = CompanionUtilSigninActivity.class
            .getSimpleName();
    private MyHandler mHandler = new MyHandler(this);

    /**
     * Holds the activity weakly so a queued tick doesn't keep it alive, and drops ticks once the
     * activity is gone or finishing.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<CompanionUtilSigninActivity> mActivity;

        private MyHandler(CompanionUtilSigninActivity activity) {
            mActivity = new WeakReference<CompanionUtilSigninActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CompanionUtilSigninActivity activity = mActivity.get();
            if (activity != null && !activity.isFinishing()) {
                switch (msg.what) {
                case MSG_PROGRESS_TIMER:
                    activity.rotateProgressImage();
                    break;
                }
            }
        }
    }

    private void updateView() {
        setContentView(R_layout("companionutil_layout_activity_signin"));
    }
    
    public void onButtonCancelClick(View v) {
        CompanionUtilLogUtil.d(TAG, "onButtonCancelClick");
        finishResult(RESULT_CANCELED, 0, 0);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        CompanionUtilLogUtil.d(TAG, "onConfigurationChanged");
        // The layout is inflated again for the new configuration, replacing the current content
        // views.
        updateView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        CompanionUtilLogUtil.v(TAG, "onCreate called");
        CompanionUtilStoreInitialInfo.getInstance().setSigninBackground(false);
        super.onCreate(savedInstanceState);
        updateView();
        
    }

    @Override
    protected void onDestroy() {
        CompanionUtilLogUtil.v(TAG, "onDestroy called");
        super.onDestroy();
        mHandler.removeMessages(MSG_PROGRESS_TIMER);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the tick loop; onResume starts it again, so only one tick is pending at a time.
        mHandler.removeMessages(MSG_PROGRESS_TIMER);
    }

    @Override
    protected void onResume() {
        CompanionUtilLogUtil.v(TAG, "onResume called");
        super.onResume();
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);
    }

    @Override
    protected void rotateProgressImage() {
        super.rotateProgressImage();
        // Posting again here is what keeps the animation running at PROGRESS_TIMER intervals.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);
    }
}
