/*
 * Sends remote-control status packets on command and passes each incoming screen status packet to
 * the callback. Neither path checks the enable state, which changes only on the -1 and 0 events.
 */
package com.ralverio.companionutil;

public final class CompanionUtilSessionRemoteControlHandler extends BaseSession {

	private static final int STATE_COMMAND_DISABLE = -1;
	private static final int STATE_COMMAND_ENABLE = 0;

	static final int COMMAND_REMOTE_STATUS = 0xa;

	@Override
	final void handleEvent(final int eventType, final Object param) {
		switch (eventType) {
			case STATE_COMMAND_ENABLE:
				if (state == STATE_COMMAND_DISABLE) {
					state = STATE_COMMAND_ENABLE;
					CompanionLog.logInfo("ProcRemoteControl STATE_COMMAND_ENABLE");
				}
				break;
			case STATE_COMMAND_DISABLE:
				state = STATE_COMMAND_DISABLE;
				CompanionLog.logInfo("ProcRemoteControl STATE_COMMAND_DISABLE");
				break;
			case COMMAND_REMOTE_STATUS:
				// The packet is written in any state, including disabled, and the return value of
				// write is ignored. param must be a CompanionUtilPacketRemoteControlStatus.
				CompanionUtilPacketRemoteControlStatus packetRemoteControlStatus = (CompanionUtilPacketRemoteControlStatus) param;
				owner.write(packetRemoteControlStatus.getByte());
				CompanionLog.logInfo("ProcRemoteControl packetRemoteControlStatus send");
				break;
			default:
				break;
		}
	}

	@Override
	final void handlePacket(final CompanionUtilPacket receivePacket) {
		switch (receivePacket.getID()) {
			case CompanionUtilPacket.ID_SCREEN_STATUS:
				// Screen status packets are forwarded in every state.
				CompanionUtilPacketScreenStatus packetScreenStatus = (CompanionUtilPacketScreenStatus) receivePacket;
				CompanionLog.logInfo("packetScreenStatus recv[" + packetScreenStatus + "]");
				callback.screenStatusCallback(packetScreenStatus);
				break;
			default:
				break;
		}
	}

}
