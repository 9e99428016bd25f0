package com.draratro.snei.np.android.sso.client;

/**
 * The context does not hold the runtime permissions the chosen SSO type needs.
 */
public class InsufficientRuntimePermissionException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String[] revokedPermissions;

    public InsufficientRuntimePermissionException(String[] revokedPermissions) {
        super(java.util.Arrays.toString(revokedPermissions));
        this.revokedPermissions = revokedPermissions;
    }

    public String[] getRevokedPermissions() {
        // A copy, so callers cannot alter the array this exception keeps.
        return revokedPermissions.clone();
    }
}
