package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * On-screen keyboard start request, packet ID 12: the header alone. The console answers with a
 * start result.
 */
public class CompanionUtilPacketOSKStartRequest extends CompanionUtilPacket {
	static final int	SIZE_PACKET	= 8;

	CompanionUtilPacketOSKStartRequest(  ) {
		byteBuffer = ByteBuffer.allocate( SIZE_PACKET );
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );

		// packet header
		byteBuffer.putInt( SIZE_PACKET );
		// The header alone, 8 bytes: the size, then the ID.
		byteBuffer.putInt( ID_OSK_START_REQUEST );
	}
}
