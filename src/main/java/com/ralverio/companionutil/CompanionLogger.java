package com.ralverio.companionutil;

public final class CompanionLogger {
	private static CompanionLogger instance = new CompanionLogger();
	private int level=NONE;
	
	static final int VERBOSE = 2;
	static final int DEBUG = 3;
	static final int INFO = 4;
	static final int WARN = 5;
	static final int ERROR = 6;
	static final int NONE = 255;
    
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
		if( this.level <= VERBOSE ){
			return true;
		}
		return false;
	}
	
	final void setLevel(int level) {
		this.level = level;
	}

}
