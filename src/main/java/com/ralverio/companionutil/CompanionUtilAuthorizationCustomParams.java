package com.ralverio.companionutil;

import android.os.Bundle;

import java.util.EnumMap;

/**
 * Values a host gives to take the place of the initial info's in the sign-in request: the scope,
 * extra query parameters (a Bundle, e.g. under AccountConstants.KEY_AUTHORIZE_QUERY_EXTRAS for the authorization request), parameters added
 * to the redirect URI and the service entity. A value not set (null) leaves the initial info's.
 */
public class CompanionUtilAuthorizationCustomParams {

	public enum PARAM_KEY {
		SCOPE, EXTRA_QUERIES, ADDITIONAL_REDIRECT_URI_PARAMS, SERVICE_ENTITY,
	}

	/**
	 * An EnumMap holds one value per key, so setting a key again replaces its value.
	 */
	private final EnumMap<PARAM_KEY, Object> params = new EnumMap<PARAM_KEY, Object>(PARAM_KEY.class);

	public CompanionUtilAuthorizationCustomParams() {
	}

	/** Unsets every value. */
	public void initialize() {
		params.clear();
	}

	/** Copies the other's values; null unsets every value. */
	public void set(CompanionUtilAuthorizationCustomParams other) {
		params.clear();
		if (other != null) {
			// Only the references are copied, so a Bundle value is shared by both objects
			// afterwards.
			params.putAll(other.params);
		}
	}

	public void setStringParam(PARAM_KEY key, String value) {
		// A null value reads back the same as an unset key.
		params.put(key, value);
	}

	public void setBundleParam(PARAM_KEY key, Bundle value) {
		params.put(key, value);
	}

	public String getStringParam(PARAM_KEY key) {
		Object value = params.get(key);
		// A key holding a value of the other type reads as null, as does an unset key.
		return (value instanceof String) ? (String) value : null;
	}

	public Bundle getBundleParam(PARAM_KEY key) {
		Object value = params.get(key);
		return (value instanceof Bundle) ? (Bundle) value : null;
	}
}
