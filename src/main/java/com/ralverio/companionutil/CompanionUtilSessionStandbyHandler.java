/*
 * Sends a standby request and reports its outcome through standbyResultCallback exactly once per
 * pending wait. That outcome is a received result packet, or ERR_NETWORK_DISCONNECTED when the
 * write fails or the socket closes first. A reset command drops a pending wait without any
 * callback.
 */
package com.ralverio.companionutil;

/**
 * Runs one standby request at a time; STATE_STANDBY_WAIT means a standby result is pending.
 */
public final class CompanionUtilSessionStandbyHandler extends BaseSession {

	private static final int STATE_COMMAND_DISABLE = -1;
	private static final int STATE_COMMAND_ENABLE = 0;
	private static final int STATE_STANDBY_WAIT = 1;

	static final int COMMAND_STANDBY_REQUEST = 0xa;
	static final int COMMAND_STANDBY_RESET = 0xb;

	@Override
	final void handleEvent(final int eventType, final Object param) {
		switch (eventType) {
			case STATE_COMMAND_ENABLE:
				if (state == STATE_COMMAND_DISABLE) {
					state = STATE_COMMAND_ENABLE;
					CompanionLog.logInfo("ProcStandby STATE_COMMAND_ENABLE");
				}
				break;
			case STATE_COMMAND_DISABLE:
				state = STATE_COMMAND_DISABLE;
				CompanionLog.logInfo("ProcStandby STATE_COMMAND_DISABLE");
				break;
			case COMMAND_STANDBY_REQUEST:
				CompanionUtilPacketStandbyRequest packetStandbyRequest = new CompanionUtilPacketStandbyRequest();
				// SocketManager.write returns -1 on any error, so zero or less is treated as a
				// failed send. A request made while already waiting is still sent.
				if (owner.write(packetStandbyRequest.getByte()) > 0) {
					CompanionLog.logInfo("ProcStandby packetStandbyRequest send");
					state = STATE_STANDBY_WAIT;
				} else {
					CompanionLog.logWarn("ProcStandby packetStandbyRequest send fail");
					// A failed send is reported at once as a disconnected result, so the caller
					// does not wait for a reply that cannot come.
					callback.standbyResultCallback(new CompanionUtilPacketStandbyResult(CompanionUtilPacket.ERR_NETWORK_DISCONNECTED));
					state = STATE_COMMAND_ENABLE;
				}
				break;
			case COMMAND_STANDBY_RESET:
				CompanionLog.logInfo("ProcStandby COMMAND_STANDBY_RESET(" + state + ")");
				// Only a pending wait is cleared, and no callback is made.
				if (state == STATE_STANDBY_WAIT) {
					state = STATE_COMMAND_ENABLE;
				}
				break;
			case -2:
				// the socket was closed
				CompanionLog.logInfo("ProcStandby COMMAND_SOCKET_CLOSE(" + state + ")");
				// Only a pending request gets the synthetic disconnected result. Otherwise the
				// close event changes nothing.
				if (state == STATE_STANDBY_WAIT) {
					callback.standbyResultCallback(new CompanionUtilPacketStandbyResult(CompanionUtilPacket.ERR_NETWORK_DISCONNECTED));
					state = STATE_COMMAND_ENABLE;
				}
				break;
			default:
				break;
		}
	}

	@Override
	final void handlePacket(final CompanionUtilPacket receivePacket) {
		switch (receivePacket.getID()) {
			case CompanionUtilPacket.ID_STANDBY_RESULT:
				// Only the first result after a request is delivered. A duplicate or unrequested
				// result is logged and dropped.
				if (state == STATE_STANDBY_WAIT) {
					CompanionUtilPacketStandbyResult packetStandbyResult = (CompanionUtilPacketStandbyResult) receivePacket;
					CompanionLog.logInfo("packetStandbyResult recv[" + packetStandbyResult.getResult() + "]");
					callback.standbyResultCallback(packetStandbyResult);
					state = STATE_COMMAND_ENABLE;
				} else {
					CompanionLog.logWarn("packetStandbyResult recv, but state illegal[" + state + "]");
				}
				break;
			default:
				break;
		}
	}

}
