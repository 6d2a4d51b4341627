package com.cyrizo.commons.library.models

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.cyrizo.commons.library.api.FlyAway
import com.cyrizo.commons.library.api.results.ObjectResult
import com.cyrizo.commons.library.api.results.callbacks.ObjectResultCallback
import com.cyrizo.commons.library.exceptions.CyrizoException
import com.cyrizo.commons.library.exceptions.InvalidJsonFormatException
import com.cyrizo.commons.library.http.RequestStatus
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

/**
 * This class handles the project related endpoints of the Cyrizo API.
 */
class Project(val id: String, val creatorId: String, val name: String, val subdomain: String, val tierId: String, val isActive: Boolean) {

    companion object {
        private const val URL_SETTINGS = "/sso/settings/configs"
        private const val TYPE_PROJECT_SETTINGS = "project-settings"

        /**
         * Gets the project settings as defined in the backend.
         *
         * @param context   the [Context] used to make the request.
         * @param clazz     The object that will be filled with the settings and returned.
         * @param callback  the callback that will send the result back. Settings will be converted to T.
         * @return An [ObjectResult] holding the current request status.
         */
        fun <T : JsonParser> getProjectSettings(context: Context?, clazz: T?, callback: ObjectResultCallback<T?>?): ObjectResult<T?> {
            // Same as getSettings with the type fixed to project settings.
            return getSettings(TYPE_PROJECT_SETTINGS, context, clazz, callback)
        }

        /**
         * Gets the project settings as defined in the backend.
         * Results are delivered in the provided Handler.
         *
         * @param context   the [Context] used to make the request.
         * @param clazz     The object that will be filled with the settings and returned.
         * @param callback  the callback that will send the result back. Settings will be converted to T.
         * @param handler   the thread this should be delivered to.
         * @return An [ObjectResult] holding the current request status.
         */
        fun <T : JsonParser> getProjectSettings(context: Context?, clazz: T?, callback: ObjectResultCallback<T?>?, handler: Handler): ObjectResult<T?> {
            // Same as getSettings with the type fixed to project settings, delivered on the given
            // handler.
            return getSettings(TYPE_PROJECT_SETTINGS, context, clazz, callback, handler)
        }

        /**
         * Gets the settings of the given type as defined in the backend.
         *
         * @param type      The settings type to fetch.
         * @param context   the [Context] used to make the request.
         * @param clazz     The object that will be filled with the settings and returned.
         * @param callback  the callback that will send the result back. Settings will be converted to T.
         * @return An [ObjectResult] holding the current request status.
         */
        fun <T : JsonParser> getSettings(type: String, context: Context?, clazz: T?, callback: ObjectResultCallback<T?>?): ObjectResult<T?> {
            // Without a handler, the result is delivered on the main thread.
            return getSettings(type, context, clazz, callback, Handler(Looper.getMainLooper()))
        }

        /**
         * Gets the settings of the given type as defined in the backend.
         * Results are delivered in the provided Handler.
         *
         * @param type      The settings type to fetch.
         * @param context   the [Context] used to make the request.
         * @param clazz     The object that will be filled with the settings and returned.
         * @param callback  the callback that will send the result back. Settings will be converted to T.
         * @param handler   the thread this should be delivered to.
         * @return An [ObjectResult] holding the current request status.
         */
        fun <T : JsonParser> getSettings(type: String, context: Context?, clazz: T?, callback: ObjectResultCallback<T?>?, handler: Handler): ObjectResult<T?> {
            // Each call makes its own single-thread executor, which is handed to the ObjectResult
            // together with the callback and handler.
            val service = Executors.newSingleThreadExecutor()
            val request = ObjectResult(callback, handler, service)
            service.execute {
                try {
                    // For example, the type "project-settings" gives
                    // "/sso/settings/configs/project-settings".
                    val url = String.format("%s/%s", URL_SETTINGS, type)
                    val result = FlyAway.get<T?>(context!!, url, null, "Project.GetSettings", null)

                    if (result.status === RequestStatus.COMPLETED) {
                        val json = JSONObject(result.responseAsString)
                        // isNull is true for a missing key and for an explicit JSON null. Both
                        // fail with InvalidJsonFormatException.
                        if (!json.isNull("settings")) {
                            // The given object is filled in place, and that same instance is
                            // reported as the success value.
                            clazz!!.fromJson(json.getJSONObject("settings").toString())
                            request.setSuccess(clazz)
                        } else {
                            request.setFailed(InvalidJsonFormatException())
                        }
                    } else if (result.status === RequestStatus.NOT_FOUND) {
                        // No settings stored: the given object is returned unchanged
                        request.setSuccess(clazz)
                    } else {
                        // Any other status is passed on as the raw request result.
                        request.setResult(result)
                    }
                } catch (e: CyrizoException) {
                    request.setFailed(e)
                } catch (e: ClassCastException) {
                    // Wrapped so the callback only ever receives a CyrizoException.
                    request.setFailed(CyrizoException(e))
                } catch (e: JSONException) {
                    request.setFailed(CyrizoException(e))
                }
            }
            // Returned at once while the request is still running on the executor. Its outcome
            // arrives later through the callback.
            return request
        }
    }
}
