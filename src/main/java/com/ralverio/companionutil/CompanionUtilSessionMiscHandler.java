/*
 * Handles the enable and disable events and forwards each incoming HTTPD status packet to the
 * callback. The event types -1 and 0 double as the state values written to the inherited state
 * field.
 */
package com.ralverio.companionutil;

public final class CompanionUtilSessionMiscHandler extends BaseSession {

	private static final int STATE_COMMAND_ENABLE = 0;
	private static final int STATE_COMMAND_DISABLE = -1;

	@Override
	final void handleEvent(final int eventType, final Object param) {
		switch (eventType) {
			case STATE_COMMAND_ENABLE:
				// Enabling only leaves the disabled state, so an enable event in any other state
				// changes nothing.
				if (state == STATE_COMMAND_DISABLE) {
					state = STATE_COMMAND_ENABLE;
					CompanionLog.logInfo("ProcSecondScreen STATE_COMMAND_ENABLE");
				}
				break;
			case STATE_COMMAND_DISABLE:
				state = STATE_COMMAND_DISABLE;
				CompanionLog.logInfo("ProcSecondScreen STATE_COMMAND_DISABLE");
				break;
			default:
				break;
		}
	}

	@Override
	final void handlePacket(final CompanionUtilPacket receivePacket) {
		switch (receivePacket.getID()) {
			case CompanionUtilPacket.ID_HTTPD_STATUS:
				CompanionUtilPacketHttpdStatus packetHttpdStatus = (CompanionUtilPacketHttpdStatus) receivePacket;
				CompanionLog.logInfo("packetHttpdStatus recv[" + packetHttpdStatus + "]");
				// The packet is forwarded whatever the current state, even when disabled.
				callback.httpdStatusCallback(packetHttpdStatus);
				break;
			default:
				break;
		}
	}

}
