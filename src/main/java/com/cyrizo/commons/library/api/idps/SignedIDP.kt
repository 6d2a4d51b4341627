package com.cyrizo.commons.library.api.idps

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.Base64
import com.cyrizo.commons.library.utils.Utilities
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import org.json.JSONException
import org.json.JSONObject

/**
 * This class assists in registering a user through an S2S authentication.
 *
 * Usage:
 *
 * ```
 * try {
 *     Cyrizo.Users.register(SignedIDP("<access-token>", "<signature>"), object : CyrizoQueryCallback<UserInfo>{
 *         override fun onCompletion(result: QueryResult<UserInfo>) {
 *             //...
 *         }
 *     })
 *     // OR if you do not want a callback object:
 *     // Note that this method makes synchronous calls to the server thus it should not be performed on the main thread.
 *     val user = Cyrizo.Users.registerSync(SignedIDP("<access-token>", "<signature>"))
 * } catch (e: IllegalArgumentException) {
 *     e.printStackTrace()
 * }
 * ```
 */
internal class SignedIDP : IDP {

    /** [String] Token that you received when registering your app	*/
    private var accessToken: String? = null
    /** [String] Signature unique to the Access Token and the user	*/
    private var signature: String? = null

    /**
     * The order must match writeToParcel: the parent's data, then accessToken, then signature.
     */
    private constructor(inputParcel: Parcel) : super(inputParcel) {
        accessToken = inputParcel.readString()
        signature = inputParcel.readString()
    }

    /**
     * Constructor taking an access token and a signature.
     *
     * @param accessToken Access Token. See CS command center doc
     * @param signature   Generated signature from CS command center doc
     */
    constructor(accessToken: String?, signature: String?): super("signedLogin") {
        this.accessToken = accessToken
        this.signature = signature
    }

    /**
     * Gets the endpoint where this object shall be sent to log in
     */
    override fun getAuthenticationEndPoint(): String {
        return "/signedLogin"
    }

    /**
     * Gets the body of the request to be sent over
     */
    override fun getBody(): JSONObject {
        // Unlike the OAuth and OIDC bodies, this one sends neither provider nor projectId.
        val body = JSONObject()
        Utilities.setValuesToBody("accessToken", accessToken, body)
        Utilities.setValuesToBody("signature", signature, body)
        return body
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)
        out.writeString(accessToken)
        out.writeString(signature)
    }

    companion object {
        /** Creator Required static field for [Parcelable]*/
        @JvmField
        val CREATOR: Parcelable.Creator<SignedIDP> = object : Parcelable.Creator<SignedIDP> {
            override fun createFromParcel(`in`: Parcel): SignedIDP {
                return SignedIDP(`in`)
            }

            override fun newArray(size: Int): Array<SignedIDP?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Base64encode the values needed to log in to IDP
         *
         * @param context [Application or Activity Context]
         * @param email [User Identifier email]
         * @return [String?]
         */
        fun base64Encode(context: Context?, email: String?): String? {
            val base = JSONObject()
            var bytes: ByteArray? = null

            // Each put has its own try, so a rejected value drops only its own key and does not
            // stop the other.
            try {
                base.put("projectId", IDP.getProjectID())
            } catch (e1: JSONException) {
            }

            try {
                base.put("email", email)
            } catch (e1: JSONException) {
            }

            try {
                // The null return happens only if the platform lacks UTF-8.
                bytes = base.toString().toByteArray(charset("UTF-8"))
            } catch (e: UnsupportedEncodingException) {
                return null
            }

            // NO_WRAP keeps the result on a single line with no trailing newline.
            return Base64.encodeToString(bytes, Base64.NO_WRAP)
        }
    }
}
