/*
 * Builds a fixed 280-byte little-endian packet: an 8-byte header (length, type), a 256-byte key
 * blob, then a 16-byte seed field starting at offset 264.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class KeySeedPacket extends CompanionUtilPacket {
	private static int SIZE_PACKET = 280;
	private static int KEY_SIZE = 256;
	private static int SEED_ID_LEN = 16;
	private static int HEADER_SIZE = 8;
	private static int POSITION_SEED = 264;

	KeySeedPacket(final ByteBuffer blobKey, final ByteBuffer seedId)
			throws CompanionUtilPacketCreateException {
		byteBuffer = ByteBuffer.allocate(SIZE_PACKET);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		//packet_length
		byteBuffer.putInt(SIZE_PACKET);
		//packet_type
		byteBuffer.putInt(ID_SEND_KEY_STATUS);
		//blobKey
		if (blobKey.limit() != KEY_SIZE) {
			throw new CompanionUtilPacketCreateException(
					"key is wrong size");
		}
		byte [] tmp = new byte[KEY_SIZE];
		// get copies from the buffer's current position, so with a limit of 256 the key buffer
		// must sit at position zero.
		blobKey.get(tmp);
		byteBuffer.put(tmp);
		// Seed
		if( seedId.limit() > SEED_ID_LEN ){

			throw new CompanionUtilPacketCreateException(
					"seed is wrong size");
		}
		tmp =new byte[SEED_ID_LEN];
		// get always copies the full 16 bytes, so the seed buffer needs 16 bytes remaining from
		// its position.
		seedId.get(tmp);
		byteBuffer.put(tmp);

	}


}
