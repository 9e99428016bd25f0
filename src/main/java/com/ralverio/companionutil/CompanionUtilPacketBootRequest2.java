/*
 * Builds and validates the boot request packet, which after the header carries an obstruction
 * dialog ID, two zero-filled reserved blocks, an option word and a variable list of 16-byte title
 * ID slots. The list constructor computes the exact size and writes fields in wire order; the
 * ByteBuffer constructor only checks the header, the minimum size and the ID.
 */
package com.ralverio.companionutil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class CompanionUtilPacketBootRequest2 extends CompanionUtilPacket
{
	/**
	 * int orbis
	 */
	static final int SIZE_PACKET_MIN 				= 4*23;
	
	static final int POSITION_OBSTRUCTION_DIALOG_ID = 4*2;
	static final int POSITION_RESERVED1 			= 4*3;
	static final int POSITION_RESERVED2 			= 4*6;
	static final int POSITION_OPTION    			= 4*22;
	static final int POSITION_TITLEID_ID 			= 4*23;
	
	static final int OBSTRUCTION_RESERVED1_LEN 	= 4*3;
	static final int OBSTRUCTION_RESERVED2_LEN 	= 4*16;
	static final int TITLE_ID_LEN     				= 4*4;
	
	/*
	 * constructors
	 */
	CompanionUtilPacketBootRequest2( final int obstruction_DialogId, final int option, final ArrayList<String> titleID ) throws CompanionUtilPacketCreateException
	{
		// A fixed 92-byte part (header 8, dialog ID 4, reserved 12 + 64, option 4) plus 16 bytes
		// per title; two titles give 92 + 32 = 124 bytes.
		final int size = SIZE_PACKET_MIN + (titleID.size() * TITLE_ID_LEN);
		
		byteBuffer = ByteBuffer.allocate( size );
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );
		
		// Relative puts advance the position, so the write order here defines the wire layout and
		// must match the POSITION_ constants.
		byteBuffer.putInt(size);
		byteBuffer.putInt(ID_BOOT_REQUEST2);
		byteBuffer.putInt(obstruction_DialogId);
		
		// ByteBuffer.allocate already zero-fills, so these puts write zeros and serve to advance
		// the position past the reserved areas.
		final byte[] reserved1 =  new byte[OBSTRUCTION_RESERVED1_LEN];
		byteBuffer.put(reserved1);
		
		final byte[] reserved2 =  new byte[OBSTRUCTION_RESERVED2_LEN];
		byteBuffer.put(reserved2);
		
		byteBuffer.putInt(option);
		
		// TITLE_ID
		for(String title : titleID) {
			final byte[] tmp = new byte[TITLE_ID_LEN];
			try {
				final byte[] titleId = title.getBytes("UTF-8");	
				// The limit is on UTF-8 bytes, not characters; a shorter ID is zero-padded to 16
				// bytes by the fresh tmp array, and a longer one aborts the whole packet.
				if( titleId.length > TITLE_ID_LEN ) {
					throw new CompanionUtilPacketCreateException( "Title ID is wrong" );
				}				
				System.arraycopy( titleId, 0, tmp, 0, titleId.length );
			} catch ( UnsupportedEncodingException e) {
				throw new CompanionUtilPacketCreateException( "Title ID is UnsupportedEncoding" );				
			}
			byteBuffer.put( tmp );			
		}
	}
	
	CompanionUtilPacketBootRequest2( final ByteBuffer byteBuffer ) throws CompanionUtilPacketCreateException
	{
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );
		this.byteBuffer = byteBuffer;
		// Only the fixed part is checked, so the number of title slots is never compared with the
		// remaining bytes.
		super.checkPacketBasic();
		super.checkPacketMinSize(SIZE_PACKET_MIN);
		super.checkPacketId(ID_BOOT_REQUEST2);		
	}
}
