package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Logout result, packet ID 35, 12 bytes: result at 8 (0 done, 27 already logged out, 28 failed).
 */
public class CompanionUtilPacketLogoutResult extends CompanionUtilPacket {
	static final int	POSITION_RESULT	= 8;
	static final int	SIZE_PACKET		= 12;

	CompanionUtilPacketLogoutResult( ByteBuffer byteBuffer ) throws CompanionUtilPacketCreateException {
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );
		this.byteBuffer = byteBuffer;

		super.checkPacketBasic(  );
		super.checkPacketSize( SIZE_PACKET );
		super.checkPacketId( ID_LOGOUT_RESULT );
	}

	/**
	 * A code from the class comment; the login handler passes this packet on in any state, even
	 * when no request is pending.
	 */
	int getResult(  ) {
		return byteBuffer.getInt( POSITION_RESULT );
	}

	@Override
	public String toString(  ) {
		return "result[" + getResult(  ) + "]";
	}
}
