package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Standby request, packet ID 26: the header alone. The console answers with a standby result.
 */
public class CompanionUtilPacketStandbyRequest extends CompanionUtilPacket {
	static final int	SIZE_PACKET	= 8;

	CompanionUtilPacketStandbyRequest(  ) {
		byteBuffer = ByteBuffer.allocate( SIZE_PACKET );
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );

		// packet header
		byteBuffer.putInt( SIZE_PACKET );
		// The header alone, 8 bytes; the standby result comes back as a separate packet.
		byteBuffer.putInt( ID_STANDBY_REQUEST );
	}
}
