package com.draratro.snei.np.android.sso.client;

/**
 * Installation status of the sign-on service package.
 */
public enum SsoServiceInstallationStatus {
    /** The package is not installed. */
    NOT_INSTALLED,
    /** The package is installed, but its service is disabled or missing. */
    INSTALLED_UNAVAILABLE,
    /** The package is installed and its service can be bound. */
    INSTALLED_AVAILABLE,
}
