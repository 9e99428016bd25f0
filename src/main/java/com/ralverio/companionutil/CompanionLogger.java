package com.ralverio.companionutil;

public final class CompanionLogger {
	private static CompanionLogger instance = new CompanionLogger();
	private int level=255;
	
	private static int VERBOSE = 2;
	private static int DEBUG = 3;
	private static int INFO = 4;
	private static int WARN = 5;
	private static int ERROR = 6;
	private static int NONE = 255;
    
	// private constructor
	private CompanionLogger() {
		
	}
	
	/**
	 * Get the instance of this class. Only one instance exists by static.
	 * @return Instance of this class.
	 */
	static CompanionLogger getInstance() {
		return instance;
	}

	/**
	 * Print the debug message.
	 * @param level Log level.
	 * @param message Output log message.
	 */
	final void print(int level, String message) {
		// A higher level is stricter; with the default of 255, nothing prints.
		if (this.level <= level){
			System.out.println(message);
		}

	}
	
	final boolean isVerboseEnabled(int level) {
		// The argument is ignored. Only a level set to 2 or lower enables verbose dumps.
		if( this.level <= 2 ){
			return true;
		}
		return false;
	}
	
	final void setLevel(int level) {
		this.level = level;
	}

}
