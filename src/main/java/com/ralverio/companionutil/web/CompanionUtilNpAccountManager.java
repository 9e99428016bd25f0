/*
 * Turns SSO library events and account-change broadcasts into calls on one callback. The static
 * setConfigAttribute picks an NpSsoClientAttribute from the app's package and the requested SSO
 * type. It installs that attribute in SsoClientConfiguration only when it differs from the last
 * one. An instance's initialize starts the shared CompanionUtilOAuthClient with this class's SSO
 * listener and registers a receiver for three account actions; terminate undoes both, so the two
 * calls must be paired. Events from both sources go through notifyEvent to the callback's
 * handleEvent.
 */
package com.ralverio.companionutil.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.ralverio.companionutil.CompanionUtilLogUtil;
import com.draratro.snei.np.android.sso.client.OnExternalSsoEventListener;
import com.draratro.snei.np.android.sso.client.SsoClientAttribute;
import com.draratro.snei.np.android.sso.client.SsoClientConfiguration;
import com.draratro.snei.np.android.sso.client.SsoClientManager;
import com.draratro.snei.np.android.sso.client.SsoType;

import java.util.HashSet;
import java.util.Set;

public class CompanionUtilNpAccountManager {
    private static final String TAG = CompanionUtilNpAccountManager.class.getSimpleName();

    private static final String PSAPP = "com.scee.psxandroid";
    private static final String PSAPP_DEV = "com.ralverio.systemcompanionappsample";
    /**
     * Static, so it is shared by all instances; it stays null until the first setConfigAttribute,
     * and because equals(null) is false, that first call always installs.
     */
    private static NpSsoClientAttribute mNpSsoClientAttribute = null;

    /**
     * notifyEvent calls this without a null check.
     */
    private ICompanionUtilNpAccountManagerCallback mCallback;
    private Context mContext;

    /**
     * The first two values come from the SSO listener and the last three from the account
     * broadcasts.
     */
    public enum EventType {
        INSTANCE_INVALIDATED, ACCOUNT_SIGNED_OUT, ACCOUNT_ADDED, ACCOUNT_CHANGED, ACCOUNT_REMOVED,
    }

    private void showToast(EventType event) {
    }

    /**
     * For broadcasts, this runs on the main thread, because the receiver is registered without a
     * Handler.
     */
    private void notifyEvent(EventType event, Bundle extras) {
        showToast(event);
        mCallback.handleEvent(event, extras);
    }

    private OnExternalSsoEventListener mExternalSsoEventListener = new OnExternalSsoEventListener() {
        @Override
        public void onExternalSsoEvent(final SsoClientManager.SsoEventType type, final Bundle extras) {
            CompanionUtilLogUtil.i(TAG, "onSsoEvent type: " + type);
            // Only the two types below are forwarded; any other SsoEventType is logged and
            // dropped.
            switch (type) {
            case INSTANCE_INVALIDATED:
                // The shared OAuth instance is refreshed before the callback runs, so the handler
                // sees the new instance.
                CompanionUtilNpAccountManager.updateInstance();
                notifyEvent(EventType.INSTANCE_INVALIDATED, extras);
                break;
            case ACCOUNT_SIGNED_OUT:
                notifyEvent(EventType.ACCOUNT_SIGNED_OUT, extras);
                break;
            }
        }
    };

    private BroadcastReceiver mAccountChangeReceiver = new BroadcastReceiver() {
        private void onReceivedAccountAdd(Context context, Bundle extras) {
            CompanionUtilLogUtil.w(TAG, "onReceivedAccountAdd");
            notifyEvent(EventType.ACCOUNT_ADDED, extras);
        }

        private void onReceivedAccountChange(Context context, Bundle extras) {
            CompanionUtilLogUtil.w(TAG, "onReceivedAccountChange");
            notifyEvent(EventType.ACCOUNT_CHANGED, extras);
        }

        private void onReceivedAccountRemoval(Context context, Bundle extras) {
            CompanionUtilLogUtil.w(TAG, "onReceivedAccountRemoval");
            notifyEvent(EventType.ACCOUNT_REMOVED, extras);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                Bundle extras = intent.getExtras();

                // A broadcast is acted on only if its extras pass verifyResponseBundle and the
                // current SSO type is SSO_SERVICE; otherwise it is ignored.
                if (CompanionUtilOAuthClient.verifyResponseBundle(extras)) {
                    SsoType ssoType = CompanionUtilOAuthClient.INSTANCE.getSsoType();

                    CompanionUtilLogUtil.i(TAG, "onReceive: ssoType = " + ssoType + " action = " + action);

                    if (ssoType == SsoType.SSO_SERVICE) {
                        if (action.equals("com.draratro.snei.np.android.sso.service.action.ACCOUNT_ADDED")) {
                            onReceivedAccountAdd(context, extras);
                        } else if (action.equals("com.draratro.snei.np.android.sso.service.action.ACCOUNT_CHANGED")) {
                            onReceivedAccountChange(context, extras);
                        } else if (action.equals("com.draratro.snei.np.android.sso.service.action.ACCOUNT_REMOVED")) {
                            onReceivedAccountRemoval(context, extras);
                        }
                    }
                }
            }
        }
    };

    public CompanionUtilNpAccountManager(Context context, ICompanionUtilNpAccountManagerCallback callback) {
        mContext = context;
        mCallback = callback;
    }

    /**
     * Listens for the same three actions that onReceive compares against; a null Handler means
     * onReceive is delivered on the main thread.
     */
    private void registerAccountChangeReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.draratro.snei.np.android.sso.service.action.ACCOUNT_ADDED");
        filter.addAction("com.draratro.snei.np.android.sso.service.action.ACCOUNT_CHANGED");
        filter.addAction("com.draratro.snei.np.android.sso.service.action.ACCOUNT_REMOVED");
        mContext.registerReceiver(mAccountChangeReceiver, filter, null, null);
    }

    private void unregisterAccountChangeReceiver() {
        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered, so
        // terminate requires an earlier initialize.
        mContext.unregisterReceiver(mAccountChangeReceiver);
    }

    /**
     * Values for useSsoType and for the environment stored in NpSsoClientAttribute.
     */
    public static final int USE_SSO_TYPE_WEB_BROWSER = 0;
    public static final int USE_SSO_TYPE_SSO_SERVICE = 1;
    /**
     * If this app's package is PSAPP or PSAPP_DEV, that name is used. Otherwise WEB_BROWSER maps
     * to PSAPP, SSO_SERVICE maps to PSAPP_DEV, and any other value maps to PSAPP. For example,
     * another app passing 1 gets (PSAPP_DEV, 1), which is a debug attribute.
     */
    public static void setConfigAttribute(Context context, int useSsoType) {

        String appPackageName = context.getPackageName();
        String signExtraValue;
        NpSsoClientAttribute tmpNpSsoClientAttribute;

        if (appPackageName.equals(PSAPP) || appPackageName.equals(PSAPP_DEV)) {
            tmpNpSsoClientAttribute = new NpSsoClientAttribute(appPackageName, useSsoType);
        } else {
            if (useSsoType == USE_SSO_TYPE_WEB_BROWSER) {
                signExtraValue = PSAPP;
            } else if (useSsoType == USE_SSO_TYPE_SSO_SERVICE) {
                signExtraValue = PSAPP_DEV;
            } else {
                signExtraValue = PSAPP;
            }

            tmpNpSsoClientAttribute = new NpSsoClientAttribute(signExtraValue, useSsoType);
        }

        // equals compares getPackageName and the environment, so setting the same pair again
        // changes nothing.
        if (!tmpNpSsoClientAttribute.equals(mNpSsoClientAttribute)) {
            mNpSsoClientAttribute = tmpNpSsoClientAttribute;
            SsoClientConfiguration.setAttribute(mNpSsoClientAttribute);

            // The OAuth instance is rebuilt at once only for debug attributes.
            if (mNpSsoClientAttribute.isDebug()) {
                updateInstance();
            }
        }
    }

    private static void updateInstance() {
        CompanionUtilOAuthClient.INSTANCE.updateInstance();
    }

    public void changeSsoType(int ssoType) {
        CompanionUtilOAuthClient.INSTANCE.changeSsoTypes(ssoType);
    }

    /**
     * @param ssoType
     *            Use CompanionUtilNpAccountManager#USE_SSO_TYPE_* static variable.
     */
    public void initialize(int ssoType) {
        // The OAuth client is started before the receiver is registered, so onReceive can query
        // its SSO type.
        CompanionUtilOAuthClient.INSTANCE.initialize(mContext, mExternalSsoEventListener, null, ssoType);
        registerAccountChangeReceiver();
    }

    public void terminate() {
        CompanionUtilOAuthClient.INSTANCE.terminate();
        unregisterAccountChangeReceiver();
    }

    /**
     * In debug mode, it returns its own package name and a fixed fingerprint set; otherwise it
     * returns the base class's values.
     */
    private static final class NpSsoClientAttribute extends SsoClientAttribute {

        // Only use for debug purposes
        private static final HashSet<String> mFingerprintSet = new HashSet<String>();

        static {
            // debug signing key
            mFingerprintSet.add("A8A38AB5211111CB448E2A3732C702D32CFB47E0");
        }

        private final String mPackageName;

        /**
         * Holds one of the USE_SSO_TYPE_* values.
         */
        private final int mEnvironment;

        public NpSsoClientAttribute(String packageName, int environment) {
            mPackageName = packageName;
            mEnvironment = environment;
        }

        @Override
        public boolean equals(final Object o) {
            boolean equals = false;

            if (o != null && o instanceof NpSsoClientAttribute) {
                NpSsoClientAttribute attr = (NpSsoClientAttribute) o;
                // Goes through getPackageName, so two non-debug attributes compare the base
                // class's name, not mPackageName.
                if (attr.getPackageName().equals(getPackageName()) && attr.getEnvironment() == mEnvironment) {
                    equals = true;
                }
            }

            return equals;
        }

        public int getEnvironment() {
            return mEnvironment;
        }

        @Override
        public String getPackageName() {
            if (isDebug()) {
                return mPackageName;
            } else {
                return super.getPackageName();
            }
        }

        @Override
        public Set<String> getSignatureFingerprintSet() {
            if (isDebug()) {
                return mFingerprintSet;
            } else {
                return super.getSignatureFingerprintSet();
            }
        }

        /**
         * PSAPP is debug unless the environment is WEB_BROWSER (0). PSAPP_DEV is always debug. Any
         * other name is not debug and logs a warning on each call.
         */
        public boolean isDebug() {
            boolean isDebug;

            if (mPackageName.equals(PSAPP)) {
                isDebug = (mEnvironment != USE_SSO_TYPE_WEB_BROWSER);
            } else if (mPackageName.equals(PSAPP_DEV)) {
                isDebug = true;
            } else {
                CompanionUtilLogUtil.w(TAG, "unknown packageName: " + mPackageName);
                isDebug = false;
            }

            return isDebug;
        }
    }
}
