package com.draratro.snei.np.android.sso.client.internal.delegate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.draratro.snei.np.android.sso.client.OnExternalSsoEventListener;
import com.draratro.snei.np.android.sso.share.util.NpLog;

/**
 * What a delegate knows of the app that uses it: the activities the app declares. It is built with
 * the app's event listener and its handler (either may be null), whose events no delegate here
 * raises. The delegate attaches its context when it is built.
 */
public class DelegateListener {

    private Context context;

    /**
     * Takes the app's listener and handler, but keeps neither.
     */
    public DelegateListener(OnExternalSsoEventListener listener, Handler handler) {
    }

    void attach(Context context) {
        // This must be set before findActivityClass; BaseDelegate sets it in its constructor.
        this.context = context;
    }

    /**
     * Finds the activity the app declares in its manifest that extends the given class.
     *
     * @param base the class the app's activity extends
     * @return the app's subclass, or null when it declares none
     */
    public Class<? extends Activity> findActivityClass(Class<? extends Activity> base) {
        final ActivityInfo[] activities;
        try {
            activities = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        // A package that declares no activities gives a null array, which counts as empty here.
        for (ActivityInfo info : (activities != null) ? activities : new ActivityInfo[0]) {
            try {
                // false: the class is loaded but not initialised, so no static code of the app
                // runs.
                final Class<?> cls = Class.forName(info.name, false, context.getClassLoader());
                // The base class itself does not count; only a strict subclass does, and the first
                // one listed wins.
                if (base.isAssignableFrom(cls) && base != cls) {
                    return cls.asSubclass(Activity.class);
                }
            } catch (ClassNotFoundException e) {
                // A declared name the loader cannot find is skipped, and the search goes on.
                NpLog.d("DelegateListener", "Declared activity not found: " + info.name);
            }
        }
        return null;
    }
}
