package com.ralverio.companionutil;

/**
 * <p>
 * Parameters of getting ServerToken API.
 *
 */
public class ServerTokenParams implements Cloneable {

    // the client id
    private String clientId = null;
    // set scope item
    private String scope = null;
    private static final String baseScope = "psn:s2s";

    /**
     * <p> add the scope value for get service token request.
     * </p>
     *
     * @param scope The scope
     *              - null, gets uses baseScope(psn:s2s) only for get service token access.
     *              - "", gets uses baseScope(psn:s2s) only for get service token access.
     *              - any string, gets "baseScope + scope(ex. psn:s2s," + scope)
     *              - scope length has limitation. if the length is over 256, it throws an IllegalArgumentException.
     * @exception IllegalArgumentException Thrown when the scope length is too long.
     */
    public final void addScope(String scope) {

        /*
         * judges scope
         */
        if (scope == null || scope.isEmpty() == true) {
            // Null and empty are both stored as null, so getScopeString returns baseScope alone
            // for either.
            this.scope = null;

        } else {
            // max scope length limit is 256
            if (scope.length() > CompanionUtilInitialInfo.MAX_SCOPE_LEN) {
                // The 256 limit counts UTF-16 chars of the added scope only; baseScope and the
                // comma are not included.
                throw new IllegalArgumentException("scope is too long.");
            }

            // Each call replaces the earlier scope; scopes do not accumulate.
            this.scope = scope;

        }
    }

    /**
     * <p> Get scope string.
     * </p>
     * 
     * @return If scope is null, this returns only baseScope.
     * If scope is not null, it returns concatenated scope like a baseScope + "," +scope.
     */
    final public String getScopeString() {
        // The isEmpty check is redundant after addScope, but it also covers a scope that was never
        // set.
        if (scope == null || scope.isEmpty() == true) {
            return baseScope;
        } else {
            // For example, scope "a" gives "psn:s2s,a".
            return baseScope + "," + scope;
        }
    }
    /**
     * <p> Get Client ID.
     * </p>
     * 
     * @return Client ID.
     */
    final public String getClientId() {
        return clientId;
    }
    /**
     * <p> Set Client ID.
     * </p>
     * 
     */
    final public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    @Override
    protected ServerTokenParams clone() throws CloneNotSupportedException {
        return (ServerTokenParams) super.clone();
    }
}
