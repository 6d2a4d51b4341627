package com.cyrizo.commons.library.api

import android.content.Context
import com.cyrizo.commons.library.SharedElements
import com.cyrizo.commons.library.SharedElementsFactory
import com.cyrizo.commons.library.exceptions.CyrizoException
import com.cyrizo.commons.library.exceptions.NetworkResponseException
import com.cyrizo.commons.library.http.HttpDefaultClass
import com.cyrizo.commons.library.logging.Logger
import com.cyrizo.commons.library.models.internal.Result
import java.io.IOException
import java.net.HttpURLConnection

/**
 * A singleton class representing the JWTFly class. This is used when refreshing an expired JWT.
 *
 * A JWT will expire upon a JWT's Ttl property reaching a zero state. Using the [.refresh] method will result in
 * either receiving a new JWT (and associated customer Id) or in receiving the associated customer Id only.
 *
 * Note: [.refresh] cannot be used before a previously connected customer performs a Customer Connection or has previously performed one.
 *
 */
public class FlyJWT internal constructor(
    private val sharedElements: SharedElements,
    private val httpClient: HttpDefaultClass.Builder
) {

    /**
     * Refresh the customers JWT. The result provides the new JWT associated with the current customer.
     * This method is synchronous, so make sure to run this AsyncTask on a background thread.
     *
     * @return A HttpResponse representing the new JWT associated with this customer.
     * @throws NetworkResponseException
     */
    @Throws(CyrizoException::class)
    public fun refresh(): Result<*> {
        // An empty saved token means no customer has connected yet. The server is not called, and
        // an unauthorized result with an empty body is returned.
        if (sharedElements.savedJWTToken.isEmpty()) {
            Logger.w("JWT was not previously saved, this results in a RequestStatus.NOT_CONNECTED status")
            return Result<Any?>(HttpURLConnection.HTTP_UNAUTHORIZED, "")
        }

        // IOException and NullPointerException from the request are both rethrown as
        // NetworkResponseException, so callers only handle the declared Cyrizo exception type.
        return try {
            httpClient.get().getResponse()
        } catch (ioe: IOException) {
            Logger.e("There was an unexpected exception thrown when trying to refresh your JWT")
            throw NetworkResponseException()
        } catch (npe: NullPointerException) {
            Logger.e("There was an unexpected exception thrown when trying to refresh your JWT")
            throw NetworkResponseException()
        }
    }

    public companion object {
        val ENDPOINT = "/sso/auth/refreshToken"

        /**
         * The saved singleton instance of [FlyJWT].
         */
        @Volatile internal var savedInstance: FlyJWT? = null


        /**
         * @return Returns a synchronized singleton of [FlyJWT].
         */
        public operator fun get(context: Context): FlyJWT {
            // The volatile read lets later calls return without locking. The second null check
            // inside the lock stops two threads that both saw null from each building an instance.
            return savedInstance ?: synchronized(this) {
                if (savedInstance == null) {
                    Logger.i("Generating new instance of JWTFly")
                    savedInstance = FlyJWT(SharedElementsFactory.get(context), HttpDefaultClass.Builder(context, false, ENDPOINT))
                }
                return savedInstance as FlyJWT
            }
        }
    }

}
