package com.ralverio.companionutil;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * A message with one button. Back cancels it (the OnCancelListener runs).
 */
public class CompanionUtilAlertDialog extends CompanionUtilBaseDialog {
	private final TextView mMessageText;
	private final Button mPositiveButton;

	public CompanionUtilAlertDialog(Context context) {
		super(context);
		// The layout has to be set before the findViewById calls below, which find nothing until
		// it is.
		setContentView(R_layout("companionutil_layout_dialog_alert"));
		mMessageText = (TextView) findViewById(R_id("com_ralverio_companionutil_id_dialog_message"));
		mPositiveButton = (Button) findViewById(R_id("com_ralverio_companionutil_id_dialog_positive_button"));
	}

	public void setMessage(String message) {
		mMessageText.setText(message);
	}

	/**
	 * The button dismisses the dialog, then calls the listener.
	 */
	public void setPositiveButton(String text, final View.OnClickListener listener) {
		mPositiveButton.setText(text);
		mPositiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing first means the dialog closes even when the listener is null or
				// throws.
				dismiss();
				if (listener != null) {
					listener.onClick(v);
				}
			}
		});
	}
}
