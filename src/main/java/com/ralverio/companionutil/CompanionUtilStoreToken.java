/*
 * Holds the current OAuth token, with its access token, ID token and digest, behind a lazily
 * created single instance. Whole-token access goes through clones in both directions, while the
 * single-field methods read and write the held token directly. A field counts as present when it
 * is non-null, and each clear method sets only its own field back to null.
 */
package com.ralverio.companionutil;

import com.ralverio.companionutil.web.CompanionUtilOAuthToken;

public class CompanionUtilStoreToken {

	private static CompanionUtilStoreToken instance = null;
	private CompanionUtilOAuthToken token;

	private CompanionUtilStoreToken(){
		token = new CompanionUtilOAuthToken();		
	}

	public static CompanionUtilStoreToken getInstance(){
		if(instance == null){
			instance = new CompanionUtilStoreToken();
		}
		return instance;
	}

	protected void clear(){
		token = new CompanionUtilOAuthToken();
	}
	protected void clearAccessToken() {
		token.accessToken = null;
	}
	protected void clearDigest() {
		this.token.digest = null;
	}
	protected void clearIdToken() {
		this.token.idToken = null;
	}
	protected String getAccessToken(){
		return token.accessToken;
	}
	protected String getDigest(){
		return token.digest;
	}
	protected String getIdToken() {
		return token.idToken;
	}
	public CompanionUtilOAuthToken getToken() {
		return token.clone();
	}
	public boolean hasAccessToken() {
		return token.accessToken != null;
	}
	protected boolean hasDigest(){
		return this.token.digest != null;
	}
	
	public boolean hasIdToken() {
		return token.idToken != null;
	}
	protected void setAccessToken(String accessToken) {
		this.token.accessToken = accessToken;
	}
	protected void setDigest( String digest ){
		this.token.digest = digest;
	}
	protected void setIdToken( String idToken ){
		this.token.idToken = idToken;
	}
	/**
	 * null resets to an empty token instead of storing null, so the field methods never
	 * dereference null.
	 */
	protected void setToken( CompanionUtilOAuthToken token ) {
		if ( token == null ) {
			this.token = new CompanionUtilOAuthToken();
		}
		else{
			this.token = token.clone();
		}
	}
}
