package com.ralverio.companionutil;

/**
 * What the session, its handlers and its socket report. Packet callbacks run on the session's send
 * thread.
 */
interface ICompanionUtilSessionCallback {
	/**
	 * Results are the received packets, except that a failed standby send or a closed socket gives
	 * a locally built standby result with code 2051.
	 */
	void loginResultCallback(CompanionUtilPacketLoginResult result);
	void logoutResultCallback(CompanionUtilPacketLogoutResult result);
	void bootResultCallback(CompanionUtilPacketBootResult result);
	void bootResult2Callback(CompanionUtilPacketBootResult2 result);
	void standbyResultCallback(CompanionUtilPacketStandbyResult result);
	void oskStartResultCallback(CompanionUtilPacketOSKStartResult result);
	void oskChangeStringsCallback(CompanionUtilPacketOSKChangeStrings result);
	void oskControlCallback(CompanionUtilPacketOSKControl result);
	void serverStatusCallback(CompanionUtilPacketServerStatus result);
	void httpdStatusCallback(CompanionUtilPacketHttpdStatus result);
	void screenStatusCallback(CompanionUtilPacketScreenStatus result);
	void commentViewerStartResultCallback(CompanionUtilPacketCommentViewerStartResult result);
	void commentViewerNewCommentCallback(CompanionUtilPacketCommentViewerNewComment result);
	void commentViewerNewCommentHalfCallback(CompanionUtilPacketCommentViewerNewCommentHalf result);
	void commentViewerEventCallback(CompanionUtilPacketCommentViewerEvent result);
	void socketCloseCallback();
	/**
	 * The one member that returns a value instead of reporting an event.
	 */
	CompanionUtilDebugSetting loadDebugSettings();
}
