package com.draratro.snei.np.android.sso.client.internal.delegate.accountmanager;

import android.content.Context;
import android.os.Build;

import com.draratro.snei.np.android.sso.client.InsufficientApkCapabilityException;
import com.draratro.snei.np.android.sso.client.MalformedApkException;
import com.draratro.snei.np.android.sso.client.NpamInstallationStatus;
import com.draratro.snei.np.android.sso.client.SsoClientManager;
import com.draratro.snei.np.android.sso.client.SsoSpec;
import com.draratro.snei.np.android.sso.client.SsoType;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateListener;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateTask;
import com.draratro.snei.np.android.sso.client.internal.delegate.SsoDelegate;
import com.draratro.snei.np.android.sso.client.internal.util.NpamStatusProvider;
import com.draratro.snei.np.android.sso.share.util.NpLog;

import java.util.List;

/**
 * <pre>
 * NPAM 機能を使用する SSO デリゲートクラスです。
 * 
 * Account Manager 経由をサポートします。
 * </pre>
 */
public final class NpamAccountManagerDelegate extends SsoDelegate {

    private static final String TAG = NpamAccountManagerDelegate.class.getSimpleName();


    /**
     * <p>
     * creates an instance of this class.
     * </p>
     * 
     * @param spec
     *            sign-in specification
     * @throws IllegalArgumentException
     *             if SSO Type in the sign-in spec is invalid.
     */
    public NpamAccountManagerDelegate(Context context, SsoSpec spec) {
        // The context argument is not stored or passed on; the policy slot is always null for
        // this delegate.
        super(spec, null);
        // Only ACCOUNT_MANAGER specs are accepted, since the task created below always goes
        // through the AccountManager.
        if (spec.getSsoType() != SsoType.ACCOUNT_MANAGER) {
            throw new IllegalArgumentException("SSO Type is invalid in SSO Spec.");
        }
    }

    @Override
    protected DelegateTask createTask(Context context, List<SsoDelegate> delegates, int index,
            DelegateListener listener) {
        return new AccountManagerDelegateTask(context, delegates, index, listener);
    }

    /**
     * <p>
     * determines if this class can utilize the NPAM or not.
     * </p>
     * 
     * @return true if <b>Capability Check</b> succeeds, otherwise false
     */
    @Override
    protected boolean checkAvailable(Context context) throws MalformedApkException,
            InsufficientApkCapabilityException {
        // This can return true only when checkCapability passes every check; a missing APK yields
        // false rather than an exception.
        return checkCapability(context);
    }

    @Override
    public boolean usesAccountManager() {
        return true;
    }

    @Override
    protected String[] getRequiredPermissions(Context context) {
        // Listing accounts through AccountManager needs GET_ACCOUNTS, so callers are asked to hold
        // it before this delegate is used.
        return new String[] { "android.permission.GET_ACCOUNTS" };
    }

    /**
     * <pre>
     * checks APK capability.
     * <b>NPAM 3.x</b>をサポートしているかの判定処理。
     * </pre>
     * 
     * @return <b>true</b> is returned if target APK satisfies requirements for this SSO Delegate, otherwise <b>false</b>
     */
    private boolean checkCapability(Context context) throws MalformedApkException, InsufficientApkCapabilityException {
        boolean result = false;
        NpamStatusProvider.NpamStatus status = null;

        // APK 存在チェック
        try {
            status = NpamStatusProvider.getStatus(context);
        } catch (MalformedApkException e) {
            NpLog.w(TAG, "Malformed NPAM APK has been detected.", e);
            // The exception is logged and rethrown so the caller, not this check, decides how to
            // handle a broken APK.
            throw e;
        }

        // A null status leaves result false, so an absent APK reads as "not usable" without an
        // exception.
        if (status != null) {
            // インストール状態の検証
            if (!NpamInstallationStatus.INSTALLED_3.equals(status.installationStatus)) {
                NpLog.trace(TAG, "NPAM 3.x not installed. (status=%s)", status.installationStatus);
                return false;
            }

            // プロトコルバージョンの検証
            if (status.protocolVersion != 3) {
                NpLog.trace(TAG, "Protocol version mismatch. (required=%d, actual=%d)",
                        3, status.protocolVersion);
                return false;
            }

            // APK 機能のバージョン確認
            final int cap = getSsoSpec().getCapabilityVersion();
            // The spec's capability version is the minimum; for example, required 2 with installed
            // 4 passes this test.
            if (cap <= status.capabilityVersion) {
                // On SDK 23 and above, a capability below 3 is refused even when it meets the
                // spec, e.g. required 1 with installed 2 throws.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && status.capabilityVersion < SsoClientManager.NPAM_CAPABILITY_VERSION_3) {
                    NpLog.trace(TAG, "Capability version is low for the device. (required=%d, actual=%d, bottom=%d, sdk=%d)", cap, status.capabilityVersion, SsoClientManager.NPAM_CAPABILITY_VERSION_3, Build.VERSION.SDK_INT);
                    throw new InsufficientApkCapabilityException(status.packageName, SsoType.ACCOUNT_MANAGER);
                } else
                    result = true;
            } else {
                // APK の機能バージョンが低い。
                NpLog.trace(TAG, "Capability version is low. (required=%d, actual=%d)", cap, status.capabilityVersion);
                throw new InsufficientApkCapabilityException(status.packageName, SsoType.ACCOUNT_MANAGER);
            }
        }

        return result;
    }
}
