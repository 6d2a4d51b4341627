package com.cyrizo.commons.library.api.idps;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An Identity Provider object that creates a POST against the OAuth authentication endpoint,
 * sending the provider, the access token and optionally the client ID.
 */
public class OAuthIDP extends IDP {

    /**
     * Supported OAuth providers
     */
    public enum SupportedIDP {
        /**
         * These keys, not the enum names, are sent as the provider; GOOGLE is sent as "gplus".
         */
        OKTA("okta"),
        FACEBOOK("facebook"),
        GOOGLE("gplus");

        private final String key;

        SupportedIDP(String key) {
            this.key = key;
        }

        public String getKey() {
            return this.key;
        }

        /**
         * Matches ignoring case. Returns null for an unknown key, and for a null key, since
         * equalsIgnoreCase(null) is false.
         */
        public static SupportedIDP fromKey(String key) {
            for (SupportedIDP type : SupportedIDP.values()) {
                if (type.getKey().equalsIgnoreCase(key)) {
                    return type;
                }
            }
            return null;
        }
    }

    private String accessToken;
    private String clientID;
    /**
     * Kept alongside the provider held by IDP. This copy is the one sent in the body and is
     * parceled separately.
     */
    private String provider;

    /**
     * The authentication end point used in order to authentication the OAuth
     */
    private final static String AUTHENTICATE_ENDPOINT = "/oauth";

    //Region Constructors

    private OAuthIDP(Parcel in) {
        // Order must match writeToParcel: provider via super, then access token, client ID, and
        // provider again.
        super(in);
        accessToken = in.readString();
        clientID = in.readString();
        provider = in.readString();
    }

    /**
     * IDP constructor for the given provider name
     *
     * @param provider    the string of the provider's name
     * @param accessToken the access token that was granted before authentication
     */
    public OAuthIDP(@NonNull final String provider, @NonNull final String accessToken) {
        super(provider);
        // Both copies start with the same value.
        this.provider = provider;
        this.accessToken = accessToken;
    }

    /**
     * IDP constructor for one of the supported providers
     *
     * @param provider    the supported provider
     * @param accessToken the access token that was granted before authentication
     */
    public OAuthIDP(@NonNull final SupportedIDP provider, @NonNull final String accessToken) {
        // Maps the enum to its key, for example GOOGLE to "gplus".
        this(provider.getKey(), accessToken);
    }


    /**
     * IDP constructor for the given provider name
     *
     * @param provider    the string of the provider's name
     * @param accessToken the access token that was granted before authentication
     * @param clientID    the client ID of the authentication
     */
    public OAuthIDP(@NonNull final String provider, @NonNull final String accessToken, final String clientID) {
        this(provider, accessToken);
        this.clientID = clientID;
    }


    /**
     * IDP constructor for one of the supported providers
     *
     * @param provider    the supported provider
     * @param accessToken the access token that was granted before authentication
     * @param clientID    the client ID of the authentication
     */
    public OAuthIDP(@NonNull final SupportedIDP provider, @NonNull final String accessToken, final String clientID) {
        this(provider.getKey(), accessToken, clientID);
    }
    //EndRegion

    //Region Overridden methods from IDP

    /**
     * Returns the authentication end point.
     *
     * @return {@code String} the authentication endpoint used for OAuth providers
     * @see IDP#getAuthenticationEndPoint()
     */
    @Override
    public String getAuthenticationEndPoint() {
        return AUTHENTICATE_ENDPOINT;
    }

    /**
     * Creates a JSON object with the provider, the access token and, if set, the client ID.
     *
     * @return {@code JSONObject} body
     * @see IDP#getBody()
     */
    @Override
    public JSONObject getBody() {
        JSONObject bodyObject = new JSONObject();
        try {
            // org.json drops the key when the value is null, so a null provider or access token is
            // omitted, not sent as null.
            bodyObject.put("provider", this.provider);
        } catch (JSONException e) {
            // Do nothing.
        }
        try {
            bodyObject.put("accessToken", this.accessToken);
        } catch (JSONException e) {
            // Do nothing.
        }
        // clientID is optional and is sent only when one was given.
        if (this.clientID != null) {
            try {
                bodyObject.put("clientID", this.clientID);
            } catch (JSONException e) {
                //Do nothing.
            }
        }
        return bodyObject;
    }
    //EndRegion

    //Region Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(accessToken);
        out.writeString(clientID);
        out.writeString(provider);
    }

    public static final Parcelable.Creator<OAuthIDP> CREATOR = new Parcelable.Creator<OAuthIDP>() {
        public OAuthIDP createFromParcel(Parcel in) {
            return new OAuthIDP(in);
        }

        public OAuthIDP[] newArray(int size) {
            return new OAuthIDP[size];
        }
    };
    //EndRegion
}
