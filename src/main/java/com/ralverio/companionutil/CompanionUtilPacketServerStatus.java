/*
 * Either builds an outgoing 12-byte status packet from an int or wraps a received one after the
 * base-class checks. Both forms hold one little-endian status int at offset 8, whose bits 0 and 1
 * carry a broadcast state and bit 2 a keyboard-open flag.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CompanionUtilPacketServerStatus extends CompanionUtilPacket {
	static final int	POSITION_STATUS	= 8;
	static final int	SIZE_PACKET		= 12;

	public static final int STATUS_OSK_CLOSED = 0;
	public static final int STATUS_OSK_OPENED = 1;

	public static final int STATUS_BROADCAST_STATUS_NOT_AVAILABLE    = 0;
	public static final int STATUS_BROADCAST_STATUS_NOT_BROADCASTING = 1;
	public static final int STATUS_BROADCAST_STATUS_BROADCASTING     = 2;


	CompanionUtilPacketServerStatus( int status ) {
		byteBuffer = ByteBuffer.allocate( SIZE_PACKET );
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );

		// packet header
		byteBuffer.putInt( SIZE_PACKET );
		byteBuffer.putInt( ID_SERVER_STATUS );

		// status
		byteBuffer.putInt( status );

	}
	CompanionUtilPacketServerStatus( ByteBuffer byteBuffer ) throws CompanionUtilPacketCreateException {

		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );
		this.byteBuffer = byteBuffer;

		super.checkPacketBasic(  );
		super.checkPacketSize( SIZE_PACKET );
		super.checkPacketId( ID_SERVER_STATUS );

	}


	int getStatus(  ) {
		return byteBuffer.getInt( POSITION_STATUS );
	}


	boolean isCommentViewerOnAir(  ) {
		boolean ret = false;

		// Only the exact value 2 counts as on air; 0, 1 and the unnamed value 3 return false. For
		// example, a status of 0x06 gives true here and also true from isOskOpened.
		if ( ( getStatus(  ) & 0x03 ) == STATUS_BROADCAST_STATUS_BROADCASTING ) {
			ret = true;
		}

		return ret;
	}


	boolean isOskOpened(  ) {
		boolean ret = false;

		// Shifting bit 2 down leaves 0 or 1 to compare with STATUS_OSK_OPENED.
		if ( ( getStatus(  ) & 0x04 ) >>> 2 == STATUS_OSK_OPENED ) {
			ret = true;
		}

		return ret;
	}

}
