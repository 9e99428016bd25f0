/*
 * Builds or validates the fixed 20-byte comment-viewer start result, which carries a result code,
 * an info word and one reserved zero word. The info word packs a service provider code into bits
 * 0..2 and a system language value into bits 3..7, which the two decoding getters extract.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/*
	CMD_COMMENT_VIEWER_START_RESULT
*/

public class CompanionUtilPacketCommentViewerStartResult extends CompanionUtilPacket
{
	/* int Orbis */
	static final int SIZE_PACKET = 20;
	
	/* Position */
	static final int POSITION_RESULT    = 8;
	/**
	 * The info word; see getServiceProvider and getSystemLang for how it is split.
	 */
	static final int POSITION_INFO	= 12;
	
	/* service provider kind */
	public final static int INFO_PROVIDER_DEBUG = 0;
	public final static int INFO_PROVIDER_USTREAM = 1;
	public final static int INFO_PROVIDER_TWITCH = 2;
	public final static int INFO_PROVIDER_NICO = 3;
	public final static int INFO_PROVIDER_YOUTUBE = 4;
	public final static int INFO_PROVIDER_DAILYMOTION = 5;
	
	static final int POSITION_RESERVED	= 16;
		
	/* Constructor */	
	public CompanionUtilPacketCommentViewerStartResult(int result, int info) throws CompanionUtilPacketCreateException
	{
		byteBuffer = ByteBuffer.allocate( SIZE_PACKET );
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );

		byteBuffer.putInt( SIZE_PACKET );
		byteBuffer.putInt( ID_COMMENT_VIEWER_START_RESULT );
		byteBuffer.putInt( result );
		byteBuffer.putInt( info );
		// The trailing reserved word keeps the written length at SIZE_PACKET, which the parsing
		// constructor checks exactly.
		byteBuffer.putInt( 0 ); // reserved
	}
	
	public CompanionUtilPacketCommentViewerStartResult(ByteBuffer byteBuffer) throws CompanionUtilPacketCreateException
	{
		// set byte order (little endian)
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );
		super.byteBuffer = byteBuffer;

		// SIZE CHECK
		super.checkPacketBasic();
		// Exact size is required, so both the 20-byte layout and the length field must match.
		super.checkPacketSize(SIZE_PACKET);

		// ID CHECK
		super.checkPacketId(ID_COMMENT_VIEWER_START_RESULT);	
	}
	
	public int getResult() {
		return byteBuffer.getInt( POSITION_RESULT );
	}
	
	public int getInfo() {
		return byteBuffer.getInt( POSITION_INFO );
	}
	public int getSystemLang() {
		// Takes the 5 bits above the provider: info 26 (binary 11010) gives 26 >>> 3 = 3.
		return ( ( ( getInfo() ) >>> 3 ) & 0x1F );
	}
	public int getServiceProvider() {
		// Keeps the low 3 bits, so info 26 gives 2, which equals INFO_PROVIDER_TWITCH; values 6
		// and 7 fit the mask but have no constant.
		return ( getInfo() & 0x7 );
	}
	
	
	@Override
	public String toString()
	{
		return new StringBuffer()
						.append( "getResult[" + getResult() + "]," )
						.append( "getInfo[" + getInfo() + "]" )
						.toString();
	}
}
