package com.cyrizo.commons.library.api.idps

import android.os.Parcel
import android.os.Parcelable
import com.cyrizo.commons.library.utils.Utilities
import org.json.JSONObject

/**
 * This class assists in registering a user through oauth.
 *
 * Usage:
 *
 * ```
 * try {
 *     Cyrizo.Users.register(OAuthIDP(OAuthIDP.SupportedIDP.FACEBOOK, "<access-token>", "<client-id>"), object : CyrizoQueryCallback<UserInfo>{
 *         override fun onCompletion(result: QueryResult<UserInfo>) {
 *             //...
 *         }
 *     })
 *     // OR if you do not want a callback object:
 *     // Note that this method makes synchronous calls to the server thus it should not be performed on the main thread.
 *     val user = Cyrizo.Users.registerSync(OAuthIDP(OAuthIDP.SupportedIDP.FACEBOOK, "<access-token>", "<client-id>"))
 * } catch (e: IllegalArgumentException) {
 *     e.printStackTrace()
 * }
 * ```
 */
class OAuthIDP : IDP {

    /**
     * Provider (e.g. facebook)
     * @return [String]
     */
    override var provider: String? = null

    /**
     * IDP Access Token given by the respective SDK.
     * Specific to the IDP e.g. Okta, Facebook, etc.
     * @return [String]
     */
    private var accessToken: String? = null

    /**
     * Optional Client ID, sent with the request only when set.
     *
     * @return [String]
     */
    private var clientID: String? = null

    /**
     * The supported Identity provider to be passed to [provider].
     *
     * @property key provider Key
     */
    enum class SupportedIDP constructor(val key: String) {
        /** Okta.*/
        OKTA("okta"),
        /** Facebook.*/
        FACEBOOK("facebook"),
        /** Google.*/
        GOOGLE("gplus");

        companion object {
            /**
             * Matching ignores case, so "GPLUS" gives GOOGLE. Returns null for a null key or one
             * that matches no constant.
             */
            fun fromKey(key: String?): SupportedIDP? =
                    values()
                            .firstOrNull { t -> t.key.equals(key, true) }
        }
    }

    /**
     * Reads must follow the order of writeToParcel: the parent's data first, then accessToken,
     * clientID and provider.
     */
    private constructor(inputParcel: Parcel) : super(inputParcel) {
        accessToken = inputParcel.readString()
        clientID = inputParcel.readString()
        provider = inputParcel.readString()
    }

    /**
     * Constructor taking a provider and access token.
     *
     * @param provider Identity provider
     * @param accessToken IDP Access Token
     */
    constructor(provider: String, accessToken: String) : super(provider) {
        // This class overrides provider with its own backing field, and that field's initializer
        // runs after the parent constructor, so provider stays null until it is assigned here.
        this.provider = provider
        this.accessToken = accessToken
    }

    /**
     * Constructor taking an IDP enum and an access token.
     * It's a convenience constructor for [OAuthIDP.OAuthIDP].
     *
     * @param idp [SupportedIDP]
     * @param accessToken
     */
    constructor(idp: SupportedIDP, accessToken: String) : this(idp.key, accessToken)

    /**
     * Alternative constructor if the IDP you're authenticating with supports a Client ID.
     * @param provider IDP (I.e. gplus)
     * @param accessToken IDP Access Token
     * @param clientID Client ID
     */
    constructor(provider: String, accessToken: String, clientID: String?) : this(provider, accessToken) {
        // A null clientID is allowed and leaves the field unset, so getBody omits it.
        this.clientID = clientID
    }

    /**
     * Alternative constructor if the IDP you're authenticating with supports a Client ID.
     * @param idp [SupportedIDP]
     * @param accessToken IDP Access Token
     * @param clientID Client ID
     */
    constructor(idp: SupportedIDP, accessToken: String, clientID: String?) : this(idp.key, accessToken, clientID)

    /**
     * Gets the endpoint where this object shall be sent to log in
     */
    override fun getAuthenticationEndPoint(): String {
        return "/oauth"
    }

    /**
     * Gets the body of the request to be sent over
     */
    override fun getBody(): JSONObject {
        val bodyObject = JSONObject()
        Utilities.setValuesToBody("provider", provider, bodyObject)
        Utilities.setValuesToBody("accessToken", accessToken, bodyObject)
        // The clientID key is added only when a value exists; without this check a null would be
        // handed to the body helper.
        if (clientID != null) {
            Utilities.setValuesToBody("clientID", clientID, bodyObject)
        }
        // projectId comes from the shared IDP.getProjectID(), not from this instance, so every IDP body
        // carries the same project.
        Utilities.setValuesToBody("projectId", IDP.getProjectID(), bodyObject)
        return bodyObject
    }

    /**
     * There are no file descriptors in the parcel, so no content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)
        // The write order must match the private Parcel constructor, or the fields are restored
        // into the wrong properties.
        out.writeString(accessToken)
        out.writeString(clientID)
        out.writeString(provider)
    }

    companion object {
        /** Creator Required static field for [Parcelable]*/
        @JvmField
        val CREATOR: Parcelable.Creator<OAuthIDP> = object : Parcelable.Creator<OAuthIDP> {
            override fun createFromParcel(`in`: Parcel): OAuthIDP {
                return OAuthIDP(`in`)
            }

            override fun newArray(size: Int): Array<OAuthIDP?> {
                return arrayOfNulls(size)
            }
        }
    }

}
