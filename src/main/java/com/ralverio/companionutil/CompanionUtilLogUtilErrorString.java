/*
 * Turns numeric result codes from login and game-start requests into user-facing text drawn from
 * the app's string resources. Both public methods switch on the code, look up a string resource by
 * name through R_string and return it. Success and other neutral codes give an empty string, and
 * any code not listed gives a generic message with a hex code appended. The methods share no state
 * and can be called in any order; each needs a Context whose resources hold the named strings.
 */
package com.ralverio.companionutil;

import android.content.Context;

import java.util.Locale;

public class CompanionUtilLogUtilErrorString {
    /**
     * Limit shown to the user in the too-many-devices message. It is passed to String.format as
     * the text "16" rather than an int, so the resource's placeholder must accept a string.
     */
    private static final int DEVICE_REGISTER_MAX = 16;

    /**
     * Resolves a string resource id by name at run time instead of through a generated R class, so
     * every name below must match a resource name exactly; a typo is not caught at compile time.
     */
    private static int R_string(Context context, String name) {
        return CompanionUtilResource.getResourceId(context, "string", name);
    }

    /**
     * Returns an empty string for OCCP_OK, so a caller can test for empty to tell success from
     * failure.
     */
    static public String getStringForLogin(Context context, int error) {
        String message = "";
        switch (error) {
            case CompanionUtilPacket.OCCP_MAX_USER:
            message = context.getResources().getString(
                R_string(context,
                    "com_ralverio_companionutil_msg_login_error_maximum_user_logon"));
            break;
            case CompanionUtilPacket.OCCP_SERVER_OBSOLETE:
            message = context.getResources().getString(
                R_string(
                    context,
                    "com_ralverio_companionutil_msg_comp_error_need_system_update"));
            break;
            case CompanionUtilPacket.OCCP_AUTH_FAILURE:
            // Authentication failure, a bad parameter and a busy login manager all map to the same
            // could-not-login text, so the user cannot tell them apart from the message alone.
            case CompanionUtilPacket.OCCP_INVALID_PARAMETER:
            case CompanionUtilPacket.OCCP_LOGIN_MGR_BUSY:
            message = context.getResources().getString(
                R_string(context,
                    "com_ralverio_companionutil_msg_comp_error_could_not_login"));
            break;
            case CompanionUtilPacket.OCCP_CLIENT_MUST_UPDATE:
            message = context.getResources().getString(
                R_string(context,
                    "com_ralverio_companionutil_msg_comp_error_need_this_app"));
            break;
            case CompanionUtilPacket.OCCP_ALREADY_CONNECTED_GAMECOMP:
            message = context.getResources().getString(
                R_string(context,
                    "com_ralverio_companionutil_msg_comp_error_close_gamecomp"));
            break;
            case CompanionUtilPacket.OCCP_ALREADY_CONNECTED_SYSCOMP:
            message = context
                .getResources()
                .getString(
                    R_string(context,
                        "com_ralverio_companionutil_msg_comp_error_close_syscomp"));
            break;
            case CompanionUtilPacket.OCCP_OK:
            break;
            case CompanionUtilPacket.ERR_NO_RESPONSE:
            message = context.getResources().getString(
                R_string(context,
                    "com_ralverio_companionutil_msg_comp_error_connection_timeout"));
            break;
            case CompanionUtilPacket.ERR_NETWORK_DISCONNECTED:
            message =
                context.getResources()
                    .getString(
                        R_string(
                            context,
                            "com_ralverio_companionutil_msg_error_while_network_connection"));
            break;
            case CompanionUtilPacket.OCCP_NO_LOCAL_ACCOUNT:
            message = context.getResources().getString(
                R_string(context,
                    "com_ralverio_companionutil_msg_error_comp_not_signed_in_ps4"));
            break;
            case CompanionUtilPacket.OCCP_TOO_MANY_REGISTERED_DEVICES:
            // The resource text is a format string whose placeholder is filled with
            // DEVICE_REGISTER_MAX, giving for example "16" in the shown sentence.
            message = String
                .format(context
                        .getResources()
                        .getString(
                            R_string(
                                context,
                                "com_ralverio_companionutil_msg_error_register_device_over")),
                    Integer.toString(DEVICE_REGISTER_MAX));
            break;
            default:
            // Generic message followed by the converted error code in hex
            message =
                context.getResources()
                    .getString(
                        R_string(context,
                            "com_ralverio_companionutil_msg_error_occurred"))
                    + "\n";
            // The code shown is the converted value, not the raw input. Integer.toHexString gives
            // lowercase digits without padding, and uppercasing with Locale.ENGLISH keeps the
            // letters A to F even under locales with special case rules such as Turkish. For a
            // converted value of 255 the suffix reads "(C-FF)".
            message +=
                "(C-"
                    + Integer.toHexString(
                        CompanionUtilResult.convertErrorCode(error))
                        .toUpperCase(Locale.ENGLISH) + ")";
            break;
        }
        return message;
    }

    /**
     * Same contract as getStringForLogin, but covering the codes a game-start request can return.
     * Codes shared with login reuse the same resources, so both methods show identical text for
     * them.
     */
    static public String getStringForGameBoot(Context context, int error) {
        String message = "";
        switch (error) {
            case CompanionUtilPacket.OCCP_OK:
            break;
            case CompanionUtilPacket.OCCP_ALREADY_CONNECTED_GAMECOMP:
            message = context.getResources().getString(
                R_string(context,
                    "com_ralverio_companionutil_msg_comp_error_close_gamecomp"));
            break;
            case CompanionUtilPacket.OCCP_ALREADY_CONNECTED_SYSCOMP:
            message = context
                .getResources()
                .getString(
                    R_string(context,
                        "com_ralverio_companionutil_msg_comp_error_close_syscomp"));
            break;
            case CompanionUtilPacket.ERR_NETWORK_DISCONNECTED:
            message =
                context.getResources()
                    .getString(
                        R_string(
                            context,
                            "com_ralverio_companionutil_msg_error_while_network_connection"));
            break;
            case CompanionUtilPacket.ERR_NO_RESPONSE:
            message = context.getResources().getString(
                R_string(context,
                    "com_ralverio_companionutil_msg_comp_error_connection_timeout"));
            break;
            // An unknown game, a bad parameter and a game that is still booting all show the
            // could-not-start text.
            case CompanionUtilPacket.OCCP_NO_SUCH_GAME:
            case CompanionUtilPacket.OCCP_INVALID_PARAMETER:
            case CompanionUtilPacket.OCCP_BOOTING:
            message = context.getResources().getString(
                R_string(context,
                    "com_ralverio_companionutil_msg_comp_error_could_not_start"));
            break;
            case CompanionUtilPacket.OCCP_ANOTHER_USER_IS_ACTIVE:
            message = context.getResources().getString(
                R_string(context,
                    "com_ralverio_companionutil_msg_comp_error_other_user_using"));
            break;
            // A game that is already running gives an empty string, the same as success, so a
            // caller testing for empty treats it as no error.
            case CompanionUtilPacket.OCCP_ALREADY_RUNNING:
            break;
            default:
            // Generic message followed by the converted error code in hex
            message =
                context.getResources()
                    .getString(
                            R_string(context,
                                    "com_ralverio_companionutil_msg_error_occurred"))
                    + "\n";
            // Same suffix as in the login method: the converted code in uppercase hex, for example
            // "(C-1A)" for a converted value of 26.
            message +=
                "(C-"
                    + Integer.toHexString(
                            CompanionUtilResult.convertErrorCode(error))
                            .toUpperCase(Locale.ENGLISH) + ")";
            break;
        }
        return message;
    }
}
