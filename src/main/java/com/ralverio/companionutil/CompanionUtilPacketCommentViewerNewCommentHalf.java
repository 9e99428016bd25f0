package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Comment viewer new comment ("half"), packet ID 46. Same layout and size bounds as
 * CompanionUtilPacketCommentViewerNewComment (ID 44); only the header is read here.
 */
public class CompanionUtilPacketCommentViewerNewCommentHalf extends CompanionUtilPacket {

	CompanionUtilPacketCommentViewerNewCommentHalf( ByteBuffer byteBuffer ) throws CompanionUtilPacketCreateException {
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );
		this.byteBuffer = byteBuffer;

		super.checkPacketBasic(  );
		// The size bounds are the ID 44 ones, so both kinds of comment accept the same sizes; only
		// the ID check below tells them apart.
		super.checkPacketMinSize( CompanionUtilPacketCommentViewerNewComment.SIZE_PACKET_MIN );
		super.checkPacketMaxSize( CompanionUtilPacketCommentViewerNewComment.SIZE_PACKET_MAX );
		super.checkPacketId( ID_COMMENT_VIEWER_NEW_COMMENT_HALF );
	}

	@Override
	public String toString(  ) {
		return "length[" + length(  ) + "]";
	}
}
