package com.ralverio.companionutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Discovery's reading of a console's reply to its search, on 127.0.0.1:987. */
public class DiscoveryTest {

	@Test
	public void replyBecomesServerDataAndAStatusChangeIsReported() throws Exception {
		BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
		ICompanionUtilDiscoveryCallback callback = (ICompanionUtilDiscoveryCallback) Proxy.newProxyInstance(
				ICompanionUtilDiscoveryCallback.class.getClassLoader(), new Class<?>[] { ICompanionUtilDiscoveryCallback.class },
				(proxy, method, args) -> {
					// Only calls with arguments are recorded. addServer and changeServer carry the
					// server data as their first argument.
					if (args != null) {
						events.add(new Object[] { method.getName(), args[0] });
					}
					return null;
				});
		// The test binds port 987 itself to act as the console that discovery searches.
		try (DatagramSocket console = new DatagramSocket(987, InetAddress.getByName("127.0.0.1"))) {
			CompanionUtilDiscovery discovery = new CompanionUtilDiscovery(true, "127.0.0.1");
			discovery.setCallback(callback);
			assertTrue(discovery.startDiscovery(Arrays.asList("TEST00001_00")));
			try {
				String reply = "host-id:0A1B2C3D\nhost-name:Den\nhost-request-port:9302\n"
						+ "running-app-name:Game One\nrunning-app-titleid:TEST00001\n";
				// A 620 Server Standby reply gives status 2, the console at rest.
				DatagramPacket search = answer(console, "HTTP/1.1 620 Server Standby\n" + reply);
				assertTrue(new String(search.getData(), 0, search.getLength()).startsWith("SRCH * HTTP/1.1\n"));
				Object[] added = events.poll(10, TimeUnit.SECONDS);
				assertEquals("addServer", added[0]);
				CompanionUtilServerData server = (CompanionUtilServerData) added[1];
				assertEquals("0A1B2C3D", server.getGuid());
				assertEquals("Den", server.getName());
				assertEquals("127.0.0.1", server.getIpAddress());
				assertEquals(9302, server.getPort());
				assertEquals(2, server.getStatus());
				assertEquals("Game One", server.getRunningAppName());
				// The reply names only TEST00001 and is matched to the searched TEST00001_00.
				assertEquals("TEST00001_00", server.getConnectableGameNpTitleId());

				// The same console answering 200 Ok moves it to status 1, reported as changeServer
				// rather than a second addServer.
				answer(console, "HTTP/1.1 200 Ok\n" + reply);
				Object[] changed = events.poll(10, TimeUnit.SECONDS);
				assertEquals("changeServer", changed[0]);
				assertEquals(1, ((CompanionUtilServerData) changed[1]).getStatus());
			} finally {
				discovery.stopDiscovery();
			}
		}
	}

	@Test
	public void eachWakeupSendsTheCredentialItWasMadeFor() throws Exception {
		CompanionUtilWakeup first = new CompanionUtilWakeup("127.0.0.1", 987, "first-user");
		// This is built after the first on purpose: a credential shared between instances would
		// show second-user in the first packet.
		new CompanionUtilWakeup("127.0.0.1", 987, "second-user");
		assertTrue(new String(first.getPacket(), "UTF-8").contains("\nuser-credential:first-user\n"));
	}

	private static DatagramPacket answer(DatagramSocket console, String reply) throws Exception {
		DatagramPacket search = new DatagramPacket(new byte[1024], 1024);
		console.receive(search);
		byte[] bytes = reply.getBytes("UTF-8");
		console.send(new DatagramPacket(bytes, bytes.length, search.getSocketAddress()));
		return search;
	}
}
