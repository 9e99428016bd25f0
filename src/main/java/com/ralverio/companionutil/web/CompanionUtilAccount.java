package com.ralverio.companionutil.web;

/**
 * The signed-in account as the account-info server returns it. An empty account holds nulls.
 */
public class CompanionUtilAccount implements Cloneable {

    public String mAccountId;
    public String onlineId;
    public String accountId;
    public String region;
    public String jsonString;

    @Override
    public CompanionUtilAccount clone() {
        try {
            // A shallow copy; every field is an immutable String, so the copy shares nothing that
            // can change.
            return (CompanionUtilAccount) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
