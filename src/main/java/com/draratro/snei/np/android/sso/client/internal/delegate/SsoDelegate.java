package com.draratro.snei.np.android.sso.client.internal.delegate;

import android.content.Context;

import com.draratro.snei.np.android.sso.client.InsufficientApkCapabilityException;
import com.draratro.snei.np.android.sso.client.MalformedApkException;
import com.draratro.snei.np.android.sso.client.SsoSpec;
import com.draratro.snei.np.android.sso.client.internal.ClientConstants;
import com.draratro.snei.np.android.sso.client.internal.util.SsoPolicy;

import java.util.List;

/**
 * One sign-on candidate of a spec list: tells whether it can be used here and builds the task
 * that serves the calls.
 */
public abstract class SsoDelegate {

    private final SsoSpec spec;

    protected SsoDelegate(SsoSpec spec, SsoPolicy policy) {
        // The policy holds no settings yet (see SsoPolicy).
        this.spec = spec;
    }

    /**
     * Builds the task that serves the calls.
     *
     * @param delegates every candidate of the list
     * @param index the index of this candidate in the list
     */
    protected abstract DelegateTask createTask(Context context, List<SsoDelegate> delegates, int index,
            DelegateListener listener);

    /**
     * @return true when this candidate can be used on this device
     * @throws MalformedApkException when its target package cannot be trusted
     * @throws InsufficientApkCapabilityException when its target package is too old
     */
    protected abstract boolean checkAvailable(Context context)
            throws MalformedApkException, InsufficientApkCapabilityException;

    public SsoSpec getSsoSpec() {
        return spec;
    }

    /**
     * Default false; a kind that cannot sign in silently overrides it.
     */
    public boolean isSilentLoginDisabled() {
        return false;
    }

    /**
     * Defaults false; the kinds built on these components override them.
     */
    public boolean usesAccountManager() {
        return false;
    }

    public boolean usesSsoService() {
        return false;
    }

    /**
     * Default: none, so the factory's permission check always passes for this kind.
     */
    protected String[] getRequiredPermissions(Context context) {
        return ClientConstants.EMPTY_STRINGS;
    }
}
