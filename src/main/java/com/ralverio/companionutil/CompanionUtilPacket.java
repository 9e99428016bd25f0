/*
 * Defines the shared form of every companion packet as one little-endian ByteBuffer that starts
 * with a 4-byte total length at offset 0 and a 4-byte packet ID at offset 4. Subclasses either
 * allocate and fill a buffer to send, or wrap a received buffer and validate it by calling
 * checkPacketBasic, then a size check, then checkPacketId. Getters read fields by absolute offset,
 * and getStringFromByteBuffer decodes fixed-width, zero-padded UTF-8 text. The constants list the
 * packet IDs and the result and error codes those packets carry.
 */
package com.ralverio.companionutil;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

 abstract class CompanionUtilPacket 
{
	/*
	 * common
	 */
	
	static final int POS_LENGTH           = 0;
	static final int POSITION_ID          = 4;
	
	static final int ID_INVALID           = 0;
	
	/**
	 * Set by each subclass constructor before any check or getter runs; every method here reads it
	 * directly, so a null buffer fails on first use.
	 */
	ByteBuffer byteBuffer;
	
	static final int ID_CHELLO            = 0x6F636370;
	static final int ID_SHELLO            = 0x6F636370;

	/**
	 * Each result ID is its request ID plus one, for example 2/3, 6/7 and 42/43, so a reply can be
	 * matched to the request it answers.
	 */
	static final int ID_BUFFER_SIZE_REQUEST    = 2;
	static final int ID_BUFFER_SIZE_RESULT     = 3;
	
	static final int ID_BYE               = 4;
	
	static final int ID_LOGIN_REQUEST     = 6;
	static final int ID_LOGIN_RESULT      = 7;
	
	static final int ID_SCREEN_SHOT_REQUEST	    = 8;
	static final int ID_SCREEN_SHOT_RESULT      = 9;	

	
	static final int ID_BOOT_REQUEST      = 10;
	static final int ID_BOOT_RESULT       = 11;

	static final int ID_OSK_START_REQUEST	    = 12;
	static final int ID_OSK_START_RESULT        = 13;	
	static final int ID_OSK_CHANGE_STRINGS      = 14;	
	static final int ID_OSK_CONTROL             = 16;	
	
	static final int ID_SERVER_STATUS     = 18;
	static final int ID_CLIENT_STATUS     = 20;
	static final int ID_HTTPD_STATUS      = 22;
	static final int ID_SCREEN_STATUS     = 24;

	static final int ID_STANDBY_REQUEST   = 26;
	static final int ID_STANDBY_RESULT    = 27;

	static final int ID_RC_STATUS         = 28;
	
	static final int ID_LOGIN_REQUEST2    = 30;
	static final int ID_SEND_KEY_STATUS   = 32;

	static final int ID_LOGOUT_REQEUST    = 34;
	static final int ID_LOGOUT_RESULT     = 35;

	static final int ID_BOOT_REQUEST2     = 36;
	static final int ID_BOOT_RESULT2      = 37;

	static final int ID_CLIENT_APP_INFO_STATUS      = 38;

	static final int ID_BOOT_DIALOG_CANCEL2 = 40;

	static final int ID_COMMENT_VIEWER_START_REQUEST	 = 42;
	static final int ID_COMMENT_VIEWER_START_RESULT		 = 43;
	static final int ID_COMMENT_VIEWER_NEW_COMMENT		 = 44;
	static final int ID_COMMENT_VIEWER_NEW_COMMENT_HALF	 = 46;
	static final int ID_COMMENT_VIEWER_EVENT			 = 48;
	static final int ID_COMMENT_VIEWER_SEND_COMMENT		 = 50;


	/*
	 * result
	 */
	static final int OCCP_OK                      = 0;
	static final int OCCP_BUSY                    = 1;
	static final int OCCP_CLIENT_MUST_UPDATE      = 2;
	static final int OCCP_SERVER_OBSOLETE         = 3;
	static final int OCCP_DENIED                  = 4;
	static final int OCCP_NO_MEMORY               = 5;
	static final int OCCP_AUTH_FAILURE            = 6;
	static final int OCCP_MAX_USER                = 7;
    static final int OCCP_ALREADY_CONNECTED_SYSCOMP = 8;
    static final int OCCP_PROHIBITED              =	9;
    static final int OCCP_ALREADY_RUNNING         =	10;
    static final int OCCP_NOT_AUTHENTICATED       =	11;
    static final int OCCP_NO_SUCH_GAME            =	12;
    static final int OCCP_DOWNLOADING             =	13;
    static final int OCCP_INVALID_PARAMETER       =	14;
    static final int OCCP_NO_CLIENT               =	15;
    static final int OCCP_BOOTING                 =	16;
    static final int OCCP_ALREADY_CONNECTED_GAMECOMP               =	17;
    static final int OCCP_ANOTHER_USER_IS_ACTIVE               =	18;
    static final int OCCP_OSK_USED_BY_ANOTHER_USER   =	19;
    static final int OCCP_PIN_IS_NEEDED           =	20;
    static final int OCCP_NO_LOCAL_ACCOUNT        =	21;
    static final int OCCP_PASSCODE_IS_NEEDED      =	22;
    static final int OCCP_PIN_IS_UNMATCHED        =	23;
    static final int OCCP_PASSCODE_IS_UNMATCHED   =	24;
    static final int OCCP_STANDBY_IS_DISABLED     =	25;
    static final int OCCP_TOO_MANY_REGISTERED_DEVICES = 26;
    static final int OCCP_ALREADY_LOGGED_OUT      = 0x1B;
    static final int OCCP_LOGOUT_FAILED           = 0x1C;
    
    static final int OCCP_LOGIN_MGR_BUSY          = 0x1E;
    static final int OCCP_ANOTHER_GAME_IS_ACTIVE  = 0x1F;
    static final int OCCP_OFFAIR                  = 0x20;
    
	/**
	 * Error codes start at 0x801 (2049), well above the OCCP_ result range that ends at 0x20.
	 */
	static final int ERR_NO_NETWORK               = 0x801;
	static final int ERR_NO_RESPONSE              = 0x802;
	static final int ERR_NETWORK_DISCONNECTED     = 0x803;

	/*
	 *  packet checks
	 */
	void checkPacketBasic() throws CompanionUtilPacketCreateException
	{
		// byteOrder
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );

		// size
		if ( byteBuffer.limit() < 8 ) {
			// The header alone is two ints, so anything shorter than 8 bytes cannot hold a length
			// and an ID; the order is set first so the length below is read little-endian.
			throw new CompanionUtilPacketCreateException( "Packet is too short: less than 8 byte" ) ;
		}

		// length
		if( byteBuffer.limit() != byteBuffer.getInt(POS_LENGTH)) {
			// The declared length must equal the buffer's limit; for example a 12-byte buffer
			// passes only if bytes 0..3 read as 12, so truncated or padded input is rejected.
			throw new CompanionUtilPacketCreateException( "Packet length differ to Length value" ) ;
		}
	}
	void checkPacketId( final int correctID ) throws CompanionUtilPacketCreateException
	{
		// Absolute read at offset 4, so the buffer position is unchanged; run it after
		// checkPacketBasic, which guarantees those bytes exist.
		if( byteBuffer.getInt(POSITION_ID) != correctID ) {
			throw new CompanionUtilPacketCreateException( "Illegal packet ID! correct=" + correctID + " real=" + byteBuffer.getInt(POSITION_ID)) ;
		}
	}
	void checkPacketMaxSize( final int maxSize ) throws CompanionUtilPacketCreateException
	{
		if( byteBuffer.limit() > maxSize) {
			throw new CompanionUtilPacketCreateException( "Packet is too long! max=" + maxSize + " real=" + byteBuffer.limit()) ;
		}		
	}
	void checkPacketMinSize( final int maxSize ) throws CompanionUtilPacketCreateException
	{
		// The parameter named maxSize acts here as the lower bound on the limit.
		if( byteBuffer.limit() < maxSize) {
			throw new CompanionUtilPacketCreateException( "Packet is too short! min=" + maxSize + " real=" + byteBuffer.limit()) ;
		}		
	}
	
	void checkPacketSize( final int correctSize ) throws CompanionUtilPacketCreateException
	{
		if( byteBuffer.limit() != correctSize ) {
			throw new CompanionUtilPacketCreateException( "Illegal packet size! correct=" + correctSize + " real=" + byteBuffer.limit()) ;
		}
	}

	/*
	 *  accessors
	 */
	byte[] getByte()
	{
		// For buffers made with ByteBuffer.allocate this is the whole backing array, that is the
		// full packet as built; ByteBuffer.array throws on read-only or direct buffers.
		return byteBuffer.array();
	}

	int getID()
	{
		// Absolute get, so it can be called at any time without disturbing the position used by
		// relative reads.
		return byteBuffer.getInt( POSITION_ID );
	}

	protected String getStringFromByteBuffer( final int pos, final int len) throws CompanionUtilPacketCreateException
	{			
		String 	tempStr = null;
		// Reads len bytes from pos with a relative get, then clear() resets the position to 0 and
		// the limit to capacity, so any limit-based size check must run before this method.
		byte[] 	tempArray = new byte[ len ];
			
		((Buffer) byteBuffer).position( pos );
		byteBuffer.get(tempArray, 0, len );
		// A zero first byte yields null rather than an empty string; len must be at least 1 or
		// this index throws.
		if( tempArray[0] == 0 ) {
			tempStr = null;
		} else {
			try{
				// Decodes only up to the first zero byte, so bytes {'a','b',0,'c'} give "ab" and
				// anything after the terminator is ignored.
				tempStr = new String( tempArray, 0, findNullTerminator( tempArray ), "UTF-8" );
			}catch( UnsupportedEncodingException e ){
				throw new CompanionUtilPacketCreateException( "UnsupportedEncodingException" + e.getMessage());
			}			
		}
		((Buffer) byteBuffer).clear();
		return tempStr;
	}
	
	private static int findNullTerminator( final byte[] array )
	{
		// Returns the index of the first zero byte, or the array length when none is found, so a
		// completely filled field is decoded whole.
		for ( int i = 0; i < array.length; i++ ) {
			if ( array[i] == 0 ) {
				return i;
			}
		}
		return array.length;
	}

	int length()
	{
		// Returns the declared length field; after checkPacketBasic has passed, it equals the
		// buffer limit.
		return byteBuffer.getInt( POS_LENGTH);
	}
}
