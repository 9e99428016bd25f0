/*
 * Builds outgoing login packets in one of two little-endian layouts written by relative puts, so
 * each field's offset is fixed by the order of the writes. The seven-argument form writes a
 * 384-byte packet: the size and ID header, a 4-byte pass code, the kind int, then zero-padded
 * UTF-8 fields of 64, 256, 16, 16 and 16 bytes for account ID, companion name, OS version, model
 * name and PIN. An over-long pass code, account ID or PIN aborts construction with
 * CompanionUtilPacketCreateException, while the three descriptive strings are passed through
 * Utf8Truncator instead. The two-argument form writes a 28-byte packet holding a 16-byte
 * credential and an SDK version.
 */
package com.ralverio.companionutil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.UnsupportedCharsetException;

// LOGIN_REQUEST のパケット情報
public class CompanionUtilPacketLoginRequest extends CompanionUtilPacket {
	/**
	 * Offsets count from the start of the packet, so the 8-byte header puts the pass code at 8,
	 * and the name field at 80 is 16 plus the 64-byte account ID.
	 */
	static final int	POSITION_PASS_CODE	= 8;
	static final int	POSITION_INFO		= 12;
	static final int	POSITION_ACCOUNT_ID	= 16;
	static final int	POSITION_COMPANION_NAME		= 80;
	static final int	POSITION_OS_VERSION	= 336;
	static final int	POSITION_MODEL_NAME	= 352;
	static final int	POSITION_PIN_CODE	= 704;
	/**
	 * The total 384 is 8 header bytes plus 4, 4, 64, 256, 16, 16 and 16 for the fields, written in
	 * that order.
	 */
	static final int	SIZE_PACKET			= 384;

	static final int INFO_KIND_SYSTEMCOMPANION = 0x00;
	static final int INFO_KIND_GAMECOMPANION   = 0x01;

	static final int INFO_ACCOUNT_ID_HASHED = 0x00;
	static final int INFO_ACCOUNT_ID_RAW    = 0x01;

	static final int INFO_DEVICE_ANDROID = 0x00;
	static final int INFO_DEVICE_IOS     = 0x01;
	static final int INFO_DEVICE_VITA    = 0x02;
	static final int INFO_DEVICE_OTHERS  = 0x03;

	static final int INFO_SDK_VERSION = 8;

	private static final String TAG = CompanionUtilPacketLoginRequest.class.getSimpleName();

	static final int PASS_CODE_LEN		=	4;
	static final int ACCOUNT_ID_LEN		=	64;
	static final int COMPANION_NAME_LEN		=	256;
	static final int OS_VERSION_LEN		=	16;
	static final int MODEL_NAME_LEN		=	16;
	static final int PIN_CODE_LEN		=	16;

	CompanionUtilPacketLoginRequest( int kind, String accountId, String companionName,
			String osVersion, String modelName, String passCode, String pinCode ) throws CompanionUtilPacketCreateException {

		// The buffer is sized exactly, so the writes below must add up to 384 bytes; writing past
		// the end would throw BufferOverflowException.
		byteBuffer = ByteBuffer.allocate( SIZE_PACKET );
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );

		// packet header
		byteBuffer.putInt( SIZE_PACKET );
		byteBuffer.putInt( ID_LOGIN_REQUEST2 );

		// pass code & pad
		try {

			// A null passCode throws NullPointerException here rather than
			// CompanionUtilPacketCreateException.
			byte[] bytes = passCode.getBytes( "UTF-8" );

			// 引数の文字列長が既定の値より長い場合例外を投げる
			if( bytes.length > PASS_CODE_LEN ) {
				throw new CompanionUtilPacketCreateException( "pass code is wrong" );
			}
			// The fresh array is all zeros, so a two-character code such as "12" is written as
			// '1', '2', 0, 0, and the field always occupies exactly 4 bytes.
			byte[] byteArray = new byte[ PASS_CODE_LEN ];
			//バッファにこのバイト配列を書き込む
			System.arraycopy( bytes, 0, byteArray, 0, bytes.length );
			byteBuffer.put( byteArray );

		} catch ( UnsupportedEncodingException e ) {

			throw new CompanionUtilPacketCreateException( "pass code is UnsupportedEncoding" );
		}

		// info
		byteBuffer.putInt( kind );

		// Account ID
		try {
			byte[] bytes = accountId.getBytes( "UTF-8" );

			// 引数の文字列長が既定の値より長い場合例外を投げる
			if( bytes.length > ACCOUNT_ID_LEN ) {
				throw new CompanionUtilPacketCreateException( "account ID is wrong" );
			}
			// An account ID that encodes to exactly 64 bytes fills the field with no trailing zero
			// byte.
			byte[] byteArray = new byte[ ACCOUNT_ID_LEN ];
			//バッファにこのバイト配列を書き込む
			System.arraycopy( bytes, 0, byteArray, 0, bytes.length );
			byteBuffer.put( byteArray );

		} catch ( UnsupportedEncodingException e ) {

			throw new CompanionUtilPacketCreateException( "account ID is UnsupportedEncoding" );
		}

		// Companion Name
		try {
			byte[] bytes = companionName.getBytes( "UTF-8" );

			// 引数の文字列長が既定の値より長い場合切り詰める
			if( bytes.length > COMPANION_NAME_LEN ) {
				try {
					// The original string, not the byte array, is passed to
					// Utf8Truncator.truncateToBytes with the 256-byte limit, and its result is
					// re-encoded, so the copied bytes come from the returned string.
					String tmpName = Utf8Truncator.truncateToBytes( companionName, COMPANION_NAME_LEN, "UTF-8" );
					bytes = tmpName.getBytes("UTF-8");
				} catch ( UnsupportedCharsetException e ) {
					CompanionLog.logError(TAG + "(companionName) " + String.valueOf(e.getClass()));
				} catch ( CharacterCodingException e ) {
					CompanionLog.logError(TAG + "(companionName) " + String.valueOf(e.getClass()));
				}
			}
			byte[] byteArray = new byte[ COMPANION_NAME_LEN ];
			//バッファにこのバイト配列を書き込む
			System.arraycopy( bytes, 0, byteArray, 0, bytes.length );
			byteBuffer.put( byteArray );

		} catch ( UnsupportedEncodingException e ) {

			throw new CompanionUtilPacketCreateException( "companionName is UnsupportedEncoding" );
		}

		// os Version
		try {

			byte[] osVersionByte = osVersion.getBytes("UTF-8");

			// 引数の文字列長が既定の値より長い場合切り詰める
			if( osVersionByte.length > OS_VERSION_LEN ) {
				try {
					// The OS version follows the same cut-and-re-encode path with a 16-byte limit,
					// as does the model name below.
					String tmpOsVer = Utf8Truncator.truncateToBytes( osVersion, OS_VERSION_LEN, "UTF-8" );
					osVersionByte = tmpOsVer.getBytes("UTF-8");
				} catch ( UnsupportedCharsetException e ) {
					CompanionLog.logError(TAG + "(osVersionByte) " + String.valueOf(e.getClass()));
				} catch ( CharacterCodingException e ) {
					CompanionLog.logError(TAG + "(osVersionByte) " + String.valueOf(e.getClass()));
				}
			}
			byte[] byteArray = new byte[ OS_VERSION_LEN ];
			//バッファにこのバイト配列を書き込む
			System.arraycopy( osVersionByte, 0, byteArray, 0, osVersionByte.length );
			byteBuffer.put( byteArray );

		} catch ( UnsupportedEncodingException e ) {

			throw new CompanionUtilPacketCreateException( "osVersionByte is UnsupportedEncoding" );
		}



		// Model Name
		try {
			byte[] bytes = modelName.getBytes( "UTF-8" );

			// 引数の文字列長が既定の値より長い場合切り詰める
			if( bytes.length > MODEL_NAME_LEN ) {
				try {
					String tmpModelname = Utf8Truncator.truncateToBytes( modelName, MODEL_NAME_LEN, "UTF-8" );
					bytes = tmpModelname.getBytes("UTF-8");
				} catch ( UnsupportedCharsetException e ) {
					CompanionLog.logError(TAG + "(model name) " + String.valueOf(e.getClass()));
				} catch ( CharacterCodingException e ) {
					CompanionLog.logError(TAG + "(model name) " + String.valueOf(e.getClass()));
				}
			}
			byte[] byteArray = new byte[ MODEL_NAME_LEN ];
			//バッファにこのバイト配列を書き込む
			System.arraycopy( bytes, 0, byteArray, 0, bytes.length );
			byteBuffer.put( byteArray );

		} catch ( UnsupportedEncodingException e ) {

			throw new CompanionUtilPacketCreateException( "model name is UnsupportedEncoding" );
		}

		// PIN Code
		try {
			// Like the pass code and account ID, the PIN is rejected rather than cut when it
			// encodes to more than 16 bytes; for example, a 17-digit PIN throws "pinCode is
			// wrong".
			byte[] bytes = pinCode.getBytes( "UTF-8" );

			// 引数の文字列長が既定の値より長い場合例外を投げる
			if( bytes.length > PIN_CODE_LEN ) {
				throw new CompanionUtilPacketCreateException( "pinCode is wrong" );
			}
			byte[] byteArray = new byte[ PIN_CODE_LEN ];
			//バッファにこのバイト配列を書き込む
			System.arraycopy( bytes, 0, byteArray, 0, bytes.length );
			byteBuffer.put( byteArray );

		} catch ( UnsupportedEncodingException e ) {

			throw new CompanionUtilPacketCreateException( "model name is UnsupportedEncoding" );
		}
	}



	CompanionUtilPacketLoginRequest( String credential, int sdkVersion )
			throws CompanionUtilPacketCreateException {

		// The short form is 28 bytes: the 8-byte header, a 16-byte credential and a 4-byte SDK
		// version.
		byteBuffer = ByteBuffer.allocate( 28 );
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );

		// packet header
		byteBuffer.putInt( 28 );
		byteBuffer.putInt( ID_LOGIN_REQUEST );

		// credential
		try {
			byte[] buf = credential.getBytes( "UTF-8" );

			// The check counts UTF-8 bytes, so the credential must be exactly 16 one-byte
			// characters, or fewer characters if some encode to several bytes; no padding is
			// applied here.
			if( buf.length != 16 ) {
				throw new CompanionUtilPacketCreateException( "credential is wrong" );
			}

			byteBuffer.put( buf );

		}
		catch ( UnsupportedEncodingException e ) {

			throw new CompanionUtilPacketCreateException( "credential is UnsupportedEncoding" );
		}
		// The SDK version fills the last 4 bytes, which leaves the buffer's position at its
		// capacity of 28.
		byteBuffer.putInt( sdkVersion );
	}


	/**
	 * Reads the int at absolute offset 12, which in the 384-byte form holds the kind argument
	 * written after the pass code.
	 */
	int getInfo(  ) {
		return byteBuffer.getInt( POSITION_INFO );
	}
}
