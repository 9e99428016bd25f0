package com.ralverio.companionutil;

/**
 * What discovery reports. addServer and changeServer run on its receive thread, deleteServer on its
 * send thread.
 */
interface ICompanionUtilDiscoveryCallback {
	void addServer(CompanionUtilServerData serverData);
	void changeServer(CompanionUtilServerData serverData);
	/**
	 * deleteServer runs on a different thread from addServer and changeServer, so an
	 * implementation may get them concurrently.
	 */
	void deleteServer(CompanionUtilServerData serverData);
	/**
	 * The device's address, or "address,broadcast"; null when unknown.
	 */
	String getWifiIpAddress();
}
