package com.ralverio.companionutil.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ralverio.companionutil.CompanionUtilHttpResponseLoginException;
import com.ralverio.companionutil.CompanionUtilSceServerError;
import com.ralverio.companionutil.CompanionUtilWebApiException;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.account.StandInAccountServer;

/** The account clients against the stand-in account server, with a token it did not issue. */
@RunWith(RobolectricTestRunner.class)
public class CompanionUtilAccountClientTest {

	private StandInAccountServer server;

	@Before
	public void startServer() throws Exception {
		server = StandInAccountServer.start(Map.of("port", "0", "clientId", "cid", "clientSecret", "csecret",
				"accounts", "alice:us,bob:gb"));
		// This is a JVM-wide property, so stopServer clears it to keep it out of other tests.
		System.setProperty("companionutil.server.url", server.url());
	}

	@After
	public void stopServer() {
		System.clearProperty("companionutil.server.url");
		server.stop();
	}

	@Test
	public void accountAndBaseUrlClientsReportTheServersRefusal() throws Exception {
		try {
			new CompanionUtilAccountClient("np").getAccount("not-a-token");
			fail();
		} catch (CompanionUtilHttpResponseLoginException e) {
			assertEquals(401, e.getStatusCode());
			assertEquals(0x1001, e.getErrorCode());
		}
		try {
			new CompanionUtilBaseUrlClient("np").getBaseUrl("not-a-token", "profile");
			fail();
		} catch (CompanionUtilWebApiException e) {
			// The base-URL client reports the same refusal as a server error built from that code
			// and status.
			assertEquals(CompanionUtilSceServerError.SCE_SERVER_ERROR_SERVER_JSON_CODE(0x1001, 401), e.getError());
		}
	}
}
