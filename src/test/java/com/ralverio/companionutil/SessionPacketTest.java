package com.ralverio.companionutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

/** The packets the session core adds: the layouts their parsers take, and what they refuse. */
public class SessionPacketTest {

	interface Parser {
		CompanionUtilPacket parse(ByteBuffer bytes) throws CompanionUtilPacketCreateException;
	}

	/**
	 * The packet is little-endian: length, id, and a third int only when the length is over 8; the
	 * rest stays zero. clear() rewinds the buffer so the parser reads from byte 0.
	 */
	private static ByteBuffer packet(int length, int type, int value) {
		ByteBuffer bytes = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN).putInt(length).putInt(type);
		return (length > 8 ? bytes.putInt(value) : bytes).clear();
	}

	private static void refused(Parser parser, ByteBuffer bytes) {
		try {
			parser.parse(bytes);
			// fail throws an AssertionError, which the catch below does not take. A parser that
			// accepts the packet therefore fails the test.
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
			// Each parser must take its exact length and id, and refuse a packet 4 bytes shorter
			// and one with the next id.
			assertEquals(id, parser.parse(packet(size, id, 1)).getID());
			refused(parser, packet(size - 4, id, 1));
			refused(parser, packet(size, id + 1, 1));
		}
	}
}
