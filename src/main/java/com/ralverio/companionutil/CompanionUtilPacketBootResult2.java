/*
 * Builds or parses the 280-byte boot result packet, which carries a result code, an obstruction
 * type and dialog ID, title names and IDs, and an option word. The int constructor writes only the
 * header and result, leaving every other field zero. The ByteBuffer constructor validates exact
 * size and ID, then decodes each text field once into the cached String fields, while the int
 * getters read the buffer directly each time.
 */
package com.ralverio.companionutil;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CompanionUtilPacketBootResult2 extends CompanionUtilPacket
{
	/**
	 * int orbis
	 */	
	static final int SIZE_PACKET = 280;
	
	/**
	 * Byte offsets from the start of the packet; 4*69 = 276 places the option in the last 4 bytes
	 * of the 280.
	 */
	static final int POSITION_RESULT    = 4*2;
	static final int POSITION_OBSTRUCTION_TYPE = 4*3;
	static final int POSITION_OBSTRUCTION_DIALOG_ID = 4*4;
	static final int POSITION_BOOT_TITLE_ID = 4*5;
	static final int POSITION_RESERVED1 = 4*5;
	static final int POSITION_OBSTRUCTION_TITLE_NAME = 4*8;
	static final int POSITION_OBSTRUCTION_TITLE_NAME2_1 = 4*40;
	static final int POSITION_RESERVED2 = 4*40;
	static final int POSITION_OBSTRUCTION_TITLE_NAME2_2 = 4*5;
	static final int POSITION_OPTION = 4*69;
	static final int POSITION_BOOT_TITLE_NAME = 4*8;

	
	static final int BOOT_TITLE_NAME_LEN = 4*32;
	static final int OBSTRUCTION_TITLE_NAME_LEN = 4*32;
	static final int OBSTRUCTION_TITLE_NAME2_1_LEN = 4*(32 - 3);
	static final int OBSTRUCTION_TITLE_NAME2_2_LEN = 4*3;
	
	static final int BOOT_TITLE_ID_LEN     				= 4*3;
	
	static final int RESERVED1_LEN = 4*3;
	static final int RESERVED2_LEN = 4*29;

	
	/*
	 *  definition BOOT_RESULT
	 */
	public static final int OBSTRUCTION_TYPE_NONE = 0;
	public static final int OBSTRUCTION_TYPE_EXIT = 1;
	public static final int OBSTRUCTION_TYPE_REBOOT = 2;
	public static final int OBSTRUCTION_TYPE_SUSPEND = 3;

	/**
	 * Each stays null when its field's first byte is zero; otherwise it holds the whole
	 * fixed-width field decoded as UTF-8.
	 */
	private String obstructionTitleName = null;
	private String obstructionTitleName2 = null;
	private String bootTitleId = null;
	private String bootTitleName = null;
	
	/*
	 * constructor
	 */
	CompanionUtilPacketBootResult2( final int result )
	{
		// Allocation zero-fills, so obstruction type, dialog ID, option and all text read back as
		// 0 or null from a packet built this way.
		byteBuffer = ByteBuffer.allocate( SIZE_PACKET );
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );

		byteBuffer.putInt( SIZE_PACKET );
		byteBuffer.putInt( ID_BOOT_RESULT2 );
		byteBuffer.putInt( result );
	}
	
	CompanionUtilPacketBootResult2( final ByteBuffer byteBuffer ) throws CompanionUtilPacketCreateException
	{
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );
		this.byteBuffer = byteBuffer;
		// Validation comes before any field read, so the offsets below, up to 280, are known to be
		// inside the buffer.
		super.checkPacketBasic();
		// check size
		super.checkPacketSize(SIZE_PACKET);
		// check id
		super.checkPacketId(ID_BOOT_RESULT2);			
		
		byte[] obstructionTitleNameBytes = new byte[ BOOT_TITLE_NAME_LEN ];
		((Buffer) byteBuffer).position( POSITION_OBSTRUCTION_TITLE_NAME );
		// Reads 128 bytes starting at offset 32 into a 128-byte array.
		byteBuffer.get(obstructionTitleNameBytes, 0, OBSTRUCTION_TITLE_NAME_LEN );
		((Buffer) byteBuffer).clear();
		if( obstructionTitleNameBytes[0] == 0 ) {
			obstructionTitleName = null;
		} else {
			try{
				// The full 128 bytes are decoded, so any zero padding after the text remains part
				// of the string.
				obstructionTitleName = new String( obstructionTitleNameBytes, "UTF-8" );
			}catch( UnsupportedEncodingException e ){
				throw new CompanionUtilPacketCreateException( "UnsupportedEncodingException" + e.getMessage());
			}
		}

		// the second title name is split over two areas of the packet
		byte[] obstructionTitleName2Bytes = new byte[ BOOT_TITLE_NAME_LEN ];
		((Buffer) byteBuffer).position( POSITION_OBSTRUCTION_TITLE_NAME2_1 );
		// The second name is assembled from two areas: the first 116 bytes from offset 160 go to
		// array index 0.
		byteBuffer.get( obstructionTitleName2Bytes, 0, OBSTRUCTION_TITLE_NAME2_1_LEN );
		((Buffer) byteBuffer).clear();

		((Buffer) byteBuffer).position( POSITION_OBSTRUCTION_TITLE_NAME2_2 );
		// The remaining 12 bytes are placed at index 116, completing the 128-byte array (116 +
		// 12).
		byteBuffer.get( obstructionTitleName2Bytes, OBSTRUCTION_TITLE_NAME2_1_LEN, OBSTRUCTION_TITLE_NAME2_2_LEN );
		((Buffer) byteBuffer).clear();		

		if( obstructionTitleName2Bytes[0] == 0 ) {
			obstructionTitleName2 = null;
		} else {
			try{
				obstructionTitleName2 = new String( obstructionTitleName2Bytes, "UTF-8" );
			}catch( UnsupportedEncodingException e ){
				throw new CompanionUtilPacketCreateException( "UnsupportedEncodingException" + e.getMessage());
			}
		}		
		
		byte[] bootTitleIdBytes = new byte[ BOOT_TITLE_ID_LEN ];
		((Buffer) byteBuffer).position( POSITION_BOOT_TITLE_ID );
		// Reads a 12-byte ID field starting at offset 20.
		byteBuffer.get(bootTitleIdBytes, 0, BOOT_TITLE_ID_LEN );
		((Buffer) byteBuffer).clear();
		if( bootTitleIdBytes[0] == 0 ) {
			bootTitleId = null;
		} else {
			try{
				bootTitleId = new String( bootTitleIdBytes, "UTF-8" );
			}catch( UnsupportedEncodingException e ){
				throw new CompanionUtilPacketCreateException( "UnsupportedEncodingException" + e.getMessage());
			}
		}		
		
		byte[] bootTitleNameBytes = new byte[ BOOT_TITLE_NAME_LEN ];
		((Buffer) byteBuffer).position( POSITION_BOOT_TITLE_NAME );
		byteBuffer.get(bootTitleNameBytes, 0, BOOT_TITLE_NAME_LEN );
		((Buffer) byteBuffer).clear();
		if( bootTitleNameBytes[0] == 0 ) {
			bootTitleName = null;
		} else {
			try{
				bootTitleName = new String( bootTitleNameBytes, "UTF-8" );
			}catch( UnsupportedEncodingException e ){
				throw new CompanionUtilPacketCreateException( "UnsupportedEncodingException" + e.getMessage());
			}
		}			
	}
	
	String getBootTitleId()
	{
		if (bootTitleId == null) {
			return null;
		} else {
			// trim() strips characters at or below U+0020, which includes zero bytes, so 9 bytes
			// of text followed by 3 zero bytes become a 9-character string.
			return bootTitleId.trim();
		}
	}
	
	String getBootTitleName()
	{
		return bootTitleName;
	}
	
	int getObstructionDialogId()
	{
		return byteBuffer.getInt( POSITION_OBSTRUCTION_DIALOG_ID );
	}
	
	String getObstructionTitleName()
	{
		return obstructionTitleName;
	}
	
	String getObstructionTitleName2()
	{
		return obstructionTitleName2;
	}	
	
	int getObstructionType()
	{
		return byteBuffer.getInt( POSITION_OBSTRUCTION_TYPE );
	}
	
	int getOption()
	{
		// Int getters read the live buffer each time, unlike the cached string fields.
		return byteBuffer.getInt( POSITION_OPTION );
	}
	
	int getResult()
	{
		return byteBuffer.getInt( POSITION_RESULT );
	}
	
	@Override
	public String toString()
	{	
		return new StringBuffer()
				.append( "result[" + getResult() + "]," )
				.append( "obstruction_type[" + getObstructionType() + "]," )
				.append( "obstruction_DialogId[" + getObstructionDialogId() + "]," )
				.append( "obstruction_TitleName[" + getObstructionTitleName() + "]," )
				.append( "obstruction_TitleName2[" + getObstructionTitleName2() + "]," )
				.append( "option[" + getOption() + "]" )
				.toString();
	}
}
