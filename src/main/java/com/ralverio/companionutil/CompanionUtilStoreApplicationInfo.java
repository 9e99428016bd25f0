/*
 * Holds application and device details in one static ApplicationData shared by every caller of
 * getInstance. The first getInstance creates both the instance and the data. clear replaces the
 * data with a fresh object whose info is 0 and whose strings are empty, so values set earlier are
 * lost.
 */
package com.ralverio.companionutil;

public class CompanionUtilStoreApplicationInfo{

	private static CompanionUtilStoreApplicationInfo instance = null;
	private static ApplicationData data = null;
	
	private CompanionUtilStoreApplicationInfo(){}
	private static void initialize(){
		instance = new CompanionUtilStoreApplicationInfo();
	}
    private static void resetData(boolean force) {
    	// Without force the existing data is kept, so a repeated initialisation never wipes values
    	// already set.
    	if (force || (data == null)) {
    		data = new ApplicationData();
    	}
    }

	public static CompanionUtilStoreApplicationInfo getInstance(){
		if(instance == null){
			initialize();
	    	resetData( false );
		}
		return instance;
	}

	protected void clear(){
		resetData( true );
	}

	final static class ApplicationData {
		public int info = 0;
		public String name = "";
		public String osVersion = "";
		public String modelName = "";
		public String packageName = "";
		public String appVersion = "";
	};

	protected String getAppVersion() {
		return data.appVersion;
	}
	/**
	 * CompanionUtilWakeup reads the low four bits of this value to choose its message.
	 */
	protected int getInfo() {
		return data.info;
	}
	protected String getModelName() {
		return data.modelName;
	}
	protected String getName() {
		return data.name;
	}
	protected String getOsVersion() {
		return data.osVersion;
	}
	protected String getPackageName() {
		return data.packageName;
	}
	protected void setAppVersion(String appVersion) {
		data.appVersion = appVersion;
	}
	protected void setInfo(int info) {
		data.info = info;
	}
	protected void setModelName(String modelName) {
		data.modelName = modelName;
	}
	protected void setName(String name) {
		data.name = name;
	}
	protected void setOsVersion(String osVersion) {
		data.osVersion = osVersion;
	}
	protected void setPackageName(String packageName) {
		data.packageName = packageName;
	}
}
