package com.draratro.snei.np.android.sso.client;

/**
 * Process-wide configuration of this library: the attribute of the trusted sign-on service.
 */
public final class SsoClientConfiguration {

    /**
     * Volatile, so an attribute set on one thread is seen by specs and managers built on another.
     */
    private static volatile SsoClientAttribute attribute = null;

    private SsoClientConfiguration() {
    }

    /**
     * Sets the trusted sign-on service. Specs and managers built afterwards use it.
     *
     * @param attribute the attribute, or null for the default one
     */
    public static void setAttribute(SsoClientAttribute attribute) {
        SsoClientConfiguration.attribute = attribute;
    }

    /**
     * @return the attribute set last, or null when none is set
     */
    public static SsoClientAttribute getAttribute() {
        // Null means the caller falls back to the default attribute.
        return attribute;
    }
}
