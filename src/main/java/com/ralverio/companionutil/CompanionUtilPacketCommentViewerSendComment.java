/*
 * Builds or wraps the comment-viewer send packet: a 12-byte fixed part (length, ID, option)
 * followed by the comment as raw UTF-8 with no terminator. The outgoing constructor truncates and
 * encodes the comment and sizes the buffer exactly; the ByteBuffer constructor only checks the
 * header, the minimum size and the ID.
 */
package com.ralverio.companionutil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/*
	CMD_COMMENT_VIEWER_SEND_COMMENT
*/

public class CompanionUtilPacketCommentViewerSendComment extends CompanionUtilPacket
{
	// packet size
	static final int SIZE_PACKET_MIN = 12;
	
	// Position
	static final int POSITION_OPTION	= 8;
	/**
	 * Comment bytes run from offset 12 to the end of the packet, so the length field alone marks
	 * where they stop.
	 */
	static final int POSITION_COMMENT	= 12;
	
	// params
	public final static int COMMENT_MAX_LEN = 60;
	
	/* Constructor */
	CompanionUtilPacketCommentViewerSendComment(ByteBuffer byteBuffer) throws CompanionUtilPacketCreateException
	{
		// set byte order (little endian)
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );
		super.byteBuffer = byteBuffer;

		// SIZE CHECK
		super.checkPacketBasic();
		super.checkPacketMinSize(SIZE_PACKET_MIN);

		// ID CHECK
		super.checkPacketId(CompanionUtilPacket.ID_COMMENT_VIEWER_SEND_COMMENT);
	}
	
	CompanionUtilPacketCommentViewerSendComment(int option,  String comment) throws CompanionUtilPacketCreateException {
		// The cut is by UTF-16 chars, not bytes, so 60 multi-byte characters can encode to well
		// over 60 bytes; a null comment throws NullPointerException here.
		if(comment.length() > COMMENT_MAX_LEN) {
			comment = comment.substring(0, COMMENT_MAX_LEN);
		}
		
		final byte[] commentBuffer;
		try{
			commentBuffer = comment.getBytes("UTF-8");	
		}catch( UnsupportedEncodingException e ){
			throw new CompanionUtilPacketCreateException( "comment is UnsupportedEncoding" );
		}

		// For example "hello" encodes to 5 bytes, giving a 17-byte packet; an empty comment gives
		// exactly 12.
		final int size = CompanionUtilPacketCommentViewerSendComment.SIZE_PACKET_MIN
				+ commentBuffer.length;

		this.byteBuffer = ByteBuffer.allocate(size);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.putInt(size);		// Length
		byteBuffer.putInt(CompanionUtilPacket.ID_COMMENT_VIEWER_SEND_COMMENT);			// Id
		byteBuffer.putInt(option);		// Option
		byteBuffer.put(commentBuffer);	// comment
	}

	int getOption() {
		// Absolute read at offset 8, valid for both constructors since either leaves at least 12
		// bytes.
		return byteBuffer.getInt(POSITION_OPTION);
	}
}
