package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Comment viewer event, packet ID 48, 12 bytes: event at 8.
 */
public class CompanionUtilPacketCommentViewerEvent extends CompanionUtilPacket {
	static final int	POSITION_EVENT	= 8;
	static final int	SIZE_PACKET		= 12;

	CompanionUtilPacketCommentViewerEvent( ByteBuffer byteBuffer ) throws CompanionUtilPacketCreateException {
		// Set before anything reads the buffer; the caller's buffer is changed and kept as it is,
		// not copied.
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );
		this.byteBuffer = byteBuffer;

		super.checkPacketBasic(  );
		super.checkPacketSize( SIZE_PACKET );
		super.checkPacketId( ID_COMMENT_VIEWER_EVENT );
	}

	int getEvent(  ) {
		return byteBuffer.getInt( POSITION_EVENT );
	}

	@Override
	public String toString(  ) {
		// Used by the log lines that show received packets.
		return "event[" + getEvent(  ) + "]";
	}
}
