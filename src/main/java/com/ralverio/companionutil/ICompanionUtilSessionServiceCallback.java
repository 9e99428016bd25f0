package com.ralverio.companionutil;

/**
 * Receives the service's results; result is one of the service's CALLBACK_RESULT_ codes.
 */
interface ICompanionUtilSessionServiceCallback {
	/**
	 * data is an Object, so a receiver must know from result what to cast it to.
	 */
	void onResultReady(int result, Object data);
}
