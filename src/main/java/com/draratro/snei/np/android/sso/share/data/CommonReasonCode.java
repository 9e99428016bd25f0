/*
 * Defines int reason codes for success and failure, laid out so the upper 16 bits name a category
 * and the lower 16 bits a sub-code within it. Category masks are joined to sub-codes with bitwise
 * OR at compile time, makeReasonCode does the same OR at run time, and getCategory recovers the
 * category by ANDing with CATEGORY_MASK. isUserCancel and shouldReplaceToUserCanceled sort a few
 * exact codes into cancellation groups. There is no mutable state, so each method depends only on
 * its argument.
 */
package com.draratro.snei.np.android.sso.share.data;

public class CommonReasonCode {
    /**
     * OK is zero, so getCategory(OK) returns 0, which equals no category mask.
     */
    public static final int OK = 0;

    // Common Errors
    public static final int VERSION_MASK = 0x800a0000;            // Version Update
    /**
     * Every mask has bit 31 set and its low 16 bits clear, so every code built from one is
     * negative as a Java int and ORing a sub-code up to 0xffff leaves the category bits untouched.
     */
    public static final int BROWSER_MASK = 0x800b0000;            // Browser Invoke
    public static final int WL_SV_MASK = 0x80090000;              // WebLogin Service
    public static final int WL_NW_MASK = 0x80070000;              // WebLogin Network
    public static final int WL_PR_MASK = 0x80080000;              // WebLogin Protocol
    public static final int VERSA_SV_MASK = 0x80030000;           // Versa Service
    public static final int VERSA_NW_MASK = 0x80010000;           // Versa Network
    public static final int VERSA_PR_MASK = 0x80020000;           // Versa Protocol
    public static final int ACC_MASK = 0x80100000;                // Account Service
    public static final int ACCOUNT_WEBAPP_MASK = 0x80130000;     // Account Webapp
    public static final int WB_MASK = 0x800d0000;                 // WebViewClient completion status
    public static final int GENERAL_MASK = 0x80f00000;            // General
    public static final int STORAGE_MASK = 0x800c0000;            // Storage
    public static final int SEC_MASK = 0x800e0000;                // Security Service
    public static final int SSO_SERVICE_RM_MASK = 0x80120000;     // Request Manager
    public static final int SSO_SERVICE_PR_MASK = 0x80110000;     // Protocol Resolver
    public static final int USER_MASK = 0x800f0000;               // User Cancel etc.
    public static final int INTERNAL_MASK = 0x8f000000;           // Internal Error uncategorized
    public static final int CATEGORY_MASK = 0xffff0000;           // Category mask


    // Common categorized errors
    public static final int VERSION_INETRNAL = VERSION_MASK | 0x0001;
    /**
     * VERSION_INVALID_PARAMETER is 0x800a0000 | 0x0002 = 0x800a0002, and getCategory of it gives
     * back 0x800a0000, which is VERSION_MASK.
     */
    public static final int VERSION_INVALID_PARAMETER = VERSION_MASK | 0x0002;
    public static final int VERSION_CANNOT_CONNECT_URL = VERSION_MASK | 0x0003;
    public static final int VERSION_CANNOT_READ_XML = VERSION_MASK | 0x0004;
    public static final int VERSION_INVALID_XML = VERSION_MASK | 0x0005;
    public static final int VERSION_HTTP_RESPONSE_NOT_OK = VERSION_MASK | 0x0007;
    /**
     * Declaration order has no effect on value; 0x0006 sits between VERSION_INVALID_XML and
     * VERSION_HTTP_RESPONSE_NOT_OK even though it is written after them.
     */
    public static final int VERSION_TIMEOUT = VERSION_MASK | 0x0006;
    public static final int VERSION_UPDATE_REQUIRED = VERSION_MASK | 0x0080;
    public static final int VERSION_TERMINATED = VERSION_MASK | 0x0081;

    public static final int BROWSER_NOT_FOUND = BROWSER_MASK | 0x0001;

    public static final int WL_SV_PERMISSION_DENIED = WL_SV_MASK | 0x0001;

    /**
     * WL_NW_ sub-codes mirror the public CODE_NW_ values below, so WL_NW_T_CONNECT equals
     * makeReasonCode(WL_NW_MASK, CODE_NW_T_CONNECT) = 0x80070004; deprecated codes still occupy
     * their values.
     */
    @Deprecated
    public static final int WL_NW_T_NO_HTTP_RESPONSE = WL_NW_MASK | 0x0001;
    public static final int WL_NW_T_CONNECTION_TIMEOUT = WL_NW_MASK | 0x0002;
    @Deprecated
    public static final int WL_NW_T_CONNECTION_POOL_TIMEOUT = WL_NW_MASK | 0x0003;
    public static final int WL_NW_T_CONNECT = WL_NW_MASK | 0x0004;
    public static final int WL_NW_T_NO_ROUTE_TO_HOST = WL_NW_MASK | 0x0005;
    @Deprecated
    public static final int WL_NW_P_AUTHENTICATION = WL_NW_MASK | 0x0010;
    public static final int WL_NW_S_SSL = WL_NW_MASK | 0x0020;
    public static final int WL_NW_S_SSL_HANDSHAKE = WL_NW_MASK | 0x0021;
    public static final int WL_NW_S_SSL_KEY = WL_NW_MASK | 0x0022;
    public static final int WL_NW_S_SSL_PEER_UNVERIFIED = WL_NW_MASK | 0x0023;
    public static final int WL_NW_S_SSL_PROTOCOL = WL_NW_MASK | 0x0024;
    public static final int WL_NW_UNKNOWN = WL_NW_MASK | 0x00ff;

    /**
     * Protocol sub-codes 0x0001 and 0x0002 repeat under WL_PR_MASK and VERSA_PR_MASK, so only the
     * full value tells the two services apart.
     */
    public static final int WL_PR_INVALID_RESPONSE = WL_PR_MASK | 0x0001;
    public static final int WL_PR_INVALID_DATA = WL_PR_MASK | 0x0002;

    /**
     * These pair with the CODE_PR_ sub-codes; the invalid redirect response is 0x80020000 | 0x0003
     * = 0x80020003.
     */
    public static final int VERSA_PR_INVALID_RESPONSE = VERSA_PR_MASK | 0x0001;
    public static final int VERSA_PR_INVALID_DATA = VERSA_PR_MASK | 0x0002;
    public static final int VERSA_PR_INVALID_REDIRECT_RESPONSE = VERSA_PR_MASK | 0x0003;

    /**
     * Sub-code 0x0000 makes VERSA_SERVICE_END equal to VERSA_SV_MASK itself, so comparing a code
     * with the bare category value also matches this code.
     */
    public static final int VERSA_SERVICE_END = VERSA_SV_MASK | 0x0000;
    public static final int VERSA_UNKNOWN = VERSA_SV_MASK | 0x0002;
    public static final int VERSA_UNKNOWN_RESOURCE = VERSA_SV_MASK | 0x0005;
    public static final int VERSA_NO_DATA_FOUND = VERSA_SV_MASK | 0x0004;
    public static final int VERSA_BAD_REQUEST = VERSA_SV_MASK | 0x0001;
    /**
     * Sub-codes at 0x1000 and above share one category with those below it; getCategory returns
     * 0x80030000 for both, so only an exact comparison separates them, as with VERSA_ACCESS_DENIED
     * = 0x8003104a.
     */
    public static final int VERSA_DEVICE_NOT_FOUND = VERSA_SV_MASK | 0x1005;
    public static final int VERSA_INVALID_SERVICE_ENTITY = VERSA_SV_MASK | 0x1007;
    public static final int VERSA_ACCOUNT_NOT_FOUND = VERSA_SV_MASK | 0x1004;
    public static final int VERSA_INVALID_CREDENTIALS = VERSA_SV_MASK | 0x1006;
    public static final int VERSA_MANDATORY_PARAM_MISSING = VERSA_SV_MASK | 0x1002;
    public static final int VERSA_PARAM_MALFORMED = VERSA_SV_MASK | 0x1003;
    public static final int VERSA_RES_ID_COULD_NOT_BE_FOUND = VERSA_SV_MASK | 0x1033;
    public static final int VERSA_PARAM_NOT_SUPPORTED = VERSA_SV_MASK | 0x1034;
    public static final int VERSA_UNAUTHORIZED_CLIENT = VERSA_SV_MASK | 0x1037;
    public static final int VERSA_INVALID_REQUEST = VERSA_SV_MASK | 0x1036;
    public static final int VERSA_INVALID_SCOPE = VERSA_SV_MASK | 0x1039;
    public static final int VERSA_UNSUPPORTED_GRANT_TYPE = VERSA_SV_MASK | 0x1038;
    public static final int VERSA_INVALID_REFRESH_TOKEN = VERSA_SV_MASK | 0x103f;
    public static final int VERSA_CLIENT_NOT_FOUND_2 = VERSA_SV_MASK | 0x1044;
    public static final int VERSA_CLIENT_ALREADY_EXISTS = VERSA_SV_MASK | 0x1043;
    public static final int VERSA_CLIENT_NOT_FOUND = VERSA_SV_MASK | 0x1041;
    public static final int VERSA_SCOPE_NOT_FOUND = VERSA_SV_MASK | 0x1046;
    public static final int VERSA_USER_IS_NOT_AUTHENTICATED = VERSA_SV_MASK | 0x1045;
    public static final int VERSA_TOSUA_REACCEPTANCE_PRESENTED_FOR_SUB = VERSA_SV_MASK | 0x1042;
    public static final int VERSA_TOSUA_REACCEPTANCE_PRESENTED_FOR_SUB2 = VERSA_SV_MASK | 0x107e;
    public static final int VERSA_NO_DETAILS_AVAILABLE = VERSA_SV_MASK | 0x1040;
    public static final int VERSA_REDIRECT_URI_MISMATCH = VERSA_SV_MASK | 0x104e;
    public static final int VERSA_INVALID_CLIENT = VERSA_SV_MASK | 0x104d;
    public static final int VERSA_METHOD_NOT_ALLOWED = VERSA_SV_MASK | 0x104f;
    public static final int VERSA_ACCESS_DENIED = VERSA_SV_MASK | 0x104a;
    public static final int VERSA_INVALID_TOKEN = VERSA_SV_MASK | 0x1001;
    public static final int VERSA_TOKEN_EXPIRED = VERSA_SV_MASK | 0x104b;
    public static final int VERSA_TOKEN_INVALID = VERSA_SV_MASK | 0x104c;
    public static final int VERSA_TOKEN_NOT_FOUND = VERSA_SV_MASK | 0x103b;
    public static final int VERSA_INVALID_LOGIN = VERSA_SV_MASK | 0x0014;
    public static final int VERSA_FAILED_AGE_REQUIREMENT = VERSA_SV_MASK | 0x0032;
    public static final int VERSA_MAX_DEVICE_EXCEEDED = VERSA_SV_MASK | 0x1008;
    public static final int VERSA_MAX_ACCOUNT_EXCEEDED = VERSA_SV_MASK | 0x1009;
    public static final int VERSA_INSUFFICIENT_SCOPE = VERSA_SV_MASK | 0x1012;
    public static final int VERSA_PASSWORD_EXPIRED = VERSA_SV_MASK | 0x0064;
    public static final int VERSA_EMAIL_VERIFICATION_PRESENTED = VERSA_SV_MASK | 0x0033;
    public static final int VERSA_INVALID_COUNTRY = VERSA_SV_MASK | 0x0047;
    public static final int VERSA_TOSUA_REACCEPTANCE_PRESENTED = VERSA_SV_MASK | 0x0067;
    public static final int VERSA_WRONG_TOSUA_PRESENTED = VERSA_SV_MASK | 0x0040;
    public static final int VERSA_UNDER_AGE_ACCOUNT = VERSA_SV_MASK | 0x0053;
    public static final int VERSA_INVALID_DEVICE_ID = VERSA_SV_MASK | 0x0054;
    public static final int VERSA_INACTIVE_ACCOUNT = VERSA_SV_MASK | 0x001b;
    public static final int VERSA_SUSPENDED_ACCOUNT = VERSA_SV_MASK | 0x001c;
    public static final int VERSA_SUSPENDED_DEVICE = VERSA_SV_MASK | 0x001d;
    public static final int VERSA_ACCONT_BANNED = VERSA_SV_MASK | 0x1050;
    public static final int VERSA_BACKEND_ERROR = VERSA_SV_MASK | 0x1071;
    public static final int VERSA_MISSING_MANDATORY_ACCOUNT_ATTRIBS = VERSA_SV_MASK | 0x1027;
    public static final int VERSA_MALFORMED_BODY = VERSA_SV_MASK | 0x1024;
    public static final int VERSA_QUERY_NOT_ALLOWED_FOR_POST = VERSA_SV_MASK | 0x1022;
    public static final int VERSA_PARAM_EXPIRED = VERSA_SV_MASK | 0x1072;
    public static final int VERSA_RESOURCE_NOT_IMPLEMENTED = VERSA_SV_MASK | 0x1078;
    public static final int VERSA_PARAM_X_DUPLICATED = VERSA_SV_MASK | 0x0fff;

    /**
     * Same network sub-codes as WL_NW_ but under VERSA_NW_MASK: VERSA_NW_T_CONNECT is 0x80010004
     * against 0x80070004 for WL_NW_T_CONNECT, so the low 16 bits alone do not show which service
     * failed.
     */
    @Deprecated
    public static final int VERSA_NW_T_NO_HTTP_RESPONSE = VERSA_NW_MASK | 0x0001;
    public static final int VERSA_NW_T_CONNECTION_TIMEOUT = VERSA_NW_MASK | 0x0002;
    @Deprecated
    public static final int VERSA_NW_T_CONNECTION_POOL_TIMEOUT = VERSA_NW_MASK | 0x0003;
    public static final int VERSA_NW_T_CONNECT = VERSA_NW_MASK | 0x0004;
    public static final int VERSA_NW_T_NO_ROUTE_TO_HOST = VERSA_NW_MASK | 0x0005;
    @Deprecated
    public static final int VERSA_NW_P_AUTHENTICATION = VERSA_NW_MASK | 0x0010;
    public static final int VERSA_NW_S_SSL = VERSA_NW_MASK | 0x0020;
    public static final int VERSA_NW_S_SSL_HANDSHAKE = VERSA_NW_MASK | 0x0021;
    public static final int VERSA_NW_S_SSL_KEY = VERSA_NW_MASK | 0x0022;
    public static final int VERSA_NW_S_SSL_PEER_UNVERIFIED = VERSA_NW_MASK | 0x0023;
    public static final int VERSA_NW_S_SSL_PROTOCOL = VERSA_NW_MASK | 0x0024;
    public static final int VERSA_NW_UNKNOWN = VERSA_NW_MASK | 0x00ff;

    public static final int ACC_DIFFERENT = ACC_MASK | 0x0002;
    public static final int ACC_NOT_REGISTERED = ACC_MASK | 0x0001;

    /**
     * Like VERSA_SERVICE_END, this code has sub-code zero and so equals ACCOUNT_WEBAPP_MASK.
     */
    public static final int ACCOUNT_WEBAPP_UNDEFINED = ACCOUNT_WEBAPP_MASK | 0x0000;
    public static final int ACCOUNT_WEBAPP_UNEXPECTED_SERVER_ERROR = ACCOUNT_WEBAPP_MASK | 0x0068;
    public static final int ACCOUNT_WEBAPP_UNEXPECTED_JAVASCRIPT_ERROR = ACCOUNT_WEBAPP_MASK | 0x0069;
    public static final int ACCOUNT_WEBAPP_CANCELED_BY_USER = ACCOUNT_WEBAPP_MASK | 0x006a;
    public static final int ACCOUNT_WEBAPP_MAINTENANCE_MODE = ACCOUNT_WEBAPP_MASK | 0x0067;
    public static final int ACCOUNT_WEBAPP_NETWORK_ERROR = ACCOUNT_WEBAPP_MASK | 0x0066;
    public static final int ACCOUNT_WEBAPP_SESSION_EXPIRED = ACCOUNT_WEBAPP_MASK | 0x0065;
    /**
     * 0x03e7 is 999 in decimal, well above the other webapp sub-codes 0x0065 to 0x006a.
     */
    public static final int ACCOUNT_WEBAPP_FATAL_ERROR = ACCOUNT_WEBAPP_MASK | 0x03e7;

    public static final int WB_AUTHENTICATION = WB_MASK | 0x0001;
    public static final int WB_BAD_URL = WB_MASK | 0x0002;
    public static final int WB_CONNECT = WB_MASK | 0x0003;
    public static final int WB_FAILED_SSL_HANDSHAKE = WB_MASK | 0x0004;
    public static final int WB_FILE = WB_MASK | 0x0005;
    public static final int WB_FILE_NOT_FOUND = WB_MASK | 0x0006;
    public static final int WB_HOST_LOOKUP = WB_MASK | 0x0007;
    public static final int WB_IO = WB_MASK | 0x0008;
    public static final int WB_PROXY_AUTHENTICATION = WB_MASK | 0x0009;
    public static final int WB_REDIRECT_LOOP = WB_MASK | 0x0010;
    public static final int WB_TIMEOUT = WB_MASK | 0x0011;
    public static final int WB_TOO_MANY_REQUESTS = WB_MASK | 0x0012;
    public static final int WB_UNKNOWN = WB_MASK | 0x0013;
    public static final int WB_UNSUPPORTED_AUTH_SCHEME = WB_MASK | 0x0014;
    public static final int WB_UNSUPPORTED_SCHEME = WB_MASK | 0x0015;

    /**
     * SSL-related WebView sub-codes start at 0x0081, above the last general WebView sub-code
     * 0x0015, so both groups fit under WB_MASK without overlap.
     */
    public static final int WB_SSL_DATE_INVALID = WB_MASK | 0x0081;
    public static final int WB_SSL_EXPIRED = WB_MASK | 0x0082;
    public static final int WB_SSL_IDMISMATCH = WB_MASK | 0x0083;
    public static final int WB_SSL_INVALID = WB_MASK | 0x0084;
    public static final int WB_SSL_MAX_ERROR = WB_MASK | 0x0085;
    public static final int WB_SSL_NOTYETVALID = WB_MASK | 0x0086;
    public static final int WB_SSL_UNTRUSTED = WB_MASK | 0x0087;

    /**
     * GENERAL_MASK uses bits 20 to 23 rather than the low category bits; 0x80f00000 | 0x0004 gives
     * 0x80f00004, and getCategory still returns 0x80f00000.
     */
    public static final int GENERAL_ACTIVITY_NOT_SPECIFIED = GENERAL_MASK | 0x0004;
    public static final int GENERAL_APK_EXPIRED = GENERAL_MASK | 0x0002;
    public static final int GENERAL_JAR_EXPIRED = GENERAL_MASK | 0x0003;
    public static final int GENERAL_RETRIEVE_SERVER_TIME_FAILED = GENERAL_MASK | 0x0001;

    public static final int STORAGE_ACCOUNT_LOAD_FAILED = STORAGE_MASK | 0x0003;
    public static final int STORAGE_ACCOUNT_SAVE_FAILED = STORAGE_MASK | 0x0002;
    public static final int STORAGE_PREF_COMMIT_FAILED = STORAGE_MASK | 0x0001;

    public static final int SEC_UNKNOWN = SEC_MASK | 0x00ff;
    public static final int SEC_NO_SUCH_ALGORITHM = SEC_MASK | 0x0001;

    /**
     * Request-manager and protocol-resolver masks differ only in bit 17 (0x80120000 against
     * 0x80110000), so their codes never collide even where sub-codes repeat.
     */
    public static final int SSO_SERVICE_RM_UNKNOWN = SSO_SERVICE_RM_MASK | 0x0004;
    public static final int SSO_SERVICE_RM_INVALID_ARGUMENT = SSO_SERVICE_RM_MASK | 0x0002;
    public static final int SSO_SERVICE_RM_INVALID_REQUEST = SSO_SERVICE_RM_MASK | 0x0001;
    public static final int SSO_SERVICE_RM_MALICIOUS_DATA = SSO_SERVICE_RM_MASK | 0x0003;

    public static final int SSO_SERVICE_PR_S_UNKNOWN = SSO_SERVICE_PR_MASK | 0x0007;
    public static final int SSO_SERVICE_PR_S_INVALID_DATA = SSO_SERVICE_PR_MASK | 0x0006;
    public static final int SSO_SERVICE_PR_C_BIND_FAILED = SSO_SERVICE_PR_MASK | 0x0001;
    public static final int SSO_SERVICE_PR_C_INVOKE_FAILED = SSO_SERVICE_PR_MASK | 0x0003;
    public static final int SSO_SERVICE_PR_C_UNKNOWN_TASK = SSO_SERVICE_PR_MASK | 0x0002;
    public static final int SSO_SERVICE_PR_C_ACTIVITY_NOT_FOUND = SSO_SERVICE_PR_MASK | 0x0005;
    public static final int SSO_SERVICE_PR_C_INVALID_RESPONSE = SSO_SERVICE_PR_MASK | 0x0004;

    /**
     * INTERNAL_UNKNOWN is 0x8f0000ff; getCategory returns 0x8f000000, which is INTERNAL_MASK.
     */
    public static final int INTERNAL_UNKNOWN = INTERNAL_MASK | 0x00ff;

    public static final int USER_CANCELED = USER_MASK | 0x0001;

    // Public Categorized Error Codes
    public static final int CODE_INTERNAL_UNKNOWN = 0x00ff;
    /**
     * CODE_ values are bare sub-codes with no category bits, so getCategory of any of them is 0;
     * values repeat across groups (both unknown codes are 0x00ff, CODE_PR_INVALID_RESPONSE and
     * CODE_NW_T_NO_HTTP_RESPONSE are both 0x0001), so one only names a specific failure once
     * joined to a mask through makeReasonCode.
     */
    public static final int CODE_NW_UNKNOWN = 0x00ff;
    @Deprecated
    public static final int CODE_NW_T_NO_HTTP_RESPONSE = 0x0001;
    public static final int CODE_NW_T_CONNECTION_TIMEOUT = 0x0002;
    @Deprecated
    public static final int CODE_NW_T_CONNECTION_POOL_TIMEOUT = 0x0003;
    public static final int CODE_NW_T_CONNECT = 0x0004;
    public static final int CODE_NW_T_NO_ROUTE_TO_HOST = 0x0005;
    @Deprecated
    public static final int CODE_NW_P_AUTHENTICATION = 0x0010;
    public static final int CODE_NW_S_SSL = 0x0020;
    public static final int CODE_NW_S_SSL_HANDSHAKE = 0x0021;
    public static final int CODE_NW_S_SSL_KEY = 0x0022;
    public static final int CODE_NW_S_SSL_PEER_UNVERIFIED = 0x0023;
    public static final int CODE_NW_S_SSL_PROTOCOL = 0x0024;
    public static final int CODE_PR_INVALID_RESPONSE = 0x0001;
    public static final int CODE_PR_INVALID_DATA = 0x0002;
    public static final int CODE_PR_INVALID_REDIRECT_RESPONSE = 0x0003;

    /**
     * Tells the reason code category from the reason code.
     *
     * @param reasonCode the reason code
     * @return the code category
     */
    public static int getCategory(final int reasonCode) {
        // The AND keeps bits 16 to 31 and clears the sub-code: VERSA_TOKEN_EXPIRED 0x8003104b
        // gives 0x80030000. Any int is accepted, and a value outside these constants still yields
        // its upper half whether or not that matches a mask.
        return (CATEGORY_MASK & reasonCode);
    }

    /**
     * Tells whether the reason code points 'User Cancel' or not.
     *
     * @param reasonCode the reason code
     * @return true if the reason code is that of user cancel; false otherwise
     */
    public static boolean isUserCancel(final int reasonCode) {
        // Case labels are compile-time constants, as the switch requires, and two labels of equal
        // value would not compile, so the listed codes are distinct; the default path leaves false
        // for every other value, including OK.
        boolean result = false;
        // The match is on the whole value, not the category: 0x800f0002 shares USER_MASK with
        // USER_CANCELED yet returns false.
        switch (reasonCode) {
            case CommonReasonCode.USER_CANCELED:
            case CommonReasonCode.ACCOUNT_WEBAPP_CANCELED_BY_USER:
            case CommonReasonCode.VERSA_ACCESS_DENIED:
                result = true;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Tells whether the reason code points Web browser based cancellation.
     *
     * @param reasonCode the reason code
     * @return true if the reason code is that of web browser based cancellation; false otherwise
     */
    public static boolean shouldReplaceToUserCanceled(final int reasonCode) {
        // This set is the isUserCancel set without USER_CANCELED, so any code that returns true
        // here also returns true there, while USER_CANCELED itself returns false here;
        // VERSA_ACCESS_DENIED 0x8003104a returns true in both.
        boolean result = false;
        switch (reasonCode) {
            case CommonReasonCode.ACCOUNT_WEBAPP_CANCELED_BY_USER:
            case CommonReasonCode.VERSA_ACCESS_DENIED:
                result = true;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Generates a reason code with a specified category.
     *
     * @param category the category mask
     * @param subCode the code within the category
     * @return a reason code
     */
    public static int makeReasonCode(final int category, final int subCode) {
        // No masking is applied, so bits are merged as given: makeReasonCode(STORAGE_MASK, 0x0002)
        // gives 0x800c0002, which is STORAGE_ACCOUNT_SAVE_FAILED. A subCode of 0 returns the
        // category itself, and a subCode above 0xffff would set category bits, after which
        // getCategory no longer returns the category passed in.
        return category | subCode;
    }
}
