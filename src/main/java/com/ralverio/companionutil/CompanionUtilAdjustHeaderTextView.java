package com.ralverio.companionutil;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A one-line header whose text shrinks until it fits the view's width.
 */
public class CompanionUtilAdjustHeaderTextView extends TextView {
	private static final float MIN_TEXT_SIZE = 8f;
	/** The text size the layout gives, in pixels: the largest resize uses. */
	private final float mMaxTextSize;

	public CompanionUtilAdjustHeaderTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMaxTextSize = getTextSize();
	}

	/** Fits the text set last; before the first layout the width is unknown and it runs then. */
	public void resize() {
		final float width = getWidth() - getPaddingLeft() - getPaddingRight();
		if (width <= 0) {
			return;
		}
		final String text = getText().toString();
		// Measures on a copy, so the view's own paint keeps its size until setTextSize.
		final Paint paint = new Paint(getPaint());
		float size = mMaxTextSize;
		paint.setTextSize(size);
		// Shrinks 1 px at a time from the layout size. For example, 40 px too wide tries 39, 38
		// and so on, stopping at 8 even if the text still overflows.
		while (size > MIN_TEXT_SIZE && paint.measureText(text) > width) {
			size -= 1f;
			paint.setTextSize(size);
		}
		// setTextSize requests a new layout, so it is skipped when the size is unchanged.
		if (size != getTextSize()) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resize();
	}
}
