package com.ralverio.companionutil;

/**
 * Provides the logging functions.
 * 
 */
public final class CompanionLog {
	/**
	 * <p> Write verbose log.
	 * - Debug high.</p>
	 *
	 * @param log  Output string.
	 */
	public static void logVerbose(String log) {
		// Levels: 2 verbose, 3 debug, 4 info, 5 warn, 6 error. A message prints when its level is
		// at or above the set level.
		CompanionLogger.getInstance().print(CompanionLogger.VERBOSE, log);
	}

	/**
	 * <p> Write debug log.</p>
	 *
	 * @param log  Output string.
	 */
	public static void logDebug(String log) {
		CompanionLogger.getInstance().print(CompanionLogger.DEBUG, log);
	}

	/**
	 * <p> Write information log.</p>
	 *
	 * @param log  Output string.
	 */
	public static void logInfo(String log) {
		CompanionLogger.getInstance().print(CompanionLogger.INFO, log);
	}

	/**
	 * <p> Write warning log.</p>
	 *
	 * @param log  Output string.
	 */
	public static void logWarn(String log) {
		CompanionLogger.getInstance().print(CompanionLogger.WARN, log);
	}

	/**
	 * <p> Write error log.</p>
	 *
	 * @param log  Output string.
	 */
	public static void logError(String log) {
		CompanionLogger.getInstance().print(CompanionLogger.ERROR, log);
	}



	/**
	 * <p> Set the lowest log level. log whose level is lower than this value will be not shown.</p>
	 *
	 * @param level  level.
	 */
	public static void setLogLevel(int level) {
		// The default is 255, which silences every level. Setting 2 shows everything.
		CompanionLogger.getInstance().setLevel(level);
	}
}
