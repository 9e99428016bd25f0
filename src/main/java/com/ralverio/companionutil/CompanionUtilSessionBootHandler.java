package com.ralverio.companionutil;

import java.util.ArrayList;

/**
 * Starts a game on the console. A request moves to STATE_BOOT_WAIT, and the boot result (legacy
 * ID 11 or ID 37) goes to the callback and ends the wait. A new request is taken in any state, as
 * after result 31 the same request is sent again with the console's dialog id.
 */
public final class CompanionUtilSessionBootHandler extends BaseSession {

	/**
	 * The event codes reuse these values: 0 enables and -1 disables, while the commands start at
	 * 0xa.
	 */
	private static final int STATE_COMMAND_DISABLE = -1;
	private static final int STATE_COMMAND_ENABLE = 0;
	private static final int STATE_BOOT_WAIT = 1;

	static final int COMMAND_BOOT = 0xa;
	static final int COMMAND_BOOT2 = 0xb;
	static final int COMMAND_BOOT_RESET = 0xc;
	static final int COMMAND_BOOT_DIALOG_CANCEL2 = 0xd;

	@Override
	final void handleEvent(final int eventType, final Object param) {
		switch (eventType) {
			case STATE_COMMAND_ENABLE:
				// An enable only lifts a disable, so one that arrives during a boot wait does not
				// end the wait.
				if (state == STATE_COMMAND_DISABLE) {
					state = STATE_COMMAND_ENABLE;
					CompanionLog.logInfo("ProcBoot STATE_COMMAND_ENABLE");
				}
				break;
			case STATE_COMMAND_DISABLE:
				// Disabling also drops any wait, so a boot result that arrives later is logged and
				// dropped.
				state = STATE_COMMAND_DISABLE;
				CompanionLog.logInfo("ProcBoot STATE_COMMAND_DISABLE");
				break;
			// param is the list of title ids to start.
			case COMMAND_BOOT:
				try {
					// The wait starts only once the packet is built; a title id over 16 bytes
					// leaves the state unchanged and sends nothing.
					CompanionUtilPacketBootRequest packetBootRequest = new CompanionUtilPacketBootRequest((ArrayList<String>) param);
					state = STATE_BOOT_WAIT;
					owner.write(packetBootRequest.getByte());
					CompanionLog.logInfo("ProcBoot packetBootRequest send");
				} catch (CompanionUtilPacketCreateException e) {
					CompanionLog.logError("ProcBoot packetBootRequest " + e.getMessage());
				}
				break;
			// The wait state is set before the write, so a quick reply is never taken for a late one.
			case COMMAND_BOOT2:
				state = STATE_BOOT_WAIT;
				owner.write(((CompanionUtilPacketBootRequest2) param).getByte());
				CompanionLog.logInfo("ProcBoot packetBootRequest2 send");
				break;
			// The caller gave up waiting; a later result is logged and dropped.
			case COMMAND_BOOT_RESET:
				CompanionLog.logInfo("ProcBoot COMMAND_BOOT_RESET(" + state + ")");
				if (state == STATE_BOOT_WAIT) {
					state = STATE_COMMAND_ENABLE;
				}
				break;
			case COMMAND_BOOT_DIALOG_CANCEL2:
				// Sent in any state and leaves the state as it is; no wait starts, since the
				// console does not reply.
				owner.write(((CompanionUtilPacketBootDialogCancel2) param).getByte());
				CompanionLog.logInfo("ProcBoot packetBootDialogCancel2 send");
				break;
			default:
				break;
		}
	}

	@Override
	final void handlePacket(final CompanionUtilPacket receivePacket) {
		switch (receivePacket.getID()) {
			case CompanionUtilPacket.ID_BOOT_RESULT:
			case CompanionUtilPacket.ID_BOOT_RESULT2:
				if (state == STATE_BOOT_WAIT) {
					CompanionLog.logInfo("packetBootResult recv[" + receivePacket + "]");
					// The wait ends before the callback, so a callback that sends a new request
					// starts a fresh wait that this line does not then clear.
					state = STATE_COMMAND_ENABLE;
					if (receivePacket.getID() == CompanionUtilPacket.ID_BOOT_RESULT) {
						callback.bootResultCallback((CompanionUtilPacketBootResult) receivePacket);
					} else {
						callback.bootResult2Callback((CompanionUtilPacketBootResult2) receivePacket);
					}
				} else {
					CompanionLog.logWarn("packetBootResult recv, but state illegal[" + state + "]");
				}
				break;
			default:
				break;
		}
	}

}
