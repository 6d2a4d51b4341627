package com.cyrizo.commons.library.api.idps

import android.os.Parcel
import android.os.Parcelable
import com.cyrizo.commons.library.utils.Utilities
import org.json.JSONObject

/**
 * This class assists in registering a user through open ID connect.
 *
 * Usage:
 *
 * ```
 * try {
 *     Cyrizo.Users.register(OpenIDConnectIDP("<id-token>"), object : CyrizoQueryCallback<UserInfo>{
 *         override fun onCompletion(result: QueryResult<UserInfo>) {
 *             //...
 *         }
 *     })
 *     // OR if you do not want a callback object:
 *     // Note that this method makes synchronous calls to the server thus it should not be performed on the main thread.
 *     val user = Cyrizo.Users.registerSync(OpenIDConnectIDP("<id-token>"))
 * } catch (e: IllegalArgumentException) {
 *     e.printStackTrace()
 * }
 * ```
 */
class OpenIDConnectIDP : IDP {

    /**
     * [String] Id Token given by the respective SDK.
     */
    private val idToken: String

    constructor(parcel: Parcel) : super(parcel) {
        // A null string read from the parcel becomes "", which keeps idToken non-null.
        idToken = parcel.readString().orEmpty()
    }

    /**
     * Constructor taking an id token and a provider.
     *
     * @property idToken OIDC SDK's Id Token
     */
    constructor(idToken: String) : this(idToken, OIDC_TOKEN)

    /**
     * Constructor taking an id token and a custom provider.
     *
     * @property idToken [String] OIDC Id Token
     * @property provider [String] Custom Provider Type
     */
    constructor(idToken: String,provider: String = OIDC_TOKEN): super(provider) {
        this.idToken = idToken
    }

    /**
     * Gets the endpoint where this object shall be sent to log in
     */
    override fun getAuthenticationEndPoint(): String? {
        return OIDC_ENDPOINT
    }

    /**
     * Gets the body of the request to be sent over
     */
    override fun getBody(): JSONObject {
        val body = JSONObject()
        // provider is held by the parent, because this class declares no field of its own for it.
        Utilities.setValuesToBody("provider", provider, body)
        Utilities.setValuesToBody("idToken", idToken, body)
        Utilities.setValuesToBody("projectId", IDP.getProjectID(), body)
        return body
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        // Only idToken follows the parent's data, which matches the single read in the Parcel
        // constructor.
        parcel.writeString(idToken)
    }

    companion object {
        /** Creator Required static field for [Parcelable]	*/
        @JvmField
        val CREATOR: Parcelable.Creator<OpenIDConnectIDP> = object : Parcelable.Creator<OpenIDConnectIDP> {
            override fun createFromParcel(`in`: Parcel): OpenIDConnectIDP {
                return OpenIDConnectIDP(`in`)
            }

            override fun newArray(size: Int): Array<OpenIDConnectIDP?> {
                return arrayOfNulls(size)
            }

        }

        const val OIDC_ENDPOINT = "/oidc"
        const val OIDC_TOKEN = "oidc"
    }

}
