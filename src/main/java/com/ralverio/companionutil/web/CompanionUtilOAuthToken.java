package com.ralverio.companionutil.web;

/**
 * OAuth token .
 */
public class CompanionUtilOAuthToken implements Cloneable {

    /** Access token's key value. */
    public String accessToken;

    /** Expiration date. */
    public String expirationDate;

    /** Digest. */
    public String digest;

    /** Id token. */
    public String idToken;

    /**
     * Convenience method for cloning.
     *
     * @return new instance.
     */
    @Override
    public CompanionUtilOAuthToken clone() {
        CompanionUtilOAuthToken copy = null;
        try {
            // Shallow copy: the String fields are shared, which is harmless because String is
            // immutable.
            copy = (CompanionUtilOAuthToken) super.clone();
        } catch (CloneNotSupportedException e) {
            // never happens, the class implements Cloneable
        }
        return copy;
    }

}
