package com.ralverio.companionutil;

/**
 * An error answer of the account-info server: its HTTP status and, when its JSON gives one, its
 * error code.
 */
public class CompanionUtilHttpResponseLoginException extends CompanionUtilHttpResponseException {
	private static final long serialVersionUID = 1L;

	public CompanionUtilHttpResponseLoginException(int statusCode, int errorCode, String msg) {
		super(statusCode, errorCode, msg);
	}

	/**
	 * Used for answers that carry no error code; only the status and the message are passed on.
	 */
	public CompanionUtilHttpResponseLoginException(int statusCode, String msg) {
		super(statusCode, msg);
	}
}
