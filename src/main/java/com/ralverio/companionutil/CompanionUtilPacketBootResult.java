package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reply to the legacy boot request, packet ID 11, 12 bytes: result at 8.
 */
public class CompanionUtilPacketBootResult extends CompanionUtilPacket {
	static final int	POSITION_RESULT	= 8;
	static final int	SIZE_PACKET		= 12;

	CompanionUtilPacketBootResult( ByteBuffer byteBuffer ) throws CompanionUtilPacketCreateException {
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );
		this.byteBuffer = byteBuffer;

		// Any failing check throws, so getResult is only ever read from a 12-byte packet with ID
		// 11.
		super.checkPacketBasic(  );
		super.checkPacketSize( SIZE_PACKET );
		super.checkPacketId( ID_BOOT_RESULT );
	}

	int getResult(  ) {
		return byteBuffer.getInt( POSITION_RESULT );
	}
}
