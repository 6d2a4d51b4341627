/*
 * Describes JWT authentication as a POST to the user-agent endpoint, with the token sent unchanged
 * in the X-Authorization header and no body. The token is the only state kept beyond the IDP base.
 * It crosses a Parcel after the base fields, so the Parcel constructor must read in the same order
 * that writeToParcel writes. getUserInfoEndPoint adds a /me path, and onAuthenticated does
 * nothing.
 */
package com.cyrizo.commons.library.api.idps

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.cyrizo.commons.library.models.User

private const val USERAGENT_ENDPOINT = "/sso/devices/xuseragent"
private const val ME_ENDPOINT = "/me"
private const val JWT_PROVIDER = "jwt"

class JwtIDP : IDP {
    /**
     * Sent without any scheme prefix; an absent string in a parcel becomes empty.
     */
    private val jwt: String

    constructor(jwt: String) : super(JWT_PROVIDER) {
        this.jwt = jwt
    }

    constructor(parcel: Parcel) : super(parcel) {
        // Runs after super(parcel) has read the base fields, matching the write order in
        // writeToParcel.
        this.jwt = parcel.readString() ?: ""
    }

    override fun getRequestType(): HttpMethod {
        return HttpMethod.POST
    }

    override fun getHeaders(): HashMap<String, String> {
        val headers =  HashMap<String, String>()
        headers["X-Authorization"] = this.jwt
        return headers
    }

    override fun getBody(): Nothing? {
        return null
    }

    override fun getAuthenticationEndPoint(): String {
        return USERAGENT_ENDPOINT
    }

    fun getUserInfoEndPoint(): String {
        return ME_ENDPOINT
    }

    override fun onAuthenticated(context: Context, user: User) {
        // No operation needed
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeString(this.jwt)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * A companion object named CREATOR is exposed to Java as a static CREATOR field of JwtIDP,
     * which is where Parcelable lookup expects it.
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
