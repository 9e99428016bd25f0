/*
 * A LinearLayout that, on every measure pass, hands the size from its height measure spec to an
 * optional listener and then measures as usual.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 画面遷移時のソフトキーのイベントを検出するリニアレイアウト
 */
public class CompanionUtilSoftKeyListenerLinearLayout extends LinearLayout {

	public interface OnSoftKeyShownListener  {
		public void onSoftKeyShown(int softKeyHeight);
	}

	private OnSoftKeyShownListener listener;


	public CompanionUtilSoftKeyListenerLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The reported value is the height the parent offers this layout, not a measured keyboard
	 * height; it may be reported several times per layout.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// ソフトキーの高さを取得
		int softKeyHeight = View.MeasureSpec.getSize(heightMeasureSpec);

		// ソフトキーの高さをリスナーに通知
		if(listener!=null){
			listener.onSoftKeyShown(softKeyHeight);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setListener(OnSoftKeyShownListener l){
		listener = l;
	}
}
