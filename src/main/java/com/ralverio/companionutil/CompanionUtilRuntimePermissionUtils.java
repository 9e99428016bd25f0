package com.ralverio.companionutil;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * RuntimePermission Utils
 */
public abstract class CompanionUtilRuntimePermissionUtils {
    /**
     * Log tag taken from the class name.
     */
    private static final String TAG = CompanionUtilRuntimePermissionUtils.class.getSimpleName();

    /**
     * Shared process-wide cache of the last rationale answer for each permission. It is not
     * synchronized, so it is only written and read by callers on one thread.
     */
    private static Map<String, Boolean> mRequestPermissionRationale = new HashMap<String, Boolean>();


    /**
     * Records the rationale state before a request. isAlreadySetNeverAskAgain can then tell a
     * denial that was shown earlier from a permission that was never asked.
     */
    private static void setShouldShowRequestPermissionRationale(final Activity activity, final String permission) {
        boolean status = shouldShowRequestPermissionRationale(activity, permission);
        mRequestPermissionRationale.put(permission, status);
    }

    /**
     * A permission that was never recorded counts as not shown before, so it returns false.
     */
    private static boolean getShouldShowRequestPermissionRationale(final String permission) {
        if (mRequestPermissionRationale.containsKey(permission)) {
            return mRequestPermissionRationale.get(permission).booleanValue();
        }
        return false;
    }

    /**
     * Check the execution permission of each of the specified permission elements.
     * 
     * @param activity    Activity to process the permission check.
     * @param permissions Permission elements that you want to verify.
     *
     * @return If they have all executive permissions, True is returned, otherwise False is returned.
     */
    public static boolean checkSelfPermissions(final Activity activity, final Set<String> permissions) {
        // An empty set counts as all granted and returns true.
        boolean result = true;
        for (String permission: permissions) {
            // Goes through _checkSelfPermission so each permission's rationale state is cached.
            // The loop stops at the first denial, so later permissions are not cached.
            if (_checkSelfPermission(activity, permission) == false) {
                result = false;
                break;
            }
        }
        CompanionUtilLogUtil.d(TAG, "checkSelfPermissions("+result+")");
        return result;
    }

    /**
     * Check the execution permission of each of the specified permission elements.
     * 
     * @param context     Context to process the permission check.
     * @param permissions Permission elements that you want to verify.
     *
     * @return If they have all executive permissions, True is returned, otherwise False is returned.
     */
    public static boolean checkSelfPermissions(final Context context, final Set<String> permissions) {
        boolean result = true;
        for (String permission: permissions) {
            // This Context overload never touches the rationale cache.
            if (checkSelfPermission(context, permission) == false) {
                result = false;
                break;
            }
        }
        CompanionUtilLogUtil.d(TAG, "checkSelfPermissions("+result+")");
        return result;
    }

    /**
     * Check the execution permission for specified permission elements.
     *
     * @param context Context to process the permission check.
     * @param permission Permission elements that you want to verify.
     *
     * @return True if the permission is granted, otherwise False is returned.
     */
    public static boolean checkSelfPermission(final Context context, final String permission) {
        int result = PermissionChecker.checkSelfPermission(context, permission);
        return (result == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Check whether runtime permissions are enabled, based on the target SDK version of the application.
     * 
     * @param context Context to process the verification. 
     * @return True if the target SDK version uses runtime permissions, otherwise False is returned.
     */
    public static boolean enableRuntimePermission(final Context context) {
        // If ApplicationInfo is null the default is M, so runtime permissions are assumed to be
        // on.
        int version = Build.VERSION_CODES.M;
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        if (applicationInfo != null) {
            version = applicationInfo.targetSdkVersion;
        }
        return (version >= Build.VERSION_CODES.M);
    }

    /**
     * The cache must be written before the grant check. This keeps the recorded state from the
     * moment the request is about to be made.
     */
    private static boolean _checkSelfPermission(final Activity activity, final String permission) {
        setShouldShowRequestPermissionRationale(activity, permission);
        return checkSelfPermission(activity, permission);
    }

    /**
     * Check each specified elements have been agreed "Never ask".
     * 
     * @param activity    Activity to process the permission determination.
     * @param permissions Permission elements that you want to verify.
     *
     * @return If they have all consent to "Never ask", True is returned, otherwise False is returned.
     */
    public static boolean isAlreadySetNeverAskAgain(final Activity activity, final String[] permissions) {
        // An empty array returns false, because there is nothing to call "never ask".
        boolean isNeverAskAgain = (permissions.length > 0 );
        for (String permission : permissions) {
            boolean result = shouldShowRequestPermissionRationale(activity, permission);
            boolean permissionsRequested = getShouldShowRequestPermissionRationale(permission);
            boolean permissionAllow = (PermissionChecker.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED);

            // Granted permissions do not change the outcome.
            if(permissionAllow) {
            } else {
                // A denied permission counts as never-ask only if the system will not show a
                // rationale now and did not report one when it was last recorded. If either was
                // true, the user can still be asked.
                if((result == true || permissionsRequested == true)) {
                    isNeverAskAgain = false;
                }
            }
        }
        return (isNeverAskAgain);
    }

    /**
     * Permission requests the execution of the specified permission elements.
     * 
     * @param activity    Activity was to perform the permission request.
     * @param permissions Permission elements that you want to validate.
     * @param permssionRequestCode permission request code.
     */
    public static void requestPermissions(final Activity activity, final Set<String> permissions, final int permssionRequestCode) {
        List<String> permissionList = new ArrayList<String>();
        String[] permissionArray;
        for (String permission: permissions) {
            // Null entries are skipped. Permissions that are already granted are left out, so only
            // the missing ones are requested.
            if (permission != null && _checkSelfPermission(activity, permission) == false) {
                permissionList.add(permission);
            }
        }

        // No request is made when nothing is missing, so no result callback arrives for that
        // request code.
        if (permissionList.size() > 0) {
            permissionArray = permissionList.toArray(new String[permissionList.size()]);
            ActivityCompat.requestPermissions(activity, permissionArray, permssionRequestCode);
        }

    }

    /**
     * Check whether the rationale dialog should be shown for the specified permission element.
     *
     * @param activity     Activity to process the permission check.
     * @param permission Permission element to check.
     * 
     * @return True if the rationale dialog should be shown, otherwise False is returned.
     */
    public static boolean shouldShowRequestPermissionRationale(final Activity activity, final String permission) {
        boolean result = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        CompanionUtilLogUtil.d(TAG, "shouldShowRequestPermissionRationale(" + result + "):"+permission);
        return result;
    }

    /**
     * Check whether the rationale dialog should be shown for the specified permission elements.
     * 
     * @param activity    Activity to process the permission check.
     * @param permissions Permission elements that you want to verify.
     *
     * @return True if the dialog should be shown for at least one of the elements, otherwise False is returned.
     */
    public static boolean shouldShowRequestPermissionRationale(final Activity activity, final String[] permissions) {
        // An empty array returns false.
        boolean result = false;
        boolean requestPermission = false;
        for (String permission : permissions) {
            result = shouldShowRequestPermissionRationale(activity, permission);
            if(result == true){
                requestPermission = true;
                break;
            }
        }
        return requestPermission;
    }

    /**
     * Check the results of a permission request.
     * 
     * @param grantResults Results of the permission request.
     *
     * @return True if all permissions were granted, otherwise False is returned.
     */
    public static boolean verifyPermissions(final int[] grantResults) {
        boolean result = false;

        // An empty result array counts as not granted. The system can return one when the request
        // is interrupted.
        if (grantResults.length < 1) {
            CompanionUtilLogUtil.w(TAG, "verifyPermissions(" + result + ")");
            return result;
        }

        for (int r : grantResults) {
            if (r != PackageManager.PERMISSION_GRANTED) {
                CompanionUtilLogUtil.w(TAG, "verifyPermissions(" + result + ")");
                return result;
            }
        }

        result = true;
        CompanionUtilLogUtil.d(TAG, "verifyPermissions("+result+")");
        return result;
    }
}
