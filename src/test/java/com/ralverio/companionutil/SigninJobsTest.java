package com.ralverio.companionutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.ralverio.companionutil.example.ExampleHostActivity;
import com.ralverio.companionutil.example.ExampleStage;
import com.ralverio.companionutil.web.CompanionUtilOAuthClient;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs 1-7 (attach, configure sign-in, sign in, another user, silent sign-in, device id, web API)
 * through the manager as the example host drives it, then the error paths they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SigninJobsTest {

	private static ExampleStage stage() throws Exception {
		ExampleStage stage = new ExampleStage();
		stage.system.timeoutMs = 20000;
		return stage;
	}

	/** The online id the account server holds for an access token it issued (its account-info path). */
	private static String ownerOf(ExampleStage stage, String accessToken) throws Exception {
		// A token the server does not hold gives 401, and getInputStream then throws an
		// IOException instead of returning a name.
		HttpURLConnection info = (HttpURLConnection) new URL(stage.accounts.url() + "/vl/api/v1/mobile/users/me/info").openConnection();
		info.setRequestProperty("X-NP-ACCESS-TOKEN", accessToken);
		return new JSONObject(new String(info.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("onlineId");
	}

	/** How many lines the account server logged that start so. */
	private static long logged(ExampleStage stage, String start) {
		// This counts over the whole stage, so asserting 1 checks that a step happened exactly
		// once.
		return stage.accounts.log().stream().filter(line -> line.startsWith(start)).count();
	}

	/** The last sign-in page the browser was sent to. */
	private static Uri lastPageOpened() {
		// Each call takes one intent off the shadow's record. Intents passed over here are gone
		// for later calls.
		for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			// The prefix "http" matches both http and https pages; other schemes, such as the
			// app's redirect, are skipped.
			if (Intent.ACTION_VIEW.equals(started.getAction()) && started.getData().getScheme().startsWith("http")) {
				return started.getData();
			}
		}
		return null;
	}

	/** The user: comes back from the browser's sign-in page without signing in, and taps cancel on the app's page. */
	private static final class LeavesTheBrowser implements Application.ActivityLifecycleCallbacks {
		@Override
		public void onActivityResumed(Activity activity) {
			// Only the activity opened without data is cancelled; one resumed with data is left
			// alone.
			if (activity instanceof CompanionUtilBrowserActivity && activity.getIntent().getData() == null) {
				// The activity must have sent the browser its page before cancel is tapped.
				assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
				((CompanionUtilBrowserActivity) activity).onButtonCancelClick(null);
			}
		}

		/**
		 * Only onActivityResumed matters, so the other callbacks do nothing.
		 */
		public void onActivityCreated(Activity activity, Bundle state) {}
		public void onActivityStarted(Activity activity) {}
		public void onActivityPaused(Activity activity) {}
		public void onActivityStopped(Activity activity) {}
		public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
		public void onActivityDestroyed(Activity activity) {}
	}

	private static int signinError(Object result) {
		return ((CompanionUtilSigninData) result).getError();
	}

	@Test
	public void attachAndDetachAnswerMinusOneInBothForms() throws Exception {
		try (ExampleStage stage = stage()) {
			ExampleHostActivity host = stage.host;
			CompanionUtilManager manager = host.manager;
			assertEquals(-1, stage.result(host::bind));
			assertFalse(manager.isSignin());
			assertEquals(-1, stage.result(manager::unbindService));
			// After unbinding, isSignin throws instead of answering false.
			assertThrows(CompanionUtilException.class, manager::isSignin);

			manager.bindService(host, host.handler, host.callback("bindService"));
			// The callback form reports through host.lines, so the test waits for that line to
			// appear.
			stage.system.until("the bind callback", () -> host.lines.contains("bindService callback -1"));
			assertFalse(manager.isSignin());
			manager.unbindService(host.callback("unbindService"));
			stage.system.until("the unbind callback", () -> host.lines.contains("unbindService callback -1"));
			assertThrows(CompanionUtilException.class, manager::isSignin);
		}
	}

	@Test
	public void initialInfoAndCustomParamsGoToTheAuthorizeRequest() throws Exception {
		try (ExampleStage stage = stage()) {
			stage.result(stage.host::bind);
			stage.host.configure(ExampleStage.CLIENT_ID, ExampleStage.CLIENT_SECRET);
			CompanionUtilAuthorizationCustomParams params = new CompanionUtilAuthorizationCustomParams();
			params.setStringParam(CompanionUtilAuthorizationCustomParams.PARAM_KEY.SCOPE, "profile:read");
			stage.host.manager.setCustomParams(params);
			assertEquals(-1, signinError(stage.result(stage.host.manager::signin)));

			Uri authorize = lastPageOpened();
			assertEquals("/oauth/authorize", authorize.getPath());
			assertEquals(ExampleStage.CLIENT_ID, authorize.getQueryParameter("client_id"));
			assertEquals("profile:read", authorize.getQueryParameter("scope"));
		}
	}

	@Test
	public void signinStoresTheTokensTheServerIssuedForTheAccount() throws Exception {
		try (ExampleStage stage = stage()) {
			stage.signedIn();
			CompanionUtilManager manager = stage.host.manager;
			CompanionUtilSigninData result = (CompanionUtilSigninData) stage.host.lastResult;
			assertEquals(-1, result.getError());
			assertTrue(manager.isSignin());
			assertEquals("alice", manager.getOnlineId());
			assertEquals("alice", ownerOf(stage, manager.getAccessToken()));
			assertNotNull(manager.getIdToken());
			assertNotEquals(manager.getAccessToken(), manager.getIdToken());
			// Exactly one authorization-code exchange happened for this sign-in.
			assertEquals(1, logged(stage, "token (authorization_code) for alice"));
		}
	}

	@Test
	public void signinAsAnotherUserChangesTheAccount() throws Exception {
		try (ExampleStage stage = stage()) {
			stage.signedIn();
			CompanionUtilManager manager = stage.host.manager;
			// The browser's user changes after alice has signed in. Signing in as another user
			// must go through the browser again and end with bob's tokens.
			stage.accounts.setBrowserUser("bob");
			assertEquals(-1, signinError(stage.result(manager::signinAsAnotherUser)));
			assertEquals("bob", manager.getOnlineId());
			assertEquals("bob", ownerOf(stage, manager.getAccessToken()));
		}
	}

	@Test
	public void silentSigninRefreshesWithACachedTokenAndFallsBackToTheBrowserWithout() throws Exception {
		try (ExampleStage stage = stage()) {
			CompanionUtilManager manager = stage.host.manager;
			stage.result(stage.host::bind);
			stage.host.configure(ExampleStage.CLIENT_ID, ExampleStage.CLIENT_SECRET);
			assertEquals(-1, signinError(stage.result(() -> manager.signinTransparent(CompanionUtilManager.TYPE_SIGNIN_TRANSPARENT_INDICATOR))));
			// With nothing cached, silent sign-in falls back to the browser: one code is issued.
			assertEquals(1, logged(stage, "authorize: code for alice"));
			assertEquals("alice", manager.getOnlineId());

			for (int type : new int[] { CompanionUtilManager.TYPE_SIGNIN_TRANSPARENT_INDICATOR, CompanionUtilManager.TYPE_SIGNIN_TRANSPARENT_WITHOUT_INDICATOR }) {
				long refreshed = logged(stage, "token (refresh_token) for alice");
				String before = manager.getAccessToken();
				assertEquals(-1, signinError(stage.result(() -> manager.signinTransparent(type))));
				// No further code is issued. Each silent sign-in here adds one refresh exchange
				// and yields a new access token, with or without the indicator.
				assertEquals(1, logged(stage, "authorize: code for alice"));
				assertEquals(refreshed + 1, logged(stage, "token (refresh_token) for alice"));
				assertNotEquals(before, manager.getAccessToken());
				assertEquals("alice", ownerOf(stage, manager.getAccessToken()));
			}
		}
	}

	@Test
	public void duidIsStableAndTheOneTheAuthorizeRequestCarries() throws Exception {
		try (ExampleStage stage = stage()) {
			stage.signedIn();
			String duid = stage.host.manager.getDuid();
			assertFalse(duid.isEmpty());
			assertEquals(duid, stage.host.manager.getDuid());
			// The duid getDuid returns is the one the authorize request carried, as the server
			// logged it.
			assertEquals(1, logged(stage, "authorize: code for alice (duid " + duid + ")"));
		}
	}

	@Test
	public void webApiConnectionReadsTheSignedInAccountsAnswerAndTheBaseUrlIsLookedUpOnce() throws Exception {
		try (ExampleStage stage = stage()) {
			stage.signedIn();
			AtomicReference<String> first = new AtomicReference<String>(), second = new AtomicReference<String>();
			// The web API calls run on their own thread while the test thread waits in
			// stage.system.until.
			Thread web = new Thread(() -> {
				first.set(ExampleStage.webApi(stage.host.manager, "profile", "/me"));
				second.set(ExampleStage.webApi(stage.host.manager, "profile", "friends"));
			});
			web.start();
			stage.system.until("the web API", () -> !web.isAlive());
			assertEquals("200 {\"onlineId\":\"alice\",\"region\":\"us\",\"path\":\"/api/profile/me\"}", first.get());
			assertEquals("200 {\"onlineId\":\"alice\",\"region\":\"us\",\"path\":\"/api/profile/friends\"}", second.get());
			// Two calls with the same key cause only one base-URL lookup.
			assertEquals(1, logged(stage, "GET /asm/v1/apps/me/baseUrls/profile -> 200"));
		}
	}

	@Test
	public void callsBeforeBindBeforeInitialInfoAndBeforeSigninAreRefused() throws Exception {
		try (ExampleStage stage = stage()) {
			CompanionUtilManager manager = stage.host.manager;
			CompanionUtilInitialInfo info = new CompanionUtilInitialInfo();
			info.setClientId(ExampleStage.CLIENT_ID);
			info.setClientSecret(ExampleStage.CLIENT_SECRET);
			// Before bind, every call throws, unbinding included.
			for (ExampleStage.Job job : new ExampleStage.Job[] { () -> manager.setInitialInfo(info),
					() -> manager.setCustomParams(null), manager::signin, manager::getDuid, manager::getAccessToken,
					() -> manager.psnWebApiGetUrlConnection("profile", "/me"), manager::unbindService }) {
				assertThrows(CompanionUtilException.class, job::run);
			}

			stage.result(stage.host::bind);
			for (ExampleStage.Job job : new ExampleStage.Job[] { manager::signin, manager::signinAsAnotherUser,
					() -> manager.signinTransparent(CompanionUtilManager.TYPE_SIGNIN_TRANSPARENT_INDICATOR) }) {
				// Error 2 means sign-in was tried before the initial info was set.
				assertEquals(2, assertThrows(CompanionUtilInitialInfoException.class, job::run).getError());
			}
			manager.setInitialInfo(info);
			// Setting the initial info a second time is refused with error 1.
			assertEquals(1, assertThrows(CompanionUtilInitialInfoException.class, () -> manager.setInitialInfo(info)).getError());

			for (ExampleStage.Job job : new ExampleStage.Job[] { manager::getAccessToken, manager::getIdToken,
					manager::getOnlineId, () -> manager.psnWebApiGetUrlConnection("profile", "/me") }) {
				assertThrows(CompanionUtilNotSigninException.class, job::run);
			}
		}
	}

	@Test
	public void cancelledOrRefusedSigninAnswersCancelOrError() throws Exception {
		try (ExampleStage stage = stage()) {
			CompanionUtilManager manager = stage.host.manager;
			stage.result(stage.host::bind);
			// The wrong secret lets the browser steps pass but makes the token exchange fail at
			// the end.
			stage.host.configure(ExampleStage.CLIENT_ID, "not the secret");

			// The user comes back from the browser without signing in and taps cancel.
			LeavesTheBrowser leaves = new LeavesTheBrowser();
			stage.system.app.registerActivityLifecycleCallbacks(leaves);
			assertEquals(0, signinError(stage.result(manager::signin)));
			stage.system.app.unregisterActivityLifecycleCallbacks(leaves);
			// The browser never reached the server, so no authorize request was logged; error 0 is
			// the cancel answer.
			assertEquals(0, logged(stage, "GET /oauth/authorize"));

			// The browser's user is no account of the server's: it answers access denied.
			stage.accounts.setBrowserUser("carol");
			assertEquals(0, signinError(stage.result(manager::signin)));

			// The account signs in at the browser, but the server refuses the app's secret.
			stage.accounts.setBrowserUser("alice");
			CompanionUtilSigninData refused = (CompanionUtilSigninData) stage.result(manager::signin);
			assertEquals(3, refused.getError());
			assertEquals(CompanionUtilSceServerError.SCE_AUTH_SERVER_ERROR_SERVER_JSON_CODE(0x104d, 401), refused.getPsnError());
			assertEquals(1, logged(stage, "POST /oauth/token -> 401"));
			assertFalse(manager.isSignin());
		}
	}

	@Test
	public void anInvalidSignOnManagerThatCannotBeRebuiltEndsTheSigninWithAnError() {
		// The app's context, which stops handing out its package manager: no new manager can be built.
		AtomicBoolean refused = new AtomicBoolean();
		ContextWrapper context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public PackageManager getPackageManager() {
				if (refused.get()) {
					throw new SecurityException("package manager refused");
				}
				return super.getPackageManager();
			}
		};
		CompanionUtilOAuthClient client = CompanionUtilOAuthClient.INSTANCE;
		client.initialize(context, null, null, CompanionUtilOAuthClient.USE_SSO_TYPE_WEB_BROWSER);
		// The order matters: initialize while the package manager still works, then dispose the
		// current manager. Sign-in then has to build a new manager, and that fails once refused is
		// set.
		client.getSsoClientManager().dispose();
		refused.set(true);
		AtomicReference<Exception> error = new AtomicReference<Exception>();
		client.signin("id", "password", null, error::set);
		// The SecurityException thrown while building the manager reaches the error callback.
		assertEquals("package manager refused", error.get().getMessage());
		// The client is a shared instance, so it is terminated to leave no state behind for other
		// tests.
		client.terminate();
	}
}
