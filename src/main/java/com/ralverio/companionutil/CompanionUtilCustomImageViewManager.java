/*
 * Enum singleton that turns an image resource into a copy cropped and scaled to the display size
 * minus the status bar, cached in app-private files. getDrawable reads the cache first; on a miss
 * or stale version it builds the image, writes a PNG plus a .ver file holding VERSION, and reads
 * again. initialize must supply the context before other calls.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Display;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public enum CompanionUtilCustomImageViewManager {
	INSTANCE;

	private static final String TAG = CompanionUtilCustomImageViewManager.class.getSimpleName();
	/**
	 * Raising this makes every cached image whose .ver holds a lower value count as stale and be
	 * rebuilt.
	 */
	private static final float VERSION = 0.35f;
	/** Height of status bar in DPI. */
	private static final int STATUS_BAR_DPI = 25;

	private Context mContext;

	/**
	 * Call once to generate an image which shape fits in the screen.
	 * @param rid : Resource Id
	 * @param ver : Version number
	 */
	private void getCreateImage(final int rid, final float ver) {
		try {
			final String filename = resourceFileName(rid, ver);

			int statusBarHeight = (int)(STATUS_BAR_DPI * mContext.getResources().getDisplayMetrics().density);
			final float dispWidth = CompanionUtilAdjustUtil.getDisplayWidth(mContext);
			final float dispHeight = CompanionUtilAdjustUtil.getDisplayHeight(mContext) - statusBarHeight;
			final BitmapFactory.Options optLoadHW = new BitmapFactory.Options();
			optLoadHW.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(mContext.getResources(), rid, optLoadHW);
			CompanionUtilLogUtil.i(TAG,
					"Hard w:" + dispWidth + " h:" + dispHeight + " BG w:" + optLoadHW.outWidth + " h:" + optLoadHW.outHeight);
			// Ratios of image size to target size; e.g. a 2000×3000 image for a 1080×1845 target
			// gives about 1.85 and 1.63.
			final float sw = optLoadHW.outWidth / dispWidth;
			final float sh = optLoadHW.outHeight / dispHeight;

			// Decode resource at sampling rate
			final BitmapFactory.Options optBitmap = new BitmapFactory.Options();
			// The sample size stays below the smaller ratio, so the sampled bitmap is larger than
			// the target on both sides; 1.63 gives 1, a ratio of 5 gives 4.
			optBitmap.inSampleSize = getRoundDownPower2(Math.min(sw, sh));
			optBitmap.inJustDecodeBounds = false;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				optBitmap.inPurgeable = true;
			}
			Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), rid, optBitmap);
			float bw = bitmap.getWidth();
			float bh = bitmap.getHeight();
			CompanionUtilLogUtil.i(TAG,
					"scale w:" + sw + " h:" + sh + " scale:" + Math.min(sw, sh)
					+ " Sample:" + optBitmap.inSampleSize + " Bmp w:" + bw + " h:" + bh);

			float ssw = dispWidth / bw;
			float ssh = dispHeight / bh;
			// The larger scale makes the image cover the whole target and the overflow is cut
			// away; in the example 1080/2000 = 0.54 and 1845/3000 = 0.615, so 0.615 is used.
			float nsw = Math.max(ssw, ssh);

			Matrix matrix = new Matrix();
			matrix.postScale(nsw, nsw);

			CompanionUtilLogUtil.i(TAG,
					"Matrix scale w:" + ssw + " h:" + ssh + " scale:" + Math.max(ssw, ssh));
			int cutWidth = 0;
			int cutHeight = 0;
			// The side that fits after scaling is kept whole and the other is cut to target size
			// over the scale: here width 1080/0.615 ≈ 1756 of 2000, height all 3000.
			if (ssw > ssh) {
				cutWidth = bitmap.getWidth();
				cutHeight = (int)(dispHeight / nsw);
			} else {
				cutWidth = (int)(dispWidth / nsw);
				cutHeight = bitmap.getHeight();
			}
			// Offsets centre the crop, e.g. (2000 - 1756) / 2 = 122 px from the left.
			Bitmap cropbmp = Bitmap.createBitmap(bitmap, ((int)bw - cutWidth) / 2, ((int)bh - cutHeight) / 2, cutWidth,
					cutHeight, null, false);
			CompanionUtilLogUtil.i(TAG,
					"Cut w:" + cutWidth + " h:" + cutHeight + " scale:" + nsw + " Bmp w:" + cropbmp.getWidth() +
					" h:" + cropbmp.getHeight());

			Bitmap scalebmp = Bitmap.createScaledBitmap(cropbmp, (int)dispWidth, (int)dispHeight, true);
			CompanionUtilLogUtil.i(TAG, "Bmp(scaled) w:" + scalebmp.getWidth() + " h:" + scalebmp.getHeight());
			FileOutputStream fos = mContext.openFileOutput(filename + ".png", Context.MODE_PRIVATE);
			scalebmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();

			if (!scalebmp.isRecycled()) {
				scalebmp.recycle();
			}

			// Written after the PNG; a PNG without its .ver file is read as a miss and rebuilt.
			FileOutputStream verfos = mContext.openFileOutput(filename + ".ver", Context.MODE_PRIVATE);
			try {
				verfos.write((ver + "").getBytes("UTF-8"));
			} finally {
				verfos.close();
			}

			CompanionUtilLogUtil.i(TAG, "getCreateImage():Create New StoreImage " + filename);
		} catch (IOException e) {
			CompanionUtilLogUtil.e(TAG, "getCreateImage():IOException" + e.getMessage());
		} catch (Exception e) {
			// Failures are only logged, leaving getDrawable to return null when its reread finds
			// nothing usable.
			CompanionUtilLogUtil.e(TAG, "getCreateImage():" + e.getClass().getSimpleName() + " " + e.getMessage());
		}
	}

	/**
	 * Get suitable round down power 2.
	 * @param n : scale ratio
	 * @return sample size, at least 1
	 */
	public static int getRoundDownPower2(final float n) {
		// Returns half the smallest power of two not below n, at least 1: n = 3.2 gives 4/2 = 2, n
		// = 4 gives 2, n ≤ 1 gives 1.
		int pow2 = 1;
		while (pow2 < n) {
			pow2 *= 2;
		}
		return Math.max(1, pow2 / 2);
	}

	/**
	 * Get retrieved Drawable of the shape fitted for the screen.
	 * @param rid
	 * @param ver
	 * @return drawable
	 */
	private Drawable getStoredImage(final int rid, final float ver) {
		Drawable drawable = null;
		String filename = resourceFileName(rid, ver);
		try {
			InputStream fis = mContext.openFileInput(filename + ".png");
			drawable = Drawable.createFromStream(fis, "");
			fis.close();
			FileInputStream verfis = mContext.openFileInput(filename + ".ver");
			BufferedReader br = new BufferedReader(new InputStreamReader(verfis, "UTF-8"));
			String strVer = br.readLine();
			br.close();
			// A stored version below the current one discards the loaded image; an empty .ver file
			// makes parseFloat fail, also giving null.
			if (Float.parseFloat(strVer) < ver) {
				drawable = null;
			} else {
				CompanionUtilLogUtil.i(TAG, "getStoredImage(): " + filename);
			}
		} catch (FileNotFoundException e) {
			CompanionUtilLogUtil.i(TAG, "getStoredImage():FileNotFound ");
			drawable = null;
		} catch (IOException e) {
			CompanionUtilLogUtil.e(TAG, "getStoredImage():IOException " + e.getMessage());
			drawable = null;
		} catch (Exception e) {
			CompanionUtilLogUtil.e(TAG, "getStoredImage():" + e.getClass().getSimpleName() + " " + e.getMessage());
			drawable = null;
		}
		return drawable;
	}

	private String resourceFileName(final int rid, final float ver) {
		final Display display = CompanionUtilAdjustUtil.getDisplay(mContext);
		final String device = CompanionUtilAdjustUtil.isLandscape(display) ? "Land" : "Port";
		// The version is not part of the name; e.g. resource id 42 in portrait gives Port42.png
		// and Port42.ver.
		return device + rid;
	}

	public Drawable getDrawable(final int rid) {
		Drawable drawable = getStoredImage(rid, VERSION);

		if (drawable == null) {
			getCreateImage(rid, VERSION);
			drawable = getStoredImage(rid, VERSION);
		}

		return drawable;
	}

	public void initialize(final Context context) {
		CompanionUtilLogUtil.i(TAG, "initialize");
		this.mContext = context;
	}

	public boolean isReady() {
		return mContext != null;
	}
}
