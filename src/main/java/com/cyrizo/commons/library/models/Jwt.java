/*
 * Reads the userID and exp claims from a token's payload into an immutable Jwt. decodeJWTToken is
 * the only way to build one, since the constructor is private.
 */
package com.cyrizo.commons.library.models;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The claims of a saved JWT that the SDK reads: the user id and the expiry. Only the payload part is
 * decoded; the signature is the server's business and is not checked here.
 */
public class Jwt {
    private final String userID;
    private final long expiry;

    private Jwt(String userID, long expiry) {
        this.userID = userID;
        this.expiry = expiry;
    }

    /**
     * @param token header.payload.signature, each part base64url encoded
     * @throws IllegalArgumentException when the token is not a JWT
     */
    public static Jwt decodeJWTToken(String token) {
        // split takes a regex, so the dot is escaped. A token without any dot gives one part and
        // is rejected; extra parts beyond the payload are ignored.
        String[] parts = token.split("\\.");
        if (parts.length < 2) {
            throw new IllegalArgumentException("Not a JWT");
        }
        try {
            // The flags select the URL-safe alphabet, which uses '-' and '_', and accept the
            // payload without '=' padding. A part that is not valid base64 makes decode throw
            // IllegalArgumentException directly.
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            JSONObject claims = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            // Missing claims do not throw: userID becomes an empty string and exp becomes 0.
            return new Jwt(claims.optString("userID"), claims.optLong("exp"));
        } catch (JSONException e) {
            // Wrapping the JSON failure keeps IllegalArgumentException as the only exception type
            // callers have to catch.
            throw new IllegalArgumentException("Invalid JWT payload", e);
        }
    }

    public String getUserID() {
        return userID;
    }

    /**
     * @return the exp claim, in epoch seconds
     */
    public long getExpiry() {
        return expiry;
    }
}
