package com.ralverio.companionutil;

import android.content.Intent;

/**
 * Exception class thrown when processing that launches a co-operation process fails.
 */
public class CompanionUtilCoordinationAppUnsupportedException extends Exception {

	private static final long serialVersionUID = 282216784134003680L;

	/** Intent for transition */
	private final Intent intent;


	/**
	 * Constructor
	 */
	public CompanionUtilCoordinationAppUnsupportedException(final Intent intent) {
		this.intent = intent;
	}

	/**
	 * Get the Intent for transition
	 * @return Intent for transition
	 */
	public Intent getIntent() {
		return intent;
	}

}
