package com.ralverio.companionutil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Legacy boot request, packet ID 10: the header, then one zero-padded 16-byte slot per title ID
 * (8 + 16n bytes). The console answers with a boot result, ID 11.
 */
public class CompanionUtilPacketBootRequest extends CompanionUtilPacket {
	static final int	POSITION_TITLE_ID	= 8;
	static final int	TITLE_ID_LEN		= 16;

	CompanionUtilPacketBootRequest( ArrayList<String> titleIds ) throws CompanionUtilPacketCreateException {
		// Two title ids give 8 + 2 * 16 = 40 bytes; an empty list gives the 8-byte header alone.
		final int size = POSITION_TITLE_ID + titleIds.size(  ) * TITLE_ID_LEN;

		byteBuffer = ByteBuffer.allocate( size );
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );

		// packet header
		byteBuffer.putInt( size );
		byteBuffer.putInt( ID_BOOT_REQUEST );

		for ( String title : titleIds ) {
			final byte[] slot = new byte[TITLE_ID_LEN];
			try {
				final byte[] titleId = title.getBytes( "UTF-8" );
				// A 16-byte title fills its slot with no trailing zero; a longer one fails the
				// whole packet.
				if ( titleId.length > TITLE_ID_LEN ) {
					throw new CompanionUtilPacketCreateException( "Title ID is wrong" );
				}
				System.arraycopy( titleId, 0, slot, 0, titleId.length );
			} catch ( UnsupportedEncodingException e ) {
				throw new CompanionUtilPacketCreateException( "Title ID is UnsupportedEncoding" );
			}
			byteBuffer.put( slot );
		}
	}
}
