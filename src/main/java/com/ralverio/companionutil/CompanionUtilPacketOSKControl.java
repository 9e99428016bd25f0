package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * On-screen keyboard control, packet ID 16, sent both ways, 12 bytes: option at 8 (0 done, 1 close).
 */
public class CompanionUtilPacketOSKControl extends CompanionUtilPacket {
	static final int	POSITION_OPTION	= 8;
	static final int	SIZE_PACKET		= 12;

	/**
	 * Used for sending; the buffer constructor below parses the console's packets, which have the
	 * same layout.
	 */
	CompanionUtilPacketOSKControl( int option ) {
		byteBuffer = ByteBuffer.allocate( SIZE_PACKET );
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );

		// packet header
		byteBuffer.putInt( SIZE_PACKET );
		byteBuffer.putInt( ID_OSK_CONTROL );

		byteBuffer.putInt( option );
	}
	CompanionUtilPacketOSKControl( ByteBuffer byteBuffer ) throws CompanionUtilPacketCreateException {
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );
		this.byteBuffer = byteBuffer;

		super.checkPacketBasic(  );
		super.checkPacketSize( SIZE_PACKET );
		super.checkPacketId( ID_OSK_CONTROL );
	}

	/**
	 * On a parsed packet this is read only after the constructor's checks have passed.
	 */
	int getOption(  ) {
		return byteBuffer.getInt( POSITION_OPTION );
	}
}
