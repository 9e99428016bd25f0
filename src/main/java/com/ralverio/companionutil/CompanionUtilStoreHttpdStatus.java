/*
 * Stores HTTP server status values in one static HttpdStatusData behind a lazily created instance:
 * whether it is active, its port, language, time zone, date and time formats, and orientation.
 * getInstance creates the data only when none exists; clear always replaces it, which returns
 * every field to false or 0. Numeric fields are stored and returned exactly as given, with no
 * range checks.
 */
package com.ralverio.companionutil;

public class CompanionUtilStoreHttpdStatus{

	private static CompanionUtilStoreHttpdStatus instance = null;
	private static HttpdStatusData data = null;
	
	private CompanionUtilStoreHttpdStatus(){}
	private static void initialize(){
		instance = new CompanionUtilStoreHttpdStatus();
	}
    /**
     * force is true only when called from clear; getInstance passes false, so a later getInstance
     * never discards values already set.
     */
    private static void resetData( boolean force ) {
        if ( force || ( data == null )) { 
            data = new HttpdStatusData();
        }
    }

	public static CompanionUtilStoreHttpdStatus getInstance(){
		if(instance == null){
			initialize();
	        resetData( false );
		}
		return instance;
	}

	protected void clear(){
		resetData( true );
	}

	/**
	 * The fields have no initialisers, so a fresh object starts with false for each flag and 0 for
	 * each number.
	 */
	final static class HttpdStatusData {
		public boolean active;
		public int status;
		public int port;
		public boolean supportHostInformation;
		public int language;
		public int timeZone;
		public boolean supportZoom;
		public int summertime;
		public int dateFormat;
		public int timeFormat;
		public int orientation;
	};

	protected int getDateFormat() {
		return data.dateFormat;
	}
	protected int getLanguage() {
		return data.language;
	}
	protected int getOrientation() {
		return data.orientation;
	}
	protected int getPort() {
		return data.port;
	}
	protected int getStatus() {
		return data.status;
	}
	protected int getSummertime() {
		return data.summertime;
	}
	protected int getTimeFormat() {
		return data.timeFormat;
	}
	protected int getTimeZone() {
		return data.timeZone;
	}
	protected boolean isActive() {
		return data.active;
	}
	protected boolean isSupportHostInformation() {
		return data.supportHostInformation;
	}
	protected boolean isSupportZoom() {
		return data.supportZoom;
	}
	/**
	 * Every setter writes to the static data, so the change is visible through every reference to
	 * this store.
	 */
	protected void setActive(boolean active) {
		data.active = active;
	}
	protected void setDateFormat(int dateFormat) {
		data.dateFormat = dateFormat;
	}
	protected void setLanguage(int language) {
		data.language = language;
	}
	protected void setOrientation(int orientation) {
		data.orientation = orientation;
	}
	protected void setPort(int port) {
		data.port = port;
	}
	protected void setStatus(int status) {
		data.status = status;
	}
	protected void setSummertime(int summertime) {
		data.summertime = summertime;
	}
	protected void setSupportHostInformation(boolean supportHostInformation) {
		data.supportHostInformation = supportHostInformation;
	}
	protected void setSupportZoom(boolean supportZoom) {
		data.supportZoom = supportZoom;
	}
	protected void setTimeFormat(int timeFormat) {
		data.timeFormat = timeFormat;
	}
	protected void setTimeZone(int timeZone) {
		data.timeZone = timeZone;
	}
}
