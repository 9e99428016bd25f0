/*
 * Builds a fixed 168-byte little-endian packet in the inherited byteBuffer: an 8-byte header
 * (total length, then type ID), the UTF-8 package name in a 128-byte zero-filled field, then the
 * UTF-8 app version in a 32-byte zero-filled field. Strings that are too long are shortened with
 * Utf8Truncator, which cuts only between characters.
 */
package com.ralverio.companionutil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.UnsupportedCharsetException;

public class AppInfoPacket extends CompanionUtilPacket {
	private static int SIZE_PACKET = 168;
	private static int PACKAGE_NAME_SIZE = 128;
	private static int APP_VERSION_SIZE = 32;
	private static int HEADER_SIZE = 8;
	/**
	 * 136 is the 8-byte header plus the 128-byte name field, where the version field starts.
	 */
	private static int APP_VERSION_OFFSET = 136;

	private static final String TAG = AppInfoPacket.class.getSimpleName();

	AppInfoPacket(final String packageName, final String appVersion) throws CompanionUtilPacketCreateException {
		byteBuffer = ByteBuffer.allocate(SIZE_PACKET);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		//packet_length
		byteBuffer.putInt(SIZE_PACKET);
		//packet_type
		byteBuffer.putInt(ID_CLIENT_APP_INFO_STATUS);

		//packageName
		byte [] bytes = new byte[PACKAGE_NAME_SIZE];
		try {
			byte [] tmp = packageName.getBytes("UTF-8");
			// A name of exactly 128 bytes is copied whole with no zero byte after it; only longer
			// names are cut, to at most 127 bytes.
			if(tmp.length > PACKAGE_NAME_SIZE ){
				try {
					final int bytesTruncated = PACKAGE_NAME_SIZE-1;
					tmp = (Utf8Truncator.truncateToBytes(packageName,bytesTruncated, "UTF-8")).getBytes("UTF-8");
				} catch (UnsupportedCharsetException e) {
					CompanionLog.logError(TAG + "(packageName) "+e.getClass());
				}catch (CharacterCodingException e) {
					CompanionLog.logError(TAG + "(packageName) "+e.getClass());
				}
			}
			// Bytes past tmp.length keep their zero value and pad the field.
			System.arraycopy(tmp, 0, bytes, 0, tmp.length);
		} catch (UnsupportedEncodingException e) {

			throw new CompanionUtilPacketCreateException(
					"companionName is UnsupportedEncoding");

		}
		byteBuffer.put(bytes);

		//appVersion
		bytes = new byte[APP_VERSION_SIZE];
		try {
			byte [] tmp = appVersion.getBytes("UTF-8");
			// Uses >= unlike the name check, so a 32-byte version is also cut to at most 31 bytes,
			// leaving a zero byte at the end of the field.
			if(tmp.length >= APP_VERSION_SIZE ){
				try {
					final int bytesTruncated = APP_VERSION_SIZE-1;
					tmp = (Utf8Truncator.truncateToBytes(appVersion,bytesTruncated,"UTF-8")).getBytes("UTF-8");
				} catch (UnsupportedCharsetException e) {
					CompanionLog.logError(TAG + "(appVersion) "+e.getClass());
				}catch (CharacterCodingException e) {
					CompanionLog.logError(TAG + "(appVersion) "+e.getClass());
				}
			}
			System.arraycopy(tmp, 0, bytes, 0, tmp.length);
		} catch (UnsupportedEncodingException e) {
			CompanionLog.logError(TAG + "(appVersion) "+e.getClass());
			throw new CompanionUtilPacketCreateException(
					"appVersion is UnsupportedEncoding");

		}
		byteBuffer.put(bytes);

	}

}
