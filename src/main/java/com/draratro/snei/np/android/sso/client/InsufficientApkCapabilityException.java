package com.draratro.snei.np.android.sso.client;

import android.content.Intent;
import android.net.Uri;

import com.draratro.snei.np.android.sso.share.data.AccountConstants;

/**
 * A target package is installed, but too old to support this library. {@link #getIntent()} opens
 * its store page so that the user can update it.
 */
public class InsufficientApkCapabilityException extends Exception {

    /**
     * Exceptions are Serializable; this fixes the class version.
     */
    private static final long serialVersionUID = 1L;

    private final String packageName;

    public InsufficientApkCapabilityException(String packageName, SsoType ssoType) {
        // The message names the package and the sign-in type.
        super(packageName + " (" + ssoType + ")");
        this.packageName = packageName;
    }

    /**
     * @return an intent that shows the package in the store
     */
    public Intent getIntent() {
        // The package name is formatted into the store URI format.
        return new Intent(Intent.ACTION_VIEW,
                Uri.parse(String.format(AccountConstants.GOOGLE_PLAY_URI_FORMAT, packageName)));
    }
}
