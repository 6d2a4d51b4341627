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
 * POJO to represent the device entity
 *
 */
data class Device(
        val make: String = Build.MANUFACTURER,
        val model: String = Build.MODEL,
        val osVersion: String = Build.VERSION.SDK_INT.toString(),
        val name: String = "$make-$model"
) {

    /**
     * Update the device with anonymous data
     *
     * @param callback listener for result callbacks
     */
    fun anonymize(context: Context, callback: BasicResultCallback? = null): Job {
        // All four fields, including name, are sent as "undisclosed", replacing the stored values.
        return update(context, UNDISCLOSED, UNDISCLOSED, UNDISCLOSED, UNDISCLOSED, callback)
    }

    /**
     * Update the pre-existing values in the device store with the Device instance
     *
     * @param callback listener for result callbacks
     */
    fun update(context: Context, callback: BasicResultCallback? = null): Job? {
        // Sends the values this instance holds. Unless given, name defaults to make and model
        // joined by a hyphen, e.g. make "MakeA" and model "M1" give "MakeA-M1".
        return update(context, make, model, osVersion, name, callback)
    }


    //region New Device Management
    /**
     * Add an association to the device using a unique device identifier
     *
     * @param associationId The unique device identifier to be associated to the device
     * @param callback listener for result callbacks
     */
    fun addAssociation(context: Context, associationId: String, callback: BasicResultCallback? = null): Job {
        return addAssociation(context, associationId, callback, SharedElementsFactory.get(context))
    }
    /**
     * Delete an association to the device using a unique device identifier
     *
     * @param associationId The unique device identifier to be unassociated to the device
     * @param callback listener for result callbacks
     */
    fun deleteAssociation(context: Context, associationId: String, callback: BasicResultCallback? = null): Job {
        return deleteAssociation(context, associationId, callback, SharedElementsFactory.get(context))
    }
    //endregion


    //region New Device Management
    /**
     * internal use only.
     */
    internal fun addAssociation(context: Context, associationId: String, callback: BasicResultCallback? = null, sharedElements: SharedElements): Job {
        return CoroutineScope(Dispatchers.Default).launch {
            val deviceID = sharedElements.getDeviceID()
            // An empty ID would produce the path "/sso/devices//associations", so no request is
            // sent.
            if (deviceID.isEmpty()){
                CoroutineScope(Dispatchers.Main).launch {
                    callback?.onException(NoDeviceIDSetException())
                }
                return@launch
            }

            val requestBody = JSONObject()
                    .put("deviceIdentifier", associationId)

            // With device ID "abc" the path is "/sso/devices/abc/associations".
            val result = FlyAway.post<String>(context, "$API_DEVICES/$deviceID$ENDPOINT_ASSOCIATED", requestBody.toString(), null, "$TAG.addAssociation", null)

            // Callbacks run on the main thread in a separate scope, so the returned Job may finish
            // before the callback runs, and cancelling it does not cancel a callback already
            // launched.
            CoroutineScope(Dispatchers.Main).launch {
                when (result.status) {
                    RequestStatus.COMPLETED -> {
                        callback?.onSuccess()
                    }
                    // A NOT_FOUND reply is reported with the same exception as an empty local
                    // device ID.
                    RequestStatus.NOT_FOUND -> {
                        callback?.onException(NoDeviceIDSetException())
                    }
                    else -> {
                        callback?.onException(result.exception)
                    }
                }
            }
        }
    }

    /**
     * Internal
     */
    internal fun deleteAssociation(context: Context, associationId: String, callback: BasicResultCallback? = null, sharedElements: SharedElements = SharedElementsFactory.get(context)): Job {
        return CoroutineScope(Dispatchers.Default).launch {
            val deviceID = sharedElements.getDeviceID()
            // An empty ID would produce the path "/sso/devices//associations", so the request is
            // skipped and the callback gets NoDeviceIDSetException on the main thread instead.
            if (deviceID.isEmpty()){
                CoroutineScope(Dispatchers.Main).launch {
                    callback?.onException(NoDeviceIDSetException())
                }
                return@launch
            }

            val result = FlyAway.delete<Any>(context, "$API_DEVICES/$deviceID$ENDPOINT_ASSOCIATED", "$TAG.deleteAssociation", associationId)

            CoroutineScope(Dispatchers.Main).launch {
                when (result.status) {
                    // NOT_FOUND is reported as success, so deleting an association that is already
                    // absent does not raise an error.
                    RequestStatus.COMPLETED,
                    RequestStatus.NOT_FOUND -> {
                        callback?.onSuccess()
                    }
                    else -> {
                        callback?.onException(result.exception)
                    }
                }
            }
        }
    }
    //endregion


    companion object {
        /**
         * Constants block
         */
        const val TAG = "Device"
        const val API_DEVICES = "/sso/devices"
        const val ENDPOINT_ASSOCIATED = "/associations"
        const val UNDISCLOSED = "undisclosed"

        /**
         * Associates a Device built from the current build values. The returned Job is dropped and
         * the outcome is only logged, so callers cannot wait for the association or react to its
         * result.
         */
        fun addAssociationMigration(context: Context, newlyGeneratedPhysicalId: String) {
            val device = Device()
            device.addAssociation(context, newlyGeneratedPhysicalId, object : BasicResultCallback {
                override fun onSuccess() {
                    Logger.appendTag(TAG).i("Device successfully associated.")
                }

                override fun onException(exception: CyrizoException) {
                    Logger.appendTag(TAG).e("AddAssociation failed")
                }
            })
        }
    }

    /**
     * Update the pre-existing device with the provided values
     *
     * @param deviceMake The new make to set for the device entity
     * @param deviceModel The new model to set for the device entity
     * @param deviceOSVersion The new os version to set for the device entity
     * @param deviceName The new name to set for the device entity
     * @param callback listener for result callbacks
     */
    private fun update(context: Context, deviceMake: String, deviceModel: String, deviceOSVersion: String, deviceName: String?, callback: BasicResultCallback?): Job {
        // The body is built on the calling thread before the request is launched.
        val requestParams = JSONObject()
        requestParams.put("make", deviceMake)
        requestParams.put("model", deviceModel)
        requestParams.put("osVersion", deviceOSVersion)
        // A null name leaves the "name" key out of the body entirely.
        deviceName?.let { requestParams.put("name", it) }

        return CoroutineScope(Dispatchers.Default).launch {
            val result = FlyAway.put<Any>(context, API_DEVICES, requestParams.toString(), null, "$TAG.update", null, null)

            CoroutineScope(Dispatchers.Main).launch {
                if (result.status == RequestStatus.COMPLETED) {
                    callback?.onSuccess()
                } else {
                    callback?.onException(result.exception)
                }
            }
        }
    }
}
