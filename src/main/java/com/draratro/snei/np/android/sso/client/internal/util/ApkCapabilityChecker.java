package com.draratro.snei.np.android.sso.client.internal.util;

import android.content.Context;

import com.draratro.snei.np.android.sso.client.InsufficientApkCapabilityException;
import com.draratro.snei.np.android.sso.client.MalformedApkException;
import com.draratro.snei.np.android.sso.client.SsoClientManager;
import com.draratro.snei.np.android.sso.client.SsoServiceInstallationStatus;
import com.draratro.snei.np.android.sso.client.SsoType;
import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;
import com.draratro.snei.np.android.sso.share.oauth.exception.NpamReasonCodeException;

/**
 * Checks that an installed sign-on service can serve this library (capability version 1 at
 * least): when a manager is built, and again before each request, since the package may have been
 * replaced in between. An untrusted package is not this check's concern (the factory skips it).
 */
public final class ApkCapabilityChecker {

    private static final ApkCapabilityChecker INSTANCE = new ApkCapabilityChecker();

    /**
     * Set by the static check, possibly on another thread, and read by check(). It stays null
     * until a manager has been built, and until then check() does nothing.
     */
    private volatile Context context = null;

    private ApkCapabilityChecker() {
    }

    public static ApkCapabilityChecker getInstance() {
        return INSTANCE;
    }

    public static void check(Context context) throws InsufficientApkCapabilityException {
        // Each call overwrites the stored context with the application context, so the singleton
        // keeps no activity alive.
        INSTANCE.context = context.getApplicationContext();
        final ApkUtil.ApkInfo info;
        try {
            info = ApkUtil.getSsoServiceApkInfo(context);
        } catch (MalformedApkException e) {
            return;
        }
        // Only an available service is held to the minimum version. A service that is not
        // installed or is unavailable passes. A missing meta-data value reads as 0.
        if (info.installationStatus == SsoServiceInstallationStatus.INSTALLED_AVAILABLE
                && info.capabilityVersion < SsoClientManager.SSO_SERVICE_CAPABILITY_VERSION_1) {
            throw new InsufficientApkCapabilityException(info.packageName, SsoType.SSO_SERVICE);
        }
    }

    /**
     * @throws NpamReasonCodeException when the installed sign-on service has become too old
     */
    public void check() throws NpamReasonCodeException {
        final Context context = this.context;
        if (context != null) {
            try {
                check(context);
            } catch (InsufficientApkCapabilityException e) {
                // The result is rethrown with reason code VERSION_UPDATE_REQUIRED, so the request
                // fails with that code.
                throw new NpamReasonCodeException(CommonReasonCode.VERSION_UPDATE_REQUIRED, e);
            }
        }
    }
}
