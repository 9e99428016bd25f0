package com.draratro.snei.np.android.sso.share.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.File;

public final class NpSharedPreferencesManager {

    private NpSharedPreferencesManager() {
    }

    /**
     * Returns preferences kept in the app's no-backup folder, so that cached tokens are not
     * backed up
     * (from Android 7, where preferences can be given a file).
     */
    public static SharedPreferences getNoBackupSharedPreferences(final Context context, final String name,
            final int mode) {
        // The File overload of getSharedPreferences only exists from Android 7, so older devices
        // keep these preferences in the usual, backed-up place.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return context.getSharedPreferences(name, mode);
        }
        // Adds ".xml", the same file name the name-only overload uses.
        return context.getSharedPreferences(new File(context.getNoBackupFilesDir(), name + ".xml"), mode);
    }
}
