/*
 * Sends client status packets on command and treats incoming server status packets as a heartbeat.
 * Each client status packet packs the HTTPD store's active flag and the OSK store's client-opened
 * flag into one status value. Every received server status packet restarts the timer. If a client
 * status command finds more than 60 seconds since the last one, the owner is asked to handle a
 * server timeout.
 */
package com.ralverio.companionutil;

public final class CompanionUtilSessionStatusHandler extends BaseSession {

	private static final int STATE_COMMAND_DISABLE = -1;
	private static final int STATE_COMMAND_ENABLE = 0;
	static final int COMMAND_CLIENT_STATUS = 0xa;

	private static final int STATUS_TIMEOUT_MILLIS = 60 * 1000;
	/**
	 * Zero means no reference time yet. The first client status send starts the timer.
	 */
	private long lastStatusTime = 0;

	@Override
	final void handleEvent(final int eventType, final Object param) {
		switch (eventType) {
			case STATE_COMMAND_ENABLE:
				if (state == STATE_COMMAND_DISABLE) {
					state = STATE_COMMAND_ENABLE;
					CompanionLog.logInfo("ProcStatus STATE_COMMAND_ENABLE");
				}
				break;
			case STATE_COMMAND_DISABLE:
				state = STATE_COMMAND_DISABLE;
				CompanionLog.logInfo("ProcStatus STATE_COMMAND_DISABLE");
				break;
			case COMMAND_CLIENT_STATUS:
				if (state == STATE_COMMAND_ENABLE) {
					CompanionLog.logInfo("ProcStatus PacketClientStatus send");
					int clientStatusFlag = CompanionUtilPacketClientStatus.generateStatus(CompanionUtilStoreHttpdStatus.getInstance().isActive(), CompanionUtilStoreOskStatus.getInstance().isClientOskOpened());
					CompanionUtilPacketClientStatus packetClientStatus = new CompanionUtilPacketClientStatus(clientStatusFlag);
					owner.write(packetClientStatus.getByte());
					// The timeout is checked only when a client status command runs, so detection
					// can lag by up to the interval between commands.
					if (lastStatusTime == 0) {
						lastStatusTime = System.currentTimeMillis();
					} else if (System.currentTimeMillis() - lastStatusTime > STATUS_TIMEOUT_MILLIS) {
						owner.handleServerTimeout();
					}
				}
				break;

			default:
				break;
		}
	}

	@Override
	final void handlePacket(final CompanionUtilPacket receivePacket) {
		switch (receivePacket.getID()) {
			case CompanionUtilPacket.ID_SERVER_STATUS:
				CompanionUtilPacketServerStatus packetServerStatus = (CompanionUtilPacketServerStatus) receivePacket;
				// Any server status restarts the timer, even while disabled.
				lastStatusTime = System.currentTimeMillis();
				CompanionLog.logInfo("procCommand recv, ID_SERVER_STATUS:" + packetServerStatus.getStatus() + ":" + lastStatusTime);
				callback.serverStatusCallback(packetServerStatus);
				break;
			default:
				break;
		}
	}
}
