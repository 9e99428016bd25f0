package com.draratro.snei.np.android.sso.client.internal.delegate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.draratro.snei.np.android.sso.client.OnExternalSsoEventListener;
import com.draratro.snei.np.android.sso.share.util.NpLog;

/**
 * What a delegate knows of the app that uses it: the app's event listener with the handler it is
 * called on (either may be null), and the activities the app declares. The delegate attaches its
 * context when it is built.
 */
public class DelegateListener {

    private final OnExternalSsoEventListener listener;

    private final Handler handler;

    private Context context;

    public DelegateListener(OnExternalSsoEventListener listener, Handler handler) {
        this.listener = listener;
        this.handler = handler;
    }

    void attach(Context context) {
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
        for (ActivityInfo info : (activities != null) ? activities : new ActivityInfo[0]) {
            try {
                final Class<?> cls = Class.forName(info.name, false, context.getClassLoader());
                if (base.isAssignableFrom(cls) && base != cls) {
                    return cls.asSubclass(Activity.class);
                }
            } catch (ClassNotFoundException e) {
                NpLog.d("DelegateListener", "Declared activity not found: " + info.name);
            }
        }
        return null;
    }
}
