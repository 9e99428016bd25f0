package com.ralverio.companionutil.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import com.ralverio.companionutil.CompanionUtilManager;
import com.ralverio.companionutil.CompanionUtilSessionService;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBuild;

/**
 * Plays the system's part under Robolectric for the example host: binds the library's service,
 * starts each activity that is started, hands results back to the activity that asked for them,
 * pauses and resumes as screens come and go, and plays the browser. While it waits, it lets the
 * user (a {@link User}) act on the screen on top.
 */
public final class ExampleSystem {

	/** What the user does on the screen on top; true when something was done. */
	public interface User {
		boolean act(Activity top) throws Exception;
	}

	/**
	 * Each step sleeps this long in wall time and advances the main looper by the same amount, so
	 * real and looper time move together.
	 */
	private static final long STEP_MS = 10;

	/** One started activity, and where its result goes. */
	private static final class Screen {
		ActivityController<? extends Activity> controller;
		Screen resultTo;
		/**
		 * -1: no result is owed to any screen.
		 */
		int requestCode = -1;
		/**
		 * The result was passed on to a later screen, so this screen's finish hands nothing back.
		 */
		boolean forwarded;
		boolean paused;
	}

	private final List<Screen> screens = new ArrayList<Screen>();
	public final Application app = RuntimeEnvironment.getApplication();
	public final CompanionUtilSessionService service;
	public User user;
	/**
	 * How long until() waits, in wall time, before it throws.
	 */
	public long timeoutMs = 60000;

	/**
	 * A device as the library expects one: an emulator build (discovery goes to the host's address
	 * only), the install-time permissions of the manifest, a device id, and the service ready for
	 * bindService.
	 */
	public ExampleSystem() {
		// An emulator build makes discovery go to the host's address only.
		ShadowBuild.setProduct("sdk_phone");
		// Discovery goes to loopback, where the consoles listen in this process.
		CompanionUtilManager.mBroadCastAddress = "127.0.0.1";
		shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET,
				android.Manifest.permission.ACCESS_NETWORK_STATE, android.Manifest.permission.ACCESS_WIFI_STATE);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9b3d4e67");
		Intent bind = new Intent(app, CompanionUtilSessionService.class);
		// The service is created once, and its binder is registered so that the app's bindService
		// gets it.
		service = Robolectric.buildService(CompanionUtilSessionService.class, bind).create().get();
		IBinder binder = service.onBind(bind);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CompanionUtilSessionService.class), binder);
	}

	/** Starts the app's own activity, the bottom of the stack. */
	public <T extends Activity> T startHost(Class<T> cls) {
		Screen screen = new Screen();
		screen.controller = Robolectric.buildActivity(cls).setup();
		screens.add(screen);
		return cls.cast(screen.controller.get());
	}

	public Activity top() {
		return screens.isEmpty() ? null : screens.get(screens.size() - 1).controller.get();
	}

	/** Runs the system and the user until the condition holds. */
	public void until(String what, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				// The message names the wait and the screen on top, so a hang shows where the run
				// stopped.
				throw new IllegalStateException("timed out waiting for " + what + "; on top: " + top());
			}
			step();
		}
	}

	/** Runs the system and the user for a while. */
	public void runFor(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// The user still acts during the wait, since until() steps.
		until(millis + " ms", () -> System.currentTimeMillis() > end);
	}

	/** One step: time goes on, posted work runs, started and finished activities are handled. */
	public void step() throws Exception {
		Thread.sleep(STEP_MS);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
		Activity top = top();
		IntentForResult started;
		// Drains every start made by the top screen in one step.
		while (top != null && (started = shadowOf(top).getNextStartedActivityForResult()) != null) {
			launch(started.intent, started.requestCode);
		}
		// A screen that finishes as it is resumed goes at once, so that the next job's caller is the one below.
		Screen last;
		do {
			// Walks backwards so that removing a screen does not skip the next one.
			for (int i = screens.size() - 1; i >= 0; i--) {
				Screen screen = screens.get(i);
				if (screen.controller.get().isFinishing()) {
					finish(screen);
				}
			}
			last = screens.isEmpty() ? null : screens.get(screens.size() - 1);
			if (last != null && last.paused) {
				last.paused = false;
				last.controller.resume();
			}
		} while (last != null && last.controller.get().isFinishing());
		if (user != null && top() != null) {
			user.act(top());
		}
	}

	private void launch(Intent intent, int requestCode) throws Exception {
		Screen caller = screens.get(screens.size() - 1);
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null
				&& intent.getData().getScheme().startsWith("http")) {
			pause(caller);
			intent = playBrowser(intent.getData());
		}
		ComponentName component = intent.getComponent();
		if (component == null) {
			// An intent without a component is resolved through the package manager.
			ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
			component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
			intent.setComponent(component);
		}
		Screen screen = new Screen();
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0) {
			// With FORWARD_RESULT, the new screen answers the caller's own requester under the
			// caller's request code.
			screen.resultTo = caller.resultTo;
			screen.requestCode = caller.requestCode;
			caller.forwarded = true;
		} else if (requestCode >= 0) {
			screen.resultTo = caller;
			screen.requestCode = requestCode;
		}
		// Guarded, so a caller already paused for the browser is not paused twice.
		pause(caller);
		Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
		screen.controller = Robolectric.buildActivity(cls, intent);
		screens.add(screen);
		screen.controller.setup();
	}

	private void pause(Screen screen) {
		// A finishing screen is left alone here; finish() pauses it itself.
		if (!screen.paused && !screen.controller.get().isFinishing()) {
			screen.paused = true;
			screen.controller.pause();
		}
	}

	private void finish(Screen screen) {
		// Removed first, so the top and the contains check below no longer see it.
		screens.remove(screen);
		if (!screen.paused) {
			screen.controller.pause();
		}
		screen.controller.stop().destroy();
		// The result is handed back only if the requester is still on the stack.
		if (screen.resultTo != null && !screen.forwarded && screens.contains(screen.resultTo)) {
			Activity finished = screen.controller.get();
			shadowOf(screen.resultTo.controller.get()).callOnActivityResult(screen.requestCode,
					shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		}
	}

	/**
	 * The system's part when the app goes: every screen still open ends, and the service, with no
	 * client left, is unbound.
	 */
	public void close() {
		// Top first; only screens still resumed are paused before they stop.
		for (int i = screens.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = screens.get(i).controller;
			if (!screens.get(i).paused) {
				controller.pause();
			}
			controller.stop().destroy();
		}
		screens.clear();
		service.onUnbind(new Intent(app, CompanionUtilSessionService.class));
	}

	/** The browser: it opens the page, which answers with a redirect that the app's filter takes. */
	private Intent playBrowser(Uri page) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(page.toString()).openConnection();
		// Redirects are not followed, so the Location header can be read.
		connection.setInstanceFollowRedirects(false);
		int status = connection.getResponseCode();
		String location = connection.getHeaderField("Location");
		connection.disconnect();
		if (location == null) {
			throw new IllegalStateException("the page answered " + status + " without a redirect");
		}
		return new Intent(Intent.ACTION_VIEW, Uri.parse(location));
	}
}
