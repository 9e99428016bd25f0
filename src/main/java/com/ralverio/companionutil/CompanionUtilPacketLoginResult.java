package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Login result, packet ID 7, 16 bytes: result at 8, info at 12. 0 is success, 20 and 22 ask for the
 * PIN or the pass code; 2050 and 2051 are made by the library itself.
 */
public class CompanionUtilPacketLoginResult extends CompanionUtilPacket {
	static final int	POSITION_RESULT	= 8;
	static final int	POSITION_INFO	= 12;
	static final int	SIZE_PACKET		= 16;

	/**
	 * Used for results the console never sent, such as a refused hello or a socket closed early;
	 * the login handler passes 0 as info.
	 */
	CompanionUtilPacketLoginResult( int result, int info ) {
		byteBuffer = ByteBuffer.allocate( SIZE_PACKET );
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );

		// packet header
		byteBuffer.putInt( SIZE_PACKET );
		byteBuffer.putInt( ID_LOGIN_RESULT );

		byteBuffer.putInt( result );
		byteBuffer.putInt( info );
	}
	CompanionUtilPacketLoginResult( ByteBuffer byteBuffer ) throws CompanionUtilPacketCreateException {
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );
		this.byteBuffer = byteBuffer;

		super.checkPacketBasic(  );
		super.checkPacketSize( SIZE_PACKET );
		super.checkPacketId( ID_LOGIN_RESULT );
	}

	int getResult(  ) {
		return byteBuffer.getInt( POSITION_RESULT );
	}

	@Override
	public String toString(  ) {
		// This is the only place in the class where info is read.
		return "result[" + getResult(  ) + "],info[" + byteBuffer.getInt( POSITION_INFO ) + "]";
	}
}
