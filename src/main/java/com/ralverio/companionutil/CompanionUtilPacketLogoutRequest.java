package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Logout request, packet ID 34: the header alone. The console answers with a logout result.
 */
public class CompanionUtilPacketLogoutRequest extends CompanionUtilPacket {
	static final int	SIZE_PACKET	= 8;

	CompanionUtilPacketLogoutRequest(  ) {
		byteBuffer = ByteBuffer.allocate( SIZE_PACKET );
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );

		// packet header
		byteBuffer.putInt( SIZE_PACKET );
		// The header alone, size then ID; the logout result is handled by the login handler.
		byteBuffer.putInt( ID_LOGOUT_REQEUST );
	}
}
