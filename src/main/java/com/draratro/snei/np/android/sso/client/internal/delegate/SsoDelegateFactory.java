package com.draratro.snei.np.android.sso.client.internal.delegate;

import android.content.Context;
import android.content.pm.PackageManager;

import com.draratro.snei.np.android.sso.client.InsufficientApkCapabilityException;
import com.draratro.snei.np.android.sso.client.InsufficientRuntimePermissionException;
import com.draratro.snei.np.android.sso.client.InvalidSsoTypeException;
import com.draratro.snei.np.android.sso.client.MalformedApkException;
import com.draratro.snei.np.android.sso.client.SsoSpec;
import com.draratro.snei.np.android.sso.client.internal.delegate.accountmanager.NpamAccountManagerDelegate;
import com.draratro.snei.np.android.sso.client.internal.delegate.browser.WebBrowserSsoDelegate;
import com.draratro.snei.np.android.sso.client.internal.delegate.service.SsoServiceDelegate;
import com.draratro.snei.np.android.sso.share.util.NpLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Turns a spec list into the task that serves the calls: one candidate per spec, and the first
 * one in list order that can be used here builds the task. A candidate whose package cannot be
 * trusted is skipped; one whose package is too old stops the search, so that the app can have it
 * updated.
 */
public class SsoDelegateFactory {

    private static final String TAG = SsoDelegateFactory.class.getSimpleName();

    public DelegateTask create(Context context, DelegateListener listener, List<SsoSpec> specs)
            throws InvalidSsoTypeException, InsufficientRuntimePermissionException,
            InsufficientApkCapabilityException {
        final List<SsoDelegate> delegates = new ArrayList<SsoDelegate>();
        // Every spec becomes a candidate first, so one unknown type fails the whole list even when
        // an earlier candidate could be used.
        for (SsoSpec spec : specs) {
            final SsoDelegate delegate = newDelegate(context, spec);
            if (delegate == null) {
                throw new InvalidSsoTypeException();
            }
            delegates.add(delegate);
        }
        for (int i = 0; i < delegates.size(); i++) {
            final SsoDelegate delegate = delegates.get(i);
            // checkAvailable may throw InsufficientApkCapabilityException, which ends the search
            // and reaches the caller.
            if (isAvailable(context, delegate)) {
                final List<String> revoked = new ArrayList<String>();
                // Permissions are checked only for the chosen candidate, never for the later ones.
                for (String permission : delegate.getRequiredPermissions(context)) {
                    if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        revoked.add(permission);
                    }
                }
                if (!revoked.isEmpty()) {
                    // Every missing permission is reported together, not just the first.
                    throw new InsufficientRuntimePermissionException(revoked.toArray(new String[0]));
                }
                // The whole list and this index go along, so the task can see the other
                // candidates.
                return delegate.createTask(context, delegates, i, listener);
            }
        }
        // Also reached for an empty spec list.
        throw new InvalidSsoTypeException();
    }

    /**
     * @param isOptional true to include the permissions of the candidates that cannot be used here
     * @return the runtime permissions the candidates of the list need
     */
    public static Set<String> getRequiredRuntimePermissions(Context context, List<SsoSpec> specs,
            boolean isOptional) {
        final Set<String> permissions = new HashSet<String>();
        for (SsoSpec spec : specs) {
            final SsoDelegate delegate = newDelegate(context, spec);
            try {
                // With isOptional true, isAvailable is never called and every known candidate
                // counts.
                if (delegate != null && (isOptional || isAvailable(context, delegate))) {
                    permissions.addAll(Arrays.asList(delegate.getRequiredPermissions(context)));
                }
            } catch (InsufficientApkCapabilityException e) {
                // A package too old to use needs no permission.
            }
        }
        return permissions;
    }

    /**
     * @return the candidate of the spec's type, or null for a type no candidate serves
     */
    private static SsoDelegate newDelegate(Context context, SsoSpec spec) {
        switch (spec.getSsoType()) {
            case WEB_BROWSER:
                return new WebBrowserSsoDelegate(context, spec, null);
            case SSO_SERVICE:
                return new SsoServiceDelegate(context, spec);
            case ACCOUNT_MANAGER:
                return new NpamAccountManagerDelegate(context, spec);
            default:
                return null;
        }
    }

    private static boolean isAvailable(Context context, SsoDelegate delegate)
            throws InsufficientApkCapabilityException {
        try {
            return delegate.checkAvailable(context);
        } catch (MalformedApkException e) {
            // Untrusted counts as unavailable: the package is logged and the search goes on.
            NpLog.w(TAG, "Skipped an untrusted package.", e);
            return false;
        }
    }
}
