package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Cancels the console's "close the other game?" dialog, packet ID 40, 12 bytes: the obstruction
 * dialog id from the boot result at 8. The console does not reply.
 */
public class CompanionUtilPacketBootDialogCancel2 extends CompanionUtilPacket {
	static final int	POSITION_DIALOG_ID	= 8;
	static final int	SIZE_PACKET		= 12;

	CompanionUtilPacketBootDialogCancel2( int dialogId ) {
		byteBuffer = ByteBuffer.allocate( SIZE_PACKET );
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );

		// packet header
		byteBuffer.putInt( SIZE_PACKET );
		byteBuffer.putInt( ID_BOOT_DIALOG_CANCEL2 );

		// The dialog id comes from the boot result; 4 bytes of size, 4 of ID and 4 of dialog id
		// make 12.
		byteBuffer.putInt( dialogId );
	}
}
