package com.draratro.snei.np.android.sso.client.internal.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.draratro.snei.np.android.sso.client.SsoType;
import com.draratro.snei.np.android.sso.share.prefs.NpSharedPreferencesManager;

/**
 * Caches one encrypted token per package/service/password key in a no-backup preferences file,
 * tied to a single uid, np id and SsoType. All file access is serialized on one static lock.
 */
public class TokenStore {

    /**
     * Static lock shared by every instance, because all of them use the same preferences file.
     */
    private static Object lock = new Object();

    private final Context context;

    private final SsoType type;

    private static final String PREFS_SSO = "rxc";

    private static final String PREF_KEY_UID = "TUH";

    private static final String PREF_KEY_NPID = "DBy";

    private static final String PREF_KEY_TYPE = "CuK";

    private static final String PREF_KEY_CODEC = "HL2";

    /**
     * Loads the access token from the secure store for the primary account and scope.
     * 
     * @param context the application context
     * @param type the SsoType of the access token being loaded
     * @param uid the account user id
     * @param npId the account np id
     * @param pkg the package id part of the storage key
     * @param serviceId the access token scope service entity id
     * @param password the last part of the storage key
     * @return the access token
     */
    public static String loadToken(Context context, SsoType type, String uid, String npId,
            String pkg, String serviceId, String password) {
        String decodedToken = null;
        // Both uid and npId must be non-empty, otherwise null is returned without touching the
        // store.
        if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(npId)) {
            synchronized (lock) {
                SharedPreferences preferences = getPreferences(context);
                // Check to see if type matches
                SsoType storedType = typeFromKey(preferences.getString(PREF_KEY_TYPE, type.name()));
                // A stored type that differs from the requested one wipes every cached entry, not
                // just this key.
                if (type.equals(storedType)) {
                    // Check to see if the uid and npid match what we expected
                    String storedUid = preferences.getString(PREF_KEY_UID, null);
                    String storedNpId = preferences.getString(PREF_KEY_NPID, null);
                    if (!TextUtils.isEmpty(storedUid) && !TextUtils.isEmpty(storedNpId)) {
                        if (uid.equals(storedUid) && npId.equals(storedNpId)) {
                            String cachedToken = preferences.getString(
                                    buildKey(pkg, serviceId, password), null);
                            if (!TextUtils.isEmpty(cachedToken)) {
                                // The codec version saved with the token picks the decoder; -1
                                // (never saved) or an unknown version clears the store.
                                Codec codec = CodecFactory.create(context, preferences.getInt(
                                        PREF_KEY_CODEC, -1));
                                if (codec != null) {
                                    decodedToken = codec.decrypt(cachedToken);
                                    // Reset right after use so the cached ciphers are not reused
                                    // by a later call.
                                    codec.reset();
                                } else {
                                    clearPreferences(context);
                                }
                            }
                        }
                    } else {
                        clearPreferences(context);
                    }
                } else {
                    clearPreferences(context);
                }
            }
        }
        return decodedToken;
    }

    /**
     * Loads the stored np id if the stored account matches the given uid.
     * 
     * @param context the application context
     * @param uid the account user id
     * @return the stored np id
     */
    public static String loadNpId(Context context, String uid) {
        // Returns the stored np id only when the stored uid equals the given uid.
        String npId = null;
        synchronized (lock) {
            SharedPreferences preferences = getPreferences(context);
            String storedUid = preferences.getString(PREF_KEY_UID, null);
            // Missing stored uid, or a matching uid with no np id, clears the whole store. A
            // mismatched uid leaves it untouched.
            if (!TextUtils.isEmpty(storedUid)) {
                if (storedUid.equals(uid)) {
                    String storedNpId = preferences.getString(PREF_KEY_NPID, null);
                    if (!TextUtils.isEmpty(storedNpId)) {
                        npId = storedNpId;
                    } else {
                        clearPreferences(context);
                    }
                }
            } else {
                clearPreferences(context);
            }
        }
        return npId;
    }

    /**
     * Returns the string key stored for the given SsoType.
     * 
     * @param type the SsoType
     * @return the string key representing the SsoType or null if the type is not known
     */
    private static String typeKey(SsoType type) {
        // These codes must stay in step with typeFromKey, or saved tokens stop matching on load.
        String key = null;
        switch (type) {
            case ACCOUNT_MANAGER:
                key = "Nua";
                break;
            case SSO_SERVICE:
                key = "mni";
                break;
            case WEB_BROWSER:
                key = "LjN";
                break;
            case INAPP_WEBVIEW:
                key = "pTc";
                break;
            default:
                key = null;
        }
        return key;
    }

    /**
     * Builds the key used to store/retrieve the token from SharedPreferences.
     * 
     * @param packageId the package id
     * @param serviceEntityId the service entity ID
     * @param password the password
     * @return the key
     */
    private static String buildKey(String packageId, String serviceEntityId,
            String password) {
        // Plain concatenation, so different splits can collide, e.g. ("ab","c") and ("a","bc").
        return packageId + serviceEntityId + password;
    }

    /**
     * Clears all the currently cached tokens from the store.
     * 
     * @param context the application context
     * @return true on success, false otherwise
     */
    public static boolean clearAll(Context context) {
        synchronized (TokenStore.lock) {
            return clearPreferences(context);
        }
    }

    /**
     * Saves an access token to the secure store.
     * 
     * @param context the application context
     * @param type the SsoType of the access token being saved
     * @param uid the account user id
     * @param npId the account np id
     * @param packageId the package id part of the storage key
     * @param serviceId the access token scope service entity id
     * @param password the last part of the storage key
     * @param token the token to encrypt and cache
     * @return true on success, false otherwise
     */
    public static boolean saveToken(Context context, SsoType type, String uid, String npId,
            String packageId, String serviceId, String password, String token) {
        boolean result = false;
        if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(npId) && !TextUtils.isEmpty(token)) {
            // Always saves with codec version 1, and that version is recorded alongside the token.
            Codec codec = CodecFactory.create(context, 1);
            if (codec != null) {
                String encodedToken = codec.encrypt(token);
                // Encryption runs outside the lock; only the preference write is serialized.
                codec.reset();
                String key = buildKey(packageId, serviceId, password);
                synchronized (lock) {
                    SharedPreferences prefs = getPreferences(context);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(PREF_KEY_UID, uid);
                    editor.putString(PREF_KEY_NPID, npId);
                    editor.putString(PREF_KEY_TYPE, typeKey(type));
                    editor.putString(key, encodedToken);
                    editor.putInt(PREF_KEY_CODEC, codec.getVersion());
                    // commit() is synchronous, so the return value reflects whether the write
                    // reached disk. When encryption failed (encodedToken null), nothing is
                    // written and false is returned.
                    result = encodedToken != null && editor.commit();
                }
            }
        }
        return result;
    }

    /**
     * Clear all Shared Preferences we were storing.
     * 
     * @param context the application context
     * @return true if the preferences were cleared, false otherwise
     */
    private static boolean clearPreferences(Context context) {
        // Callers must already hold the lock; this method does not take it itself.
        SharedPreferences prefs = getPreferences(context);
        boolean result = false;
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            result = editor.commit();
        }
        return result;
    }

    /**
     * Clears all the currently cached tokens from the store unless they are from the provided uid.
     * 
     * @param context the application context
     * @param uid the uid to check before clearing
     * @return true if the store was cleared, false otherwise
     */
    public static boolean clearIfMatches(Context context, String uid) {
        // Clears by default, so an empty uid or an absent stored uid always clears the store.
        boolean clear = true;
        boolean result = false;
        synchronized (lock) {
            SharedPreferences prefs = getPreferences(context);
            if (prefs != null) {
                if (!TextUtils.isEmpty(uid)) {
                    // Check to see if the uids match what we expected
                    String storedUid = prefs.getString(PREF_KEY_UID, null);
                    if (!TextUtils.isEmpty(storedUid) && storedUid.equals(uid)) {
                        clear = false;
                    }
                }
                if (clear) {
                    result = clearPreferences(context);
                }
            }
        }
        return result;
    }

    private static SharedPreferences getPreferences(Context context) {
        return NpSharedPreferencesManager.getNoBackupSharedPreferences(context, PREFS_SSO,
                Context.MODE_PRIVATE);
    }

    private static SsoType typeFromKey(String key) {
        SsoType type = null;
        if ("Nua".equals(key)) {
            type = SsoType.ACCOUNT_MANAGER;
        } else if ("LjN".equals(key)) {
            type = SsoType.WEB_BROWSER;
        } else if ("pTc".equals(key)) {
            type = SsoType.INAPP_WEBVIEW;
        } else if ("mni".equals(key)) {
            type = SsoType.SSO_SERVICE;
        }
        return type;
    }

    public TokenStore(Context context, SsoType type) {
        this.context = context;
        this.type = type;
    }

    public String loadNpId(String uid) {
        return loadNpId(context, uid);
    }

    public String loadToken(String uid, String npId, String packageId, String serviceEntityId, String password) {
        return loadToken(context, type, uid, npId, packageId, serviceEntityId, password);
    }

    public boolean clear() {
        return clearAll(context);
    }

    public boolean save(String uid, String npId, String packageId, String serviceEntityId,
            String password, String token) {
        return saveToken(context, type, uid, npId, packageId, serviceEntityId, password, token);
    }

    public boolean clearIfMatches(String uid) {
        return clearIfMatches(context, uid);
    }
}
