package com.draratro.snei.np.android.sso.client.internal.util;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.draratro.snei.np.android.sso.client.MalformedApkException;
import com.draratro.snei.np.android.sso.client.NpamInstallationStatus;
import com.draratro.snei.np.android.sso.client.SsoClientAttribute;
import com.draratro.snei.np.android.sso.client.internal.registry.SsoTargetRegistry;
import com.draratro.snei.np.android.sso.share.data.AccountConstants;

/**
 * Status of the account package: installed and trusted (see {@link ApkUtil}), and whether it
 * serves the account type to the account manager.
 */
public final class NpamStatusProvider {

    private NpamStatusProvider() {
    }

    public static final class NpamStatus {
        public NpamInstallationStatus installationStatus;
        public int protocolVersion;
        public int capabilityVersion;
        public String packageName;
    }

    public static NpamInstallationStatus getInstallationStatus(Context context) throws MalformedApkException {
        final NpamStatus status = getStatus(context);
        // A missing package reads as NOT_INSTALLED. An untrusted package throws
        // MalformedApkException instead.
        return (status != null) ? status.installationStatus : NpamInstallationStatus.NOT_INSTALLED;
    }

    /**
     * @return the account package's status, or null when it is not installed
     */
    public static NpamStatus getStatus(Context context) throws MalformedApkException {
        final SsoClientAttribute target = SsoTargetRegistry.getAccountManagerTarget();
        final PackageInfo pkg = ApkUtil.getTrustedPackage(context, target);
        if (pkg == null) {
            return null;
        }
        final NpamStatus status = new NpamStatus();
        status.packageName = pkg.packageName;
        status.protocolVersion = ApkUtil.getMetaDataInt(pkg, ApkUtil.META_PROTOCOL_VERSION);
        status.capabilityVersion = ApkUtil.getMetaDataInt(pkg, ApkUtil.META_CAPABILITY_VERSION);
        // The status starts as unavailable. It is raised only when the account type's
        // authenticator is registered by this same trusted package; another package registering
        // the type does not count.
        status.installationStatus = NpamInstallationStatus.INSTALLED_UNAVAILABLE;
        // The loop does not stop early, but a later match gives the same result.
        for (AuthenticatorDescription description : AccountManager.get(context).getAuthenticatorTypes()) {
            if (AccountConstants.ACCOUNT_TYPE.equals(description.type)
                    && pkg.packageName.equals(description.packageName)) {
                status.installationStatus = NpamInstallationStatus.INSTALLED_3;
            }
        }
        return status;
    }
}
