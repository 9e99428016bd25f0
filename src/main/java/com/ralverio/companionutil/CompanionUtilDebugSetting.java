/*
 * Holds debug and encryption flags plus an application version packed into one int, with the major
 * number in the upper 16 bits and the tenths digit in the lower ones.
 */
package com.ralverio.companionutil;

import java.math.BigDecimal;

/**
 * Debug setting.
 */
public class CompanionUtilDebugSetting {
	static final int INVALID_VERSION = -1;

	private boolean debug = false;
	private boolean encrypt;
	/**
	 * Stays INVALID_VERSION until a setter runs.
	 */
	private int applicationVersion = INVALID_VERSION;

	CompanionUtilDebugSetting() {
		// Nop
	}

	/**
	 * Rounds to one decimal first, so "1.25" becomes 1.3, major 1, minor 3, result 3 + (1 << 16) =
	 * 65539; input that is not a number, null included, gives INVALID_VERSION.
	 */
	int calculateVersion(final String version) {
		int result = INVALID_VERSION;
		try {
			final Double value = new BigDecimal(String.valueOf(version)).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
			final int major = value.intValue();
			final int minor = (int) (value * 10.0) - major * 10;
			result = minor + (major << 16);
		} catch (final Exception e) {
			CompanionLog.logInfo("cause exception calculateVersion " + e.getClass());
		}
		return result;
	}

	/**
	 * @return the applicationVersion
	 */
	int getApplicationVersion() {
		return applicationVersion;
	}

	/**
	 * @return isDebug
	 */
	boolean isDebug() {
		return debug;
	}

	/**
	 * @return isEncrypt
	 */
	boolean isEncrypt() {
		return encrypt;
	}

	void setApplicationVersion(final int applicationVersion) {
		this.applicationVersion = applicationVersion;
	}

	void setApplicationVersion(final String applicationVersion) {
		this.applicationVersion = calculateVersion(applicationVersion);
	}

	/**
	 * @param debug the debug to set
	 */
	void setDebug(final boolean debug) {
		this.debug = debug;
	}

	/**
	 * @param encrypt the encrypt to set
	 */
	void setEncrypt(final boolean encrypt) {
		this.encrypt = encrypt;
	}
}
