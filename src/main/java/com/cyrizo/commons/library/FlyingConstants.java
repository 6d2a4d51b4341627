package com.cyrizo.commons.library;

/*
 * This class is common to the whole library, and serves as a holder for default values.
 */
public class FlyingConstants {
    /**
     * Passed to Logger.instance on every exception path in these API classes.
     */
    public static boolean IS_DEBUG = true;
    //This variable is used when you set something to an empty string instead of null.
    public static final String PREF_DEFAULT_EMPTY_STRING = "";
    /**
     * These preference keys sit in the store that clearSession wipes in full.
     */
    public static final String PREF_LANGUAGE_CODES = "LANGUAGE_CODES";
    public static final String PREF_USER_ID = "USER_ID";
    public static final String PREF_JWT_TOKEN = "JWT_TOKEN";
    public static final String PREF_DEVICE_ID = "DEVICE_ID";
    public static final String PREF_AUTHENTICATION = "LOGIN_AUTHENTICATED";

    /**
     * Matched case-insensitively in logoutAPI, where this server exception counts as already
     * logged out.
     */
    public static final String SERVER_ERROR_ACCESS_DENIED = "AccessDeniedException";
}
