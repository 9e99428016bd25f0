/*
 * Sign-in browser screen that shows a layout with a spinning loading image, driven by a handler
 * loop. onResume posts a timer message, each message rotates the image and posts the next one, and
 * onPause removes the pending message, so the loop runs only while the activity is in the
 * foreground. Closing, by back or by the cancel button, suppresses the exit animation.
 */
package com.ralverio.companionutil;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.draratro.snei.np.android.sso.client.BrowserActivity;

import java.lang.ref.WeakReference;

/**
 * Class that is launched when sign-in processing is done
 */
public class CompanionUtilBrowserActivity extends BrowserActivity {

	private static final int MSG_PROGRESS_TIMER = 1;
	private static final int PROGRESS_ROTATE_DEGREE = 12;
	private static final int PROGRESS_TIMER = 40;

	/**
	 * Holds the activity only weakly, so a queued timer message does not keep a destroyed activity
	 * alive.
	 */
	private MyHandler mHandler = new MyHandler(this);
	
	/**
	 * Grows by 12 on every tick; at one tick per 40 ms that is 300 degrees a second, one full turn
	 * in 1.2 s.
	 */
	private float mDegree = 0;

	private int R_drawable(final String key) {
		return CompanionUtilResource.getResourceId(this, "drawable", key);
	}

	private int R_id(final String key) {
		return CompanionUtilResource.getResourceId(this, "id", key);
	}

	private int R_layout(final String key) {
		return CompanionUtilResource.getResourceId(this, "layout", key);
	}

	private void rotateProgressImage() {
		// If the layout has no such view, nothing is drawn but the next tick is still scheduled.
		ImageView imageView = (ImageView)findViewById(R_id("com_ralverio_companionutil_id_phone_loading_image_view"));
		if (imageView != null) {
			Bitmap bitmapOrg = BitmapFactory.decodeResource(getResources(),
					R_drawable("companionutil_drawable_phone_loading"));
			int width = bitmapOrg.getWidth();
			int height = bitmapOrg.getHeight();
			float viewWidth = imageView.getWidth();
			float viewHeight = imageView.getHeight();
			// Rotate around the image center, then scale to the view size
			Matrix matrix = new Matrix();
			matrix.postRotate(mDegree, width/2, height/2);
			// Post-scaling by view size over bitmap size stretches the rotated bitmap to fill the
			// view, e.g. a 100 px bitmap in a 200 px view is scaled by 2.
			matrix.postScale(viewWidth / width, viewHeight / height);

			mDegree += PROGRESS_ROTATE_DEGREE;

			imageView.setScaleType(ImageView.ScaleType.MATRIX);
			imageView.setImageMatrix(matrix);
		}

		// Removing first leaves at most one pending tick, so ticks from onResume and from here
		// never form two loops.
		mHandler.removeMessages(MSG_PROGRESS_TIMER);
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);	
	}
	
	private void updateView() {
		setContentView(R_layout("companionutil_layout_activity_signin"));
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, 0);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isCancelTaskOnSecondResume() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	/**
	 * Public with a single View parameter, the form an android:onClick layout attribute requires.
	 */
	public void onButtonCancelClick(View source) {
		finish();
	}
	
	/** {@inheritDoc} */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-inflating the sign-in layout lets orientation-specific resources apply after a
		// rotation.
		updateView();
	}

	/** {@inheritDoc} */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R_layout("companionutil_layout_activity_signin"));
	}

	/** {@inheritDoc} */
	@Override
	protected void onPause() {
		super.onPause();
		mHandler.removeMessages(MSG_PROGRESS_TIMER);
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		super.onResume();
		mHandler.removeMessages(MSG_PROGRESS_TIMER);
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);	
	}

	/**
	 * Handler to handle messages
	 */
	private static class MyHandler extends Handler {
		
		/** Reference to activity. */
		private final WeakReference<CompanionUtilBrowserActivity> mActivity;
		

		private MyHandler(CompanionUtilBrowserActivity activity) {
			mActivity = new WeakReference<CompanionUtilBrowserActivity>(activity);
		}

		/** {@inheritDoc} */
		@Override
		public void handleMessage(Message msg) {
			CompanionUtilBrowserActivity activity = mActivity.get();
			// Drops ticks that arrive after the activity is gone or finishing, which also ends the
			// loop.
			if (activity == null || activity.isFinishing()) {
				return;
			}

			switch (msg.what) {
			case MSG_PROGRESS_TIMER:
				activity.rotateProgressImage();
				break;

			default:
				break;
			}
		}
	}

}
