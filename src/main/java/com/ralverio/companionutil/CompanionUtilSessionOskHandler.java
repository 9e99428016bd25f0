/*
 * Drives an on-screen keyboard exchange through the inherited state field. A start command sends a
 * start request and waits in STATE_OSK_START_WAIT. A matching start result moves to
 * STATE_OSK_SESSION, where change-strings and control packets can be sent out and incoming ones
 * are passed to the callback. Sending a control packet ends the session by returning to
 * STATE_COMMAND_ENABLE. Packets that arrive in the wrong state are logged and dropped.
 */
package com.ralverio.companionutil;

public final class CompanionUtilSessionOskHandler extends BaseSession {

	private static final int STATE_COMMAND_DISABLE = -1;
	private static final int STATE_COMMAND_ENABLE = 0;
	/**
	 * Set only after a start request is written. A start result is accepted only in this state.
	 */
	private static final int STATE_OSK_START_WAIT = 1;
	private static final int STATE_OSK_SESSION = 2;

	/**
	 * The command codes 0xa to 0xc differ from the -1 and 0 event types that handleEvent also
	 * accepts.
	 */
	static final int COMMAND_START = 0xa;
	static final int COMMAND_CHANGE_STRINGS = 0xb;
	static final int COMMAND_CONTROL = 0xc;

	@Override
	final void handleEvent(final int eventType, final Object param) {
		switch (eventType) {
			case STATE_COMMAND_ENABLE:
				if (state == STATE_COMMAND_DISABLE) {
					state = STATE_COMMAND_ENABLE;
					CompanionLog.logInfo("ProcOsk STATE_COMMAND_ENABLE");
				}
				break;
			case STATE_COMMAND_DISABLE:
				state = STATE_COMMAND_DISABLE;
				CompanionLog.logInfo("ProcOsk STATE_COMMAND_DISABLE");
				break;
			// The start request is sent in any state, even disabled. A second start while waiting
			// resends the request and keeps waiting.
			case COMMAND_START:
				CompanionUtilPacketOSKStartRequest packetOSKStartRequest = new CompanionUtilPacketOSKStartRequest();
				owner.write(packetOSKStartRequest.getByte());
				CompanionLog.logInfo("ProcOsk packetOSKStartRequest send");
				state = STATE_OSK_START_WAIT;
				break;
			case COMMAND_CHANGE_STRINGS:
				if (state == STATE_OSK_SESSION) {
					// param must be a CompanionUtilPacketOSKChangeStrings, or the cast throws
					// ClassCastException.
					CompanionUtilPacketOSKChangeStrings packetOSKChangeStrings = (CompanionUtilPacketOSKChangeStrings) param;
					CompanionLog.logInfo("COMMAND_CHANGE_STRING " + packetOSKChangeStrings);
					owner.write(packetOSKChangeStrings.getByte());
				}
				break;
			case COMMAND_CONTROL:
				if (state == STATE_OSK_SESSION) {
					CompanionUtilPacketOSKControl packetOSKControl = (CompanionUtilPacketOSKControl) param;
					owner.write(packetOSKControl.getByte());
					CompanionLog.logInfo("ProcOsk packetOSKControl send");
					// Sending a control packet closes the session, so later change-strings or
					// control commands are dropped until a new start result arrives.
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
			case CompanionUtilPacket.ID_OSK_START_RESULT:
				if (state == STATE_OSK_START_WAIT) {
					CompanionUtilPacketOSKStartResult packetOSKStartResult = (CompanionUtilPacketOSKStartResult) receivePacket;
					CompanionLog.logInfo("packetOSKStartResult" + packetOSKStartResult);
					// The state is set before the callback, so a callback that sends
					// change-strings at once finds the session already open.
					state = STATE_OSK_SESSION;
					callback.oskStartResultCallback(packetOSKStartResult);
				} else {
					CompanionLog.logWarn("packetOSKStartResult recv, but state illegal[" + state + "]");
				}
				break;
			case CompanionUtilPacket.ID_OSK_CHANGE_STRINGS:
				if (state == STATE_OSK_SESSION) {
					CompanionUtilPacketOSKChangeStrings packetOSKChangeStrings = (CompanionUtilPacketOSKChangeStrings) receivePacket;
					CompanionLog.logInfo("packetOSKChangeStrings" + packetOSKChangeStrings);
					callback.oskChangeStringsCallback(packetOSKChangeStrings);
				} else {
					CompanionLog.logWarn("packetOSKChangeStrings recv, but state illegal[" + state + "]");
				}
				break;
			case CompanionUtilPacket.ID_OSK_CONTROL:
				// Receiving a control packet leaves the session open, unlike sending one.
				if (state == STATE_OSK_SESSION) {
					CompanionUtilPacketOSKControl packetOSKControl = (CompanionUtilPacketOSKControl) receivePacket;
					CompanionLog.logInfo("packetOSKControl recv option [" + packetOSKControl.getOption() + "]");
					callback.oskControlCallback(packetOSKControl);
				} else {
					CompanionLog.logWarn("packetOSKControl recv, but state illegal[" + state + "]");
				}
				break;
			default:
				break;
		}
	}

}
