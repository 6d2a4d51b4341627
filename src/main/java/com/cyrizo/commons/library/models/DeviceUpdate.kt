/*
 * Sends updated device data as JSON to the devices path and reports the outcome through an
 * optional callback. The request runs on the calling thread, and its result is handed to the
 * callback on the main thread.
 */
package com.cyrizo.commons.library.models

import android.content.Context
import com.cyrizo.commons.library.api.FlyAway
import com.cyrizo.commons.library.api.results.callbacks.BasicResultCallback
import com.cyrizo.commons.library.exceptions.CyrizoException
import com.cyrizo.commons.library.http.RequestStatus
import com.cyrizo.commons.library.logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class DeviceUpdate(
    private val _context: Context,
    private val _json: JSONObject,
    private val _callback: BasicResultCallback?
) {

    fun invoke() {
        try {
            // The device is not named in the path, so it is identified only by the JSON body.
            val deviceUpdateRequest = FlyAway.put<Any>(_context, "/sso/devices", _json.toString(), null, "Device.update", null, null)
            CoroutineScope(Dispatchers.Main).launch {
                // Only COMPLETED counts as success, so a NOT_FOUND status goes to onException
                // here, unlike in DeviceDeleteAssociation.
                if (deviceUpdateRequest.status == RequestStatus.COMPLETED) {
                    _callback?.onSuccess()
                } else {
                    _callback?.onException(deviceUpdateRequest.exception)
                }
            }
        } catch (e: Exception) {
            // Thrown errors reach the callback on the calling thread. Non-Cyrizo exceptions are
            // logged and replaced by a bare CyrizoException.
            if (e is CyrizoException) {
                _callback?.onException(e)
            } else {
                Logger.appendTag("Device").i(e.message ?: "")
                _callback?.onException(CyrizoException())
            }
        }
    }
}
