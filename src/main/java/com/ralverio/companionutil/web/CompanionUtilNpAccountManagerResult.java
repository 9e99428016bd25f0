/*
 * Turns the result Bundle of an AccountManagerFuture into plain fields that callers read through
 * getters and status checks. A caller runs parse once, then asks isCanceled, isFailed,
 * isMaintenance or isServiceGone, which interpret the stored codes together. Until parse runs, or
 * when it returns early on cancellation, every getter returns the field's initial value. Token and
 * account fields are filled only when the bundle reports success. Logging shows only the bundle's
 * key names and a toString in which tokens are masked.
 */
package com.ralverio.companionutil.web;

import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Bundle;

import com.ralverio.companionutil.CompanionUtilLogUtil;

import java.io.IOException;
import java.util.Date;

public class CompanionUtilNpAccountManagerResult {

    private static final String TAG = CompanionUtilNpAccountManagerResult.class.getSimpleName();

    /**
     * Bundle keys read by parse; the unusual strings are used exactly as they stand.
     */
    private static final String KEY_ACCOUNT_DIGEST = "pl1";
    private static final String KEY_AUTHTOKEN = "authtoken";
    private static final String KEY_AUTH_ACCOUNT = "authAccount";
    private static final String KEY_AUTH_ACCOUNT_TYPE = "accountType";
    private static final String KEY_BOOLEAN_RESULT = "booleanResult";
    private static final String KEY_ERROR_CODE = "errorCode";
    private static final String KEY_ERROR_MESSAGE = "errorMessage";
    private static final String KEY_EXPIRATION_DATE = "SRQ";
    private static final String KEY_ID_TOKEN = "V4e";
    private static final String KEY_INTENT = "intent";
    private static final String KEY_REASON_CODE = "9qz";
    private static final String KEY_VERSA_ERROR = "RhP";
    private static final String KEY_VERSA_ERROR_CODE = "Lqz";
    private static final String KEY_VERSA_ERROR_DESCRIPTION = "pob";
    private static final String KEY_VERSA_ERROR_HTTP_STATUS_CODE = "ndb";

    /**
     * Each of these three codes, matched against its own field, makes isCanceled report true.
     */
    private static final int ERROR_CODE_CANCELED = 4;
    private static final int REASON_CODE_USER_CANCELED = -2146500607;
    private static final int VERSA_ERROR_CODE_CANCELED = 4170;

    private int mErrorCode = 0;
    private String mErrorMessage = "";
    private boolean mBooleanResult = false;
    private boolean mHasIntent = false;
    private int mReasonCode = 0;
    private int mVersaErrorHttpStatusCode = 0;
    private int mVersaErrorCode =  0;
    private String mVersaError = "" ;
    private String mVersaErrorDescription  = "";
    private boolean mIsCanceled = false;

    /**
     * Stays "" unless parse sees a successful bundle; after that it is null if the authtoken key
     * is absent, because no default is passed.
     */
    private String mAccessToken = "";
    private String mIdToken = null;
    private String mExpirationDate = "";
    private String mDigest = "";
    private String mAuthToken = null;
    private String mAuthAccount = null;
    private String mAuthAccountType = null;

    // Seconds until the given expiry time; falls back to 3599 if already past
    private String getExpiresIn(long expirationTime){
        // expirationTime is epoch milliseconds. For example, an expirationTime 90500 ms ahead gives
        // "90", because the division truncates. Exactly now gives "0", not the 3599 fallback.
        long now = new Date().getTime();
        // The 3599 fallback also covers a bundle with no expiration key, because getLong then
        // returns 0, which is always in the past.
        long exp = 3599L;
        if((expirationTime - now) >= 0)
            exp = (expirationTime - now) / 1000L;
        return Long.toString(exp);
    }

    public String getAccessToken() {
        return mAccessToken;
    }


    public String getAuthToken() {
        return mAuthToken;
    }

    public boolean getBooleanResult(){
        return mBooleanResult;
    }

    public String getDigest(){
        return mDigest;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage(){
        return mErrorMessage;
    }

    public String getExpirationDate() {
        return mExpirationDate;
    }

    public boolean getHasIntent(){
        return mHasIntent;
    }

    public String getIdToken(){
        return mIdToken;
    }

    public int getReasonCode(){
        return mReasonCode;
    }

    public String getVersaError(){
        return mVersaError;
    }

    public int getVersaErrorCode(){
        return mVersaErrorCode;
    }

    public String getVersaErrorDescription(){
        return mVersaErrorDescription;
    }

    public int getVersaErrorHttpStatusCode(){
        return mVersaErrorHttpStatusCode;
    }

    public boolean isCanceled(){
        // Combines the flag that parse sets on a cancelled future with cancel codes the
        // authenticator may return inside a normal bundle.
        boolean canceled = mIsCanceled;
        if( ( (mReasonCode == REASON_CODE_USER_CANCELED) ||
              (mErrorCode == ERROR_CODE_CANCELED) ||
              (mVersaErrorCode == VERSA_ERROR_CODE_CANCELED) )){
            canceled = true;
        }
        return canceled;
    }

    public boolean isFailed(){
        // Failure means neither success nor cancellation. For example, booleanResult false with
        // errorCode 4 gives isCanceled true, so isFailed is false.
        return !(mBooleanResult || isCanceled());
    }

    public boolean isMaintenance(){
        return (mVersaErrorHttpStatusCode == 503);
    }

    public boolean isServiceGone(){
        return (mVersaErrorHttpStatusCode == 410);
    }

    /**
     * Throws IOException for a null future or a null bundle, and lets AuthenticatorException from
     * getResult propagate. On a cancelled future it sets mIsCanceled and returns with every other
     * field unchanged.
     */
    public void parse(AccountManagerFuture<Bundle> future) throws AuthenticatorException, IOException{
        if(future == null){
            throw new IOException("future is null");
        }
        // Checked before getResult so that a future cancelled earlier returns without asking for
        // its result.
        if(future.isCancelled()){
            mIsCanceled = true;
            return;
        }
        Bundle bundle = null;
        try {
            bundle = future.getResult();
        } catch (OperationCanceledException e) {
            mIsCanceled = true;
            return;
        }
        if(bundle == null){
            throw new IOException("bundle is null");
        }
        // Only key names are logged here, so no values from the bundle reach the log at this
        // point.
        CompanionUtilLogUtil.d(TAG, "input: " + bundle.keySet().toString());

        // Only the key's presence is recorded; the Intent itself is not kept.
        if(bundle.containsKey(KEY_INTENT)){
            mHasIntent = true;
        }

        mBooleanResult = bundle.getBoolean(KEY_BOOLEAN_RESULT, false);
        mErrorCode = bundle.getInt(KEY_ERROR_CODE, 0);
        mErrorMessage = bundle.getString(KEY_ERROR_MESSAGE, "");
        mReasonCode = bundle.getInt(KEY_REASON_CODE, 0);
        mVersaErrorHttpStatusCode = bundle.getInt(KEY_VERSA_ERROR_HTTP_STATUS_CODE, 0);
        // The default here is -1 although the field starts at 0, so after parse an absent code
        // reads as -1 and never matches VERSA_ERROR_CODE_CANCELED.
        mVersaErrorCode = bundle.getInt(KEY_VERSA_ERROR_CODE, -1);
        mVersaError = bundle.getString(KEY_VERSA_ERROR, "");
        mVersaErrorDescription = bundle.getString(KEY_VERSA_ERROR_DESCRIPTION, "");
        // The token, expiry, digest and account fields keep their initial "" or null values unless
        // the bundle reports success.
        if(mBooleanResult){
            // mAccessToken and mAuthToken read the same key; only the defaults differ, and both
            // give null when the key is absent.
            mAccessToken = bundle.getString(KEY_AUTHTOKEN);
            mIdToken = bundle.getString(KEY_ID_TOKEN, null);
            // The stored string is seconds remaining, computed against the current clock at parse
            // time, not the raw date.
            mExpirationDate = getExpiresIn(bundle.getLong(KEY_EXPIRATION_DATE));
            mDigest = bundle.getString(KEY_ACCOUNT_DIGEST,"");
            mAuthToken = bundle.getString(KEY_AUTHTOKEN,null);
            mAuthAccount = bundle.getString(KEY_AUTH_ACCOUNT,null);
            mAuthAccountType = bundle.getString(KEY_AUTH_ACCOUNT_TYPE,null);
        }

        CompanionUtilLogUtil.d(TAG, "output:" + toString());
    }

    // Tokens are masked so they never reach the log
    private static String mask(String value){
        return value == null ? null : "***";
    }

    @Override
    public String toString(){
        StringBuffer buf = new StringBuffer();
        buf.append("mErrorCode[" + mErrorCode + "],");
        buf.append("mErrorMessage[" + mErrorMessage + "],");
        buf.append("mBooleanResult[" + mBooleanResult + "],");
        buf.append("mHasIntent[" + mHasIntent + "],");
        buf.append("mReasonCode[" + mReasonCode + "],");
        buf.append("mVersaErrorHttpStatusCode[" + mVersaErrorHttpStatusCode + "],");
        buf.append("mVersaErrorCode[" + mVersaErrorCode + "],");
        buf.append("mVersaError[" + mVersaError + "],");
        buf.append("mVersaErrorDescription[" + mVersaErrorDescription + "]");
        buf.append("mIsCanceled[" + mIsCanceled + "]");
        // mask turns any non-null token, even an empty one, into "***", so the output shows only
        // whether a token is set.
        buf.append("mAccessToken[" + mask(mAccessToken) + "]");
        buf.append("mIdToken[" + mask(mIdToken) + "]");
        buf.append("mAuthToken[" + mask(mAuthToken) + "]");
        buf.append("mAuthAccount[" + mAuthAccount + "]");
        buf.append("mAuthAccountType[" + mAuthAccountType + "]");
        buf.append("mExpirationDate[" + mExpirationDate + "]");
        buf.append("mDigest[" + mDigest + "]");
        return buf.toString();
    }
}
