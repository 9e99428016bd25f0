package com.ralverio.companionutil;

/**
 * Thrown by CompanionUtilManager when it is called before the service is bound.
 */
public class CompanionUtilException extends RuntimeException {
	/**
	 * Fixed so serialized instances stay readable when the class changes.
	 */
	private static final long serialVersionUID = 3361398172504786461L;

	public CompanionUtilException(String msg) {
		super(msg);
	}
}
