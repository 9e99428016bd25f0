package com.ralverio.companionutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** The packets the session core adds: what they build, and what their parsers refuse. */
public class SessionPacketTest {

	interface Parser {
		CompanionUtilPacket parse(ByteBuffer bytes) throws CompanionUtilPacketCreateException;
	}

	private static ByteBuffer packet(int length, int type, int value) {
		ByteBuffer bytes = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN).putInt(length).putInt(type);
		return (length > 8 ? bytes.putInt(value) : bytes).clear();
	}

	private static void refused(Parser parser, ByteBuffer bytes) {
		try {
			parser.parse(bytes);
			fail("refused: " + bytes.getInt(0) + " bytes, id " + bytes.getInt(4));
		} catch (CompanionUtilPacketCreateException expected) {
		}
	}

	@Test
	public void parsersTakeTheirLayoutAndRefuseAnotherLengthOrId() throws Exception {
		Object[][] table = {
				{ (Parser) CompanionUtilPacketLoginResult::new, 16, 7 },
				{ (Parser) CompanionUtilPacketLogoutResult::new, 12, 35 },
				{ (Parser) CompanionUtilPacketBootResult::new, 12, 11 },
				{ (Parser) CompanionUtilPacketStandbyResult::new, 12, 27 },
				{ (Parser) CompanionUtilPacketOSKControl::new, 12, 16 },
				{ (Parser) CompanionUtilPacketCommentViewerEvent::new, 12, 48 },
				{ (Parser) CompanionUtilPacketSHello::new, 36, 0x6F636370 },
				{ (Parser) CompanionUtilPacketCommentViewerNewCommentHalf::new, 2440, 46 },
		};
		for (Object[] row : table) {
			Parser parser = (Parser) row[0];
			int size = (Integer) row[1];
			int id = (Integer) row[2];
			assertEquals(id, parser.parse(packet(size, id, 1)).getID());
			refused(parser, packet(size - 4, id, 1));
			refused(parser, packet(size, id + 1, 1));
		}
		assertEquals(20, new CompanionUtilPacketLoginResult(ByteBuffer.wrap(new CompanionUtilPacketLoginResult(20, 0).getByte())).getResult());
		assertEquals(2051, new CompanionUtilPacketStandbyResult(ByteBuffer.wrap(new CompanionUtilPacketStandbyResult(2051).getByte())).getResult());
		assertEquals(1, new CompanionUtilPacketOSKControl(ByteBuffer.wrap(new CompanionUtilPacketOSKControl(1).getByte())).getOption());
		ByteBuffer hello = packet(36, 0x6F636370, 0x00020000);
		hello.position(20);
		hello.put("seed-0123456789a".getBytes()).clear();
		assertArrayEquals("seed-0123456789a".getBytes(), new CompanionUtilPacketSHello(hello).getSeed());
	}

	@Test
	public void requestsCarryTheirIdLengthAndFields() throws Exception {
		CompanionUtilPacket[] requests = { new CompanionUtilPacketCHello(), new CompanionUtilPacketStandbyRequest(),
				new CompanionUtilPacketOSKStartRequest(), new CompanionUtilPacketLogoutRequest(),
				new CompanionUtilPacketBootDialogCancel2(7) };
		int[][] sizeAndId = { { 28, 0x6F636370 }, { 8, 26 }, { 8, 12 }, { 8, 34 }, { 12, 40 } };
		for (int i = 0; i < requests.length; i++) {
			assertEquals(sizeAndId[i][0], requests[i].getByte().length);
			assertEquals(sizeAndId[i][0], requests[i].length());
			assertEquals(sizeAndId[i][1], requests[i].getID());
		}
		assertEquals(7, ByteBuffer.wrap(requests[4].getByte()).order(ByteOrder.LITTLE_ENDIAN).getInt(8));

		byte[] boot = new CompanionUtilPacketBootRequest(new ArrayList<>(Arrays.asList("TEST00001_00", "TEST00002"))).getByte();
		assertEquals(40, boot.length);
		assertEquals("TEST00002", new String(boot, 24, 9));
		assertEquals(0, boot[24 + 9]);
		try {
			new CompanionUtilPacketBootRequest(new ArrayList<>(Arrays.asList("TEST00001_00-TOO-LONG")));
			fail("a title id longer than its slot must be refused");
		} catch (CompanionUtilPacketCreateException expected) {
		}
	}
}
