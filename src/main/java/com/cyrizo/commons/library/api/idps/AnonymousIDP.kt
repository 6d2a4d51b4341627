/*
 * Identity provider for anonymous sessions, posting only the project ID to /anonymous. Parceling
 * relies on IDP's writeToParcel and parcel constructor, so a parcel holds just the provider
 * string.
 */
package com.cyrizo.commons.library.api.idps

import android.os.Parcel
import android.os.Parcelable
import com.cyrizo.commons.library.utils.Utilities
import org.json.JSONObject

/**
 * Anonymous Identity Provider. For logging out and terminating OAuth sessions.
 * This is the default IDP used for creating an Anonymous user
 */

class AnonymousIDP : IDP {

    /**
     * Being internal, it can be created only inside this module.
     */
    internal constructor() : super("anonymous")

    override fun getAuthenticationEndPoint() : String {
        return "/anonymous"
    }

    override fun getBody(): JSONObject {
        val bodyObject = JSONObject()
        return Utilities.setValuesToBody("projectId", getProjectID(), bodyObject)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Reads back the provider string that IDP.writeToParcel wrote.
     */
    private constructor(parcel: Parcel) : super(parcel)

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AnonymousIDP> = object : Parcelable.Creator<AnonymousIDP> {
            override fun createFromParcel(parcel: Parcel): AnonymousIDP {
                return AnonymousIDP(parcel)
            }

            override fun newArray(size: Int): Array<AnonymousIDP?> {
                return arrayOfNulls(size)
            }
        }
    }
}
