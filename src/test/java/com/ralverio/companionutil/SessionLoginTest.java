package com.ralverio.companionutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.Cipher;

import com.ralverio.companionutil.web.CompanionUtilAccount;

import org.junit.Before;
import org.junit.Test;

import standin.console.ConsoleKey;

/** The login handler through a session started as the service starts it. */
public class SessionLoginTest {

	/** A session callback that queues the login results and ignores the rest. */
	static ICompanionUtilSessionCallback loginResults(BlockingQueue<CompanionUtilPacketLoginResult> results) {
		// Every call returns null, which a proxy accepts only from void or object-returning
		// methods. A callback method with a primitive return type would throw a
		// NullPointerException here.
		return (ICompanionUtilSessionCallback) Proxy.newProxyInstance(ICompanionUtilSessionCallback.class.getClassLoader(),
				new Class<?>[] { ICompanionUtilSessionCallback.class }, (proxy, method, args) -> {
					if (method.getName().equals("loginResultCallback")) {
						results.add((CompanionUtilPacketLoginResult) args[0]);
					}
					return null;
				});
	}

	/** The account as sign-in leaves it (the account client stores an empty account id). */
	@Before
	public void signedIn() {
		CompanionUtilAccount account = new CompanionUtilAccount();
		account.accountId = "";
		CompanionUtilStoreAccount.getInstance().setAccount(account);
	}

	@Test
	public void keySeedCarriesTheKeyOfTheEncryptedStreams() throws Exception {
		// Port 0 takes a free port, bound to loopback only. The session connects to whatever port
		// this gets.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			CompanionUtilSession session = new CompanionUtilSession("127.0.0.1", server.getLocalPort());
			session.setCallback(loginResults(new LinkedBlockingQueue<>()));
			session.startSession();
			try (Socket peer = server.accept()) {
				CipherDataInputStream in = new CipherDataInputStream(peer.getInputStream());
				CipherDataOutputStream out = new CipherDataOutputStream(peer.getOutputStream());
				byte[] buf = new byte[5120];
				// The session's first packet must be exactly 28 bytes.
				assertEquals(28, in.read(buf));
				byte[] seed = "0123456789abcdef".getBytes();
				// A 36-byte hello: five little-endian ints (length 36, then the same id the SHello
				// parser takes) followed by the 16-byte seed. 5 × 4 + 16 = 36.
				out.encryptAndWrite(ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN)
						.putInt(36).putInt(0x6F636370).putInt(0x00020000).putInt(0).putInt(0).put(seed).array());

				// The 280-byte reply holds an 8-byte header, a 256-byte RSA block at 8..263 and
				// the seed echoed at 264..279. 8 + 256 + 16 = 280.
				assertEquals(280, in.read(buf));
				assertArrayEquals(seed, Arrays.copyOfRange(buf, 264, 280));
				Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				rsa.init(Cipher.DECRYPT_MODE, ConsoleKey.privateKey());
				byte[] key = rsa.doFinal(buf, 8, 256);
				// Reads are plain until here; from now on they are decrypted with the seed and the
				// key the session sent.
				in.initCipher(seed, key);
				in.setEncryptMode(true);
				assertEquals(168, in.read(buf));
				// The int at offset 4 is the packet id, as in the layout SessionPacketTest builds.
				assertEquals(38, ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).getInt(4));
				assertEquals(384, in.read(buf));
				assertEquals(30, ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).getInt(4));
				session.stopSession();
			}
		}
	}
}
