/*
 * Deletes one association of this device on the server and reports the result through an optional
 * callback. The device ID is read from the shared elements first, and an empty ID ends the call
 * with NoDeviceIDSetException and no request. Otherwise the delete request runs on the calling
 * thread, and only the callback for its result is moved to the main thread.
 */
package com.cyrizo.commons.library.models

import android.content.Context
import com.cyrizo.commons.library.SharedElements
import com.cyrizo.commons.library.api.FlyAway
import com.cyrizo.commons.library.api.results.callbacks.BasicResultCallback
import com.cyrizo.commons.library.exceptions.CyrizoException
import com.cyrizo.commons.library.exceptions.NoDeviceIDSetException
import com.cyrizo.commons.library.http.RequestStatus
import com.cyrizo.commons.library.logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class DeviceDeleteAssociation(
    private val _sharedElements: SharedElements,
    private val _context: Context,
    private val _associationID: String,
    private val _callback: BasicResultCallback?
) {

    fun invoke() {
        val deviceID = _sharedElements.getDeviceID()
        // An empty ID stops before any request is made, yet its error is still posted to the main
        // thread, unlike errors from the catch below.
        if (deviceID.isEmpty()) {
            CoroutineScope(Dispatchers.Main).launch {
                _callback?.onException(NoDeviceIDSetException())
            }
        } else {
            try {
                // The path names only the device, and the association ID goes in a separate
                // argument, so an empty association ID still reaches the request.
                val associationRequest = FlyAway.delete(_context, "/sso/devices/$deviceID/associations", "Device.deleteAssociation", _associationID)
                // The status and exception are read inside this coroutine, after the request call
                // has already returned.
                CoroutineScope(Dispatchers.Main).launch {
                    // A missing association counts as already removed
                    when (associationRequest.status) {
                        RequestStatus.NOT_FOUND, RequestStatus.COMPLETED -> {
                            _callback?.onSuccess()
                        }

                        else -> {
                            // Any other status passes the request's own exception on unchanged.
                            _callback?.onException(associationRequest.exception)
                        }
                    }
                }
            } catch (e: Exception) {
                // Errors thrown here reach the callback on the calling thread, not the main
                // thread. Other exception types are logged by message and replaced by a bare
                // CyrizoException.
                if (e is CyrizoException) {
                    _callback?.onException(e)
                } else {
                    Logger.appendTag("Device").i(e.message ?: "")
                    _callback?.onException(CyrizoException())
                }
            }
        }
    }
}
