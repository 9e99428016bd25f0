package com.ralverio.companionutil;

import android.content.Context;

/**
 * The ratio from design pixels (a screen DESIGN_WIDTH pixels across its short side) to this
 * display's pixels. Null until initialize is called.
 */
public class CompanionUtilAdjustRatio {
	private static final float DESIGN_WIDTH = 720f;
	/**
	 * Replaced by each initialize; earlier getInstance results keep the old ratio.
	 */
	private static CompanionUtilAdjustRatio sInstance = null;
	private final float mRatio;

	private CompanionUtilAdjustRatio(float ratio) {
		mRatio = ratio;
	}

	/** Works the ratio out again on each call, from the display as it is now. */
	public static void initialize(Context context) {
		final int shortSide = Math.min(CompanionUtilAdjustUtil.getDisplayWidth(context),
				CompanionUtilAdjustUtil.getDisplayHeight(context));
		// A short side of 1080 gives 1080 / 720 = 1.5, and 1440 gives 2.0.
		sInstance = new CompanionUtilAdjustRatio(shortSide / DESIGN_WIDTH);
	}

	public static CompanionUtilAdjustRatio getInstance() {
		return sInstance;
	}

	public float getRatio() {
		return mRatio;
	}
}
