/*
 * Refreshes the saved JWT through one lazily created instance that pairs SharedElements with an
 * HTTP client for the refresh endpoint. get() builds that instance once; refresh() either answers
 * 401 locally when no token is saved or returns the client's GET response.
 */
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

class FlyJWT(private val sharedElements: SharedElements, private val httpClient: HttpDefaultClass.Builder) {
    companion object {
        @Volatile
        internal var savedInstance: FlyJWT? = null

        val ENDPOINT = "/sso/auth/refreshToken"

        fun get(context: Context): FlyJWT {
            // The volatile field lets this unlocked check skip the lock once the instance is set.
            // The second check inside the lock stops two threads that both saw null from each
            // creating an instance.
            if (savedInstance == null) {
                synchronized(this) {
                    if (savedInstance == null) {
                        Logger.i("Generating new instance of JWTFly")
                        val httpClient = HttpDefaultClass.Builder(context, false, ENDPOINT)
                        savedInstance = FlyJWT(SharedElementsFactory.get(context), httpClient)
                    }
                }
            }
            return savedInstance!!
        }
    }

    @Throws(CyrizoException::class)
    fun refresh(): Result<*> {
        // Without a saved token no request is made, and a 401 result with an empty body is
        // returned instead.
        if (sharedElements.getSavedJWTToken().isEmpty()) {
            Logger.w("JWT was not previously saved, this results in a RequestStatus.NOT_CONNECTED status")
            return Result<String>(HttpURLConnection.HTTP_UNAUTHORIZED, "")
        }
        return try {
            // IOException and NullPointerException from the request both surface as
            // NetworkResponseException; other exceptions pass through unchanged.
            httpClient.get().response
        } catch (e: IOException) {
            Logger.e("There was an unexpected exception thrown when trying to refresh your JWT")
            throw NetworkResponseException()
        } catch (e: NullPointerException) {
            Logger.e("There was an unexpected exception thrown when trying to refresh your JWT")
            throw NetworkResponseException()
        }
    }
}
