package com.draratro.snei.np.android.sso.client.internal.registry;

import com.draratro.snei.np.android.sso.client.SsoClientAttribute;
import com.draratro.snei.np.android.sso.client.SsoClientConfiguration;
import com.draratro.snei.np.android.sso.share.data.AccountConstants;

/**
 * The packages the sign-on kinds talk to, with the fingerprints trusted for each.
 */
public final class SsoTargetRegistry {

    /**
     * Only the package name is overridden; the fingerprint set is what SsoClientAttribute provides
     * by default.
     */
    private static final SsoClientAttribute ACCOUNT_MANAGER_TARGET = new SsoClientAttribute() {
        @Override
        public String getPackageName() {
            return AccountConstants.NPAM_APK_PACKAGE_NAME;
        }
    };

    private SsoTargetRegistry() {
    }

    /**
     * @return the configured sign-on service, else the default one
     */
    public static SsoClientAttribute getSsoServiceTarget() {
        final SsoClientAttribute attribute = SsoClientConfiguration.getAttribute();
        // The configuration is read on every call, so a change applies to the next intent or
        // check. When nothing is configured, a new default attribute is built each time.
        return (attribute != null) ? attribute : new SsoClientAttribute();
    }

    /**
     * @return the account package
     */
    public static SsoClientAttribute getAccountManagerTarget() {
        return ACCOUNT_MANAGER_TARGET;
    }
}
