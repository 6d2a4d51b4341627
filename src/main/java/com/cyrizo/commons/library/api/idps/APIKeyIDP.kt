/*
 * Builds the authentication request for the apikey provider. In init, apiKey and email are packed
 * into a JSON object and Base64-encoded once into accessToken. getBody then wraps that token with
 * the project ID and provider name for the /oauth endpoint. A parcel carries only apiKey and
 * email, so the token is rebuilt from them when the object is read back.
 */
package com.cyrizo.commons.library.api.idps

import android.os.Parcel
import android.os.Parcelable
import android.util.Base64
import com.cyrizo.commons.library.utils.Utilities
import org.json.JSONObject

/**
 * Custom identity provider for Cyrizo sandbox only. Please contact support
 * to find out how to enable and set-up this authentication mode
 *
 * @config [CyrizoConfiguration]
 */
internal class APIKeyIDP(private val apiKey: String?, private val email: String?) : IDP("apikey"){
    /**
     * Filled exactly once by init, before any getBody call.
     */
    private var accessToken = ""

    init{
        val bodyObject = JSONObject()
        Utilities.setValuesToBody("apikey", apiKey, bodyObject)
        Utilities.setValuesToBody("email", email, bodyObject)
        // NO_WRAP keeps the encoded token on a single line with no line breaks.
        accessToken = encodeString(bodyObject.toString())
    }

    override fun getBody(): JSONObject {
        val bodyObject = JSONObject()
        // getProjectID is declared to throw MissingProjectIDException.
        Utilities.setValuesToBody("projectId", getProjectID(), bodyObject)
        Utilities.setValuesToBody("provider", "apikey", bodyObject)
        Utilities.setValuesToBody("accessToken", accessToken, bodyObject)
        return bodyObject
    }

    override fun getAuthenticationEndPoint(): String {
        return "/oauth"
    }

    /**
     * The two strings are read in the same order writeToParcel writes them.
     */
    private constructor(parcel: Parcel) : this(parcel.readString(),
        parcel.readString())

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(apiKey)
        out.writeString(email)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<APIKeyIDP> = object : Parcelable.Creator<APIKeyIDP> {
            override fun createFromParcel(parcel: Parcel): APIKeyIDP {
                return APIKeyIDP(parcel)
            }

            override fun newArray(size: Int): Array<APIKeyIDP?> {
                return arrayOfNulls(size)
            }
        }
    }

    private fun encodeString(json: String): String {
        // Kotlin's toByteArray encodes with UTF-8 by default.
        return Base64.encodeToString(json.toByteArray(), Base64.NO_WRAP)
    }
}
