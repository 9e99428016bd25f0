/*
 * Represents an on-screen-keyboard edit as a little-endian packet with five int fields after the
 * 8-byte header, followed by a UTF-16LE string from offset 28 to the end. One constructor parses a
 * received buffer, runs the base-class checks and decodes the string once into changeStr. The
 * other constructor builds a buffer sized to the encoded string and keeps the given string. The
 * int getters read absolute offsets from the buffer, while getChangeStr returns the stored string.
 */
package com.ralverio.companionutil;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CompanionUtilPacketOSKChangeStrings extends CompanionUtilPacket {
	static final int POSITION_PRE_EDIT_INDEX = 8;
	static final int POSITION_PRE_EDIT_LENGTH = 12;
	static final int POSITION_CARET_INDEX = 16;
	static final int POSITION_EDIT_INDEX = 20;
	static final int POSITION_EDIT_LENGTH_CHANGE = 24;
	static final int POSITION_CHANGE_STRING = 28;
	static final int SIZE_PACKET_MIN = 28;

	private String changeStr = null;

	CompanionUtilPacketOSKChangeStrings( ByteBuffer byteBuffer ) throws CompanionUtilPacketCreateException {
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );
		this.byteBuffer = byteBuffer;

		super.checkPacketBasic(  );
		super.checkPacketMinSize( SIZE_PACKET_MIN );
		super.checkPacketId( ID_OSK_CHANGE_STRINGS );

		// The string occupies everything after the fixed 28 bytes; when length() is 28 the array
		// is empty and changeStr becomes an empty string.
		byte[] bytes = new byte[length(  ) - POSITION_CHANGE_STRING];
		( (Buffer) byteBuffer ).position( POSITION_CHANGE_STRING );
		// After this relative read the buffer is cleared, which only resets its position and
		// limit, so the absolute-offset getters are unaffected.
		byteBuffer.get( bytes, 0, bytes.length );
		( (Buffer) byteBuffer ).clear(  );

		try {
			changeStr = new String( bytes, "UTF-16LE" );
		}
		catch ( UnsupportedEncodingException e ) {
			throw new CompanionUtilPacketCreateException( "UnsupportedEncodingException" + e.getMessage(  ) );
		}
	}
	CompanionUtilPacketOSKChangeStrings(int preEdIdx, int preEdLen, int caretIdx, int edIdx, int edLenChg, String chgStr) {
		byte[] changeBytes = null;
		try {
			changeBytes = chgStr.getBytes("UTF-16LE");
			// The packet size counts UTF-16LE bytes, two for each character in the Basic
			// Multilingual Plane; for example, "abc" gives 6 bytes and a packet size of 34.
			int packetSize = POSITION_CHANGE_STRING + changeBytes.length;
			byteBuffer = ByteBuffer.allocate( packetSize );
			byteBuffer.order( ByteOrder.LITTLE_ENDIAN );
			byteBuffer.putInt( packetSize );
			byteBuffer.putInt( ID_OSK_CHANGE_STRINGS );
			byteBuffer.putInt(preEdIdx);
			byteBuffer.putInt(preEdLen);
			byteBuffer.putInt(caretIdx);
			byteBuffer.putInt(edIdx);
			byteBuffer.putInt(edLenChg);
			byteBuffer.put(changeBytes);
			// The caller's string is kept as it is, so getChangeStr returns it without decoding
			// the buffer.
			this.changeStr = chgStr;
		} catch (UnsupportedEncodingException e) {
		}
	}

	int getCaretIdx(  ) {
		return byteBuffer.getInt( POSITION_CARET_INDEX );
	}

	String getChangeStr(  ) {
		return changeStr;
	}

	int getEditIndex(  ) {
		return byteBuffer.getInt( POSITION_EDIT_INDEX );
	}

	int getEditLengthChange(  ) {
		return byteBuffer.getInt( POSITION_EDIT_LENGTH_CHANGE );
	}

	int getPreEditIndex(  ) {
		return byteBuffer.getInt( POSITION_PRE_EDIT_INDEX );
	}

	int getPreEditLength(  ) {
		return byteBuffer.getInt( POSITION_PRE_EDIT_LENGTH );
	}

	@Override
	public String toString(  ) {
		StringBuffer str = new StringBuffer(  );
		str.append( "preEdIdx[" + getPreEditIndex(  ) + "]," );
		str.append( "preEdLen[" + getPreEditLength(  ) + "]," );
		str.append( "caretIdx[" + getCaretIdx(  ) + "]," );
		str.append( "edIdx[" + getEditIndex(  ) + "]," );
		str.append( "edLenChg[" + getEditLengthChange(  ) + "]," );
		str.append( "changeString[" + getChangeStr(  ) + "]" );
		return str.toString(  );
	}
}
