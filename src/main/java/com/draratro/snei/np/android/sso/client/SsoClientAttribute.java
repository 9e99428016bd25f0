package com.draratro.snei.np.android.sso.client;

import com.draratro.snei.np.android.sso.share.data.AccountConstants;

import java.util.Collections;
import java.util.Set;

/**
 * The sign-on service package this library trusts: its name and the SHA-1 fingerprints (upper-case
 * hex, no separators) of the signing certificates it may carry. An app overrides both and hands
 * its attribute to {@link SsoClientConfiguration#setAttribute(SsoClientAttribute)}. The default
 * set is empty, and an empty set trusts no package.
 */
public class SsoClientAttribute {

    public SsoClientAttribute() {
    }

    public String getPackageName() {
        // A subclass may name another package; the fingerprints below must match that package's
        // certificates.
        return AccountConstants.SSO_SERVICE_PACKAGE_NAME;
    }

    public Set<String> getSignatureFingerprintSet() {
        // Empty by default, so no package passes the signature check until a subclass lists its
        // fingerprints.
        return Collections.emptySet();
    }
}
