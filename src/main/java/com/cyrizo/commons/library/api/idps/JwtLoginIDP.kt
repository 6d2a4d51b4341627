package com.cyrizo.commons.library.api.idps

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

/**
 * Relative path where JwtLoginIDP sends its Authorization header.
 */
internal const val JWTLOGIN_ENDPOINT = "/jwtlogin/sessions"
private const val JWT_PROVIDER = "jwtlogin"

/**
 * This is an external IDP, where the client obtains a direct session and OAuth token by providing
 * a JWT token generated from their own backend. The client end application generates JWT token with a
 * shared Secret K and provide the token upon calling the API.
 *
 * This is different from [JwtIDP] in behavior and intent.
 */
class JwtLoginIDP : IDP {

    private val clientJwt : String

    constructor(clientJwt : String) : super(JWT_PROVIDER) {
        this.clientJwt = clientJwt
    }

    constructor(parcel: Parcel) : super(parcel) {
        // A null string in the parcel becomes an empty token.
        clientJwt = parcel.readString()?:""
    }

    override fun getAuthenticationEndPoint(): String? {
        return JWTLOGIN_ENDPOINT
    }

    override fun getRequestType(): HttpMethod {
        return HttpMethod.POST
    }

    override fun getHeaders(): HashMap<String, String> {
        val headers = HashMap<String, String>()
        // Sent as a bearer token, e.g. "Bearer abc" for clientJwt "abc".
        headers["Authorization"] = "Bearer $clientJwt"
        return headers
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The write order, provider then clientJwt, must match the parcel constructor.
        super.writeToParcel(out, flags)
        out.writeString(clientJwt)
    }

    /**
     * No body; the token goes only in the Authorization header.
     */
    override fun getBody(): JSONObject? {
        return null
    }

    /**
     * Naming the companion CREATOR exposes the static field that Parcelable requires.
     */
    companion object CREATOR: Parcelable.Creator<JwtLoginIDP>{

        override fun createFromParcel(parcel: Parcel): JwtLoginIDP {
            return JwtLoginIDP(parcel)
        }

        override fun newArray(size: Int): Array<JwtLoginIDP?> {
            return arrayOfNulls(size)
        }
    }
}
