/*
 * Parses a received 12-byte status packet, checked by the base-class checks, whose single
 * little-endian int packs a remote-control flag in bit 0 and a keyboard status in bits 4 and 5.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CompanionUtilPacketScreenStatus extends CompanionUtilPacket {
	static final int POSITION_STATUS = 8;
	static final int SIZE_PACKET = 12;

	public static final int STATUS_OSK_CLOSE = 0;
	public static final int STATUS_OSK_OTHER_USER_OPEN = 2;
	public static final int STATUS_OSK_AVAILABLE = 3;
	public static final int STATUS_RC_AVAILABLE = 1;
	public static final int STATUS_RC_UNAVAILABLE = 0;

	CompanionUtilPacketScreenStatus( ByteBuffer byteBuffer ) throws CompanionUtilPacketCreateException {
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );
		this.byteBuffer = byteBuffer;

		super.checkPacketBasic(  );
		super.checkPacketSize( SIZE_PACKET );
		super.checkPacketId( ID_SCREEN_STATUS );
	}

	public int getOskStatus(  ) {
		// Bits 4 and 5 give 0 to 3; for example, a status of 0x31 yields 3, STATUS_OSK_AVAILABLE,
		// while getRemoteControlStatus yields 1.
		return ( getStatus(  ) & 0x30 ) >>> 4;
	}

	public int getRemoteControlStatus(  ) {
		return ( getStatus(  ) & 0x01 );
	}

	public int getStatus(  ) {
		return byteBuffer.getInt( POSITION_STATUS );
	}

	@Override
	public String toString(  ) {
		StringBuffer str = new StringBuffer(  );
		str.append( "status[" + getStatus(  ) + "]" );
		return str.toString(  );
	}
}
