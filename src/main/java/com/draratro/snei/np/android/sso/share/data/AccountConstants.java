/*
 * Holds the shared string and int constants that both ends of the account and single sign-on
 * exchange must agree on: intent action names and the permission strings declared beside them,
 * package, class and action names for reaching the service, the account type, auth-token types,
 * and short Bundle key strings. The class has no state and no methods, so every value is a
 * compile-time constant read directly by its users. Changing any value breaks matching with a peer
 * that still uses the old one.
 */
package com.draratro.snei.np.android.sso.share.data;

/**
 * NpAccount APK constants.
 */
public class AccountConstants {

    public static final String GOOGLE_PLAY_URI_FORMAT = "market://details?id=%s";

    /**
     * Sender and receiver match these actions by exact string, so the three account actions must
     * stay distinct from each other and from the service-side actions further down.
     */
    public static final String ACCOUNT_ADDED_ACTION = "com.draratro.snei.np.android.account.action.ACCOUNT_ADDED";
    public static final String ACCOUNT_REMOVED_ACTION = "com.draratro.snei.np.android.account.action.ACCOUNT_REMOVED";
    public static final String ACCOUNT_CHANGED_ACTION = "com.draratro.snei.np.android.account.action.ACCOUNT_CHANGED";
    public static final String ACCOUNT_BROADCAST_PERMISSION =
            "com.draratro.snei.np.android.account.permission.ACCOUNT_BROADCAST";
    /**
     * This package name and ACCOUNT_TYPE hold the same text but are separate constants, so editing
     * one does not change the other.
     */
    public static final String NPAM_APK_PACKAGE_NAME = "com.draratro.snei.np.android.account";

    /**
     * The service package is outside the namespace that prefixes SSO_SERVICE_CLASS_NAME, so
     * package and class must be kept as two values and cannot be derived from each other.
     */
    public static final String SSO_SERVICE_PACKAGE_NAME = "com.scee.psxandroid";
    public static final String SSO_SERVICE_CLASS_NAME = "com.draratro.snei.np.android.sso.service.SsoService";
    public static final String SSO_SERVICE_ACTION_NAME = "com.draratro.snei.np.android.sso.service.ACTION_SERVICE";
    /**
     * Service-side counterparts of the account actions above; each string differs from its
     * account-side twin, so a receiver registered for one set does not receive the other.
     */
    public static final String SSO_SERVICE_ACCOUNT_ADDED_ACTION =
            "com.draratro.snei.np.android.sso.service.action.ACCOUNT_ADDED";
    public static final String SSO_SERVICE_ACCOUNT_REMOVED_ACTION =
            "com.draratro.snei.np.android.sso.service.action.ACCOUNT_REMOVED";
    public static final String SSO_SERVICE_ACCOUNT_CHANGED_ACTION =
            "com.draratro.snei.np.android.sso.service.action.ACCOUNT_CHANGED";
    public static final String SSO_SERVICE_ACCOUNT_BROADCAST_PERMISSION =
            "com.draratro.snei.np.android.sso.service.permission.ACCOUNT_BROADCAST";

    public static final String ACCOUNT_TYPE = "com.draratro.snei.np.android.account";

    /**
     * Each auth-token type is ACCOUNT_TYPE followed by a dot and an upper-case suffix.
     */
    public static final String AUTHTOKEN_TYPE_AUTH_CODE = "com.draratro.snei.np.android.account.AUTH_CODE";
    public static final String AUTHTOKEN_TYPE_ACCESS_TOKEN = "com.draratro.snei.np.android.account.ACCESS_TOKEN";
    public static final String AUTHTOKEN_TYPE_ACCOUNT_DIGEST = "com.draratro.snei.np.android.account.ACCOUNT_DIGEST";
    public static final String AUTHTOKEN_TYPE_NP_TICKET = "com.draratro.snei.np.android.account.NP_TICKET";

    /**
     * Bundle keys are compared only by string equality, so every key must stay unique within this
     * class and identical on both sides of an exchange; renaming a constant is harmless, changing
     * its value is not.
     */
    public static final String KEY_FORCE_ADD_ACCOUNT = "zqq";
    public static final String KEY_CALLER_PACKAGE_NAME = "1tq";
    public static final String KEY_SERVICE_ID = "wag";
    public static final String KEY_DUID = "DRm";
    public static final String KEY_DUID_QUERY_EXTRAS = "c0J";
    public static final String KEY_AUTHORIZE_QUERY_EXTRAS = "3OC";
    public static final String KEY_TOKEN_QUERY_EXTRAS = "k0m";
    public static final String KEY_CLIENT_ID = "lFo";
    public static final String KEY_SSO_SERVICE_API_ID = "kxl";
    public static final String KEY_SSO_SERVICE_REQUEST_ID = "M8j";
    public static final String KEY_SSO_SERVICE_AUTH_CODE = "3Rc";
    public static final String KEY_REASON_CODE = "9qz";
    public static final String KEY_SUPPRESS_TOAST_MSG = "G6E";
    public static final String KEY_ACCOUNT_DIGEST = "pl1";
    public static final String KEY_TOKEN_TYPE = "dfg";
    public static final String KEY_SCOPE = "RLN";
    public static final String KEY_EXPIRES = "SRQ";
    public static final String KEY_VERSA_ERROR = "RhP";
    public static final String KEY_VERSA_ERROR_CODE = "Lqz";
    public static final String KEY_VERSA_ERROR_DESCRIPTION = "pob";
    public static final String KEY_VERSA_ERROR_HTTP_STATUS_CODE = "ndb";
    public static final String KEY_NP_TICKET_LANGUAGES = "hUz";
    public static final String KEY_CLIENT_SECRET = "uRs";
    public static final String KEY_REDIRECT_URI = "nzD";

    /**
     * These keys follow the same uniqueness rule as the group above; adding a key means checking
     * its value against both groups.
     */
    public static final String KEY_ID_TOKEN = "V4e";
    public static final String KEY_REFRESH_TOKEN = "adh";
    public static final String KEY_SERIALIZED_REQUEST = "jZj";
    public static final String KEY_SERVICE_ENTITY = "QVd";
    public static final String KEY_NPENV = "Pdw";
    public static final String KEY_NP_TICKET_VERSION = "F9m";
    public static final String KEY_SKIP_MANDATORY_CHECK = "m5p";
    public static final String KEY_REQUEST_ID = "IaX";
    public static final String KEY_REQUEST_URI = "3jt";
    public static final String KEY_REQUEST_OPTION = "J7c";
    public static final String KEY_GRC_QUERIES = "QLm";
    public static final String KEY_GRC_PAGE_ID = "aiI";
    public static final String KEY_CHECK_UPDATE_IMMEDIATELY = "DIj";

    /**
     * The one key for the service's reply, kept apart from the request keys but still in the same
     * key space, so its value must not repeat any of them.
     */
    public static final String KEY_SSO_SERVICE_RESPONSE = "TnA";

    /**
     * Unlike the keys above this is an int, not a Bundle key; it shares the GRC prefix with
     * KEY_GRC_QUERIES and KEY_GRC_PAGE_ID.
     */
    public static final int REQ_ID_GRC = 10;
}
