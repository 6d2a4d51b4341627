package com.cyrizo.commons.library.api.idps

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.cyrizo.commons.library.api.CyrizoConfiguration
import com.cyrizo.commons.library.exceptions.MissingProjectIDException
import com.cyrizo.commons.library.logging.Logger
import com.cyrizo.commons.library.models.User
import org.json.JSONObject

/**
 * Represents an identity provider. A HTTP POST does not have to have a body.
 *
 * @config [CyrizoConfiguration]
 */
abstract class IDP(open val provider: String?) : Parcelable {

    companion object {
        /**
         * Used by Android logs
         */
        private const val TAG_LOGGING = "IDP"

        /**
         * Used internally for the JSON body. Retrieves the project ID from the
         * [CyrizoConfiguration] Builder
         *
         * @return [String] Cyrizo Project ID
         * @throws [MissingProjectIDException] if cyrizo project id is actually missing
         * @config [CyrizoConfiguration]
         */
        @JvmStatic
        @Throws(MissingProjectIDException::class)
        fun getProjectID() : String{
            Logger.appendTag(TAG_LOGGING).i("Getting project ID")

            // Read on every call, not cached, so configuration changes are picked up by later
            // bodies.
            return CyrizoConfiguration.Builder.projectId
        }
    }

    /**
     * Retrieves the endpoint of the particular authentication service. Everything appended after
     * apiAuth
     *
     * @return the authentication endpoint
     */
    abstract fun getAuthenticationEndPoint() : String?

    /**
     * Get the request type for the particular authentication service.
     *
     * @return the request type
     */
    open fun getRequestType() : HttpMethod? {
        // Default is POST; subclasses override this for other methods.
        return HttpMethod.POST
    }

    /**
     * Some IDPs might need HTTP headers set before calling the HTTP service
     *
     * @return custom HTTP headers or null for the default ones
     */
    open fun getHeaders() : HashMap<String, String>? {
        // The default is an empty map rather than null.
        return HashMap()
    }

    /**
     * The HTTP body. By definition we use the standard USC schema but it can be changed
     *
     * @see [CyrizoConfiguration]
     * @return the JSON body
     */
    abstract fun getBody(): JSONObject?

    /**
     * Callback when a user is successfully authenticated. You can get additional information about
     * the user being authenticated from the User object
     *
     * @param context the context of the callback
     * @param user the authenticated user
     */
    open fun onAuthenticated(context: Context, user: User){

    }

    /**
     * Subclasses that add fields must call this first and read them back in the same order after
     * provider.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(provider)
    }

    /**
     * provider is null if the parcel holds a null string.
     */
    constructor(parcel: Parcel) : this(parcel.readString())

}
