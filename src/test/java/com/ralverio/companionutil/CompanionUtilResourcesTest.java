package com.ralverio.companionutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The resource contract the screens rest on: each layout, looked up by name as the code does,
 * inflates and holds each id the code looks up, as the type the code casts it to; the dialogs'
 * buttons; the last console remembered.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanionUtilResourcesTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private int res(String type, String name) {
		final int id = CompanionUtilResource.getResourceId(activity, type, name);
		assertNotEquals(type + " " + name, 0, id);
		return id;
	}

	/** Inflates the layout and checks each id suffix (followed by its type) in it. */
	private View check(String layout, Object... idsAndTypes) {
		final View root = LayoutInflater.from(activity)
				.inflate(res("layout", "companionutil_layout_" + layout), new LinearLayout(activity), false);
		for (int i = 0; i < idsAndTypes.length; i += 2) {
			final String name = "com_ralverio_companionutil_id_" + idsAndTypes[i];
			final View view = root.findViewById(res("id", name));
			assertNotNull(layout + ": " + name, view);
			assertTrue(layout + ": " + name, ((Class<?>) idsAndTypes[i + 1]).isInstance(view));
		}
		return root;
	}

	@Test
	public void eachLayoutHoldsTheViewsItsScreenLooksUp() {
		final View discovery = check("activity_discovery", "discovery_cancel_button", Button.class);
		assertTrue(discovery.findViewById(android.R.id.list) instanceof ListView);
		check("column", "column_name", TextView.class, "column_ip", TextView.class);
		check("activity_connecting", "connecting_cancel_button", Button.class,
				"connecting_status_text", TextView.class, "connecting_name_text", TextView.class,
				"connecting_progress_text", TextView.class, "phone_loading_image_view", ImageView.class);
		check("activity_pincode_input", "pincode_input_title_text", CompanionUtilAdjustHeaderTextView.class,
				"pincode_edit_text", EditText.class, "send_button", Button.class,
				"pincode_linear_layout", CompanionUtilSoftKeyListenerLinearLayout.class,
				"pincode_message_linear_layout", LinearLayout.class);
		check("activity_login_processing", "login_processing_title_text", TextView.class,
				"login_processing_loading_image", ImageView.class);
		for (String layout : new String[] { "activity_passcode_input", "activity_passcode_input_small" }) {
			final List<Object> ids = new ArrayList<Object>(Arrays.asList(
					"passcode_input_title_text", TextView.class,
					"passcode_linear_layout", CompanionUtilSoftKeyListenerLinearLayout.class,
					"passcode_instruction_layout", LinearLayout.class, "passcode_warning_text", TextView.class));
			for (int n = 1; n <= 4; n++) {
				ids.addAll(Arrays.asList("passcode_edit_text" + n, EditText.class,
						"passcode_asterisk" + n, ImageView.class));
			}
			check(layout, ids.toArray());
		}
		final Object[] osk = { "remote_osk_edit_text", EditText.class, "remote_osk_done_button", Button.class,
				"remote_osk_warning_text", TextView.class, "remote_osk_padding_layout", LinearLayout.class };
		check("activity_remote_osk_multi_line", osk);
		check("activity_remote_osk_multi_line", "remote_osk_edit_scroll", ScrollView.class);
		check("activity_remote_osk_single_line", osk);
		check("activity_remote_osk_single_line",
				"remote_osk_linear_layout", CompanionUtilSoftKeyListenerLinearLayout.class,
				"remote_osk_info_text", TextView.class, "remote_osk_header_padding", LinearLayout.class);
		check("activity_signin", "phone_loading_image_view", ImageView.class);
		check("activity_signin_transparent", "phone_loading_image_view", ImageView.class);
		// The spinner is decoded as a bitmap and its size read (an XML drawable decodes to null).
		assertNotNull(BitmapFactory.decodeResource(activity.getResources(),
				res("drawable", "companionutil_drawable_phone_loading")));
		res("anim", "companionutil_anim_slide_out_osk");
	}

	@Test
	public void errorStringsResolveAndFillTheirFormat() {
		assertTrue(CompanionUtilLogUtilErrorString.getStringForLogin(activity, 26).contains("16"));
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
		assertEquals(Collections.singletonList(false), showingWhenCalled);

		final CompanionUtilAlertDialog back = new CompanionUtilAlertDialog(activity);
		final List<Boolean> cancelled = new ArrayList<Boolean>();
		back.setOnCancelListener(d -> cancelled.add(true));
		back.show();
		back.onBackPressed();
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
		assertTrue(dialog.isShowing());
		assertEquals("A\nB", ((TextView) dialog.findViewById(
				res("id", "com_ralverio_companionutil_id_dialog_game_name"))).getText().toString());
	}

	@Test
	public void theLastConsoleIsRememberedForDiscovery() {
		assertEquals("", CompanionUtilConnectedDevice.get(activity));
		CompanionUtilConnectedDevice.set(activity, "host-id-1");
		assertEquals("host-id-1",
				CompanionUtilConnectedDevice.get(Robolectric.buildActivity(Activity.class).setup().get()));
		CompanionUtilConnectedDevice.clear(activity);
		assertEquals("", CompanionUtilConnectedDevice.get(activity));
	}
}
