package com.ralverio.companionutil;

/**
 * Tells the host that a CompanionUtilManager call (bind, unbind, disconnect) has finished.
 */
public interface ICompanionUtilManagerOnCallbackListener {
	/**
	 * @param result -1 when it succeeded, 2 when the service could not be bound
	 */
	void resultCallback(int result);
}
