package com.ralverio.companionutil.example;

import android.content.Intent;
import android.os.Bundle;

import com.ralverio.companionutil.CompanionLog;
import com.ralverio.companionutil.CompanionUtilAuthorizationCustomParams;
import com.ralverio.companionutil.CompanionUtilManager;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs the example host under Robolectric against the two stand-ins (see
 * {@link ExampleStage} for its inputs) and calls every job in turn, printing what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

	@Test
	public void run() throws Exception {
		// Set example.log to send Robolectric's log to standard output and set the library's log
		// level to 4.
		if (Boolean.getBoolean("example.log")) {
			ShadowLog.stream = System.out;
			CompanionLog.setLogLevel(4);
		}
		// Closing the stage ends every screen, unbinds the service and stops both servers, even
		// when a wait below times out.
		try (ExampleStage stage = new ExampleStage()) {
			ExampleSystem system = stage.system;
			ExampleHostActivity host = stage.host;
			ExampleUser user = stage.user;
			CompanionUtilManager manager = host.manager;
			ArrayList<String> titleIds = stage.titleIds;
			String[] names = stage.names;

			host.print("== attach");
			host.bind();
			// The bind answers through onActivityResult, so the wait watches lastResult.
			system.until("the bind result", () -> host.lastResult != null);

			host.print("== configure sign-in");
			host.configure(ExampleStage.CLIENT_ID, ExampleStage.CLIENT_SECRET);
			CompanionUtilAuthorizationCustomParams params = new CompanionUtilAuthorizationCustomParams();
			params.setStringParam(CompanionUtilAuthorizationCustomParams.PARAM_KEY.SCOPE, "profile:read");
			manager.setCustomParams(params);

			host.print("== sign in");
			stage.result(() -> manager.signin());
			stage.printAccount();

			host.print("== device id");
			host.print("getDuid " + manager.getDuid());

			host.print("== web API");
			AtomicReference<String> body = new AtomicReference<String>();
			// The web API is read on its own thread, off the main thread. The main thread keeps
			// stepping meanwhile, so looper-posted work still runs.
			Thread web = new Thread(() -> body.set(ExampleStage.webApi(manager, "profile", "/me")));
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
				// An empty title list is expected to throw IllegalArgumentException. Its message
				// is printed and the run goes on.
				manager.connectAndStartGame(new ArrayList<String>());
			} catch (IllegalArgumentException e) {
				host.print("connectAndStartGame([]) refused: " + e.getMessage());
			}
			stage.result(() -> manager.connectAndStartGame(titleIds));

			host.print("== remote keyboard");
			stage.result(() -> manager.openRemoteOsk());
			host.print("isOskOpened " + manager.isOskOpened());
			host.print("== the console closes its keyboard");
			// With no keyboard text the user types nothing, so the keyboard stays open until the
			// console closes it.
			user.keyboardText = null;
			manager.openRemoteOsk(CompanionUtilManager.REMOTE_OSK_MODE_AUTO_CLOSE);
			system.until("the console's keyboard", () -> manager.isOskOpened());
			// Cleared so that the wait sees only a notice arriving after the close.
			host.lastMessage = 0;
			stage.consoles.console(names[0]).closeKeyboard();
			system.until("NOTIFY_OSK_UPDATED", () -> host.lastMessage == CompanionUtilManager.NOTIFY_OSK_UPDATED
					&& !manager.isOskOpened());
			// The job's own result comes after the notice, printed as a line starting with
			// "result".
			system.until("the keyboard result", () -> host.lines.get(host.lines.size() - 1).startsWith("result"));

			host.print("== disconnect");
			stage.result(() -> manager.disconnect());

			host.print("== connect again; the console drops the session");
			stage.result(() -> manager.connectAndStartGame(titleIds));
			// Cleared so that the wait sees only a notice arriving after the drop.
			host.lastMessage = 0;
			stage.consoles.console(names[0]).dropSessions();
			system.until("NOTIFY_NETWORK_DISCONNECT", () -> host.lastMessage == CompanionUtilManager.NOTIFY_NETWORK_DISCONNECT);

			host.print("== connect again; the user leaves at the pass code, so " + names[0] + " is no longer picked by itself");
			user.cancelPassCode = true;
			stage.result(() -> manager.connectAndStartGame(titleIds));
			// Reset so that later connects type the pass code again.
			user.cancelPassCode = false;

			host.print("== connect to " + names[1] + ", at rest: it is woken");
			user.consoleName = names[1];
			stage.result(() -> manager.connectAndStartGame(titleIds));
			manager.disconnect(host.callback("disconnect"));
			// The callback form does not answer through onActivityResult, so the run only steps
			// for a while to let it print.
			system.runFor(100);

			host.print("== the account changes: the broadcast the library listens for");
			Intent changed = new Intent("com.draratro.snei.np.android.sso.service.action.ACCOUNT_CHANGED");
			Bundle extras = new Bundle();
			// The extra carries the account server's digest of bob's account.
			extras.putString("pl1", stage.accounts.digest("bob"));
			changed.putExtras(extras);
			system.app.sendBroadcast(changed);
			system.runFor(500);
			host.print("isSignin " + manager.isSignin());

			host.print("== sign in as another user");
			stage.accounts.setBrowserUser("bob");
			stage.result(() -> manager.signinAsAnotherUser());
			stage.printAccount();

			host.print("== silent sign-in");
			stage.result(() -> manager.signinTransparent(CompanionUtilManager.TYPE_SIGNIN_TRANSPARENT_INDICATOR));
			stage.result(() -> manager.signinTransparent(CompanionUtilManager.TYPE_SIGNIN_TRANSPARENT_WITHOUT_INDICATOR));
			stage.printAccount();

			host.print("== detach");
			stage.result(() -> manager.unbindService());
			manager.bindService(host, host.handler, host.callback("bindService"));
			system.runFor(100);
			manager.unbindService(host.callback("unbindService"));
			system.runFor(100);
		}
	}
}
