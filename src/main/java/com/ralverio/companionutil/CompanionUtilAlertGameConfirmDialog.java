package com.ralverio.companionutil;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * Asks whether to close the application running on the console. The caller dismisses it from its
 * Yes / No listeners; back cancels it (the OnCancelListener runs).
 */
public class CompanionUtilAlertGameConfirmDialog extends CompanionUtilBaseDialog {
	private final TextView mMessageText;
	private final TextView mGameNameText;

	public CompanionUtilAlertGameConfirmDialog(Context context) {
		super(context);
		// The layout has to be set before the lookups below, which find nothing until it is.
		setContentView(R_layout("companionutil_layout_dialog_game_confirm"));
		mMessageText = (TextView) findViewById(R_id("com_ralverio_companionutil_id_dialog_message"));
		mGameNameText = (TextView) findViewById(R_id("com_ralverio_companionutil_id_dialog_game_name"));
	}

	public void setMessage(String message) {
		mMessageText.setText(message);
	}

	/** The name may be null: nothing is shown then. */
	public void setGameName(String name) {
		mGameNameText.setText(name);
	}

	/** Two names, one a line. */
	public void setGameName(String name, String name2) {
		// String concatenation prints a null name as the text "null" here, unlike the one-name
		// form.
		mGameNameText.setText(name + "\n" + name2);
	}

	/** Yes; a null listener leaves the button doing nothing. */
	public void setPositiveButton(View.OnClickListener listener) {
		// The view is looked up again on each call; the click leaves the dialog showing until the
		// listener dismisses it.
		findViewById(R_id("com_ralverio_companionutil_id_dialog_positive_button")).setOnClickListener(listener);
	}

	/** No; a null listener leaves the button doing nothing. */
	public void setNegativeButton(View.OnClickListener listener) {
		findViewById(R_id("com_ralverio_companionutil_id_dialog_negative_button")).setOnClickListener(listener);
	}
}
