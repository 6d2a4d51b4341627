/*
 * Works out the SDK's current authentication state. When a user is passed in, only that user's
 * opt-in flag decides the result. Otherwise the saved JWT is checked for presence and expiry, and
 * then the stored user's opt-in flag decides the result. Any exception thrown along the way is
 * logged and yields DISCONNECTED, so callers never see a failure.
 */
package com.cyrizo.commons.library.utils

import android.content.Context

import com.cyrizo.commons.library.SharedElementsFactory
import com.cyrizo.commons.library.api.ScopeAuthState
import com.cyrizo.commons.library.logging.Logger
import com.cyrizo.commons.library.models.Jwt
import com.cyrizo.commons.library.models.User

import java.util.Date

internal fun getAuthenticationState(context: Context, user: User? = null): ScopeAuthState = try {
    when {
        user == null -> {
            val savedToken = SharedElementsFactory.get(context).getSavedJWTToken()

            when (savedToken.isNotEmpty()) {
                true -> {
                    val jwt = Jwt.decodeJWTToken(savedToken)
                    val expiry = jwt.expiry

                    // The expiry is compared in seconds, since Date().time is in milliseconds. For
                    // example, expiry 1000 against a current time of 999500 ms gives 999 s, so the
                    // token is still valid.
                    when (expiry > Date().time / 1000) {
                        // A valid token with no stored user still counts as DISCONNECTED.
                        true -> SharedElementsFactory.get(context).getUser()?.let {
                            when (it.isOptedIn) {
                                true -> ScopeAuthState.CONNECTED_OPT_IN
                                false -> ScopeAuthState.CONNECTED_OPT_OUT
                            }
                        } ?: ScopeAuthState.DISCONNECTED

                        false -> {
                            Logger.i("Retrieved JWT is expired.")
                            ScopeAuthState.DISCONNECTED
                        }
                    }
                }
                else -> {
                    Logger.i("JWT is empty.")
                    ScopeAuthState.DISCONNECTED
                }
            }
        }
        else -> when (user.isOptedIn) {
            true -> ScopeAuthState.CONNECTED_OPT_IN
            else -> ScopeAuthState.CONNECTED_OPT_OUT
        }
    }
} catch (e: Exception) {
    // Catches any failure from decoding the token or reading storage and reports it as
    // DISCONNECTED.
    Logger.i("Failed to retrieve JWT information: $e")
    ScopeAuthState.DISCONNECTED
}
