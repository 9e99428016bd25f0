package com.ralverio.companionutil.example;

import com.ralverio.companionutil.CompanionUtilManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.account.StandInAccountServer;
import standin.console.StandInConsole;

/**
 * What the example plays on: both stand-ins started in this process, the library pointed at the
 * account server, the system, the host and its user. Inputs are system properties:
 * example.titleIds (comma separated), example.keyboardText, example.pin and example.passcode (the
 * console's), example.typedPin (a PIN the user types first), example.consoles (two names: one
 * running another game, one at rest), example.runningTitleId.
 */
public final class ExampleStage implements AutoCloseable {

	public static final String CLIENT_ID = "example-client";
	public static final String CLIENT_SECRET = "example-secret";

	/**
	 * A comma-separated property; the default is a single id.
	 */
	public final ArrayList<String> titleIds = new ArrayList<String>(Arrays.asList(property("titleIds", "TEST00001_00").split(",")));
	/**
	 * At least two names are needed: consoleSettings and the runner read names[0] and names[1].
	 */
	public final String[] names = property("consoles", "Den,Attic").split(",");
	/**
	 * At least four characters are needed, since ExampleUser types the first four into separate
	 * fields.
	 */
	public final String passCode = property("passcode", "1234");
	public final StandInConsole consoles;
	public final StandInAccountServer accounts;
	public final ExampleSystem system;
	public final ExampleHostActivity host;
	public final ExampleUser user;

	public ExampleStage() throws IOException {
		consoles = StandInConsole.start(consoleSettings());
		try {
			accounts = StandInAccountServer.start(accountSettings());
		} catch (IOException e) {
			consoles.stop();
			throw e;
		}
		// Set before the host, and so its manager, is created.
		System.setProperty("companionutil.server.url", accounts.url());
		system = new ExampleSystem();
		host = system.startHost(ExampleHostActivity.class);
		user = new ExampleUser(host);
		// Looked up when the PIN screen shows, since the console prints its PIN then.
		user.shownPin = name -> consoles.console(name).printedPin();
		user.firstPin = System.getProperty("example.typedPin");
		user.passCode = passCode;
		user.consoleName = names[0];
		user.keyboardText = property("keyboardText", "hello console");
		system.user = user;
	}

	static String property(String name, String fallback) {
		String value = System.getProperty("example." + name);
		return value != null ? value : fallback;
	}

	/** The first console runs another game and has a pass code; the second is at rest. Both start the title ids given. */
	private Map<String, String> consoleSettings() {
		Map<String, String> settings = new HashMap<String, String>();
		StringBuilder titles = new StringBuilder();
		for (String titleId : titleIds) {
			// Worked example: "TEST00001_00" gives "TEST00001_00=Game TEST00001". Ids are joined
			// with ';', and ids shorter than 9 characters are used whole.
			titles.append(titles.length() > 0 ? ";" : "").append(titleId).append("=Game ").append(titleId.substring(0, Math.min(9, titleId.length())));
		}
		for (int n = 1; n <= 2; n++) {
			settings.put(n + ".name", names[n - 1]);
			// The ports are 29301 and 29302.
			settings.put(n + ".port", String.valueOf(29300 + n));
			settings.put(n + ".titles", titles.toString());
			// A PIN is passed to the consoles only when example.pin is set.
			if (System.getProperty("example.pin") != null) {
				settings.put(n + ".pin", System.getProperty("example.pin"));
			}
		}
		settings.put("1.passcode", passCode);
		settings.put("1.titleId", property("runningTitleId", "TEST09999_00"));
		settings.put("1.titleName", "Another Game");
		settings.put("2.rest", "true");
		return settings;
	}

	/** The app's client and two accounts. */
	private static Map<String, String> accountSettings() {
		Map<String, String> settings = new HashMap<String, String>();
		// Port 0 lets the system pick a free port; url() reports the one picked.
		settings.put("port", "0");
		settings.put("clientId", CLIENT_ID);
		settings.put("clientSecret", CLIENT_SECRET);
		settings.put("accounts", "alice:us,bob:gb");
		return settings;
	}

	/** A job that answers through onActivityResult. */
	public interface Job {
		void run() throws Exception;
	}

	/** Calls the job and waits for the result the host gets back. */
	public Object result(Job job) throws Exception {
		// Cleared first so that the previous job's result does not end the wait at once.
		host.lastResult = null;
		job.run();
		system.until("a result", () -> host.lastResult != null);
		return host.lastResult;
	}

	/** Binds, gives the initial info and signs in, as the host does first. */
	public void signedIn() throws Exception {
		host.bind();
		system.until("the bind result", () -> host.lastResult != null);
		host.configure(CLIENT_ID, CLIENT_SECRET);
		result(() -> host.manager.signin());
	}

	public void printAccount() {
		CompanionUtilManager manager = host.manager;
		host.print("isSignin " + manager.isSignin() + ", getOnlineId " + manager.getOnlineId() + ", getAccessToken "
				+ manager.getAccessToken() + ", getIdToken " + manager.getIdToken());
	}

	/** The body of a web API answer, read as a host reads it (not on the main thread). */
	public static String webApi(CompanionUtilManager manager, String baseUrlKey, String path) {
		try {
			HttpURLConnection connection = manager.psnWebApiGetUrlConnection(baseUrlKey, path);
			// The body starts with the status code and a space, and lines are joined without
			// separators, e.g. "200 {...}".
			StringBuilder body = new StringBuilder(connection.getResponseCode() + " ");
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line; (line = reader.readLine()) != null;) {
					body.append(line);
				}
			}
			return body.toString();
		} catch (Exception e) {
			// Any failure comes back as text, so the web thread always ends with a value.
			return e.toString();
		}
	}

	@Override
	public void close() {
		// Screens and the service end first, while both servers still answer. The servers stop
		// last.
		system.close();
		System.clearProperty("companionutil.server.url");
		accounts.stop();
		consoles.stop();
	}
}
