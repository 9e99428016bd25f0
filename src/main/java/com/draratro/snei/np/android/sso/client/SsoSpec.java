package com.draratro.snei.np.android.sso.client;

import com.draratro.snei.np.android.sso.client.internal.registry.SsoTargetRegistry;

import java.util.HashSet;
import java.util.Set;

/**
 * An object of this class contains parameters to connect with a trusted SSO service. A list of these objects is passed to
 * {@link SsoClientManager}.
 * @see SsoClientManager
 */
public class SsoSpec {

    /** Set of trusted signature fingerprints. */
    private final Set<String> fingerprintSet = new HashSet<String>();

    /** The type of the behavior of the instance of {@link SsoClientManager}. See also {@link SsoType}. */
    private final SsoType ssoType;
    
    /**
     * Package name of the SSO service. */
    private final String packageName;

    /**
     * The SsoService's version capability.
     * @see #SsoSpec(SsoType)
     */
    private final int capabilityVersion;

    /**
     * Constructs a new object with a specified <code>ssoType</code> and {@link SsoClientManager#CAPABILITY_VERSION_ANY}.
     * 
     * @param ssoType
     *            The type of object for mapping to an instance of {@link SsoClientManager}.
     * @see SsoType
     */
    public SsoSpec(SsoType ssoType) {
        // CAPABILITY_VERSION_ANY is 0. It is passed through unchanged as the capability version.
        this(ssoType, SsoClientManager.CAPABILITY_VERSION_ANY);
    }

    /**
     * 指定された内容で新規に生成する。
     * <p>packageName と signatureFingerprintSet は ssoType から決まる。</p>
     *
     * @param ssoType
     *            The type of object for mapping to an instance of {@link SsoClientManager}.
     * @param capabilityVersion
     *            The SsoService's version capability.
     * @see SsoType
     */
    public SsoSpec(SsoType ssoType, int capabilityVersion) {
        this.ssoType = ssoType;
        this.capabilityVersion = capabilityVersion;
        // The package name and the fingerprints come only from ssoType, through the target
        // registry. Callers cannot supply them.
        this.packageName = resolvePackageName(ssoType);
        // The registry's set is copied into this object's own set, so later changes to the
        // registry set are not seen here.
        final Set<String> set = resolveFingerprintSet(ssoType);
        // Any type other than SSO_SERVICE or ACCOUNT_MANAGER resolves to null, which leaves the
        // fingerprint set empty rather than null.
        if (set != null) {
            fingerprintSet.addAll(set);
        }
    }
    
    private static String resolvePackageName(SsoType ssoType) {
        String packageName;
        // A null ssoType throws NullPointerException from this switch, so the constructor never
        // accepts null.
        switch (ssoType) {
            case SSO_SERVICE:
                packageName = SsoTargetRegistry.getSsoServiceTarget().getPackageName();
                break;

            case ACCOUNT_MANAGER:
                packageName = SsoTargetRegistry.getAccountManagerTarget().getPackageName();
                break;

            default:
                // Any other type gets a null package name, and getPackageName() then returns null.
                packageName = null;
                break;
        }
        return packageName;
    }
    
    private static Set<String> resolveFingerprintSet(SsoType ssoType) {
        Set<String> fingerprintSet;
        switch (ssoType) {
            case SSO_SERVICE:
                fingerprintSet = SsoTargetRegistry.getSsoServiceTarget().getSignatureFingerprintSet();
                break;

            case ACCOUNT_MANAGER:
                fingerprintSet = SsoTargetRegistry.getAccountManagerTarget().getSignatureFingerprintSet();
                break;

            default:
                fingerprintSet = null;
                break;
        }
        return fingerprintSet;
    }
    
    /**
     * See {@link #capabilityVersion}.
     * 
     * @return The SsoService's version capability.
     */
    public int getCapabilityVersion() {
        return capabilityVersion;
    }

    /**
     * See {@link #fingerprintSet}.
     * 
     * @return Set of trusted signature fingerprints.
     */
    public Set<String> getFingerprintSet() {
        // This returns the internal mutable set itself, so a caller that changes it changes this
        // spec.
        return fingerprintSet;
    }

    /**
     * See {@link #packageName}.
     * @return Package name of the SSO service.
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * See {@link #ssoType}.
     * 
     * @return The type of object for mapping to an instance of {@link SsoClientManager}.
     */
    public SsoType getSsoType() {
        return ssoType;
    }

}
