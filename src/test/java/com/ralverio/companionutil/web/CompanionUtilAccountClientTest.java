package com.ralverio.companionutil.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManagerCallback;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.ralverio.companionutil.CompanionUtilBrowserActivity;
import com.ralverio.companionutil.CompanionUtilHttpResponseLoginException;
import com.ralverio.companionutil.CompanionUtilSceServerError;
import com.ralverio.companionutil.CompanionUtilWebApiException;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.account.StandInAccountServer;

/** Sign-in through the OAuth client against the stand-in account server, the browser leg played. */
@RunWith(RobolectricTestRunner.class)
public class CompanionUtilOAuthClientTest {

	private static final long TIMEOUT_MS = 20000;

	private StandInAccountServer server;
	private final CompanionUtilOAuthClient client = CompanionUtilOAuthClient.INSTANCE;

	@Before
	public void startServer() throws Exception {
		server = StandInAccountServer.start(Map.of("port", "0", "clientId", "cid", "clientSecret", "csecret",
				"accounts", "alice:us,bob:gb"));
		System.setProperty("companionutil.server.url", server.url());
		// A device has one; the token cache's key is made from it.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
				"0123456789abcdef");
	}

	@After
	public void stopServer() {
		client.terminate();
		System.clearProperty("companionutil.server.url");
		server.stop();
	}

	/** Idles the main looper until the condition holds. */
	private static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Plays the browser: opens the sign-in page the browser activity starts and hands its redirect back. */
	private static void playBrowser(Activity host) throws Exception {
		AtomicReference<Intent> started = new AtomicReference<>();
		idleUntil(() -> started.updateAndGet(i -> i != null ? i : shadowOf(host).getNextStartedActivity()) != null);
		Activity browser = Robolectric.buildActivity(CompanionUtilBrowserActivity.class, started.get()).setup().get();
		Intent view = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		HttpURLConnection page = (HttpURLConnection) new URL(view.getData().toString()).openConnection();
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		String location = page.getHeaderField("Location");
		page.disconnect();
		Robolectric.buildActivity(CompanionUtilBrowserActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(location))).setup();
	}

	/** The parsed result the sign-in callback receives. */
	private static AccountManagerCallback<Bundle> into(AtomicReference<CompanionUtilNpAccountManagerResult> result) {
		return future -> {
			CompanionUtilNpAccountManagerResult parsed = new CompanionUtilNpAccountManagerResult();
			try {
				parsed.parse(future);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			result.set(parsed);
		};
	}

	@Test
	public void browserSignInGivesTokensTheAccountClientsWorkAndTheCachedTokenSignsInSilently() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		client.initialize(host.getApplicationContext(), null, null, CompanionUtilOAuthClient.USE_SSO_TYPE_WEB_BROWSER);
		client.setup(host, false);
		AtomicReference<CompanionUtilNpAccountManagerResult> first = new AtomicReference<>();
		client.signin("cid", "csecret", into(first), e -> fail(e.toString()));
		playBrowser(host);
		idleUntil(() -> first.get() != null);

		assertFalse(first.get().toString(), first.get().isFailed());
		String accessToken = first.get().getAccessToken();
		assertFalse(accessToken.isEmpty());
		assertFalse(first.get().getIdToken().isEmpty());
		assertEquals(server.digest("alice"), first.get().getDigest());

		CompanionUtilAccount account = new CompanionUtilAccountClient("np").getAccount(accessToken);
		assertEquals("alice", account.onlineId);
		assertEquals("us", account.region);
		try {
			new CompanionUtilAccountClient("np").getAccount("not-a-token");
			fail();
		} catch (CompanionUtilHttpResponseLoginException e) {
			assertEquals(401, e.getStatusCode());
			assertEquals(0x1001, e.getErrorCode());
		}
		assertEquals(server.url() + "/api/profile", new CompanionUtilBaseUrlClient("np").getBaseUrl(accessToken, "profile").url);
		try {
			new CompanionUtilBaseUrlClient("np").getBaseUrl("not-a-token", "profile");
			fail();
		} catch (CompanionUtilWebApiException e) {
			assertEquals(CompanionUtilSceServerError.SCE_SERVER_ERROR_SERVER_JSON_CODE(0x1001, 401), e.getError());
		}

		// A new manager, as after the service starts again, and no screen: the cached refresh token.
		client.terminate();
		client.initialize(host.getApplicationContext(), null, null, CompanionUtilOAuthClient.USE_SSO_TYPE_WEB_BROWSER);
		client.setup(host, false);
		AtomicReference<CompanionUtilNpAccountManagerResult> second = new AtomicReference<>();
		client.signinWithNoDisplay("cid", "csecret", into(second), e -> fail(e.toString()));
		idleUntil(() -> second.get() != null);
		assertFalse(second.get().toString(), second.get().isFailed());
		assertNull(shadowOf(host).getNextStartedActivity());
		assertNotEquals(accessToken, second.get().getAccessToken());
		assertEquals(server.digest("alice"), second.get().getDigest());
		assertTrue(server.log().stream().anyMatch(line -> line.startsWith("token (refresh_token) for alice")));
	}
}
