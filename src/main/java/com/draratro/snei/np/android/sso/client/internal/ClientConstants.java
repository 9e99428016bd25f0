/*
 * Shared client constants: a string constant routed through FindBugsUtils.nullable(null), and a
 * reusable empty string array.
 */
package com.draratro.snei.np.android.sso.client.internal;

import com.draratro.snei.np.android.sso.share.util.FindBugsUtils;

public interface ClientConstants {
    
    static final String NULLABLE_VALUE = FindBugsUtils.nullable(null);
    
    public static final String[] EMPTY_STRINGS = {};

}
