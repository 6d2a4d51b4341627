/*
 * Describes OpenID Connect sign-in as a request to /oidc whose JSON body carries the provider name
 * and the ID token. Unlike the JWT providers, it overrides neither getHeaders nor getRequestType,
 * so both come from the IDP base. As in the other providers, the token crosses a Parcel after the
 * base fields.
 */
package com.cyrizo.commons.library.api.idps

import android.os.Parcel
import android.os.Parcelable
import com.cyrizo.commons.library.exceptions.InvalidJsonFormatException
import org.json.JSONException
import org.json.JSONObject

/**
 * IDP definition for third party openIDConnect authentication
 *
 * @param idToken String
 */

class OpenIDConnectIDP: IDP {
    private val idToken: String

    @JvmOverloads
    constructor(idToken: String, provider: String = OIDC_TOKEN) : super(provider) {
        this.idToken = idToken
    }

    constructor(parcel: Parcel) : super(parcel) {
        this.idToken = parcel.readString() ?: ""
    }

    override fun getAuthenticationEndPoint(): String {
        return OIDC_ENDPOINT
    }

    /**
     * A new object is built on each call, for example {"provider":"oidc","idToken":"…"}. The
     * provider value comes from the base getProvider.
     */
    override fun getBody(): JSONObject {
        try {
            val bodyObject = JSONObject()
            bodyObject.put("provider", getProvider())
            bodyObject.put("idToken", idToken)
            return bodyObject
        } catch (e: JSONException) {
            // A JSONException from put is rethrown as the library's InvalidJsonFormatException.
            throw InvalidJsonFormatException ()
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeString(this.idToken)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        const val OIDC_TOKEN = "oidc"
        const val OIDC_ENDPOINT = "/oidc"
        @JvmField
          val CREATOR = object : Parcelable.Creator<OpenIDConnectIDP> {
            override fun createFromParcel(parcel: Parcel): OpenIDConnectIDP {
                return OpenIDConnectIDP(parcel)
            }

            override fun newArray(size: Int): Array<OpenIDConnectIDP?> {
                return arrayOfNulls(size)
            }
        }
    }
}
