package com.draratro.snei.np.android.sso.client;

/**
 * Installation status of the account package.
 */
public enum NpamInstallationStatus {
    /** The package is not installed. */
    NOT_INSTALLED,
    /** The package is installed, but it does not serve the account type through the account manager. */
    INSTALLED_UNAVAILABLE,
    /** The package is installed and serves the account type through the account manager. */
    INSTALLED_3,
}
