/*
 * Keeps a screen status number and a comment-viewer flag in a static ScreenStatusData behind a
 * lazily created instance. getInstance creates the data only if it is missing, and clear replaces
 * it, so status returns to 0 and the flag to false.
 */
package com.ralverio.companionutil;

public class CompanionUtilStoreScreenStatus{

	private static CompanionUtilStoreScreenStatus instance = null;
	private static ScreenStatusData data = null;
	
	private CompanionUtilStoreScreenStatus(){}
	private static void initialize(){
		instance = new CompanionUtilStoreScreenStatus();
	}
    private static void resetData( boolean force ) {
        if ( force || ( data == null )) { 
            data = new ScreenStatusData();
        }
    }

	public static CompanionUtilStoreScreenStatus getInstance(){
		if(instance == null){
			initialize();
	        resetData( false );
		}
		return instance;
	}

	protected void clear(){
		resetData( true );
	}

	final static class ScreenStatusData {
		public int status;
		public boolean commentViewerOnAir;
	};

	protected int getStatus() {
		return data.status;
	}
	protected boolean isCommentViewerOnAir() {
		return data.commentViewerOnAir;
	}
	protected void setCommentViewerOnAir(boolean commentViewerOnAir) {
		data.commentViewerOnAir = commentViewerOnAir;
	}
	/**
	 * The status is stored as given, with no check on its value.
	 */
	protected void setStatus(int status) {
		data.status = status;
	}
}
