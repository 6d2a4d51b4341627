package com.cyrizo.commons.library.utils.filters;

import android.content.Context;
import android.os.Build;

/**
 * A class that users can pass in their desired filter for that specific login type
 */
public class LoginOptions {
    /**
     * Predefined login type of the login attempt
     */
    public enum FilterBy {
        /**
         * A social media oauth login attempt
         */
        LOGIN_WITH_OAUTH,

        /**
         * An external login attempt with a custom data provider name and access token
         */
        LOGIN_WITH_OTHER,

        /**
         * Login via remember me token
         */
        LOGIN_WITH_REMEMBER_ME_TOKEN,

        /**
         * Login via username and password
         */
        LOGIN_WITH_USERNAME,

        /**
         * Login via anonymous credentials
         */
        LOGIN_ANONYMOUSLY
    }

    /**
     * Social media types
     */
    public enum SocialMediaType {
        /**
         * Facebook
         */
        FACEBOOK
    }

    /**
     * The built-in provider string
     */
    public static final String PROVIDER_CYRIZO = "cyrizo";

    /**
     * The facebook provider string
     */
    public static final String PROVIDER_FACEBOOK = "facebook";

    /**
     * The attempted login type
     */
    private FilterBy filterBy;

    /**
     * The social media provider type. This is being used if filterType is set to
     * {@link LoginOptions.FilterBy#LOGIN_WITH_OAUTH}
     */
    private SocialMediaType socialMediaType;

    /**
     * Provider access token string
     */
    private String accessToken;

    /**
     * Provider access token signature string
     */
    private String accessTokenSignature;

    /**
     * The provider access token data provider string
     */
    private String providerName;

    /**
     * Attaches JWT token to the return object
     */
    private boolean jwt;

    /**
     * Attaches remember me token to the return object
     */
    private boolean rememberMe;

    /**
     * Attaches device os version to the return object
     */
    private boolean deviceOsVersion;

    /**
     * To log the user in using email
     */
    private String username;

    /**
     * To log the user in using password
     */
    private String password;

    /**
     * Endpoint of the request
     */
    private String endpoint;

    /**
     * Login Options constructor that gets called upon building the login filter
     * @param builder The options object from the builder which will populate the variables
     * of the main object
     */
    private LoginOptions(final Builder.Options builder) {
        // Copies only the fields that the login type uses; all others stay null.
        filterBy = builder.filterBy;

        // Switching on a null filterBy throws NullPointerException; every Builder entry point sets
        // it. LOGIN_ANONYMOUSLY matches no case and copies no credentials.
        switch (filterBy) {
            case LOGIN_WITH_OAUTH:
                socialMediaType = builder.socialMediaType;
                accessToken = builder.accessToken;
                break;
            case LOGIN_WITH_REMEMBER_ME_TOKEN:
                accessToken = builder.accessToken;
                providerName = builder.providerName;
                break;
            case LOGIN_WITH_USERNAME:
                username = builder.username;
                password = builder.password;
                break;
            case LOGIN_WITH_OTHER:
                accessTokenSignature = builder.accessTokenSignature;
                accessToken = builder.accessToken;
                providerName = builder.providerName;
                break;
        }

        // These four are copied for every login type, including anonymous.
        endpoint = builder.endpoint;
        deviceOsVersion = builder.deviceOsVersion;
        rememberMe = builder.rememberMe;
        jwt = builder.jwt;
    }

    /**
     * Returns the endpoint of the request
     * @return Endpoint of the request
     */
    public String getEndpoint() {
        return endpoint;
    }

    /**
     * Gets the string being filtered
     * @return The JSON body of the login request, or null for an anonymous login
     */
    public String getFilter() {
        // The JSON is built by concatenation, and every string value passes through escape first.
        String buffer = "{";
        /**
         * Parse only the needed filters for the requested login type
         */
        switch (filterBy) {
            case LOGIN_WITH_OAUTH:
                // Both branches pick facebook, and this overwrites providerName on the instance.
                switch (socialMediaType) {
                    case FACEBOOK:
                        providerName = PROVIDER_FACEBOOK;
                        break;
                    default:
                        // by default it's facebook
                        providerName = PROVIDER_FACEBOOK;
                        break;
                }
                buffer += "\"accessToken\": \"" + escape(accessToken) + "\"," +
                        "\"providerName\": \"" + escape(providerName) + "\"";
                break;
            case LOGIN_WITH_REMEMBER_ME_TOKEN:
                buffer += "\"accessToken\": \"" + escape(accessToken) + "\"," +
                        "\"providerName\": \"" + escape(providerName) + "\"";
                break;
            case LOGIN_WITH_USERNAME:
                buffer += "\"email\": \"" + escape(username) + "\"," +
                        "\"password\": \"" + escape(password) + "\"";
                break;
            case LOGIN_WITH_OTHER:
                // Sample output: {"accessToken": "a", "accessTokenSignature": "s","providerName":
                // "p"}.
                buffer += "\"accessToken\": \"" + escape(accessToken) + "\", " +
                        "\"accessTokenSignature\": \"" + escape(accessTokenSignature) + "\"," +
                        "\"providerName\": \"" + escape(providerName) + "\"";
                break;
            // Reached by LOGIN_ANONYMOUSLY; null means the request has no body.
            default:
                return null;
        }

        /**
         * Append extras to the request according to user desired attachments
         */
        if (isJWTSet()) buffer += ", \"includeCredentialsJwt\" : true"; // attach JWT
        // Each extra starts with a comma, which relies on every case above having written at least
        // one field.
        if (isRememberMeSet()) buffer += ", \"rememberMe\" : true"; // attach rememberMe
        // SDK_INT is the API level, sent as a quoted string; e.g. "deviceOsVersion": "28".
        if (deviceOsVersion) buffer += ", \"deviceOsVersion\": \"" + Build.VERSION.SDK_INT + "\""; // attach device os version

        buffer += "}";

        return buffer;
    }

    /**
     * Escapes a value for use inside a JSON string; null stays null
     */
    private static String escape(final String value) {
        if (value == null) {
            return null;
        }
        // Backslashes must be replaced first, or the backslashes added for quotes and control
        // characters would be doubled again; e.g. a"b becomes a\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }

    /**
     * Returns the predefined login type that has been set for the attempt
     * @return LoginOptions.FilterType of the attempted login
     */
    public FilterBy getType() {
        return filterBy;
    }

    /**
     * Returns if JWT return is set
     * @return Whether JWT return is set or not
     */
    public boolean isJWTSet() {
        return jwt;
    }

    /**
     * Returns if remember me return is set
     * @return Whether remember me return is set or not
     */
    public boolean isRememberMeSet() {
        return rememberMe;
    }

    /**
     * Builder class for login filter
     */
    public static class Builder {
        /**
         * The social media provider type. This is being used if {@link LoginOptions#filterBy}
         * is set to {@link FilterBy#LOGIN_WITH_OAUTH}
         */
        private SocialMediaType socialMediaType;

        /**
         * Provider access token string
         */
        private String accessToken;

        /**
         * Provider access token signature string
         */
        private String accessSignature;

        /**
         * The users email
         */
        private String username;

        /**
         * The users password
         */
        private String password;

        /**
         * The provider access token data provider string
         */
        private String dataProvider;

        /**
         * The login type
         */
        private FilterBy filterBy;

        /**
         * Endpoint of the request
         */
        private String endpoint;

        /**
         * Constructor that ignores the given context
         * @deprecated No need to instantiate with the context any longer
         * @param context Android context
         */
        @Deprecated
        public Builder(final Context context) {}

        /**
         * Constructor to get a new builder object
         */
        public Builder() {}

        /**
         * Builds a new object with the set attributes
         * @return Options object to build the login options upon
         */
        public Options loginViaSyntheticID(final String accessToken, final String accessSignature, final String dataProvider) {
            // Synthetic ID login maps to LOGIN_WITH_OTHER, so getFilter sends the token, the
            // signature and the provider name.
            this.accessToken = accessToken;
            this.accessSignature = accessSignature;
            this.dataProvider = dataProvider;

            endpoint = "/Users/SignedLogin";
            filterBy = FilterBy.LOGIN_WITH_OTHER;
            // Options copies the builder's values now, so later calls on this builder don't change
            // the Options returned here.
            return new Options(this);
        }

        /**
         * Builds a new object with the set attributes
         * @return Options object to build the login options upon
         */
        public Options loginViaEmail(final String username, final String password) {
            this.username = username;
            this.password = password;

            endpoint = "/Users/Login";
            filterBy = FilterBy.LOGIN_WITH_USERNAME;
            return new Options(this);
        }

        /**
         * Builds a new object with the set attributes
         * @return Options object to build the login options upon
         */
        public Options loginAnonymously() {
            // Sets no endpoint: a fresh builder leaves it null, while a reused one keeps the last
            // endpoint it set.
            filterBy = FilterBy.LOGIN_ANONYMOUSLY;
            return new Options(this);
        }

        /**
         * Builder class to set attributes of the builder
         */
        public static class Options {
            /**
             * Optional attribute to attach JWT token to the return object
             */
            private boolean jwt = true;

            /**
             * Optional attribute to attach remember me token to the return object
             */
            private boolean rememberMe = true;

            /**
             * Optional attribute to attach device os version to the return object
             */
            private boolean deviceOsVersion;

            /**
             * The login type
             */
            private FilterBy filterBy;

            /**
             * The social media provider type. This is being used if {@link LoginOptions#filterBy}
             * is set to {@link FilterBy#LOGIN_WITH_OAUTH}
             */
            private SocialMediaType socialMediaType;

            /**
             * Provider access token string
             */
            private String accessToken;

            /**
             * Provider access token signature string
             */
            private String accessTokenSignature;

            /**
             * The provider access token data provider string
             */
            private String providerName;

            /**
             * The users email
             */
            private String username;

            /**
             * The users password
             */
            private String password;

            /**
             * Endpoint of the request
             */
            private String endpoint;

            /**
             * Constructor for the options builder
             * @param builder Builder which the options should be invoked from
             */
            private Options(final Builder builder) {
                // jwt and rememberMe start true here and deviceOsVersion starts false, whatever
                // the login type.
                endpoint = builder.endpoint;

                filterBy = builder.filterBy;

                // Mirrors the LoginOptions constructor; dataProvider becomes providerName and
                // accessSignature becomes accessTokenSignature.
                switch (filterBy) {
                    case LOGIN_WITH_OAUTH:
                        socialMediaType = builder.socialMediaType;
                        accessToken = builder.accessToken;
                        break;
                    case LOGIN_WITH_REMEMBER_ME_TOKEN:
                        accessToken = builder.accessToken;
                        providerName = builder.dataProvider;
                        break;
                    case LOGIN_WITH_USERNAME:
                        username = builder.username;
                        password = builder.password;
                        break;
                    case LOGIN_WITH_OTHER:
                        accessTokenSignature = builder.accessSignature;
                        accessToken = builder.accessToken;
                        providerName = builder.dataProvider;
                        break;
                }
            }

            /**
             * Builds the {@link Options} to an actual login options object
             * @return The desired login options
             */
            public LoginOptions build() {
                // May be called more than once; each call builds a new LoginOptions from the
                // current flags.
                return new LoginOptions(this);
            }

            /**
             * Opt out of having the JWT token be returned with the user profile.
             * @return {@link Options} to build upon the attribute
             */
            public Options disableJWTReturn() {
                // JWT return defaults to true, and this is the only call that turns it off.
                jwt = false;
                return this;
            }

            /**
             * Opt out of having the users remember me token be returned with the user profile.
             * @return {@link Options} to build upon the attribute
             */
            public Options disableRememberMeReturn() {
                // Remember me defaults to true, and this is the only call that turns it off.
                rememberMe = false;
                return this;
            }

            /**
             * Ask if the returned user profile should include device os version or not
             * @return {@link Options} to build upon the attribute
             */
            public Options setDeviceOSVersion() {
                // Off unless this is called; once set, this Options offers no way to turn it off
                // again.
                deviceOsVersion = true;
                return this;
            }

            /**
             * Ask if the returned user profile should include JWT token or not
             * @deprecated JWT token is returned with the user profile by default
             * @return {@link Options} to build upon the attribute
             */
            @Deprecated
            public Options setJWTToken() {
                // jwt already defaults to true, so this only undoes an earlier disableJWTReturn.
                jwt = true;
                return this;
            }

            /**
             * Ask if the returned user profile should include remember me token or not
             * @deprecated Remember me token is returned with the user profile by default
             * @return {@link Options} to build upon the attribute
             */
            @Deprecated
            public Options setRememberMeToken() {
                // rememberMe already defaults to true, so this only undoes an earlier
                // disableRememberMeReturn.
                rememberMe = true;
                return this;
            }
        }
    }
}
