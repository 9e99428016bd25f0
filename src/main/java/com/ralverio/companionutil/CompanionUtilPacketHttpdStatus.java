/*
 * Wraps a received 20-byte little-endian packet and decodes its status, port and option words from
 * fixed offsets after the 8-byte header. The constructor adopts the caller's buffer, sets its byte
 * order and runs the base-class checks, throwing CompanionUtilPacketCreateException if any check
 * fails. Every getter then reads straight from that buffer with an absolute getInt, so nothing is
 * cached and the buffer's position does not matter. Most option fields are bit ranges of one int,
 * and the host-information bit at 0x100 gates all of them except orientation and zoom.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CompanionUtilPacketHttpdStatus extends CompanionUtilPacket {
	static final int POSITION_STATUS = 8;
	static final int POSITION_PORT = 12;
	static final int POSITION_OPTION = 16;
	static final int SIZE_PACKET = 20;

	public static final int OPTION_LANDSCAPE = 0x2;
	public static final int OPTION_PORTRAIT = 0x1;
	public static final int OPTION_DEFAULT = 0x0;

	public static final int OPTION_TIME_FORMAT_12 = 0x0;
	public static final int OPTION_TIME_FORMAT_24 = 0x1;

	public static final int OPTION_SUMMERTIME_ENABLE = 0x1;
	public static final int OPTION_SUMMERTIME_DISABLE = 0x0;

	public static final int OPTION_DATE_FORMAT_YMD = 0x0;
	public static final int OPTION_DATE_FORMAT_DMY = 0x1;
	public static final int OPTION_DATE_FORMAT_MDY = 0x2;

	public static final int OPTION_ZOOM_DISABLE = 0x0;
	public static final int OPTION_ZOOM_ENABLE = 0x1;

	public static final int OPTION_LANGUAGE_0 = 0x0;
	public static final int OPTION_LANGUAGE_1 = 0x1;
	public static final int OPTION_LANGUAGE_2 = 0x2;
	public static final int OPTION_LANGUAGE_3 = 0x3;
	public static final int OPTION_LANGUAGE_4 = 0x4;
	public static final int OPTION_LANGUAGE_5 = 0x5;
	public static final int OPTION_LANGUAGE_6 = 0x6;
	public static final int OPTION_LANGUAGE_7 = 0x7;
	public static final int OPTION_LANGUAGE_8 = 0x8;
	public static final int OPTION_LANGUAGE_9 = 0x9;
	public static final int OPTION_LANGUAGE_10 = 0xA;
	public static final int OPTION_LANGUAGE_11 = 0xB;
	public static final int OPTION_LANGUAGE_12 = 0xC;
	public static final int OPTION_LANGUAGE_13 = 0xD;
	public static final int OPTION_LANGUAGE_14 = 0xE;
	public static final int OPTION_LANGUAGE_15 = 0xF;
	public static final int OPTION_LANGUAGE_16 = 0x10;
	public static final int OPTION_LANGUAGE_17 = 0x11;
	public static final int OPTION_LANGUAGE_18 = 0x12;
	public static final int OPTION_LANGUAGE_19 = 0x13;
	public static final int OPTION_LANGUAGE_20 = 0x14;

	public static final int STATUS_STOPPED = 0;
	public static final int STATUS_SUSPENDED = 1;
	public static final int STATUS_NOT_PERMITED = 2;
	public static final int STATUS_ACCESSIBLE = 3;

	CompanionUtilPacketHttpdStatus( ByteBuffer byteBuffer )
			throws CompanionUtilPacketCreateException {

		// The order is set on the shared buffer before any check or read, so every later getInt
		// decodes little-endian; this changes the caller's buffer object itself.
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );
		this.byteBuffer = byteBuffer;

		super.checkPacketBasic(  );
		super.checkPacketSize( SIZE_PACKET );
		super.checkPacketId( ID_HTTPD_STATUS );

	}

	public int getOption(  ) {
		return byteBuffer.getInt( POSITION_OPTION );
	}

	public int getOptionDateFormat(  ) {
		int ret = OPTION_DEFAULT;

		if ( isSupportHostInformation(  ) ) {
			// Bits 11 and 12 give 0 to 3; for example an option of 0x0900 has the gate bit set and
			// yields 0x0800 >>> 11 = 1, OPTION_DATE_FORMAT_DMY.
			ret = ( getOption(  ) & 0x1800 ) >>> 11;
		}

		return ret;
	}

	public int getOptionLanguage(  ) {
		int ret = OPTION_DEFAULT;

		if ( isSupportHostInformation(  ) ) {
			// Bits 2 to 7 give 0 to 63; for example an option of 0x116 yields 0x14 >>> 2 = 5,
			// while its low bits 0x2 still read as landscape orientation.
			ret = ( getOption(  ) & 0x000000FC ) >>> 2;
		}

		return ret;
	}


	public int getOptionOrientation(  ) {
		// Orientation is read without the host-information gate, so it is decoded even when the
		// other option fields return the default.
		return ( getOption(  ) & 0x3 );
	}


	public int getOptionSummertimeSetting(  ) {
		int ret = OPTION_DEFAULT;

		if ( isSupportHostInformation(  ) ) {
			ret = ( getOption(  ) & 0x400 ) >>> 10;
		}

		return ret;
	}


	public int getOptionTimeFormat(  ) {
		// When the gate bit is clear this returns 0, which is also OPTION_TIME_FORMAT_12, so
		// callers cannot tell an unsupported field from a 12-hour setting.
		int ret = OPTION_DEFAULT;

		if ( isSupportHostInformation(  ) ) {
			ret = ( getOption(  ) & 0x200 ) >>> 9;
		}

		return ret;
	}


	public int getOptionTimeZoneOffset(  ) {
		int ret = OPTION_DEFAULT;

		if ( isSupportHostInformation(  ) ) {
			// Bits 13 to 23 form an 11-bit two's-complement value: a raw field of 0x7FF becomes
			// 0x7FF - 0x800 = -1, a raw 0x3C stays 60, so results range from -1024 to 1023.
			ret = ( getOption(  ) & 0x00FFE000 ) >>> 13;
			if ( ret >= 0x400 ) {
				ret -= 0x800;
			}

		}

		return ret;
	}


	public int getPort(  ) {
		return byteBuffer.getInt( POSITION_PORT );
	}


	public int getStatus(  ) {
		return byteBuffer.getInt( POSITION_STATUS );
	}


	public int getStatusHttpd(  ) {
		// Only the low two bits are kept, giving 0 to 3 to match the STATUS_ constants; higher
		// status bits are ignored.
		return ( getStatus(  ) & 0x3 );
	}


	public boolean isSupportHostInformation(  ) {
		return ( ( getOption(  ) & 0x100 ) != 0 );
	}


	public boolean isSupportZoom(  ) {
		// Bit 24 lies just above the time-zone field, and zoom support is reported whether or not
		// the host-information bit is set.
		return ( ( getOption(  ) & 0x1000000 ) != 0 );
	}


	@Override
	public String toString(  ) {
		StringBuffer str = new StringBuffer(  );
		str.append( "status[" + getStatus(  ) + "]," );
		str.append( "port[" + getPort(  ) + "]," );
		str.append( "option[" + getOption(  ) + "]" );
		return str.toString(  );
	}
}
