package com.ralverio.companionutil;

/**
 * Thrown by CompanionUtilManager when a call needs a signed-in user and there is no access token.
 */
public class CompanionUtilNotSigninException extends RuntimeException {
	/**
	 * Fixed so serialized instances stay readable when the class changes.
	 */
	private static final long serialVersionUID = -5160427713342869083L;

	public CompanionUtilNotSigninException(String msg) {
		super(msg);
	}
}
