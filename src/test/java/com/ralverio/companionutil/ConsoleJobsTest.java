package com.ralverio.companionutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralverio.companionutil.example.ExampleHostActivity;
import com.ralverio.companionutil.example.ExampleStage;
import com.ralverio.companionutil.example.ExampleSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The console jobs (discovery, connect and start a game, remote keyboard, disconnect, the
 * network notification) through CompanionUtilManager as the example host calls them, against the
 * stand-in consoles of ExampleStage: "Den" runs "Another Game" and has pass code 1234, "Attic" is
 * at rest.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsoleJobsTest {

	/**
	 * The game name the consoles report once the stage's title ids are started. It is compared
	 * after trim(), which strips the NUL padding because trim() removes every character up to
	 * U+0020.
	 */
	private static final String STARTED = "Game TEST00001";

	@Test
	public void startDiscoveryReportsBothConsolesAndCancelDiscoveryStopsIt() throws Exception {
		try (ExampleStage stage = new ExampleStage()) {
			ExampleHostActivity host = configured(stage);
			CompanionUtilManager manager = host.manager;
			manager.startDiscovery(stage.titleIds);
			// Only one discovery may run at a time. A second start before the first has reported
			// throws instead of replacing it.
			try {
				manager.startDiscovery(stage.titleIds);
				fail("a second discovery started while one runs");
			} catch (CompanionUtilDiscoveryException e) {
				assertEquals(CompanionUtilDiscoveryException.ERROR_ALREADY_RUNNING, e.getError());
			}
			CompanionUtilDiscoveryResult result = discovery(stage);
			// -1 is what every successful result in these tests carries.
			assertEquals(-1, result.getError());
			// A TreeMap sorts by name, so the key list reads the same whatever order the replies
			// came in.
			Map<String, CompanionUtilServerData> found = new TreeMap<String, CompanionUtilServerData>();
			for (CompanionUtilServerData server : result.getServerDataList()) {
				found.put(server.getName(), server);
			}
			assertEquals("[Attic, Den]", found.keySet().toString());
			// Status 1 is the console running a game and 2 the one at rest. DiscoveryTest shows
			// the same mapping from the 200 and 620 replies.
			assertEquals(1, found.get("Den").getStatus());
			assertEquals("Another Game", found.get("Den").getRunningAppName());
			assertEquals(2, found.get("Attic").getStatus());

			manager.startDiscovery(stage.titleIds);
			manager.cancelDiscovery();
			// Stopped: it may start again at once, and once cancelled nothing is reported.
			manager.startDiscovery(stage.titleIds);
			manager.cancelDiscovery();
			// Anything delivered during the 5500 of runFor would replace this zero.
			host.lastMessage = 0;
			stage.system.runFor(5500);
			assertEquals(0, host.lastMessage);
		}
	}

	@Test
	public void connectAndStartGameClosesTheOtherGameAndWakesAConsoleAtRest() throws Exception {
		try (ExampleStage stage = new ExampleStage()) {
			CompanionUtilServerData den = connected(stage);
			assertEquals(-1, den.getError());
			assertEquals("Den", den.getName());
			// The name comes as the console sends it, zero-padded to its field.
			assertEquals(STARTED, den.getRunningAppName().trim());
			// The other game is closed only after the user agrees in this dialog.
			assertTrue(stage.host.lines.contains("dialog: Close the following application? Another Game -> user taps yes"));
			String pin = stage.consoles.console("Den").printedPin();
			// The PIN login gets 22 and is followed by a second login that sends only the pass
			// code 1234, which gets 0.
			assertLogged(stage, "Den: login /com.ralverio.companionutil/15/robolectric/robo pin[" + pin + "] pass code[]: 22");
			assertLogged(stage, "Den: login /com.ralverio.companionutil/15/robolectric/robo pin[] pass code[1234]: 0");
			assertLogged(stage, "Den: boot: Another Game is running, dialog 1");
			assertLogged(stage, "Den: closed Another Game");
			assertLogged(stage, "Den: started Game TEST00001 (TEST00001_00)");
			// Disconnect first, so the next start goes through the remembered-console path below.
			stage.result(() -> stage.host.manager.disconnect());

			// Den is remembered and picked by itself; leaving it at the pass code forgets it, so
			// the list comes back and the user picks Attic, at rest.
			stage.user.cancelPassCode = true;
			CompanionUtilServerData left = start(stage);
			// Leaving at the pass code ends the start with 0, not -1.
			assertEquals(0, left.getError());
			// There is one pick in all: the user picked Den in the first connect only. The second
			// start chose it by itself.
			assertEquals(1, Collections.frequency(stage.host.lines, "user picks Den"));
			// The empty string is how the forgotten console reads back.
			assertEquals("", CompanionUtilConnectedDevice.get(stage.host));
			stage.user.cancelPassCode = false;
			stage.user.consoleName = "Attic";
			CompanionUtilServerData attic = start(stage);
			assertEquals(-1, attic.getError());
			assertEquals("Attic", attic.getName());
			assertEquals(STARTED, attic.getRunningAppName().trim());
			// Attic was at rest, so the start had to wake it before starting the game.
			assertLogged(stage, "Attic: woken up");
			assertLogged(stage, "Attic: started Game TEST00001 (TEST00001_00)");
		}
	}

	@Test
	public void aRememberedConsoleAtRestIsPickedByItselfAndWoken() throws Exception {
		try (ExampleStage stage = new ExampleStage()) {
			stage.signedIn();
			stage.host.manager.startDiscovery(stage.titleIds);
			for (CompanionUtilServerData server : discovery(stage).getServerDataList()) {
				if (server.getName().equals("Attic")) {
					// Attic was the console connected last.
					CompanionUtilConnectedDevice.set(stage.host, server.getGuid());
				}
			}
			stage.user.consoleName = "Attic";
			CompanionUtilServerData attic = start(stage);
			assertEquals(-1, attic.getError());
			assertEquals("Attic", attic.getName());
			// No list was shown: a remembered console is picked by itself even while at rest.
			assertFalse(stage.host.lines.contains("user picks Attic"));
			assertLogged(stage, "Attic: woken up");
		}
	}

	@Test
	public void openRemoteOskSendsTheTextAndTheConsoleClosesItsKeyboard() throws Exception {
		try (ExampleStage stage = new ExampleStage()) {
			connected(stage);
			CompanionUtilManager manager = stage.host.manager;
			CompanionUtilRemoteOskData typed = (CompanionUtilRemoteOskData) stage.result(() -> manager.openRemoteOsk());
			assertEquals(-1, typed.getError());
			assertLogged(stage, "Den: keyboard enter [hello console] by the client");
			assertFalse(manager.isOskOpened());

			// With no text from the user, only the console closing its own keyboard ends this one.
			stage.user.keyboardText = null;
			stage.host.lastResult = null;
			// In AUTO_CLOSE mode the console's close ends the phone's keyboard and still gives a
			// -1 result.
			manager.openRemoteOsk(CompanionUtilManager.REMOTE_OSK_MODE_AUTO_CLOSE);
			stage.system.until("the console's keyboard", () -> manager.isOskOpened());
			// Cleared so that NOTIFY_OSK_UPDATED counts only if it arrives after the close.
			stage.host.lastMessage = 0;
			stage.consoles.console("Den").closeKeyboard();
			stage.system.until("NOTIFY_OSK_UPDATED", () -> stage.host.lastMessage == CompanionUtilManager.NOTIFY_OSK_UPDATED);
			stage.system.until("the keyboard result", () -> stage.host.lastResult != null);
			assertFalse(manager.isOskOpened());
			assertEquals(-1, ((CompanionUtilRemoteOskData) stage.host.lastResult).getError());
		}
	}

	@Test
	public void disconnectClosesTheSessionInBothForms() throws Exception {
		try (ExampleStage stage = new ExampleStage()) {
			connected(stage);
			CompanionUtilManager manager = stage.host.manager;
			// The no-argument form returns the result, and the callback form below reports it as
			// "disconnect callback -1".
			assertEquals(-1, stage.result(() -> manager.disconnect()));
			// The close reaches the console's log later, so this waits for it rather than reading
			// the log once.
			sessionClosed(stage, 1);

			// A new session, so the callback form has one to close.
			start(stage);
			manager.disconnect(stage.host.callback("disconnect"));
			stage.system.until("the callback", () -> stage.host.lines.contains("disconnect callback -1"));
			sessionClosed(stage, 2);
		}
	}

	@Test
	public void theConsoleDroppingTheSessionIsNotifiedAndEndsTheKeyboard() throws Exception {
		try (ExampleStage stage = new ExampleStage()) {
			connected(stage);
			stage.host.lastMessage = 0;
			stage.consoles.console("Den").dropSessions();
			stage.system.until("NOTIFY_NETWORK_DISCONNECT", () -> stage.host.lastMessage == CompanionUtilManager.NOTIFY_NETWORK_DISCONNECT);
			CompanionUtilRemoteOskData osk = (CompanionUtilRemoteOskData) stage.result(() -> stage.host.manager.openRemoteOsk());
			// With the session dropped, the keyboard is refused with error 3 instead of opening.
			assertEquals(3, osk.getError());
		}
	}

	@Test
	public void badTitleListsAreRefusedAndADiscoveryWithNoAddressOrNoConsoleIsReported() throws Exception {
		try (ExampleStage stage = new ExampleStage()) {
			CompanionUtilManager manager = configured(stage).manager;
			// mBroadCastAddress is static, so it is set back right after this run and later starts
			// see the usual address.
			CompanionUtilManager.mBroadCastAddress = "";
			manager.startDiscovery(stage.titleIds);
			assertEquals(3, discovery(stage).getError());
			CompanionUtilManager.mBroadCastAddress = "127.0.0.1";
			// Both sides of the allowed size: an empty list and one past MAX_NUMBER_GAME_TITLE_ID.
			for (int size : new int[] { 0, CompanionUtilManager.MAX_NUMBER_GAME_TITLE_ID + 1 }) {
				try {
					manager.connectAndStartGame(new ArrayList<String>(Collections.nCopies(size, "TEST00001_00")));
					fail("a list of " + size + " title ids was taken");
				} catch (IllegalArgumentException e) {
					assertEquals("titleIdList is bad size", e.getMessage());
				}
			}
			// With no console answering, discovery still succeeds, with an empty list.
			stage.consoles.stop();
			manager.startDiscovery(stage.titleIds);
			CompanionUtilDiscoveryResult result = discovery(stage);
			assertEquals(-1, result.getError());
			assertTrue(result.getServerDataList().isEmpty());
		}
	}

	@Test
	public void aWrongPinIsAskedAgainThenTheRightOneIsTaken() throws Exception {
		try (ExampleStage stage = new ExampleStage()) {
			// A PIN the console refuses with 23. The user is told and then enters the printed one.
			stage.user.firstPin = "00000000";
			CompanionUtilServerData den = connected(stage);
			assertTrue(stage.host.lines.contains("dialog: The number is wrong. Check it and enter it again. -> user taps OK"));
			assertLogged(stage, "Den: login /com.ralverio.companionutil/15/robolectric/robo pin[00000000] pass code[]: 23");
			assertEquals(-1, den.getError());
		}
	}

	/** Bound, with the initial info given. */
	private static ExampleHostActivity configured(ExampleStage stage) throws Exception {
		ExampleHostActivity host = stage.host;
		host.bind();
		// configure is called only once the bind result has arrived.
		stage.system.until("the bind result", () -> host.lastResult != null);
		host.configure(ExampleStage.CLIENT_ID, ExampleStage.CLIENT_SECRET);
		return host;
	}

	/** Signed in and connected to Den: its PIN, its pass code, and yes to closing the other game. */
	private static CompanionUtilServerData connected(ExampleStage stage) throws Exception {
		stage.signedIn();
		return start(stage);
	}

	private static CompanionUtilServerData start(ExampleStage stage) throws Exception {
		return (CompanionUtilServerData) stage.result(() -> stage.host.manager.connectAndStartGame(stage.titleIds));
	}

	private static CompanionUtilDiscoveryResult discovery(ExampleStage stage) throws Exception {
		ExampleHostActivity host = stage.host;
		// Cleared first, so an earlier NOTIFY_DISCOVERY is not taken for this one.
		host.lastMessage = 0;
		stage.system.until("NOTIFY_DISCOVERY", () -> host.lastMessage == CompanionUtilManager.NOTIFY_DISCOVERY);
		return (CompanionUtilDiscoveryResult) host.lastMessageObject;
	}

	/** The stand-in's n-th closed session. */
	private static void sessionClosed(ExampleStage stage, int n) throws Exception {
		ExampleSystem system = stage.system;
		// The wait uses >= n, so extra close lines do not keep it waiting.
		system.until(n + " closed session(s)", () -> stage.consoles.log().stream().filter(line -> line.startsWith("Den: session closed")).count() >= n);
	}

	private static void assertLogged(ExampleStage stage, String line) {
		assertTrue(line + " in " + stage.consoles.log(), stage.consoles.log().contains(line));
	}
}
