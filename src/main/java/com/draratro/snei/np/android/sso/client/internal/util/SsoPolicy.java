package com.draratro.snei.np.android.sso.client.internal.util;

/**
 * The policy a sign-on candidate is built with. It holds no settings of its own yet; the kinds
 * that take one extend it.
 */
public class SsoPolicy {
}
