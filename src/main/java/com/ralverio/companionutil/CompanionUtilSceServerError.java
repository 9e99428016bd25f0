/*
 * Builds 32-bit error codes by OR-ing an HTTP status or a JSON error code onto one of four bases:
 * auth HTTP, auth JSON, server HTTP and server JSON. The public JSON entry points send 410 and 503
 * straight to the status mapping, and otherwise use the JSON code, falling back to the status when
 * that code is -1. Any path that finds its input outside the accepted range returns
 * SCE_SERVER_ERROR_UNEXPECTED instead. The validators keep the four result ranges apart, so a
 * result's prefix shows which mapping produced it.
 */
package com.ralverio.companionutil;

public class CompanionUtilSceServerError {
    public static final int SCE_SERVER_ERROR_CODE_INVALID  = -1;
    protected static final int SCE_SERVER_ERROR_UNEXPECTED  = 0x82ffffff;

    private static final int authHttpErrorBase    = 0x82e10000;
    private static final int serverJsonErrorBase   = 0x82000000;
    private static final int authJsonErrorBase   = 0x82e00000;
    private static final int serverHttpErrorBase   = 0x82f00000;

    /**
     * A status in 100..599 is OR-ed onto 0x82e10000, so 404 (0x194) gives 0x82e10194; anything
     * else, such as 0 or 600, gives 0x82ffffff.
     */
    public static int SCE_AUTH_SERVER_ERROR_HTTP_STATUS_CODE(int httpStatusCode) {
        return httpStatusErrorCode(httpStatusCode, authHttpErrorBase, SCE_SERVER_ERROR_UNEXPECTED);
    }

    public static int SCE_AUTH_SERVER_ERROR_SERVER_JSON_CODE(int authJsonCode, int httpStatusCode) {
        int errorCode   = SCE_SERVER_ERROR_UNEXPECTED;
        switch (httpStatusCode) {
        // For these two statuses the JSON code is ignored: 503 (0x1f7) always yields 0x82e101f7.
        case 410: //HTTP GONE : Server Control
        case 503: //HTTP UNAVAILABLE : Server Control
            errorCode = SCE_AUTH_SERVER_ERROR_HTTP_STATUS_CODE(httpStatusCode);
            break;
        case 400: // BAD_REQUEST
        case 401: // UNAUTHORIZED
        case 403: // FORBIDDEN
        case 404: // NOT_FOUND
        case 409: // CONFLICT
        case 500: // INTERNAL_SERVER_ERROR
        case 501: // NOT_IMPLEMENTED
        case 502: // BAD_GATEWAY
        case 504: // GATEWAY_TIMEOUT
        default:
            // -1 marks a response that yielded no JSON code, so the status is used instead: with
            // status 401 (0x191) the result is 0x82e10191. A code that is neither -1 nor a 16-bit
            // value leaves the result at 0x82ffffff.
            if (authJsonCode == SCE_SERVER_ERROR_CODE_INVALID) {
                // JSON parse error
                errorCode = SCE_AUTH_SERVER_ERROR_HTTP_STATUS_CODE(httpStatusCode);
            } else if (isAuthJsonCode(authJsonCode)) {
                // Auth JSON codes are limited to 16 bits, so results stay in
                // 0x82e00000..0x82e0ffff and never reach the 0x82e10000 HTTP range; 0x1234 gives
                // 0x82e01234.
                errorCode = authJsonErrorBase | authJsonCode;
            }
            break;
        }
        return errorCode;
    }

    public static int SCE_SERVER_ERROR_HTTP_STATUS_CODE(int httpStatusCode) {
        return httpStatusErrorCode(httpStatusCode, serverHttpErrorBase, SCE_SERVER_ERROR_UNEXPECTED);
    }

    public static int SCE_SERVER_ERROR_SERVER_JSON_CODE(int serverJsonCode, int httpStatusCode) {
        int errorCode   = SCE_SERVER_ERROR_UNEXPECTED;
        switch (httpStatusCode) {
        case 410: //HTTP GONE : Server Control
        case 503: //HTTP UNAVAILABLE : Server Control
            errorCode = SCE_SERVER_ERROR_HTTP_STATUS_CODE(httpStatusCode);
            break;
        case 400: // BAD_REQUEST
        case 401: // UNAUTHORIZED
        case 403: // FORBIDDEN
        case 404: // NOT_FOUND
        case 409: // CONFLICT
        case 500: // INTERNAL_SERVER_ERROR
        case 501: // NOT_IMPLEMENTED
        case 502: // BAD_GATEWAY
        case 504: // GATEWAY_TIMEOUT
        default:
            // Same fallback as the auth version but onto the server HTTP base: -1 with status 500
            // (0x1f4) gives 0x82f001f4.
            if (serverJsonCode == SCE_SERVER_ERROR_CODE_INVALID) {
                // JSON parse error and so on
                errorCode = SCE_SERVER_ERROR_HTTP_STATUS_CODE(httpStatusCode);
            } else if (isServerJsonCode(serverJsonCode)) {
                // A code in 0..0xbfffff yields 0x82000000..0x82bfffff, below both 0x82e/0x82f
                // bases and the 0x82ffffff fallback; 0x10 gives 0x82000010, while 0xc00000 fails
                // the range check and leaves 0x82ffffff.
                errorCode = serverJsonErrorBase | serverJsonCode;
            }
            break;
        }
        return errorCode;
    }


    /**
     * Applies the same rules as the default branch of SCE_AUTH_SERVER_ERROR_SERVER_JSON_CODE,
     * without the 410/503 override.
     */
    private static int authJsonErrorCodeWide(final int authJsonCode, final int httpStatusCode, final int w, final int x, final int y, final int z) {
        int errorCode   = SCE_SERVER_ERROR_UNEXPECTED;
        if (authJsonCode == SCE_SERVER_ERROR_CODE_INVALID) {
            // JSON parse error
            errorCode = httpStatusErrorCode(httpStatusCode, authHttpErrorBase, SCE_SERVER_ERROR_UNEXPECTED);
        } else if (isAuthJsonCode(authJsonCode)) {
            errorCode = authJsonErrorBase | authJsonCode;
        }
        return errorCode;
    }

    private static int serverJsonErrorCodeWide(final int serverJsonCode, final int httpStatusCode, final int w, final int x, final int y, final int z) {
        int errorCode   = SCE_SERVER_ERROR_UNEXPECTED;
        if (serverJsonCode == SCE_SERVER_ERROR_CODE_INVALID) {
            // JSON parse error and so on
            errorCode = httpStatusErrorCode(httpStatusCode, serverHttpErrorBase, SCE_SERVER_ERROR_UNEXPECTED);
        } else if (isServerJsonCode(serverJsonCode)) {
            errorCode = serverJsonCode | serverJsonErrorBase;
        }
        return errorCode;
    }

    /**
     * Same mapping as the default branch of SCE_SERVER_ERROR_SERVER_JSON_CODE, so a 503 here goes
     * through the JSON code rather than straight to the status.
     */
    private static int serverJsonErrorCode(final int serverJsonCode, final int httpStatusCode) {
        int errorCode   = SCE_SERVER_ERROR_UNEXPECTED;
        if (serverJsonCode == SCE_SERVER_ERROR_CODE_INVALID) {
            // JSON parse error and so on
            errorCode = httpStatusErrorCode(httpStatusCode, serverHttpErrorBase, SCE_SERVER_ERROR_UNEXPECTED);
        } else if (isServerJsonCode(serverJsonCode)) {
            errorCode = serverJsonCode | serverJsonErrorBase;
        }
        return errorCode;
    }

    /**
     * Shared by every status mapping; the initial 0x0 is always replaced, either by the OR-ed code
     * or by the caller's fallback.
     */
    private static int httpStatusErrorCode(final int httpStatusCode, final int errorBase, final int unexpectedErrorFallback) {
        int errorCode   = 0x0;
        if (isHttpStatusCode(httpStatusCode)) {
            errorCode = errorBase | httpStatusCode;
        } else {
            errorCode = unexpectedErrorFallback;
        }
        return errorCode;
    }

    private static boolean isServerJsonCode(final int serverJsonCode) {
        boolean result = false;
        // The mask test rejects negative values and anything wider than 24 bits; the range test
        // then caps accepted codes at 0xbfffff.
        if (((serverJsonCode & 0x00ffffff) == serverJsonCode) && isServerJsonCodeRange(serverJsonCode)) {
            result = true;
        }
        return result;
    }

    private static boolean isAuthJsonCode(final int authJsonCode) {
        boolean result = false;
        // Passes only values in 0..0xffff; any negative value, including -1, fails because its
        // high bits are set.
        if ((authJsonCode & 0x0000ffff) == authJsonCode) {
            result = true;
        }
        return result;
    }

    private static boolean isHttpStatusCode(final int httpStatusCode) {
        boolean result = false;
        if (100 <= httpStatusCode && httpStatusCode <= 599) {
            result = true;
        }
        return result;
    }

    private static boolean isServerJsonCodeRange(final int errorCode) {
        boolean result = false;

        // valid server JSON codes: 0x0 .. 0xbfffff (inclusive)
        if((errorCode >= 0) && (errorCode <= 0xbfffff)) {
            result = true;
        }
        return result;
    }
}
