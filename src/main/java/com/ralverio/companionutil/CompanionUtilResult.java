/*
 * Defines integer result codes in two tiers. The public top-level results are -1 for success, 0
 * for cancel and small positive errors. The package-private detail codes share the 0x80f8 upper
 * half. convertErrorCode lifts a bare low code into that upper half so it can be compared directly
 * with the detail constants.
 */
package com.ralverio.companionutil;

/**
 * CompanionUtilResult
 */
public class CompanionUtilResult {
    // Operation was successful.
    public static final int RESULT_OK = -1;

    // Operation was cancelled.
    public static final int RESULT_CANCELED = 0;

    // Internal error status.
    public static final int ERROR_UNKNOWN     = 100;
    /**
     * Package-private, unlike the public codes around it, so it is visible only inside this
     * package.
     */
    static final int RETRY_DISCOVERY          = 101;

    // Failed to bind service of server discovery
    public static final int ERROR_BIND_FAILED        = 2;
    // Session connection failed
    public static final int ERROR_SESSION_FAILED     = 3;
    // This function must be called after bind.
    public static final int ERROR_NOT_BIND           = 4;
    // Invalid parameters
    public static final int ERROR_INVALID_PARAM      = 5;
    // Permission not granted.
    public static final int ERROR_PERMISSION_NOT_GRANTED  = 6;

    /**
     * Error Detail.
     */

    final static int ERROR_DETAIL_NONE = 0x0;
    final static int ERROR_DETAIL_MASK = -R.color.tw__blue_default;

    final static int ERROR_DETAIL_SIGNIN_LOGIN_GENERIC = 0x80f80b01;
    final static int ERROR_DETAIL_SIGNIN_OAUTH_GENERIC = 0x80f80a01;

    // internal error start
    final static int ERROR_DETAIL_INTERNAL_ERROR       = 0x80f80901;
    // internal error end

    final static int ERROR_DETAIL_ALREADY_CONNECTED_SYSCOMP = 0x80f80008;
    final static int ERROR_DETAIL_ALREADY_CONNECTED_GAMECOMP = 0x80f80011;
    final static int ERROR_DETAIL_TOO_MANY_REGISTERED_DEVICES = 0x80f8001a;

    /**
     * Each detail code keeps its distinguishing bits in the low half; convertErrorCode turns a
     * bare low value such as 0x0001 into 0x80f80001, which equals ERROR_DETAIL_BUSY.
     */
    final static int ERROR_DETAIL_BUSY = 0x80f80001;
    final static int ERROR_DETAIL_PROHIBITED = 0x80f80009;
    final static int ERROR_DETAIL_MAX_USER = 0x80f80007;
    final static int ERROR_DETAIL_AUTH_FAILURE = 0x80f80006;
    final static int ERROR_DETAIL_NO_MEMORY = 0x80f80005;
    final static int ERROR_DETAIL_PASSCODE_IS_UNMATCHED = 0x80f80018;
    final static int ERROR_DETAIL_PIN_IS_UNMATCHED = 0x80f80017;
    final static int ERROR_DETAIL_ALREADY_LOGGED_OUT = 0x80f8001b;

    final static int ERROR_DETAIL_SERVER_OBSOLETE = 0x80f80003;
    final static int ERROR_DETAIL_CLIENT_MUST_UPDATE = 0x80f80002;

    final static int ERROR_DETAIL_BOOTING = 0x80f80010;
    final static int ERROR_DETAIL_NO_CLIENT = 0x80f8000f;
    final static int ERROR_DETAIL_INVALID_PARAMETER = 0x80f8000e;
    final static int ERROR_DETAIL_DOWNLOADING = 0x80f8000d;
    final static int ERROR_DETAIL_NO_SUCH_GAME = 0x80f8000c;
    final static int ERROR_DETAIL_NOT_AUTHENTICATED = 0x80f8000b;
    final static int ERROR_DETAIL_NO_NETWORK = 0x80f80801;
    final static int ERROR_DETAIL_NO_RESPONSE = 0x80f80802;
    final static int ERROR_DETAIL_NETWORK_DISCONNECTED = 0x80f80803;
    final static int ERROR_DETAIL_ANOTHER_USER_IS_ACTIVE = 0x80f80012;
    final static int ERROR_DETAIL_OSK_USED_BY_ANOTHER_USER = 0x80f80013;
    final static int ERROR_DETAIL_NO_LOCAL_ACCOUNT = 0x80f80015;
    final static int ERROR_DETAIL_PIN_IS_NEEDED = 0x80f80014;
    final static int ERROR_DETAIL_PASSCODE_IS_NEEDED = 0x80f80016;
    final static int ERROR_DETAIL_LOGIN_MGR_BUSY = 0x80f8001e;

    // Codes without a set top nibble are moved into the 0x80f8xxxx range.
    static int convertErrorCode(int error) {
        // Only values whose top four bits are all zero are rewritten; negative values and values
        // already carrying a prefix, such as RESULT_OK (-1) or any ERROR_DETAIL constant, pass
        // through unchanged.
        if ((error & 0xf0000000) == 0) {
            // The mask keeps the low 28 bits and the OR forces 0x80f8 on top, so 0x5 becomes
            // 0x80f80005 (ERROR_DETAIL_NO_MEMORY) and 0 becomes 0x80f80000; input bits already
            // inside 0x00f80000 are absorbed by the OR, so such inputs share an output with
            // others.
            error = ((error & 0x0fffffff) | 0x80f80000);
        }
        return error;
    }


}
