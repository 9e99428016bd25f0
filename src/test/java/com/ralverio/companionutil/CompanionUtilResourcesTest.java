package com.ralverio.companionutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The resources the screens rest on: the error strings and the dialogs' buttons. */
@RunWith(RobolectricTestRunner.class)
public class CompanionUtilResourcesTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * A name that does not resolve gives id 0, which fails the test with its type and name.
	 */
	private int res(String type, String name) {
		final int id = CompanionUtilResource.getResourceId(activity, type, name);
		assertNotEquals(type + " " + name, 0, id);
		return id;
	}

	@Test
	public void errorStringsResolveAndFillTheirFormat() {
		// The login string for code 26 must have 16 filled into its format.
		assertTrue(CompanionUtilLogUtilErrorString.getStringForLogin(activity, 26).contains("16"));
		// Game boot code 12 maps to the could_not_start string unchanged.
		assertEquals(activity.getString(res("string", "com_ralverio_companionutil_msg_comp_error_could_not_start")),
				CompanionUtilLogUtilErrorString.getStringForGameBoot(activity, 12));
	}

	@Test
	public void alertDialogButtonDismissesThenCallsItsListenerAndBackCancels() {
		final CompanionUtilAlertDialog dialog = new CompanionUtilAlertDialog(activity);
		final List<Boolean> showingWhenCalled = new ArrayList<Boolean>();
		dialog.setMessage("message");
		dialog.setPositiveButton("OK", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showingWhenCalled.add(dialog.isShowing());
			}
		});
		dialog.show();
		final Button button = (Button) dialog.findViewById(res("id", "com_ralverio_companionutil_id_dialog_positive_button"));
		assertEquals("OK", button.getText().toString());
		button.performClick();
		// false proves the dialog is dismissed before its listener is called.
		assertEquals(Collections.singletonList(false), showingWhenCalled);

		final CompanionUtilAlertDialog back = new CompanionUtilAlertDialog(activity);
		final List<Boolean> cancelled = new ArrayList<Boolean>();
		back.setOnCancelListener(d -> cancelled.add(true));
		back.show();
		back.onBackPressed();
		// The cancel listener is posted to the main looper, so it runs only once the looper idles.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, cancelled.size());
		assertFalse(back.isShowing());
	}

	@Test
	public void gameConfirmDialogCallsYesAndNoAndLeavesDismissToTheCaller() {
		final CompanionUtilAlertGameConfirmDialog dialog = new CompanionUtilAlertGameConfirmDialog(activity);
		final List<String> calls = new ArrayList<String>();
		dialog.setMessage("close?");
		dialog.setGameName("A", "B");
		dialog.setPositiveButton(v -> calls.add("yes"));
		dialog.setNegativeButton(v -> calls.add("no"));
		dialog.show();
		dialog.findViewById(res("id", "com_ralverio_companionutil_id_dialog_positive_button")).performClick();
		dialog.findViewById(res("id", "com_ralverio_companionutil_id_dialog_negative_button")).performClick();
		assertEquals(Arrays.asList("yes", "no"), calls);
		// The dialog stays showing after both clicks; dismissing it is left to the caller.
		assertTrue(dialog.isShowing());
		// setGameName joins its two names with a newline.
		assertEquals("A\nB", ((TextView) dialog.findViewById(
				res("id", "com_ralverio_companionutil_id_dialog_game_name"))).getText().toString());
	}

	@Test
	public void sideMarginLayoutAsksForALayoutOnlyWhenItsScaledSizeChanges() {
		// The ratio must be initialised before the layout is built, since its width is scaled by
		// it.
		CompanionUtilAdjustRatio.initialize(activity);
		final CompanionUtilSideMarginLinearLayout layout = new CompanionUtilSideMarginLinearLayout(activity,
				Robolectric.buildAttributeSet().addAttribute(android.R.attr.layout_width, "100px").build());
		final FrameLayout parent = new FrameLayout(activity);
		parent.addView(layout, new FrameLayout.LayoutParams(0, 0));
		parent.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		parent.layout(0, 0, 480, 800);
		// 100px is scaled by the ratio and rounded; with a ratio of 1.5 the width becomes 150.
		assertEquals(Math.round(100 * CompanionUtilAdjustRatio.getInstance().getRatio()), layout.getLayoutParams().width);
		// Measured again, in the same orientation: its size is the same, so no new layout pass.
		layout.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY));
		assertFalse(layout.isLayoutRequested());
	}
}
