package com.draratro.snei.np.android.sso.client.internal.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.client.MalformedApkException;
import com.draratro.snei.np.android.sso.client.SsoClientAttribute;
import com.draratro.snei.np.android.sso.client.SsoServiceInstallationStatus;
import com.draratro.snei.np.android.sso.client.internal.registry.SsoTargetRegistry;
import com.draratro.snei.np.android.sso.share.data.AccountConstants;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Looks at the installed target packages. A package is trusted only when one of its signing
 * certificates has its SHA-1 fingerprint in the target's set; an empty set trusts none. A
 * package's versions are integers in its application meta-data.
 */
public final class ApkUtil {

    /** Meta-data key of the capability version a target package serves. */
    public static final String META_CAPABILITY_VERSION = "com.draratro.snei.np.android.sso.CAPABILITY_VERSION";

    /** Meta-data key of the protocol version a target package speaks. */
    public static final String META_PROTOCOL_VERSION = "com.draratro.snei.np.android.sso.PROTOCOL_VERSION";

    private ApkUtil() {
    }

    /**
     * When the package is not installed, capabilityVersion stays 0.
     */
    public static final class ApkInfo {
        public SsoServiceInstallationStatus installationStatus;
        public int capabilityVersion;
        public String packageName;
    }

    public static SsoServiceInstallationStatus getSsoServiceInstallationStatus(Context context)
            throws MalformedApkException {
        return getSsoServiceApkInfo(context).installationStatus;
    }

    /**
     * @return the sign-on service package's status: available when its service resolves
     */
    public static ApkInfo getSsoServiceApkInfo(Context context) throws MalformedApkException {
        final SsoClientAttribute target = SsoTargetRegistry.getSsoServiceTarget();
        final ApkInfo info = new ApkInfo();
        // The name is set even when the package is missing, so callers can still report which
        // package was meant.
        info.packageName = target.getPackageName();
        final PackageInfo pkg = getTrustedPackage(context, target);
        if (pkg == null) {
            info.installationStatus = SsoServiceInstallationStatus.NOT_INSTALLED;
        } else {
            info.capabilityVersion = getMetaDataInt(pkg, META_CAPABILITY_VERSION);
            // Available needs both an enabled application and a service that resolves for the
            // explicit intent.
            info.installationStatus = (pkg.applicationInfo.enabled
                    && context.getPackageManager().resolveService(getSsoServiceIntent(), 0) != null)
                    ? SsoServiceInstallationStatus.INSTALLED_AVAILABLE
                    : SsoServiceInstallationStatus.INSTALLED_UNAVAILABLE;
        }
        return info;
    }

    /**
     * @return the explicit intent of the trusted sign-on service
     */
    public static Intent getSsoServiceIntent() {
        // A new intent is built on each call from the currently configured target package.
        return new Intent(AccountConstants.SSO_SERVICE_ACTION_NAME).setClassName(
                SsoTargetRegistry.getSsoServiceTarget().getPackageName(), AccountConstants.SSO_SERVICE_CLASS_NAME);
    }

    /**
     * @return the target's package, or null when it is not installed
     * @throws MalformedApkException when it is installed but not signed with a trusted certificate
     */
    @SuppressLint("PackageManagerGetSignatures")
    @SuppressWarnings("deprecation")
    static PackageInfo getTrustedPackage(Context context, SsoClientAttribute target) throws MalformedApkException {
        final PackageInfo pkg;
        try {
            pkg = context.getPackageManager().getPackageInfo(target.getPackageName(),
                    PackageManager.GET_SIGNATURES | PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is not an error; callers treat null as not installed.
            return null;
        }
        // Null signatures fall through to the MalformedApkException.
        if (pkg.signatures != null) {
            for (Signature signature : pkg.signatures) {
                // One matching signer is enough to trust the package.
                if (target.getSignatureFingerprintSet().contains(fingerprint(signature))) {
                    return pkg;
                }
            }
        }
        throw new MalformedApkException(target.getPackageName());
    }

    static int getMetaDataInt(PackageInfo pkg, String key) {
        final Bundle metaData = pkg.applicationInfo.metaData;
        // A missing meta-data bundle or a missing key reads as 0.
        return (metaData != null) ? metaData.getInt(key, 0) : 0;
    }

    private static String fingerprint(Signature signature) {
        try {
            final StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(signature.toByteArray())) {
                // Upper-case hex with no separators. A byte 0x0A becomes "0A", and a 20-byte SHA-1
                // digest becomes 40 characters.
                hex.append(String.format(Locale.US, "%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 is a required MessageDigest algorithm on Java platforms, so this exception is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
