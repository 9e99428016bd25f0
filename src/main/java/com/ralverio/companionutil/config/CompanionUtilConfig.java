/*
 * Holds private static configuration defaults: a debug flag that starts off, a library package
 * name, a "release" build type, and a fallback value, code and name.
 */
package com.ralverio.companionutil.config;

public final class CompanionUtilConfig {

    private static boolean DEBUG = false;

    private static String libraryPackageName = "com.ralverio.companionutil.libscecommunication";

    private static String buildType = "release";

    private static String fallbackValue = "";

    private static int fallbackCode = -1;

    private static String fallbackName = "";
}
