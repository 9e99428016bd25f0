/*
 * A LinearLayout that rescales its own width, height and margins by a shared ratio and chooses
 * portrait or landscape margins. Sizes and margins are read once from the XML attributes at
 * construction. resizeMargin reapplies them with the current ratio on every measure and every
 * configuration change, taking the orientation from the measure spec or from the new
 * configuration.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CompanionUtilSideMarginLinearLayout extends LinearLayout {
    /**
     * Raw pixel values read from the attributes; the top and bottom fields are never assigned from
     * attributes, so they keep 0.
     */
    private float mHeight;
    private float mWidth;
    private float mLandLeft = 0;
    private float mLandRight = 0;
    private float mLandTop = 0;
    private float mLandBottom = 0;
    private float mPortLeft = 0;
    private float mPortRight = 0;
    private float mPortTop = 0;
    private float mPortBottom = 0;
    private CompanionUtilAdjustUtil mAdjustUtil;

    public CompanionUtilSideMarginLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAdjustUtil = new CompanionUtilAdjustUtil(this);
        initAttribute(context, attrs);
    }

    /**
     * Skipped in the layout editor and when no ratio singleton exists yet; since this runs only
     * from the constructor, all sizes and margins then stay 0 for the life of this view.
     */
    private void initAttribute(Context context, AttributeSet attrs) {
        if (isInEditMode())
            return;

        if (!isReady())
            return;
        
        mAdjustUtil.initAttribute(attrs);

        mHeight = mAdjustUtil.getAndroidAttrPx("layout_height", attrs);
        mWidth = mAdjustUtil.getAndroidAttrPx("layout_width", attrs);
        mLandLeft = mAdjustUtil.getUserAttrPx("landscape_marginLeft", attrs);
        mLandRight = mAdjustUtil.getUserAttrPx("landscape_marginRight", attrs);
        mPortLeft = mAdjustUtil.getUserAttrPx("portrait_marginLeft", attrs);
        mPortRight = mAdjustUtil.getUserAttrPx("portrait_marginRight", attrs);
    }

    private boolean isReady() {
        if (mAdjustUtil == null)
            return false;

        if (CompanionUtilAdjustRatio.getInstance() == null)
            return false;

        return true;
    }

    private void resizeMargin(boolean isPortrait) {
        if (isInEditMode())
            return;

        if (!isReady())
            return;

        float ratio = CompanionUtilAdjustRatio.getInstance().getRatio();
        // The ratio is read again on every call, so a changed ratio takes effect on the next
        // measure.
        mAdjustUtil.setRatio(ratio);
        mAdjustUtil.setPadding();

        // Requires the parent to supply margin layout params; the copy keeps the old values to
        // compare against.
        MarginLayoutParams params = (MarginLayoutParams)this.getLayoutParams();        
        MarginLayoutParams before = new MarginLayoutParams(params);
        
        // Only positive sizes are scaled; zero or negative values are copied as is, so -1 stays
        // MATCH_PARENT and -2 stays WRAP_CONTENT.
        if (mHeight > 0) {
            params.height = mAdjustUtil.applyRatio(mHeight);
        }
        else {
            params.height = (int)mHeight;
        }
        if (mWidth > 0) {
            params.width = mAdjustUtil.applyRatio(mWidth);
        }
        else {
            params.width = (int)mWidth;
        }
        if (isPortrait) {
            params.leftMargin = mAdjustUtil.applyRatio(mPortLeft);
            params.rightMargin = mAdjustUtil.applyRatio(mPortRight); 
            params.topMargin = mAdjustUtil.applyRatio(mPortTop); 
            params.bottomMargin = mAdjustUtil.applyRatio(mPortBottom); 
        }
        else {
            params.leftMargin = mAdjustUtil.applyRatio(mLandLeft);
            params.rightMargin = mAdjustUtil.applyRatio(mLandRight); 
            params.topMargin = mAdjustUtil.applyRatio(mLandTop); 
            params.bottomMargin = mAdjustUtil.applyRatio(mLandBottom); 
        }
        // Called from onMeasure too, so the params are set (and a layout requested) only when a
        // size or margin changed; the next pass then measures with them.
        if (params.width != before.width || params.height != before.height
                || params.leftMargin != before.leftMargin || params.rightMargin != before.rightMargin
                || params.topMargin != before.topMargin || params.bottomMargin != before.bottomMargin) {
            this.setLayoutParams(params);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any orientation value other than portrait falls back to the landscape margins.
        boolean isPortrait = (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
        resizeMargin(isPortrait);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // Height greater than width counts as portrait, so a 1080 by 1920 spec is portrait and a
        // square 1000 by 1000 spec is landscape.
        boolean isPortrait = (heightSize > widthSize);

        resizeMargin(isPortrait);
    }
}
