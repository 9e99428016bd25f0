/*
 * Holds the sign-in configuration, a CompanionUtilInitialInfo plus custom authorization
 * parameters, behind a lazily created single instance. Several getters let a custom parameter
 * override the configured value: scope, service entity and extra queries come from the custom
 * parameters when present, and the redirect URI gets the extra redirect parameters appended.
 * clear, which the constructor also runs, builds fresh objects for both fields, so neither is null
 * afterwards.
 */
package com.ralverio.companionutil;

import android.os.Bundle;

public class CompanionUtilStoreInitialInfo {

	private static CompanionUtilStoreInitialInfo instance = null;
	private CompanionUtilInitialInfo initialInfo = null;
	private CompanionUtilAuthorizationCustomParams customParams = null;
	
	private CompanionUtilStoreInitialInfo() {
		clear();
	}

	public static CompanionUtilStoreInitialInfo getInstance() {
		if(instance==null) {
			instance = new CompanionUtilStoreInitialInfo();
		}
		return instance;
	}

	public void addAuthorizationScope( String addScope ) {
		this.initialInfo.addAuthorizationScope( addScope );
	}
	protected void clear() {
		initialInfo = new CompanionUtilInitialInfo();
		customParams = new CompanionUtilAuthorizationCustomParams();
		customParams.initialize();
	}
	public String getAddScope() {
		return this.initialInfo.getAddScope();
	}
	public String getAuthorizationClientId() {
		return this.initialInfo.getAppServerClientId();
	}
	public String getAuthorizationScope() {
		String scope = this.customParams.getStringParam( CompanionUtilAuthorizationCustomParams.PARAM_KEY.SCOPE );
		// A null custom scope falls back to the configured authorization scope; any non-null
		// custom value wins.
		return ( scope == null ) ? this.initialInfo.getAuthorizationScope() : scope;
	}
	protected String getClientId() {
		return this.initialInfo.getClientId();
	}
	protected String getClientSecret() {
		return this.initialInfo.getClientSecret();
	}
	public CompanionUtilAuthorizationCustomParams getCustomParams() {
		return customParams;
	}
	public Bundle getExtraQueries() {
		Bundle extraQueries = this.customParams.getBundleParam( CompanionUtilAuthorizationCustomParams.PARAM_KEY.EXTRA_QUERIES );
		// Returns a new empty Bundle instead of null when no extra queries are set.
		return ( extraQueries == null ) ? new Bundle() : extraQueries; 
	}
	protected CompanionUtilInitialInfo getInitialInfo() {
		return this.initialInfo.clone();
	}
	public String getRedirectUri(String redirectUri) {
		String additionalParams = this.customParams.getStringParam( CompanionUtilAuthorizationCustomParams.PARAM_KEY.ADDITIONAL_REDIRECT_URI_PARAMS );
		// With extra parameters, the result is the configured URI, then a '?', then the
		// parameters; for example, base B with parameters "a=1" gives "B?a=1".
		return ( additionalParams == null ) ?
				this.initialInfo.getRedirectUri( redirectUri ) :
				new StringBuilder()
						.append(this.initialInfo.getRedirectUri( redirectUri ))
						.append("?")
						.append(additionalParams)
						.toString();
	}
	public String getScope( boolean addScope ) {
		String scope = this.customParams.getStringParam( CompanionUtilAuthorizationCustomParams.PARAM_KEY.SCOPE );
		// A custom scope replaces the whole result and ignores addScope; otherwise the configured
		// scope is built from the flag and the stored additional scope.
		return ( scope == null ) ?
				this.initialInfo.getScope( addScope, this.initialInfo.getAddScope() ) :
				scope;
	}
	protected int getServer() {
		return this.initialInfo.getServer();
	}
	protected String getServerName() {
		return this.initialInfo.getServerName( this.getServer() );
	}
	public String getServiceEntity() {
		String serviceEntity = this.customParams.getStringParam( CompanionUtilAuthorizationCustomParams.PARAM_KEY.SERVICE_ENTITY );
		return ( serviceEntity == null ) ? this.initialInfo.getServiceEntity() : serviceEntity;
	}
	protected boolean getSigninBackground() {
		return this.initialInfo.getSigninBackground();
	}
	protected boolean getSigninType() {
		return this.initialInfo.getSigninType();
	}
	protected boolean hasAuthorizationData() {
		return !( this.initialInfo.getAppServerClientId() == null || this.initialInfo.getAppServerClientId().isEmpty() );
	}
	protected boolean hasInitialData() {
		// Because && binds tighter than ||, this is true when id and secret are both non-null and
		// at least one of them is non-empty.
		return !( this.initialInfo.getClientId() == null || this.initialInfo.getClientSecret() == null
				|| this.initialInfo.getClientId().isEmpty() && this.initialInfo.getClientSecret().isEmpty());
	}
	public void setCustomParams( CompanionUtilAuthorizationCustomParams customParams ) {
		// Calls set on the held object instead of replacing the reference; getCustomParams also
		// returns that held object, not a copy.
		this.customParams.set( customParams );
	}
	protected void setInitialInfo( CompanionUtilInitialInfo initialInfo ) {
		// null resets to a default CompanionUtilInitialInfo; otherwise a clone is stored, just as
		// getInitialInfo hands out a clone.
		if ( initialInfo == null ) {
			this.initialInfo = new CompanionUtilInitialInfo();
		} else {
			this.initialInfo = initialInfo.clone();
		}
	}
	protected void setSigninBackground(boolean signinBackground) {
		this.initialInfo.setSigninBackground(signinBackground);
	}
	protected void setSigninType(boolean signinType) {
		this.initialInfo.setSigninType(signinType);
	}
}
