package com.ralverio.companionutil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Server hello, the console's plain answer to the client hello. 36 bytes: header, protocol version
 * at 8, result at 12 (0 accepted), option at 16, then the 16-byte seed at 20 that becomes the IV of
 * both cipher streams.
 */
public class CompanionUtilPacketSHello extends CompanionUtilPacket {
	static final int	POSITION_VERSION	= 8;
	static final int	POSITION_RESULT		= 12;
	static final int	POSITION_OPTION		= 16;
	static final int	POSITION_SEED		= 20;
	static final int	SEED_LEN			= 16;
	static final int	SIZE_PACKET			= 36;

	CompanionUtilPacketSHello( ByteBuffer byteBuffer ) throws CompanionUtilPacketCreateException {
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );
		this.byteBuffer = byteBuffer;

		super.checkPacketBasic(  );
		super.checkPacketSize( SIZE_PACKET );
		super.checkPacketId( ID_SHELLO );
	}

	/**
	 * 0 accepts the hello; the login handler reports any other value as a login result.
	 */
	int getResult(  ) {
		return byteBuffer.getInt( POSITION_RESULT );
	}

	byte[] getSeed(  ) {
		byte[] seed = new byte[SEED_LEN];
		( (Buffer) byteBuffer ).position( POSITION_SEED );
		byteBuffer.get( seed, 0, SEED_LEN );
		( (Buffer) byteBuffer ).clear(  );
		return seed;
	}
}
