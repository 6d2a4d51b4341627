package com.cyrizo.commons.library.api.idps

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.cyrizo.commons.library.models.User
import org.json.JSONObject

/**
 * Relative path where JwtIDP posts the JWT header.
 */
internal const val USERAGENT_ENDPOINT = "/sso/devices/xuseragent"
private const val JWT_PROVIDER = "jwt"
internal const val ME_ENDPOINT = "/me"

/**
 * This is an internal IDP, where the client obtains a session by providing a Jwt string retrieved from their
 * own backend. Client MUST provide a JWT that the SDK uses to create a session with the backend. Once an
 * OAuth token is received, the client has a session and can invoke the APIs on the back-end.
 *
 * This is different from [JwtLoginIDP] in behavior and intent.
 *
 */
internal class JwtIDP : IDP {

    private val jwt : String

    constructor(jwt : String) : super(JWT_PROVIDER) {
        this.jwt = jwt
    }

    /**
     * No body is sent; the JWT travels in a header instead.
     */
    override fun getBody(): JSONObject? {
        return null
    }

    override fun getAuthenticationEndPoint(): String {
        return USERAGENT_ENDPOINT
    }

    /**
     * Separate from the authentication endpoint, which is where the JWT is posted.
     */
    fun getUserInfoEndPoint(): String {
        return ME_ENDPOINT
    }

    constructor(parcel: Parcel) : super(parcel) {
        // A null string in the parcel becomes an empty JWT.
        jwt = parcel.readString()?:""
    }

    override fun getHeaders(): HashMap<String, String> {
        val headers = HashMap<String, String>()
        // The raw JWT is sent without a "Bearer" prefix, unlike JwtLoginIDP.
        headers["X-Authorization"] = jwt
        return headers
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The write order, provider then jwt, must match the parcel constructor.
        super.writeToParcel(out, flags)
        out.writeString(jwt)
    }

    override fun getRequestType(): HttpMethod {
        return HttpMethod.POST
    }

    override fun onAuthenticated(context: Context, user: User) {
    }

    /**
     * Naming the companion CREATOR exposes it as the static CREATOR field that Parcelable
     * requires.
     */
    companion object CREATOR : Parcelable.Creator<JwtIDP> {
        override fun createFromParcel(parcel: Parcel): JwtIDP {
            return JwtIDP(parcel)
        }

        override fun newArray(size: Int): Array<JwtIDP?> {
            return arrayOfNulls(size)
        }
    }
}
