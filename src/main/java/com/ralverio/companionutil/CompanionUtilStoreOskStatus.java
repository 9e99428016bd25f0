/*
 * Tracks two flags, serverOpened and clientOpened, in a static OskStatusData behind a lazily
 * created instance; both start false, and clear resets both to false.
 */
package com.ralverio.companionutil;

public class CompanionUtilStoreOskStatus{

	private static CompanionUtilStoreOskStatus instance = null;
	private static OskStatusData data = null;
	
	private CompanionUtilStoreOskStatus(){}
	private static void initialize(){
		instance = new CompanionUtilStoreOskStatus();
	}
    private static void resetData( boolean force ) {
        if ( force || ( data == null )) { 
            data = new OskStatusData();
        }
    }

	public static CompanionUtilStoreOskStatus getInstance(){
		if(instance == null){
			initialize();
	        resetData( false );
		}
		return instance;
	}

	protected void clear(){
		resetData( true );
	}

	final static class OskStatusData {
		public boolean serverOpened;
		public boolean clientOpened;
		
		public OskStatusData() {
			this.serverOpened = false;
			this.clientOpened = false;
		}
	};

	public boolean isClientOskOpened() {
		return data.clientOpened;
	}
	public boolean isServerOskOpened() {
		return data.serverOpened;
	}
	/**
	 * Writes clientOpened; despite its name, it works the same way as setServerOpened.
	 */
	public void setClientStatus(boolean status) {
		data.clientOpened = status;
	}
	public void setServerOpened(boolean status) {
		data.serverOpened = status;
	}
}
