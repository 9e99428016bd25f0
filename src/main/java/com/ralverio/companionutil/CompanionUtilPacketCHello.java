package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Client hello, the first packet on a new connection, sent in plain. 28 bytes: header, protocol
 * version at 8, then 16 reserved zero bytes.
 */
public class CompanionUtilPacketCHello extends CompanionUtilPacket {
	static final int	POSITION_VERSION	= 8;
	static final int	SIZE_PACKET			= 28;

	/**
	 * Written little-endian, so bytes 8 to 11 are 00 00 02 00.
	 */
	static final int	VERSION				= 0x00020000;

	CompanionUtilPacketCHello(  ) {
		byteBuffer = ByteBuffer.allocate( SIZE_PACKET );
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );

		// packet header
		byteBuffer.putInt( SIZE_PACKET );
		byteBuffer.putInt( ID_CHELLO );

		// version; the reserved bytes stay zero
		byteBuffer.putInt( VERSION );
	}
}
