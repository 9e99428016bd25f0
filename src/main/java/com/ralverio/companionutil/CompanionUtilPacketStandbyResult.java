package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Standby result, packet ID 27, 12 bytes: result at 8. The library makes 2051 itself when the
 * request cannot be sent or the socket closes first.
 */
public class CompanionUtilPacketStandbyResult extends CompanionUtilPacket {
	static final int	POSITION_RESULT	= 8;
	static final int	SIZE_PACKET		= 12;

	/**
	 * Built locally, e.g. with 2051 when the request cannot be sent, and laid out like a received
	 * one so callers can treat both alike.
	 */
	CompanionUtilPacketStandbyResult( int result ) {
		byteBuffer = ByteBuffer.allocate( SIZE_PACKET );
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );

		// packet header
		byteBuffer.putInt( SIZE_PACKET );
		byteBuffer.putInt( ID_STANDBY_RESULT );

		byteBuffer.putInt( result );
	}
	/**
	 * Any failing check throws, so getResult is only read from a 12-byte packet with ID 27.
	 */
	CompanionUtilPacketStandbyResult( ByteBuffer byteBuffer ) throws CompanionUtilPacketCreateException {
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );
		this.byteBuffer = byteBuffer;

		super.checkPacketBasic(  );
		super.checkPacketSize( SIZE_PACKET );
		super.checkPacketId( ID_STANDBY_RESULT );
	}

	int getResult(  ) {
		return byteBuffer.getInt( POSITION_RESULT );
	}
}
