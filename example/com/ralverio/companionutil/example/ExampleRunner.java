package com.ralverio.companionutil.example;

import android.content.Intent;
import android.os.Bundle;

import com.ralverio.companionutil.CipherDataInputStream;
import com.ralverio.companionutil.CompanionUtilAuthorizationCustomParams;
import com.ralverio.companionutil.CompanionUtilManager;
import com.ralverio.companionutil.CompanionUtilServerData;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.account.StandInAccountServer;
import standin.console.StandInConsole;

/**
 * The start: runs the example host under Robolectric against the two stand-ins, started in this
 * process, and calls every job in turn, printing what comes back. Inputs are system properties:
 * example.titleIds (comma separated), example.keyboardText, example.pin and example.passcode (the
 * console's), example.typedPin (a PIN the user types first), example.consoles (two names: one
 * running another game, one at rest), example.runningTitleId.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

	static String property(String name, String fallback) {
		String value = System.getProperty("example." + name);
		return value != null ? value : fallback;
	}

	/** The stand-in console's settings: the first console runs another game and has a pass code; the second is at rest. */
	public static Map<String, String> consoleSettings(String[] names, String pin, String passCode, String runningTitleId,
			List<String> titleIds) {
		Map<String, String> settings = new HashMap<String, String>();
		StringBuilder titles = new StringBuilder();
		for (String titleId : titleIds) {
			titles.append(titles.length() > 0 ? ";" : "").append(titleId).append("=Game ").append(titleId.substring(0, Math.min(9, titleId.length())));
		}
		settings.put("1.titles", titles.toString());
		settings.put("2.titles", titles.toString());
		settings.put("1.name", names[0]);
		settings.put("1.port", "29301");
		settings.put("1.passcode", passCode);
		settings.put("1.titleId", runningTitleId);
		settings.put("1.titleName", "Another Game");
		settings.put("2.name", names[1]);
		settings.put("2.port", "29302");
		settings.put("2.rest", "true");
		if (pin != null) {
			settings.put("1.pin", pin);
			settings.put("2.pin", pin);
		}
		return settings;
	}

	/** The stand-in account server's settings: the app's client and two accounts. */
	public static Map<String, String> accountSettings() {
		Map<String, String> settings = new HashMap<String, String>();
		settings.put("port", "0");
		settings.put("clientId", "example-client");
		settings.put("clientSecret", "example-secret");
		settings.put("accounts", "alice:us,bob:gb");
		return settings;
	}

	@Test
	public void run() throws Exception {
		if (Boolean.getBoolean("example.log")) {
			ShadowLog.stream = System.out;
			CipherDataInputStream.setLogLevel(4);
		}
		ArrayList<String> titleIds = new ArrayList<String>(Arrays.asList(property("titleIds", "CUSA00001_00").split(",")));
		String[] names = property("consoles", "Den,Attic").split(",");
		String passCode = property("passcode", "1234");
		StandInConsole consoles = StandInConsole.start(consoleSettings(names, System.getProperty("example.pin"), passCode,
				property("runningTitleId", "CUSA09999_00"), titleIds));
		StandInAccountServer accounts = StandInAccountServer.start(accountSettings());
		System.setProperty("companionutil.server.url", accounts.url());
		try {
			ExampleSystem system = new ExampleSystem();
			ExampleHostActivity host = system.startHost(ExampleHostActivity.class);
			ExampleUser user = new ExampleUser(host);
			user.shownPin = name -> consoles.console(name).printedPin();
			user.firstPin = System.getProperty("example.typedPin");
			user.passCode = passCode;
			system.user = user;
			CompanionUtilManager manager = host.manager;

			host.print("== attach");
			host.bind();
			system.until("the bind result", () -> host.lastResult != null);

			host.print("== configure sign-in");
			host.configure("example-client", "example-secret");
			CompanionUtilAuthorizationCustomParams params = new CompanionUtilAuthorizationCustomParams();
			params.setStringParam(CompanionUtilAuthorizationCustomParams.PARAM_KEY.SCOPE, "psn:clientapp");
			manager.setCustomParams(params);

			host.print("== sign in");
			result(system, host, () -> manager.signin());
			printAccount(host, manager);

			host.print("== device id");
			host.print("getDuid " + manager.getDuid());

			host.print("== web API");
			AtomicReference<String> body = new AtomicReference<String>();
			Thread web = new Thread(() -> body.set(webApi(manager, "profile", "/me")));
			web.start();
			system.until("the web API", () -> !web.isAlive());
			host.print("psnWebApiGetUrlConnection(profile, /me) " + body.get());

			host.print("== discovery");
			host.lastMessageObject = null;
			manager.startDiscovery(titleIds);
			system.until("NOTIFY_DISCOVERY", () -> host.lastMessage == CompanionUtilManager.NOTIFY_DISCOVERY);
			manager.cancelDiscovery();

			host.print("== connect and start a game on " + names[0]);
			try {
				manager.connectAndStartGame(new ArrayList<String>());
			} catch (IllegalArgumentException e) {
				host.print("connectAndStartGame([]) refused: " + e.getMessage());
			}
			user.consoleName = names[0];
			result(system, host, () -> manager.connectAndStartGame(titleIds));

			host.print("== remote keyboard");
			user.keyboardText = property("keyboardText", "hello console");
			result(system, host, () -> manager.openRemoteOsk());
			host.print("isOskOpened " + manager.isOskOpened());
			host.print("== the console closes its keyboard");
			user.keyboardText = null;
			manager.openRemoteOsk(CompanionUtilManager.REMOTE_OSK_MODE_AUTO_CLOSE);
			system.until("the console's keyboard", () -> manager.isOskOpened());
			host.lastMessage = 0;
			consoles.console(names[0]).closeKeyboard();
			system.until("NOTIFY_OSK_UPDATED", () -> host.lastMessage == CompanionUtilManager.NOTIFY_OSK_UPDATED
					&& !manager.isOskOpened());
			system.until("the keyboard result", () -> host.lines.get(host.lines.size() - 1).startsWith("result"));

			host.print("== disconnect");
			result(system, host, () -> manager.disconnect());

			host.print("== connect again; the console drops the session");
			result(system, host, () -> manager.connectAndStartGame(titleIds));
			host.lastMessage = 0;
			consoles.console(names[0]).dropSessions();
			system.until("NOTIFY_NETWORK_DISCONNECT", () -> host.lastMessage == CompanionUtilManager.NOTIFY_NETWORK_DISCONNECT);

			host.print("== connect again; the user leaves at the pass code, so " + names[0] + " is no longer picked by itself");
			user.cancelPassCode = true;
			result(system, host, () -> manager.connectAndStartGame(titleIds));
			user.cancelPassCode = false;

			host.print("== connect to " + names[1] + ", at rest: it is woken");
			user.consoleName = names[1];
			result(system, host, () -> manager.connectAndStartGame(titleIds));
			manager.disconnect(host.callback("disconnect"));
			system.runFor(100);

			host.print("== the account changes: the broadcast the library listens for");
			Intent changed = new Intent("com.draratro.snei.np.android.sso.service.action.ACCOUNT_CHANGED");
			Bundle extras = new Bundle();
			extras.putString("pl1", accounts.digest("bob"));
			changed.putExtras(extras);
			system.app.sendBroadcast(changed);
			system.runFor(500);
			host.print("isSignin " + manager.isSignin());

			host.print("== sign in as another user");
			accounts.setBrowserUser("bob");
			result(system, host, () -> manager.signinAsAnotherUser());
			printAccount(host, manager);

			host.print("== silent sign-in");
			result(system, host, () -> manager.signinTransparent(CompanionUtilManager.TYPE_SIGNIN_TRANSPARENT_INDICATOR));
			result(system, host, () -> manager.signinTransparent(CompanionUtilManager.TYPE_SIGNIN_TRANSPARENT_WITHOUT_INDICATOR));
			printAccount(host, manager);

			host.print("== detach");
			result(system, host, () -> manager.unbindService());
			manager.bindService(host, host.handler, host.callback("bindService"));
			system.runFor(100);
			manager.unbindService(host.callback("unbindService"));
			system.runFor(100);
		} finally {
			System.clearProperty("companionutil.server.url");
			accounts.stop();
			consoles.stop();
		}
	}

	interface Job {
		void run() throws Exception;
	}

	/** Calls a job that answers through onActivityResult, and waits for its result. */
	static void result(ExampleSystem system, ExampleHostActivity host, Job job) throws Exception {
		host.lastResult = null;
		job.run();
		system.until("a result", () -> host.lastResult != null);
	}

	static void printAccount(ExampleHostActivity host, CompanionUtilManager manager) {
		host.print("isSignin " + manager.isSignin() + ", getOnlineId " + manager.getOnlineId() + ", getAccessToken "
				+ manager.getAccessToken() + ", getIdToken " + manager.getIdToken());
	}

	static String webApi(CompanionUtilManager manager, String baseUrlKey, String path) {
		try {
			HttpURLConnection connection = manager.psnWebApiGetUrlConnection(baseUrlKey, path);
			StringBuilder body = new StringBuilder(connection.getResponseCode() + " ");
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line; (line = reader.readLine()) != null;) {
					body.append(line);
				}
			}
			return body.toString();
		} catch (Exception e) {
			return e.toString();
		}
	}
}
