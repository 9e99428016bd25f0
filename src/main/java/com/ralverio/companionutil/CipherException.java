/*
 * Checked exception with a message; only code in this package constructs it.
 */
package com.ralverio.companionutil;

public final class CipherException extends Exception {

	private static final long serialVersionUID = 5095641473004507445L;

	CipherException(String message) {
		super(message);
	}
}
