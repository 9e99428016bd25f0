package com.ralverio.companionutil.example;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralverio.companionutil.CompanionUtilAlertDialog;
import com.ralverio.companionutil.CompanionUtilAlertGameConfirmDialog;
import com.ralverio.companionutil.CompanionUtilDiscoveryActivity;
import com.ralverio.companionutil.CompanionUtilPassCodeActivity;
import com.ralverio.companionutil.CompanionUtilPinCodeActivity;
import com.ralverio.companionutil.CompanionUtilRemoteOskActivity;
import com.ralverio.companionutil.CompanionUtilServerData;

import java.util.function.Function;

import org.robolectric.shadows.ShadowDialog;

/**
 * The user's part, only where a screen waits for a tap: picks the console by name, types the PIN
 * the console shows and the pass code, confirms closing the other game, types the keyboard text,
 * and taps OK on a message (printing it).
 */
public final class ExampleUser implements ExampleSystem.User {

	private final ExampleHostActivity host;

	/** The console to pick in the list. */
	public String consoleName;
	/** The PIN the console shows for a console name. */
	public Function<String, String> shownPin;
	/** A PIN typed before the one shown (a wrong one, to see the answer); null: none. */
	public String firstPin;
	public String passCode;
	/** The user leaves the pass code screen with back instead. */
	public boolean cancelPassCode;
	/** Text to type on the keyboard screen; null: the user types nothing there. */
	public String keyboardText;

	/**
	 * The last screen or dialog acted on, so that each one is handled only once.
	 */
	private Object done;
	/**
	 * The keyboard screen already typed on. Seeing it again means the console asks for more text.
	 */
	private Activity typedOn;

	public ExampleUser(ExampleHostActivity host) {
		this.host = host;
	}

	@Override
	public boolean act(Activity top) throws Exception {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A showing dialog covers the screen, so it is answered first.
		if (dialog != null && dialog.isShowing() && dialog != done) {
			return answer(top, dialog);
		}
		if (top == done) {
			return false;
		}
		if (top instanceof CompanionUtilDiscoveryActivity) {
			ListView list = ((CompanionUtilDiscoveryActivity) top).getListView();
			// The adapter may be empty or null until consoles are found, so the search runs again
			// on later steps.
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				if (((CompanionUtilServerData) list.getAdapter().getItem(i)).getName().equals(consoleName)) {
					host.print("user picks " + consoleName);
					list.performItemClick(null, i, i);
					done = top;
					return true;
				}
			}
		} else if (top instanceof CompanionUtilPinCodeActivity) {
			EditText pin = find(top, "pincode_edit_text");
			String shown = shownPin.apply(consoleName);
			// Waits until the field is enabled and the console has printed a PIN.
			if (pin != null && pin.isEnabled() && shown != null) {
				String typed = firstPin != null ? firstPin : shown;
				// Used once, so that the retry types the PIN shown.
				firstPin = null;
				host.print("user types the PIN " + typed + " (the console shows " + shown + ")");
				pin.setText(typed);
				find(top, "send_button").performClick();
				done = top;
				return true;
			}
		} else if (top instanceof CompanionUtilPassCodeActivity) {
			EditText first = find(top, "passcode_edit_text1");
			// Checked before typing, so that a cancel run never types the pass code.
			if (first != null && first.isEnabled() && cancelPassCode) {
				host.print("user taps back on the pass code screen");
				top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				done = top;
				return true;
			}
			if (first != null && first.isEnabled()) {
				host.print("user types the pass code " + passCode);
				// Four fields, one character each.
				for (int i = 0; i < 4; i++) {
					((EditText) find(top, "passcode_edit_text" + (i + 1))).setText(passCode.substring(i, i + 1));
				}
				done = top;
				return true;
			}
		} else if (top instanceof CompanionUtilRemoteOskActivity) {
			EditText text = find(top, "remote_osk_edit_text");
			if (text == null || !text.isEnabled()) {
				return false;
			}
			// Types only once per keyboard screen.
			if (keyboardText != null && top != typedOn) {
				Button doneButton = find(top, "remote_osk_done_button");
				host.print("user types [" + keyboardText + "] and taps " + doneButton.getText());
				text.setText(keyboardText);
				doneButton.performClick();
				typedOn = top;
				return true;
			}
			if (top == typedOn) {
				// The console asks for more text: the user is done and leaves with back.
				host.print("user taps back");
				top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				done = top;
				return true;
			}
		}
		return false;
	}

	private boolean answer(Activity top, Dialog dialog) {
		if (dialog instanceof CompanionUtilAlertGameConfirmDialog) {
			host.print("dialog: " + text(dialog, "dialog_message") + " " + text(dialog, "dialog_game_name")
					+ " -> user taps yes");
			// The id is looked up through the activity's resources, while the view is looked up in
			// the dialog.
			dialog.findViewById(id(top, "dialog_positive_button")).performClick();
		} else if (dialog instanceof CompanionUtilAlertDialog) {
			host.print("dialog: " + text(dialog, "dialog_message") + " -> user taps OK");
			dialog.findViewById(id(top, "dialog_positive_button")).performClick();
		} else {
			return false;
		}
		done = dialog;
		return true;
	}

	private static int id(Context context, String name) {
		// Library view ids carry this prefix.
		return context.getResources().getIdentifier("com_ralverio_companionutil_id_" + name, "id", context.getPackageName());
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(Activity activity, String name) {
		return (T) activity.findViewById(id(activity, name));
	}

	private static String text(Dialog dialog, String name) {
		TextView view = dialog.findViewById(id(dialog.getContext(), name));
		// A missing view gives an empty string, and newlines are flattened so a message prints on
		// one line.
		return view != null ? String.valueOf(view.getText()).replace('\n', ' ') : "";
	}
}
