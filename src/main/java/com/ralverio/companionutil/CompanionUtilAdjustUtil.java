package com.ralverio.companionutil;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

/**
 * Scales a view's sizes, padding and margins from design pixels by a ratio.
 */
public class CompanionUtilAdjustUtil {
	private final View mView;
	private float mRatio = 1f;
	private int mPaddingLeft;
	private int mPaddingTop;
	private int mPaddingRight;
	private int mPaddingBottom;

	public CompanionUtilAdjustUtil(View view) {
		mView = view;
	}

	/** Keeps the padding the layout gave, in design pixels, for setPadding. */
	public void initAttribute(AttributeSet attrs) {
		// Must run before setRatio is applied through setPadding, because it stores the unscaled
		// values.
		mPaddingLeft = mView.getPaddingLeft();
		mPaddingTop = mView.getPaddingTop();
		mPaddingRight = mView.getPaddingRight();
		mPaddingBottom = mView.getPaddingBottom();
	}

	/**
	 * A layout size of the android namespace ("layout_width", "layout_height") in pixels;
	 * match_parent and wrap_content give -1 and -2, a missing attribute 0.
	 */
	public float getAndroidAttrPx(String name, AttributeSet attrs) {
		final TypedArray a = obtain("android", name, attrs);
		try {
			// Index 0 is the one attribute asked for in obtain.
			return a.getLayoutDimension(0, 0);
		} finally {
			// A TypedArray must be recycled after use, even when reading throws.
			a.recycle();
		}
	}

	/** A dimension attribute of this package's (attrs.xml) in pixels; 0 when not set. */
	public float getUserAttrPx(String name, AttributeSet attrs) {
		final TypedArray a = obtain(mView.getContext().getPackageName(), name, attrs);
		try {
			return a.getDimension(0, 0);
		} finally {
			a.recycle();
		}
	}

	private TypedArray obtain(String pkg, String name, AttributeSet attrs) {
		final Context context = mView.getContext();
		final int attrId = context.getResources().getIdentifier(name, "attr", pkg);
		return context.obtainStyledAttributes(attrs, new int[] { attrId });
	}

	public void setRatio(float ratio) {
		mRatio = ratio;
	}

	/** Sets the padding kept by initAttribute, scaled by the ratio. */
	public void setPadding() {
		mView.setPadding(applyRatio(mPaddingLeft), applyRatio(mPaddingTop),
				applyRatio(mPaddingRight), applyRatio(mPaddingBottom));
	}

	public int applyRatio(float px) {
		// Rounds to the nearest pixel: 10 at ratio 1.5 gives 15, and 7 gives 11.
		return Math.round(px * mRatio);
	}

	public static Display getDisplay(Context context) {
		return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}

	public static int getDisplayWidth(Context context) {
		return getDisplaySize(context).x;
	}

	public static int getDisplayHeight(Context context) {
		return getDisplaySize(context).y;
	}

	private static Point getDisplaySize(Context context) {
		final Point size = new Point();
		getDisplay(context).getSize(size);
		return size;
	}

	public static boolean isLandscape(Display display) {
		final Point size = new Point();
		display.getSize(size);
		// A square display counts as portrait.
		return size.x > size.y;
	}
}
