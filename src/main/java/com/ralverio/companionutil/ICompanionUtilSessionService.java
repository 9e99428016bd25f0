package com.ralverio.companionutil;

/**
 * The bound service as the manager and the activities see it.
 */
interface ICompanionUtilSessionService {
	/**
	 * What param must hold and what comes back depend on command.
	 */
	String[] serviceCommand(int command, Object param);
	void registerCallback(ICompanionUtilSessionServiceCallback callback);
	void unregisterCallback(ICompanionUtilSessionServiceCallback callback);
}
