/*
 * Builds or parses the 12-byte client status packet, whose only payload is a status word.
 * generateStatus packs a second-screen flag into bit 0 and an OSK flag into bit 1 to make that
 * word.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CompanionUtilPacketClientStatus extends CompanionUtilPacket
{
	/**
	 * int orbis
	 */	
	static final int SIZE_PACKET = 4*3;

	static final int POSITION_STATUS = 4*2;
	
	/**
	 * Screen state lives in bit 0 and OSK state in bit 1 after shifting, so both pairs can share
	 * values 0 and 1.
	 */
	public static final int STATUS_SECOND_SCREEN_ACTIVE = 0;
	public static final int STATUS_SECOND_SCREEN_INACTIVE = 1;
	
    public static final int STATUS_OSK_CLOSED = 0;
    public static final int STATUS_OSK_OPENED = 1;

	
	/*
	 * Constructors
	 */
	CompanionUtilPacketClientStatus( int status )
	{
	 	byteBuffer = ByteBuffer.allocate( SIZE_PACKET );
	 	byteBuffer.order( ByteOrder.LITTLE_ENDIAN );

	 	byteBuffer.putInt( SIZE_PACKET );
	 	byteBuffer.putInt( ID_CLIENT_STATUS );

	 	// Written at offset 8, where getStatus reads it back.
	 	byteBuffer.putInt( status );
	}	
	
	CompanionUtilPacketClientStatus( final ByteBuffer byteBuffer ) throws CompanionUtilPacketCreateException
	{
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );
		this.byteBuffer = byteBuffer;
		super.checkPacketBasic();
		// check size
		super.checkPacketSize(SIZE_PACKET);
		// check id
		super.checkPacketId(ID_CLIENT_STATUS);
	}	
	
	int getStatus()
	{
		return byteBuffer.getInt( POSITION_STATUS );
	}

	static int generateStatus( boolean isScreenStatus, boolean isOskStatus ) {
		int status = 0;
		// ACTIVE is 0, so ORing it leaves bit 0 clear; only the inactive case sets bit 0.
		if( isScreenStatus ) {
		    status |= CompanionUtilPacketClientStatus.STATUS_SECOND_SCREEN_ACTIVE;
		} else {
            status |= CompanionUtilPacketClientStatus.STATUS_SECOND_SCREEN_INACTIVE;
		}

		// the OSK state is carried in bit 1
		if( isOskStatus ) {
		    // Shifted into bit 1: (true, true) gives 0 | 2 = 2, and (false, true) gives 1 | 2 = 3.
		    status |= CompanionUtilPacketClientStatus.STATUS_OSK_OPENED << 1;
		}
		return status;
	}
}
