/*
 * Describes the current device by its build make, model and SDK level, sends those specs to the
 * server and links or unlinks extra identifiers to the stored device ID. Each public method
 * launches a coroutine on Dispatchers.Default in a fresh scope and returns its Job, so callers can
 * cancel or join it. Spec updates are delegated to DeviceUpdate and removals to
 * DeviceDeleteAssociation, while addAssociation posts directly through FlyAway and reports back on
 * Dispatchers.Main. The public association methods resolve SharedElements from the context, and
 * the internal overloads take it as a parameter instead.
 */
package com.cyrizo.commons.library.models

import android.content.Context
import android.os.Build
import com.cyrizo.commons.library.SharedElements
import com.cyrizo.commons.library.SharedElementsFactory
import com.cyrizo.commons.library.api.FlyAway
import com.cyrizo.commons.library.api.results.callbacks.BasicResultCallback
import com.cyrizo.commons.library.exceptions.CyrizoException
import com.cyrizo.commons.library.exceptions.NoDeviceIDSetException
import com.cyrizo.commons.library.http.RequestStatus
import com.cyrizo.commons.library.logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * A Cyrizo Device instance
 */
data class Device (
    val make: String = Build.MANUFACTURER,
    val model: String = Build.MODEL,
    val osVersion: String = "" + Build.VERSION.SDK_INT,
    val name: String = "$make-$model") {

    /**
     * Holds the log tag, the endpoint paths and a one-shot migration helper that needs no Device
     * instance from the caller.
     */
    companion object {
        const val TAG = "Device"

        /**
         * Associates a newly generated physical identifier with this device.
         */
        fun addAssociationMigration(context: Context, newlyGeneratedPhysicalId : String) {
            // A default Device is enough here because the association request reads only the
            // stored device ID, never the specs.
            val device = Device()
            // The result is only logged and the returned Job is dropped, so callers cannot wait
            // for or learn the outcome.
            device.addAssociation(context, newlyGeneratedPhysicalId, object: BasicResultCallback{
                override fun onSuccess() {
                    Logger.appendTag(TAG).i("Device successfully associated.")
                }

                override fun onException(exception: CyrizoException) {
                    Logger.appendTag(TAG).e("AddAssociation failed")
                }
            })
        }

        // endpoints and network fixed data
        const val API_DEVICES = "/sso/devices"
        /**
         * Appended after the device ID, so an ID of "abc" gives the path
         * "/sso/devices/abc/associations".
         */
        const val ENDPOINT_ASSOCIATED = "/associations"

        // literals
        const val UNDISCLOSED = "undisclosed"
    }

    /**
     * Replaces every device spec with [UNDISCLOSED] and sends it.
     *
     * @param callback notified with the result of the update
     * @see Device
     */
    fun anonymize(context: Context, callback: BasicResultCallback? = null): Job =
        update(context, UNDISCLOSED, UNDISCLOSED, UNDISCLOSED, UNDISCLOSED, callback)

    /**
     * Emits the current device specs to the [API_DEVICES] endpoint
     */
    fun update(context: Context, callback: BasicResultCallback? = null): Job? =
        update(context, make, model, osVersion, name, callback)

    /**
     * Resolves SharedElements from the context, then delegates to the internal overload that does
     * the work.
     */
    fun addAssociation(context: Context, associationId: String, callback: BasicResultCallback? = null): Job =
        addAssociation(context, associationId, callback, SharedElementsFactory.get(context))

    /**
     * Removes the association between this device and the given identifier.
     *
     * @param context application context
     * @param associationId the identifier of the device to disassociate
     * @see Device
     */
    fun deleteAssociation(context: Context,
                          associationId: String,
                          callback: BasicResultCallback? = null
    ): Job = deleteAssociation(context, associationId, callback, SharedElementsFactory.get(context))


    /**
     * Takes the spec values as parameters so anonymize and the public update can share one body
     * builder.
     */
    private fun update(context: Context, make: String, model: String, osVersion: String, name: String?, callback: BasicResultCallback?): Job =
        JSONObject().apply{
            put("make", make)
            put("model", model)
            put("osVersion", osVersion)
            // A null name leaves the "name" key out of the body. Both public callers pass a
            // non-null name, so from them the key is always sent.
            name?.let{ put("name", it) }
        }.let{
            // The scope is created per call and tied to no lifecycle, so the work continues until
            // it finishes or the returned Job is cancelled.
            CoroutineScope(Dispatchers.Default).launch{
                DeviceUpdate(context, it, callback).invoke()
            }
        }

    internal fun addAssociation(context: Context,
                                associationId : String,
                                callback: BasicResultCallback? = null,
                                sharedElements: SharedElements) : Job {
        return CoroutineScope(Dispatchers.Default).launch {
            // The device ID is read inside the background coroutine, not on the caller's thread.
            val deviceID = sharedElements.getDeviceID()
            // An empty ID stops the call before any request is made, and the callback gets
            // NoDeviceIDSetException on the main thread.
            if (deviceID.isEmpty()) {
                CoroutineScope(Dispatchers.Main).launch{
                    callback?.onException(NoDeviceIDSetException())
                }
            } else {
                val body = JSONObject().apply { put("deviceIdentifier", associationId) }.toString()
                try {
                    val associateDeviceIdentifierResult = FlyAway.post<Any>(context,
                        "$API_DEVICES/$deviceID$ENDPOINT_ASSOCIATED", body, null, "${TAG}.addAssociation", null)

                    CoroutineScope(Dispatchers.Main).launch{
                        when(associateDeviceIdentifierResult.status){
                            // A NOT_FOUND response is reported with the same exception as a
                            // missing local ID, so callers handle both cases in one way.
                            RequestStatus.NOT_FOUND ->
                                callback?.onException(NoDeviceIDSetException())
                            RequestStatus.COMPLETED ->
                                callback?.onSuccess()
                            else -> {
                                // Any other status hands the result's own exception to the
                                // callback unchanged.
                                callback?.onException(associateDeviceIdentifierResult.exception)
                            }
                        }
                    }

                } catch(e: Exception) {
                    // Exceptions that are not CyrizoException are logged and replaced by a plain
                    // CyrizoException, so callbacks only ever receive that type, on the main thread.
                    CoroutineScope(Dispatchers.Main).launch {
                        if(e is CyrizoException) {
                            callback?.onException(e)
                        } else {
                            Logger.appendTag(TAG).i(e.message ?: "")
                            callback?.onException(CyrizoException())
                        }
                    }
                }
            }
        }

    }

    internal fun deleteAssociation(context: Context,
                                   associationId: String,
                                   callback: BasicResultCallback? = null,
                                   sharedElements: SharedElements = SharedElementsFactory.get(context)) : Job{
        // The ID lookup and the request happen inside DeviceDeleteAssociation. The default value
        // lets internal callers leave out sharedElements.
        return CoroutineScope(Dispatchers.Default).launch {
            DeviceDeleteAssociation(sharedElements, context, associationId, callback).invoke()
        }
    }
}
