/*
 * Parses a received keyboard-start result: result, type and max ints after the 8-byte header,
 * followed by a UTF-16LE initial string from offset 20 to the end. The constructor runs the
 * base-class checks, decodes the string once and then clears the buffer's position. The remaining
 * accessors read the type word by absolute offset and pick out its bit fields: input type, action
 * type, line mode, password mode and auto-capitalize.
 */
package com.ralverio.companionutil;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CompanionUtilPacketOSKStartResult extends CompanionUtilPacket {
	static final int POSITION_RESULT = 8;
	static final int POSITION_TYPE = 12;
	static final int POSITION_MAX = 16;
	static final int POSITION_INITIAL_STRING = 20;
	static final int SIZE_PACKET_MIN = 20;

	static final int TYPE_DEFAULT			= 0;
	static final int TYPE_BASIC_LATIN		= 1;
	static final int TYPE_NUMBER			= 2;
	static final int TYPE_EXTENDED_NUMBER	= 3;
	static final int TYPE_URL				= 4;
	static final int TYPE_MAIL				= 5;

	static final int TYPE_ACTION_DEFAULT = 0x00;
	static final int TYPE_ACTION_SEND    = 0x01;
	static final int TYPE_ACTION_SEARCH  = 0x02;
	static final int TYPE_ACTION_GO      = 0x03;

	private String initialStr = null;

	CompanionUtilPacketOSKStartResult( ByteBuffer byteBuffer ) throws CompanionUtilPacketCreateException {
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );
		this.byteBuffer = byteBuffer;

		super.checkPacketBasic(  );
		super.checkPacketMinSize( SIZE_PACKET_MIN );
		super.checkPacketId( ID_OSK_START_RESULT );

		// When length() is exactly 20 the array is empty and initialStr becomes an empty string.
		byte[] bytes = new byte[length(  ) - POSITION_INITIAL_STRING];
		( (Buffer) byteBuffer ).position( POSITION_INITIAL_STRING );
		byteBuffer.get( bytes, 0, bytes.length );
		( (Buffer) byteBuffer ).clear(  );

		try {
			initialStr = new String( bytes, "UTF-16LE" );
		}
		catch ( UnsupportedEncodingException e ) {
			throw new CompanionUtilPacketCreateException( "UnsupportedEncodingException" + e.getMessage(  ) );
		}
	}

	boolean isAutoCapitalize(  ) {
		return ( ( getType(  ) & 0x0400 ) != 0 );
	}

	int getActionType(  ) {
		// Bits 4 to 7 give 0 to 15; for example, a type of 0x0020 yields 2, TYPE_ACTION_SEARCH.
		return ( getType(  ) & 0x00F0 ) >>> 4;
	}

	String getInitialStr(  ) {
		return initialStr;
	}

	int getInputType(  ) {
		// Bits 0 and 1 form the low part, and bits 8 and 9 are shifted down into bits 2 and 3,
		// giving 0 to 15; for example, 0x0101 yields 1 | 4 = 5, TYPE_MAIL.
		return ( getType(  ) & 0x03 ) | ( ( getType(  ) & 0x0300 ) >>> 6 );
	}

	int getMax(  ) {
		return byteBuffer.getInt( POSITION_MAX );
	}

	int getResult(  ) {
		return byteBuffer.getInt( POSITION_RESULT );
	}

	int getType(  ) {
		return byteBuffer.getInt( POSITION_TYPE );
	}

	boolean isMultipleLines(  ) {
		return ( ( getType(  ) & 0x0004 ) != 0 );
	}

	boolean isNormalMode(  ) {
		// Bit 3 decides both modes, so isNormalMode and isPasswordMode always return opposite
		// values; isSingleLine and isMultipleLines do the same for bit 2.
		return ( ( getType(  ) & 0x0008 ) == 0 );
	}

	boolean isPasswordMode(  ) {
		return ( ( getType(  ) & 0x0008 ) != 0 );
	}

	boolean isSingleLine(  ) {
		return ( ( getType(  ) & 0x0004 ) == 0 );
	}

	@Override
	public String toString(  ) {
		StringBuffer str = new StringBuffer(  );
		str.append( "result[" + getResult(  ) + "]," );
		str.append( "type[" + getType(  ) + "]," );
		str.append( "max[" + getMax(  ) + "]," );
		str.append( "initialStr[" + getInitialStr(  ) + "]" );
		return str.toString(  );
	}
}
