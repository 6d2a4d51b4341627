/*
 * Describes a JWT login as a POST to the sessions endpoint, with the client token in a standard
 * Bearer Authorization header and no body. One token is kept beyond the IDP base state and is
 * appended to the Parcel after the base fields.
 */
package com.cyrizo.commons.library.api.idps

import android.os.Parcel
import android.os.Parcelable

private const val JWTLOGIN_ENDPOINT = "/jwtlogin/sessions"
/**
 * Top-level private constants are file-scoped, so this JWT_PROVIDER ("jwtlogin") does not clash
 * with the one in JwtIDP.
 */
private const val JWT_PROVIDER = "jwtlogin"

class JwtLoginIDP: IDP {
    private val clientJwt: String

    constructor(clientJwt: String) : super(JWT_PROVIDER) {
        this.clientJwt = clientJwt
    }

    constructor(parcel: Parcel) : super(parcel) {
        // Must follow super(parcel) so that it reads the string writeToParcel appended after the
        // base fields.
        this.clientJwt = parcel.readString() ?: ""
    }

    override fun getRequestType(): HttpMethod {
        return HttpMethod.POST
    }

    override fun getHeaders(): HashMap<String, String> {
        val headers =  HashMap<String, String>()
        // The value is rebuilt on each call; for example, token abc gives "Bearer abc".
        headers["Authorization"] = "Bearer " + this.clientJwt
        return headers
    }

    override fun getBody(): Nothing? {
        return null
    }

    override fun getAuthenticationEndPoint(): String {
        return JWTLOGIN_ENDPOINT
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeString(clientJwt)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<JwtLoginIDP> {
        override fun createFromParcel(parcel: Parcel): JwtLoginIDP {
            return JwtLoginIDP(parcel)
        }

        override fun newArray(size: Int): Array<JwtLoginIDP?> {
            return arrayOfNulls(size)
        }
    }

}
