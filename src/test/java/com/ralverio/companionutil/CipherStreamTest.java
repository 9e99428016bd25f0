package com.ralverio.companionutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;

/** The AES-CBC stream pair the session uses, and the lengths and keys it refuses. */
public class CipherStreamTest {

	private static final byte[] KEY = "0123456789abcdef".getBytes();
	private static final byte[] IV = "fedcba9876543210".getBytes();

	/**
	 * Builds a packet whose first little-endian int is its own total length and whose second is
	 * its type; the rest is filler.
	 */
	private static byte[] packet(int length, int type) {
		ByteBuffer bb = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(length).putInt(type);
		for (int i = 8; i < length; i++) {
			bb.put((byte) i);
		}
		return bb.array();
	}

	@Test
	public void encryptedPacketsCrossBlockBoundariesAndReadBackInOrder() throws Exception {
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		CipherDataOutputStream writer = new CipherDataOutputStream(wire);
		writer.initCipher(IV, KEY);
		writer.setEncryptMode(true);
		byte[] first = packet(37, 14);
		byte[] second = packet(12, 18);
		// Each packet is padded to whole 16-byte blocks: 37 bytes take 48 and 12 take 16, so 64
		// reach the wire.
		assertEquals(48, writer.encryptAndWrite(first));
		assertEquals(16, writer.encryptAndWrite(second));
		assertEquals(64, wire.size());
		assertTrue(!Arrays.equals(Arrays.copyOf(wire.toByteArray(), 37), first));

		CipherDataInputStream reader = new CipherDataInputStream(new ByteArrayInputStream(wire.toByteArray()));
		reader.initCipher(IV, KEY);
		reader.setEncryptMode(true);
		byte[] buf = new byte[5120];
		// The reader returns each packet's own length from its header, not the padded length.
		assertEquals(37, reader.read(buf));
		assertArrayEquals(first, Arrays.copyOf(buf, 37));
		assertEquals(12, reader.read(buf));
		assertArrayEquals(second, Arrays.copyOf(buf, 12));
	}

	@Test
	public void illegalLengthsAreRefused() throws Exception {
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		CipherDataOutputStream writer = new CipherDataOutputStream(wire);
		writer.initCipher(IV, KEY);
		writer.setEncryptMode(true);
		writer.encryptAndWrite(packet(100, 14));
		CipherDataInputStream reader = new CipherDataInputStream(new ByteArrayInputStream(wire.toByteArray()));
		reader.initCipher(IV, KEY);
		reader.setEncryptMode(true);
		try {
			// The 100-byte packet does not fit the 64-byte buffer, so read throws instead of
			// truncating.
			reader.read(new byte[64]);
			fail("a packet longer than the buffer must be refused");
		} catch (IOException expected) {
		}

		byte[] tooShort = packet(8, 18);
		// The length field now says 3, less than the 8-byte header.
		tooShort[0] = 3;
		CipherDataInputStream plain = new CipherDataInputStream(new ByteArrayInputStream(tooShort));
		try {
			plain.read(new byte[64]);
			fail("a length under the header size must be refused");
		} catch (IOException expected) {
		}
		try {
			// An 8-byte key is refused at initCipher; the other tests use 16-byte keys.
			new CipherDataInputStream().initCipher(IV, Arrays.copyOf(KEY, 8));
			fail("a short key must be refused");
		} catch (CipherException expected) {
		}
	}
}
