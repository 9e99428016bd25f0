/*
 * Provides the SSO-service variant of an SSO delegate. It rejects any spec whose type is not the
 * service type. It reports itself available only when the service APK is found in the
 * installed-and-available state with a capability version at least the spec's requirement. It
 * creates an SsoServiceTask for its place in the delegate list.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.service;

import android.content.Context;

import com.draratro.snei.np.android.sso.client.InsufficientApkCapabilityException;
import com.draratro.snei.np.android.sso.client.MalformedApkException;
import com.draratro.snei.np.android.sso.client.SsoServiceInstallationStatus;
import com.draratro.snei.np.android.sso.client.SsoSpec;
import com.draratro.snei.np.android.sso.client.SsoType;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateTask;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateListener;
import com.draratro.snei.np.android.sso.client.internal.delegate.SsoDelegate;
import com.draratro.snei.np.android.sso.client.internal.util.ApkUtil;
import com.draratro.snei.np.android.sso.share.util.NpLog;

import java.util.List;

public final class SsoServiceDelegate extends SsoDelegate {
    /**
     * Internal TAG of this class for logging.
     */
    private static final String TAG =
            SsoServiceDelegate.class.getSimpleName();

    public SsoServiceDelegate(final Context context, final SsoSpec ssoSpec) {
        // The spec goes to the parent before its type is checked, so a mismatched spec throws
        // IllegalArgumentException after the parent constructor has run; the context argument is
        // not kept.
        super(ssoSpec, null);
        if (ssoSpec.getSsoType() != SsoType.SSO_SERVICE) {
            throw new IllegalArgumentException("SSO Type is invalid in SSO Spec.");
        }
    }

    /**
     * Returns false when no APK info is found or the status is anything other than
     * installed-and-available. With required 3 and actual 2 it throws
     * InsufficientApkCapabilityException; with required 3 and actual 3 or higher it returns true.
     */
    private boolean checkInstalled(final Context context)
            throws MalformedApkException, InsufficientApkCapabilityException {
        boolean available = false;
        ApkUtil.ApkInfo info;

        try {
            info = ApkUtil.getSsoServiceApkInfo(context);
        } catch (MalformedApkException e) {
            NpLog.w(TAG, "Malformed SSO Service APK has been detected.", e);
            // A malformed APK is logged as a warning and rethrown unchanged, so callers get the
            // exception rather than a false result.
            throw e;
        }

        if (info != null) {
            if (!SsoServiceInstallationStatus.INSTALLED_AVAILABLE.equals(info.installationStatus)) {
                NpLog.trace(TAG, "SSO service APK not installed. (status=%s)", info.installationStatus);
            } else {
                final int required = getSsoSpec().getCapabilityVersion();
                if (required > info.capabilityVersion) {
                    NpLog.trace(TAG, "Capability version is low. (required=%d, actual=%d)",
                            required, info.capabilityVersion);
                    throw new InsufficientApkCapabilityException(info.packageName, SsoType.SSO_SERVICE);
                } else {
                    available = true;
                }
            }
        }

        return available;
    }


    @Override
    protected DelegateTask createTask(final Context context,
            final List<SsoDelegate> delegates, final int index,
            final DelegateListener listener) {
        // Hands the task the whole delegate list, this delegate's position in it, and the
        // listener.
        return new SsoServiceTask(context, delegates, index, listener);
    }

    @Override
    protected boolean checkAvailable(final Context context)
            throws MalformedApkException, InsufficientApkCapabilityException {
        return checkInstalled(context);
    }

    @Override
    public boolean usesSsoService() {
        return true;
    }
}
