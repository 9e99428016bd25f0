package com.draratro.snei.np.android.sso.client.internal.util;

import android.accounts.AccountManager;
import android.accounts.OperationCanceledException;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.share.data.AccountConstants;
import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;
import com.draratro.snei.np.android.sso.share.oauth.exception.AccountWebAppException;
import com.draratro.snei.np.android.sso.share.oauth.exception.NpamReasonCodeException;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaProtocolException;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaServerException;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * Error result bundles: "booleanResult" false and the reason code; a cancel also carries errorCode
 * 4 (canceled), a server error its code, HTTP status, error and description.
 */
public final class ErrorBundles {

    private ErrorBundles() {
    }

    public static Bundle buildErrorBundle(Exception e) {
        final Bundle bundle = new Bundle();
        bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        // String.valueOf turns a null message into the text "null" instead of leaving the key
        // absent.
        bundle.putString(AccountManager.KEY_ERROR_MESSAGE, String.valueOf(e.getMessage()));
        int reasonCode;
        // Order matters: a subtype must come before its supertype. SocketTimeoutException, for
        // example, must stay ahead of IOException, or a timeout is reported as VERSA_NW_UNKNOWN.
        if (e instanceof OperationCanceledException) {
            reasonCode = CommonReasonCode.USER_CANCELED;
        } else if (e instanceof VersaServerException) {
            final VersaServerException se = (VersaServerException) e;
            // The reason code combines the server mask with the server's error code, and the raw
            // code is also stored on its own.
            reasonCode = CommonReasonCode.makeReasonCode(CommonReasonCode.VERSA_SV_MASK, se.getErrorCode());
            bundle.putInt(AccountConstants.KEY_VERSA_ERROR_CODE, se.getErrorCode());
            bundle.putInt(AccountConstants.KEY_VERSA_ERROR_HTTP_STATUS_CODE, se.getHttpStatus());
            bundle.putString(AccountConstants.KEY_VERSA_ERROR, se.getError());
            bundle.putString(AccountConstants.KEY_VERSA_ERROR_DESCRIPTION, se.getErrorDescription());
        } else if (e instanceof VersaProtocolException) {
            reasonCode = CommonReasonCode.makeReasonCode(CommonReasonCode.VERSA_PR_MASK,
                    ((VersaProtocolException) e).getErrorCode());
        } else if (e instanceof AccountWebAppException) {
            reasonCode = CommonReasonCode.makeReasonCode(CommonReasonCode.ACCOUNT_WEBAPP_MASK,
                    ((AccountWebAppException) e).getPdrErrorCode());
        } else if (e instanceof NpamReasonCodeException) {
            reasonCode = ((NpamReasonCodeException) e).getReasonCode();
        } else if (e instanceof SocketTimeoutException) {
            reasonCode = CommonReasonCode.VERSA_NW_T_CONNECTION_TIMEOUT;
        } else if (e instanceof IOException) {
            reasonCode = CommonReasonCode.VERSA_NW_UNKNOWN;
        } else {
            reasonCode = CommonReasonCode.INTERNAL_UNKNOWN;
        }
        // The replacement runs before the cancel test, so a replaced code also gets
        // ERROR_CODE_CANCELED.
        if (CommonReasonCode.shouldReplaceToUserCanceled(reasonCode)) {
            reasonCode = CommonReasonCode.USER_CANCELED;
        }
        if (reasonCode == CommonReasonCode.USER_CANCELED) {
            bundle.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_CANCELED);
        }
        bundle.putInt(AccountConstants.KEY_REASON_CODE, reasonCode);
        return bundle;
    }

    /**
     * @param errorInfo the error result bundle of the sign-on service or account manager
     * @return an error result bundle with its values
     */
    public static Bundle fromErrorInfo(Bundle errorInfo) {
        // The bundle is a copy, so errorInfo itself is not changed. All of its keys are kept, and
        // booleanResult is forced to false even if the source held true.
        final Bundle bundle = new Bundle(errorInfo);
        bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return bundle;
    }
}
