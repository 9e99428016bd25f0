/*
 * ImageView that swaps its android:src image for a screen-sized copy from the shared manager when
 * attached and on configuration changes, and drops the image when detached. On devices at or below
 * API 18 whose heap is 64 MB or less, each swap or drop is followed by a garbage-collection
 * request; that check runs once per process.
 */
package com.ralverio.companionutil;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Custom class of ImageView.
 */
public class CompanionUtilCustomImageView extends ImageView {
	private static final String TAG = CompanionUtilCustomImageView.class.getSimpleName();
	/**
	 * Null means not yet checked; the first constructed view sets it, and it stays false if the
	 * package lookup fails or the API level is above 18.
	 */
	private static Boolean mEnableGarbageCollection = null;
	/**
	 * Resource id of android:src from the layout; 0 when absent, which keeps the view from ever
	 * asking the manager.
	 */
	private int mResId = 0;
	
	/** Class Constructor */
	public CompanionUtilCustomImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.mResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
		initialize(context);
	}

	/**
	 * Call gc on devices up to API 18 with a heap of 64MB or less.
	 */
	private void garbageCollection() {
		if (mEnableGarbageCollection) {
			System.gc();
		}
	}

	/** Initialize with retrieving device informations. */
	private void initialize(final Context context) {
		if (mEnableGarbageCollection == null) {
			mEnableGarbageCollection = false;
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				try {
					final PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
					// Uses the large memory class only when the manifest requests a large heap,
					// else the normal one; e.g. a 48 MB class enables gc, 128 MB does not.
					final ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
					// Enable gc when the available heap is 64MB or less
					mEnableGarbageCollection = ((pi.applicationInfo
							.flags & ApplicationInfo.FLAG_LARGE_HEAP) == 0 ? am.getMemoryClass()
							: am.getLargeMemoryClass()) <= 64;
				} catch (PackageManager.NameNotFoundException e) {
					CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
				}
			}
		}
	}

	/**
	 * Check if the instance of CompanionUtilCustomImageView is ready to get resource.
	 * */
	private boolean isReady() {
		// The manager needs its context, given through initialize as
		// CompanionUtilBaseListActivity.onCreate does, before it can build images.
		return this.mResId != 0 && CompanionUtilCustomImageViewManager.INSTANCE.isReady();
	}

	/** @see ImageView#onAttachedToWindow() */
	@Override
	protected void onAttachedToWindow() {
		CompanionUtilLogUtil.d(TAG, "### onAttachedToWindow ###");
		super.onAttachedToWindow();
		// Skipped in the layout editor; if the manager returns null the view keeps the image
		// inflated from android:src.
		if (isInEditMode() || !isReady()) {
			return;
		}
		final Drawable dwb = CompanionUtilCustomImageViewManager.INSTANCE.getDrawable(mResId);
		if (dwb != null) {
			setImageDrawable(dwb);
			garbageCollection();
		}
	}

	/** @see ImageView#onConfigurationChanged(Configuration) */
	@Override
	protected void onConfigurationChanged(final Configuration newConfig) {
		if (isInEditMode() || !isReady()) {
			super.onConfigurationChanged(newConfig);
			return;
		}
		final Drawable dwb = CompanionUtilCustomImageViewManager.INSTANCE.getDrawable(mResId);
		if (dwb != null) {
			setImageDrawable(dwb);
			garbageCollection();
		}
		super.onConfigurationChanged(newConfig);
	}

	/** @see android.widget.ImageView#onDetachedFromWindow() */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Clearing the drawable lets the large screen-sized bitmap be collected while the view is
		// off screen.
		setImageDrawable(null);
		garbageCollection();
	}
}
