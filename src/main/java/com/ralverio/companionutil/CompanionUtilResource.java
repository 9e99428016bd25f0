/*
 * Looks up a resource ID by type and name in the app's own package at run time. When nothing
 * matches, Resources.getIdentifier returns 0; that 0 is logged as an error and returned unchanged.
 */
package com.ralverio.companionutil;

import android.content.Context;

public class CompanionUtilResource {
    private static final String TAG = CompanionUtilResource.class.getSimpleName();

    public static int getResourceId(Context context, String defType, String resourceName) {
        int id = context.getResources().getIdentifier(
                resourceName, defType, context.getPackageName());
        if (id == 0) {
            CompanionUtilLogUtil.e(TAG, "Error getId() " + resourceName + " is not found!!");
        }
        return id;
    }
}
