package com.ralverio.companionutil;

/**
 * Writes the comment viewer requests it is handed (start, event, send comment) and relays the
 * console's comment viewer packets to the callback in any state.
 */
public final class CompanionUtilSessionCommentViewerHandler extends BaseSession {

	/**
	 * Neither the writes nor the callbacks below check the state, so they happen whether the
	 * handler is enabled or disabled.
	 */
	private static final int STATE_COMMAND_DISABLE = -1;
	private static final int STATE_COMMAND_ENABLE = 0;

	static final int COMMAND_START_REQUEST = 0xa;
	static final int COMMAND_EVENT = 0xb;
	static final int COMMAND_SEND_COMMENT = 0xc;

	@Override
	final void handleEvent(final int eventType, final Object param) {
		switch (eventType) {
			case STATE_COMMAND_ENABLE:
				// An enable only lifts a disable; an enable in any other state changes nothing.
				if (state == STATE_COMMAND_DISABLE) {
					state = STATE_COMMAND_ENABLE;
					CompanionLog.logInfo("ProcCommentViewer STATE_COMMAND_ENABLE");
				}
				break;
			case STATE_COMMAND_DISABLE:
				state = STATE_COMMAND_DISABLE;
				CompanionLog.logInfo("ProcCommentViewer STATE_COMMAND_DISABLE");
				break;
			// param is the packet to send, built by the caller.
			case COMMAND_START_REQUEST:
			case COMMAND_EVENT:
			case COMMAND_SEND_COMMENT:
				// The packet is written as the caller built it; eventType only picks the log text.
				// A param that is not a CompanionUtilPacket throws ClassCastException.
				owner.write(((CompanionUtilPacket) param).getByte());
				CompanionLog.logInfo("ProcCommentViewer send[" + eventType + "]");
				break;
			default:
				break;
		}
	}

	@Override
	final void handlePacket(final CompanionUtilPacket receivePacket) {
		switch (receivePacket.getID()) {
			case CompanionUtilPacket.ID_COMMENT_VIEWER_START_RESULT:
				callback.commentViewerStartResultCallback((CompanionUtilPacketCommentViewerStartResult) receivePacket);
				break;
			case CompanionUtilPacket.ID_COMMENT_VIEWER_NEW_COMMENT:
				callback.commentViewerNewCommentCallback((CompanionUtilPacketCommentViewerNewComment) receivePacket);
				break;
			case CompanionUtilPacket.ID_COMMENT_VIEWER_NEW_COMMENT_HALF:
				// The half comment has its own callback, although it shares its size bounds with
				// ID 44.
				callback.commentViewerNewCommentHalfCallback((CompanionUtilPacketCommentViewerNewCommentHalf) receivePacket);
				break;
			case CompanionUtilPacket.ID_COMMENT_VIEWER_EVENT:
				callback.commentViewerEventCallback((CompanionUtilPacketCommentViewerEvent) receivePacket);
				break;
			default:
				break;
		}
	}

}
