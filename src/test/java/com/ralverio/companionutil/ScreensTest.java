package com.ralverio.companionutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralverio.companionutil.web.CompanionUtilAccount;
import com.ralverio.companionutil.web.CompanionUtilOAuthToken;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each screen opened from the intent the manager or the screen before it builds, with the views it
 * finds. The console's answers reach the service through the callbacks the session and discovery
 * call; its TCP port takes the session's connection and says nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Intent bind = new Intent(app, CompanionUtilSessionService.class);
	private CompanionUtilSessionService service;
	private ServerSocket console;
	private CompanionUtilServerData den;
	private final CompanionUtilManager manager = new CompanionUtilManager(0);
	private Activity host;

	@Before
	public void setUp() throws Exception {
		// Set before the service and the screens are created, so all of them read the same
		// product.
		ReflectionHelpers.setStaticField(Build.class, "PRODUCT", "sdk_phone");
		// Static, so it stays set for later tests unless changed again.
		CompanionUtilManager.mBroadCastAddress = "127.0.0.1";
		service = Robolectric.buildService(CompanionUtilSessionService.class).create().get();
		// The host's bindService is answered with this service's binder directly.
		shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), service.onBind(bind));
		// Port 0 takes any free port, and a backlog of 1 is enough for the single session
		// connection, which gets no answer.
		console = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		den = new CompanionUtilServerData("host-1", "Den", "127.0.0.1", console.getLocalPort(), 1);
		// The game app: binds through the manager and gives its sign-in details.
		host = Robolectric.buildActivity(Activity.class).setup().get();
		// The bind result is checked inside the callback, so a failed bind fails when idle() runs
		// it.
		manager.bindService(host, new Handler(Looper.getMainLooper()), result -> assertEquals(-1, result));
		idle();
		CompanionUtilInitialInfo info = new CompanionUtilInitialInfo();
		info.setClientId("client");
		info.setClientSecret("secret");
		manager.setInitialInfo(info);
	}

	@After
	public void tearDown() throws Exception {
		service.onUnbind(bind);
		console.close();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// The loop runs on the wall clock for up to 20000 ms, because work off the main thread is
		// not advanced by idle().
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(10)) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			idle();
		}
	}

	/** The screen the intent names, brought up as the system does, its posted work run. */
	private static Activity open(Intent intent) throws Exception {
		Activity activity = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		idle();
		return activity;
	}

	/** The intent of the next screen the activity started, once it has. */
	private static Intent started(Activity from, Class<?> screen) throws Exception {
		Intent[] next = new Intent[1];
		// Assigning inside the condition keeps the intent that ended the wait.
		idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(screen.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	private static int res(View in, String type, String name) {
		// Names take the library prefix. For example, id "send_button" is looked up as
		// com_ralverio_companionutil_id_send_button of type "id".
		return in.getResources().getIdentifier("com_ralverio_companionutil_" + name, type, in.getContext().getPackageName());
	}

	/** The view of the id suffix, present and of the type. */
	private static <V extends View> V view(View in, String id, Class<V> type) {
		View view = in.findViewById(res(in, "id", "id_" + id));
		assertTrue(id + ": " + view, type.isInstance(view));
		return type.cast(view);
	}

	private static <V extends View> V view(Activity in, String id, Class<V> type) {
		return view(in.getWindow().getDecorView(), id, type);
	}

	private static String text(View in, String id) {
		return view(in, id, TextView.class).getText().toString();
	}

	private static String text(Activity in, String id) {
		return text(in.getWindow().getDecorView(), id);
	}

	private static void assertShows(Activity in, String message, String id) {
		assertEquals(in.getString(res(in.getWindow().getDecorView(), "string", "msg_" + message)), text(in, id));
	}

	@Test
	public void connectOpensDiscoveryConnectingPinAndPassCode() throws Exception {
		CompanionUtilOAuthToken token = new CompanionUtilOAuthToken();
		token.accessToken = "signed-in";
		CompanionUtilStoreToken.getInstance().setToken(token);
		manager.connectAndStartGame(new ArrayList<>(Arrays.asList("TEST00001_00")));
		// The manager first starts a relay screen, and the relay starts discovery.
		Activity relay = open(started(host, CompanionUtilDummyActivity.class));
		Intent toDiscovery = started(relay, CompanionUtilDiscoveryActivity.class);
		ListActivity discovery = (ListActivity) open(toDiscovery);
		view(discovery, "discovery_cancel_button", Button.class);
		ListView list = discovery.getListView();
		service.addServer(den);
		idle();
		// The rows exist only once populated; before this, getChildAt has nothing to return.
		shadowOf(list).populateItems();
		// Consoles on this machine may answer the discovery too: pick this one.
		int at = ((CompanionUtilServerListAdapter) discovery.getListAdapter()).getPosition(den);
		View row = list.getChildAt(at);
		assertEquals("Den", text(row, "column_name"));
		assertEquals(discovery.getString(res(row, "string", "msg_comp_running")), text(row, "column_ip"));
		list.performItemClick(row, at, at);
		assertTrue(discovery.isFinishing());
		// The discovery screen's result is handed to the relay by hand with its result code and
		// intent.
		shadowOf(relay).receiveResult(toDiscovery, shadowOf(discovery).getResultCode(), shadowOf(discovery).getResultIntent());

		Intent toConnecting = started(relay, CompanionUtilConnectingActivity.class);
		assertEquals(0, toConnecting.getIntExtra("start_mode", -1));
		Activity connecting = open(toConnecting);
		assertEquals("Den", text(connecting, "connecting_name_text"));
		assertShows(connecting, "comp_running", "connecting_status_text");
		assertShows(connecting, "comp_connecting", "connecting_progress_text");
		view(connecting, "connecting_cancel_button", Button.class);
		view(connecting, "phone_loading_image_view", ImageView.class);

		// Login result 20 leads to the PIN screen.
		service.loginResultCallback(new CompanionUtilPacketLoginResult(20, 0));
		Activity pin = open(started(connecting, CompanionUtilPinCodeActivity.class));
		assertEquals("Den", view(pin, "pincode_input_title_text", CompanionUtilAdjustHeaderTextView.class).getText().toString());
		view(pin, "pincode_linear_layout", CompanionUtilSoftKeyListenerLinearLayout.class);
		view(pin, "pincode_message_linear_layout", LinearLayout.class);
		Button send = view(pin, "send_button", Button.class);
		// Send is disabled while the PIN field is empty.
		assertFalse(send.isEnabled());
		view(pin, "pincode_edit_text", EditText.class).setText("12345678");
		assertTrue(send.isEnabled());
		send.performClick();
		assertEquals("Den", text(pin, "login_processing_title_text"));
		view(pin, "login_processing_loading_image", ImageView.class);

		// 22 after the PIN leads on to the pass code.
		service.loginResultCallback(new CompanionUtilPacketLoginResult(22, 0));
		Intent toPassCode = started(pin, CompanionUtilPassCodeActivity.class);
		// With FORWARD_RESULT, the pass code screen's result goes to the relay past the PIN
		// screen.
		assertTrue((toPassCode.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		Activity passCode = open(toPassCode);
		TextView title = view(passCode, "passcode_input_title_text", TextView.class);
		assertEquals("Den", title.getText().toString());
		view(passCode, "passcode_instruction_layout", LinearLayout.class);
		view(passCode, "passcode_warning_text", TextView.class);
		for (int n = 1; n <= 4; n++) {
			view(passCode, "passcode_edit_text" + n, EditText.class);
			assertEquals(View.INVISIBLE, view(passCode, "passcode_asterisk" + n, ImageView.class).getVisibility());
		}
		view(passCode, "passcode_edit_text1", EditText.class).setText("7");
		assertEquals(View.VISIBLE, view(passCode, "passcode_asterisk1", ImageView.class).getVisibility());
		// A soft keyboard that leaves the input area short: the screen rebuilds in its small layout.
		float size = title.getTextSize();
		view(passCode, "passcode_linear_layout", CompanionUtilSoftKeyListenerLinearLayout.class).measure(
				MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
		title = view(passCode, "passcode_input_title_text", TextView.class);
		assertTrue(title.getTextSize() < size);
		assertEquals("Den", title.getText().toString());
		// The digit typed before the swap is kept: its asterisk is still shown.
		assertEquals(View.VISIBLE, view(passCode, "passcode_asterisk1", ImageView.class).getVisibility());
	}

	/** The console's keyboard-start answer: result 0, its type bits, 16 characters at most, the text. */
	private static CompanionUtilPacketOSKStartResult startResult(int type, String text) throws Exception {
		// The layout, little-endian: total length, 13, result 0, type, maximum 16, then the
		// UTF-16LE text. For "abc" that is 20 + 6 = 26 bytes.
		byte[] initial = text.getBytes(StandardCharsets.UTF_16LE);
		return new CompanionUtilPacketOSKStartResult(ByteBuffer.allocate(20 + initial.length).order(ByteOrder.LITTLE_ENDIAN)
				.putInt(20 + initial.length).putInt(13).putInt(0).putInt(type).putInt(16).put(initial));
	}

	@Test
	public void keyboardTakesTheSingleOrMultiLineLayoutTheConsoleAsksFor() throws Exception {
		// A session to the console, as the connecting screen opens it.
		service.serviceCommand(1, new ConcurrentHashMap<>(Collections.singletonMap("ServerData", den)));
		service.serviceCommand(3, null);
		// Waits for command 0 to give a non-empty array before the keyboard is asked for.
		idleUntil(() -> !new CompanionUtilStringArray(service.serviceCommand(0, null)).isEmpty());

		manager.openRemoteOsk(0);
		Activity keyboard = open(started(host, CompanionUtilRemoteOskActivity.class));
		// The field stays disabled until the console's start answer arrives.
		assertFalse(view(keyboard, "remote_osk_edit_text", EditText.class).isEnabled());
		assertShows(keyboard, "osk_enter", "remote_osk_done_button");

		// Type 0x10 gives the single-line layout with the send button.
		service.oskStartResultCallback(startResult(0x10, "abc"));
		idle();
		view(keyboard, "remote_osk_linear_layout", CompanionUtilSoftKeyListenerLinearLayout.class);
		view(keyboard, "remote_osk_info_text", TextView.class);
		view(keyboard, "remote_osk_header_padding", LinearLayout.class);
		view(keyboard, "remote_osk_warning_text", TextView.class);
		view(keyboard, "remote_osk_padding_layout", LinearLayout.class);
		EditText edit = view(keyboard, "remote_osk_edit_text", EditText.class);
		assertTrue(edit.isEnabled());
		assertEquals("abc", edit.getText().toString());
		assertTrue(view(keyboard, "remote_osk_done_button", Button.class).isEnabled());
		assertShows(keyboard, "send_vb", "remote_osk_done_button");

		// Type 0x24 rebuilds the screen as the scrolling multi-line layout, keeps the text and
		// shows the search button.
		service.oskStartResultCallback(startResult(0x24, "line"));
		idle();
		View root = keyboard.getWindow().getDecorView();
		assertNull(root.findViewById(res(root, "id", "id_remote_osk_linear_layout")));
		view(keyboard, "remote_osk_edit_scroll", ScrollView.class);
		assertEquals("line", text(keyboard, "remote_osk_edit_text"));
		assertShows(keyboard, "search", "remote_osk_done_button");
	}

	@Test
	public void signInOpensTheBrowserLegAndSilentSignInItsIndicator() throws Exception {
		manager.signin();
		Activity relay = open(started(host, CompanionUtilDummyActivity.class));
		Intent toSignin = started(relay, CompanionUtilSigninActivity.class);
		assertTrue(relay.isFinishing());
		Activity signin = open(toSignin);
		view(signin, "phone_loading_image_view", ImageView.class);
		Activity browser = open(started(signin, CompanionUtilBrowserActivity.class));
		view(browser, "phone_loading_image_view", ImageView.class);
		// The browser screen opens the sign-in page as an ACTION_VIEW intent with client_id in its
		// query.
		Intent page = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("client", page.getData().getQueryParameter("client_id"));
		// Finishing the browser without a result finishes the sign-in screen too.
		browser.finish();
		idleUntil(signin::isFinishing);

		manager.signinTransparent(CompanionUtilManager.TYPE_SIGNIN_TRANSPARENT_INDICATOR);
		relay = open(started(host, CompanionUtilDummyActivity.class));
		Activity transparent = open(started(relay, CompanionUtilSigninTransparentActivity.class));
		view(transparent, "phone_loading_image_view", ImageView.class);
		// No cached token: it hands over to the sign-in screen.
		assertEquals(261, started(transparent, CompanionUtilSigninActivity.class).getIntExtra("request_code", 0));
	}

	@Test
	public void aConsoleGoingToRestWhileLoggingInGetsTheThreeMinuteWakeupTimeout() throws Exception {
		service.serviceCommand(15, new ArrayList<>(Arrays.asList("TEST00001_00")));
		service.serviceCommand(1, new ConcurrentHashMap<>(Collections.singletonMap("ServerData", den)));
		open(new Intent(app, CompanionUtilConnectingActivity.class).putExtra("start_mode", 0));
		// Status 2 puts the console at rest in the middle of logging in, which starts the wake-up
		// timeout.
		service.changeServer(new CompanionUtilServerData("host-1", "Den", "127.0.0.1", console.getLocalPort(), 2));
		// The timeout runs on the main looper's clock: there is no dialog at two minutes and there
		// is one at three.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertNull(ShadowDialog.getLatestDialog());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/** The next wake-up request the console gets. */
	private static String wakeup(DatagramSocket udp) throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
		udp.receive(packet);
		String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
		assertTrue(request, request.startsWith("WAKEUP * HTTP/1.1\n"));
		return request;
	}

	@Test
	public void aConsoleAtRestIsWokenForTheCurrentAccountAlsoWhenDiscoveryCouldNotStart() throws Exception {
		try (DatagramSocket udp = new DatagramSocket(987, InetAddress.getByName("127.0.0.1"))) {
			// The 10000 ms limit makes a missing wake-up fail the test instead of blocking it.
			udp.setSoTimeout(10000);
			// A Wi-Fi address no interface has, and no address set: discovery finds nothing to search.
			shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_WIFI_STATE);
			CompanionUtilManager.mBroadCastAddress = "";
			// Command 21 gives "false" here: discovery did not start.
			assertEquals("false", service.serviceCommand(21, null)[0]);
			CompanionUtilServerData attic = new CompanionUtilServerData("host-2", "Attic", "127.0.0.1", console.getLocalPort(), 2);
			service.serviceCommand(1, new ConcurrentHashMap<>(Collections.singletonMap("ServerData", attic)));
			// Two accounts in turn. Each wake-up must carry the account current when command 3
			// runs, not one kept from an earlier round.
			for (String user : new String[] { "first-user", "second-user" }) {
				CompanionUtilAccount account = new CompanionUtilAccount();
				account.mAccountId = user;
				CompanionUtilStoreAccount.getInstance().setAccount(account);
				service.serviceCommand(3, null);
				assertTrue(wakeup(udp).contains("\nuser-credential:" + user + "\n"));
				// Command 22 runs before the next account is set, so each round starts again.
				service.serviceCommand(22, null);
			}
		}
	}
}
