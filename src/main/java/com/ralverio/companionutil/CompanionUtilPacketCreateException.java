package com.ralverio.companionutil;

/**
 * Thrown when a packet cannot be built from its fields or parsed from received bytes.
 */
public class CompanionUtilPacketCreateException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * A checked exception, so every packet constructor that throws it must declare it and every
	 * caller must catch it.
	 */
	public CompanionUtilPacketCreateException(String message) {
		super(message);
	}
}
