package com.ralverio.companionutil;

/**
 * Receives the exception a sign-in call fails with before its request starts.
 */
public interface CompanionUtilSigninExceptionCallback {

	void callbackCall(Exception e);
}
