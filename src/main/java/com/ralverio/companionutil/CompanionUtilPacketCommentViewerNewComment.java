/*
 * Parses an incoming comment-viewer comment packet of 2440 to 5120 bytes into cached fields: icon
 * URL, user name, comment text, post time, comment number, option flags and an optional trailing
 * speech comment. After validation and decoding it replaces its buffer with an 8-byte copy of the
 * header, so later getters read only the cached fields.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/*
	CMD_COMMENT_VIEWER_NEW_COMMENT
*/

public class CompanionUtilPacketCommentViewerNewComment extends CompanionUtilPacket
{
	// packet size
	static final int SIZE_PACKET_MIN = 2440;
	static final int SIZE_PACKET_MAX = 5120;
	
	// packet ID
	static final int PACKET_ID = ID_COMMENT_VIEWER_NEW_COMMENT;
	
	// Position
	static final int POSITION_ICON_URL		= 8;
	/**
	 * Fixed areas: icon URL at 8..1031, user name at 1032..1583, comment at 1584..2423, then post
	 * time (8 bytes), comment number and option; the speech text runs from 2440 to the end.
	 */
	static final int POSITION_USER_NAME		= 1032;
	static final int POSITION_COMMENT		= 1584;
	static final int POSITION_POST_TIME		= 2424;
	static final int POSITION_COMMENT_NO	= 2432;
	static final int POSITION_OPTION		= 2436;
	static final int POSITION_SPEECH_COMMENT	= 2440;
	
	// Length
	static final int ICON_URL_LEN	= 1024;
	static final int USER_NAME_LEN	= 552;
	static final int COMMENT_LEN	= 840;
	
	// Option
	public static final int OPTION_COMMENT_OWNER = 1;
	
	/* Constructor */
	public CompanionUtilPacketCommentViewerNewComment(ByteBuffer byteBuffer) throws CompanionUtilPacketCreateException
	{
		// set byte order (little endian)
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );
		super.byteBuffer = byteBuffer;

		// SIZE CHECK
		super.checkPacketBasic();
		super.checkPacketMinSize(SIZE_PACKET_MIN);
		// Both bounds are tested before the string reads, whose clear() would otherwise widen the
		// limit to the capacity.
		super.checkPacketMaxSize(SIZE_PACKET_MAX);

		// ID CHECK
		super.checkPacketId(PACKET_ID);

		// A field whose first byte is zero comes back as null, not an empty string.
		iconUrl = super.getStringFromByteBuffer(POSITION_ICON_URL, ICON_URL_LEN);
		userName = super.getStringFromByteBuffer(POSITION_USER_NAME, USER_NAME_LEN);
		comment = super.getStringFromByteBuffer(POSITION_COMMENT, COMMENT_LEN);

		postTime = byteBuffer.getLong(POSITION_POST_TIME);
		commentNo = byteBuffer.getInt(POSITION_COMMENT_NO);
		option = byteBuffer.getInt(POSITION_OPTION);

		if(super.length() > SIZE_PACKET_MIN) {
			// The speech comment's length is whatever follows the fixed part: a 2500-byte packet
			// gives 2500 - 2440 = 60 bytes.
			speechComment = super.getStringFromByteBuffer(POSITION_SPEECH_COMMENT, length() - SIZE_PACKET_MIN);
		}
		else {
			// With no trailing bytes the value is "", whereas trailing bytes that start with zero
			// give null.
			speechComment = "";
		}

		// keep only the header (length and ID) once the fields are parsed
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(byteBuffer.getInt(POS_LENGTH));
		buffer.putInt(byteBuffer.getInt(POSITION_ID));
		// From here on, getByte returns only these 8 bytes, while getID and length still work from
		// the copied header.
		this.byteBuffer = buffer;
	}
	
	public String getComment() {
		return comment;
	}

	public int getCommentNo() {
		return commentNo;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public int getOption() {
		return option;
	}

	public long getPostTime() {
		return postTime;
	}

	public String getSpeechComment() {
		return speechComment;
	}

	public String getUserName() {
		return userName;
	}

	public boolean isMyComment() {
		// Tests bit 0 of the option word; other bits do not affect the result.
		return (getOption() & OPTION_COMMENT_OWNER) == OPTION_COMMENT_OWNER;
	}

	private String iconUrl = null;
	private String userName = null;
	private String comment = null;
	private long postTime;
	private int commentNo;
	private int option;
	private String speechComment = null;

	@Override
	public String toString()
	{	
		return new StringBuffer()
						.append( "mOption[" + option + "]," )
						.append( "IconUrl[" + iconUrl + "]," )
						.append( "UserName[" + userName + "]," )
						.append( "Comment[" + comment + "]," )
						.append( "PostTime[" + postTime + "]," )
						.append( "CommentNo[" + commentNo + "]," )
						.append( "SpeechComment[" + speechComment + "]" )
						.toString();
	}
}
