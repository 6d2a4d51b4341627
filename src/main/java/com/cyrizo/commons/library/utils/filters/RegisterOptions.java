package com.cyrizo.commons.library.utils.filters;

/**
 * Desired registration attributes to be attached to the registration request
 */
public class RegisterOptions {
    /**
     * Optional attribute to attach JWT token to the return object
     */
    private boolean includeJwt;

    /**
     * Optional attribute to attach remember me token to the return object
     */
    private boolean retrieveRememberMeToken;

    /**
     * User's first name that should be attached to the backend request
     */
    private String firstName;

    /**
     * User's last name that should be attached to the backend request
     */
    private String lastName;

    /**
     * User's email that should be attached to the backend request
     */
    private String email;

    /**
     * User's Password that should be attached to the backend request
     */
    private String password;

    /**
     * Constructor for the register options builder only to be invoked when the
     * build() method is called
     * @param builder Builder object to be built upon
     */
    private RegisterOptions(final Builder.Options builder) {
        // The fields start null, so a null value in the builder leaves the field null.
        if (builder.email != null) {
            email = builder.email;
        }

        if (builder.password != null) {
            password = builder.password;
        }

        if (builder.firstName != null) {
            firstName = builder.firstName;
        }

        if (builder.lastName != null) {
            lastName = builder.lastName;
        }

        // Both flags are copied unconditionally; Options sets them true unless disabled.
        retrieveRememberMeToken = builder.retrieveRememberMeToken;
        includeJwt = builder.includeJwt;
    }

    /**
     * Parses the filter into a format that can be attached to the
     * backend request
     * @return A user parsed string of the desired register options
     */
    public String getRequest() {
        // Builds the JSON by concatenation, and every string value passes through escape first.
        String buffer = "{";

        // Email and password are written only as a pair; if either is null, both are left out.
        if (email != null && password != null) {
            buffer += "\"email\": \"" + escape(email) + "\"," +
                    "\"password\": \"" + escape(password) + "\"";
        }

        // retrieveRememberMeToken is not part of this body; callers read it through
        // isRetrieveRememberMeToken.
        if (includeJwt) {
            buffer += (buffer.length() > 1 ? ", " : "") + "\"includeCredentialsJwt\" : true";
        }

        if (firstName != null) {
            // Sample fragment: , "firstName" : "Ann" (no comma right after the opening brace).
            buffer += (buffer.length() > 1 ? ", " : "") + "\"firstName\" : \"" + escape(firstName) + "\"";
        }

        if (lastName != null) {
            buffer += (buffer.length() > 1 ? ", " : "") + "\"lastName\" : \"" + escape(lastName) + "\"";
        }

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
        // Backslashes are replaced first, so the escapes added for quotes and control characters
        // are not doubled again.
        return value.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }

    /**
     * Returns booleans indicating whether the user profile
     * should return the users remember me object or not
     * @return The attached request's boolean flag whether to attach
     * users remember me object to the user profile
     */
    public boolean isRetrieveRememberMeToken() {
        return retrieveRememberMeToken;
    }

    /**
     * Builder class for register options
     */
    public static class Builder {
        /**
         * User's Email
         */
        private String email;

        /**
         * User's Password
         */
        private String password;

        /**
         * Method that is invoked to set users email and password
         * @param email User's email
         * @param password User's password
         * @return {@link RegisterOptions.Builder.Options} object to build upon the builder
         */
        public Options setUserCredentials(final String email, final String password) {
            this.email = email;
            this.password = password;
            // Options copies email and password now, so a later setUserCredentials call doesn't
            // affect this Options.
            return new Options(this);
        }

        /**
         * Options class holding the attributes set upon the builder.
         */
        public static class Options {
            /**
             * Optional attribute to attach JWT token to the return object
             */
            private boolean includeJwt;

            /**
             * Optional attribute to attach remember me token to the return object
             */
            private boolean retrieveRememberMeToken;

            /**
             * User's first name that should be attached to the backend request
             */
            private String firstName;

            /**
             * User's last name that should be attached to the backend request
             */
            private String lastName;

            /**
             * User's email that should be attached to the backend request
             */
            private String email;

            /**
             * User's password that should be attached to the backend request
             */
            private String password;

            /**
             * Constructor to invoke the initially set attributes of the builder
             * @param builder The builder object to work upon
             */
            public Options(final Builder builder) {
                if (builder.email != null) {
                    email = builder.email;
                }

                if (builder.password != null) {
                    password = builder.password;
                }

                // Both default to true; disableRememberMe and disableJWT are the only calls that
                // clear them.
                retrieveRememberMeToken = true;
                includeJwt = true;
            }

            /**
             * Builds and returns the RegisterOptions object
             * @return The RegisterOptions object to work with
             */
            public RegisterOptions build() {
                return new RegisterOptions(this);
            }

            /**
             * Opt out of having the remember me token be returned with the user profile.
             * @return {@link Options} to build upon the attribute
             */
            public Options disableRememberMe() {
                retrieveRememberMeToken = false;
                return this;
            }

            /**
             * Opt out of having the JWT token be returned with the user profile.
             * @return {@link Options} to build upon the attribute
             */
            public Options disableJWT() {
                includeJwt = false;
                return this;
            }

            /**
             * Sets the user's first and last name to be attached to the request
             * @return {@link Options} to build upon the attribute
             */
            public Options setUserInformation(final String firstName, final String lastName) {
                // Either name may be null, and getRequest then leaves that name out.
                this.firstName = firstName;
                this.lastName = lastName;
                return this;
            }
        }
    }
}
