/*
 * Sends GET, POST, PUT and DELETE requests through HttpDefaultClass.Builder and turns each outcome
 * into a Result. Short overloads supply null headers or build a JSON RequestBody, then delegate to
 * a full overload for the verb. Each full overload builds the request, adds any headers, executes
 * it and branches on the returned status. A COMPLETED response goes to the supplied deserializer;
 * one GET keeps the raw string instead. OPTED_OUT calls ScopeOfficer.onOptedStateChange(context,
 * false), and other statuses pass through unchanged. Exceptions are caught, logged under TAG with
 * a message chosen by whether the gateway URL from SharedElementsFactory is empty, and mapped to
 * an error Result.
 */
package com.cyrizo.commons.library.api

import android.content.Context

import com.cyrizo.commons.library.SharedElementsFactory
import com.cyrizo.commons.library.deserializations.IDeserializer
import com.cyrizo.commons.library.exceptions.CyrizoException
import com.cyrizo.commons.library.exceptions.InvalidJsonFormatException
import com.cyrizo.commons.library.exceptions.NetworkResponseException
import com.cyrizo.commons.library.http.HttpDefaultClass
import com.cyrizo.commons.library.http.RequestStatus
import com.cyrizo.commons.library.logging.Logger
import com.cyrizo.commons.library.models.internal.PagedResponse
import com.cyrizo.commons.library.models.internal.QueryParameters
import com.cyrizo.commons.library.models.internal.Result

import kotlin.jvm.JvmStatic

import okhttp3.MediaType
import okhttp3.RequestBody

/**
 * Synchronous HTTP helpers. Each call returns a Result instead of throwing: a thrown
 * ClassCastException becomes a CyrizoException result, and any other exception becomes a
 * NetworkResponseException result with an empty response string.
 */
object FlyAway {

    /**
     * Paged get without extra headers.
     */
    @JvmStatic
    fun <T> get(
        mContext: Context,
        urlEndpoint: String,
        params: QueryParameters?,
        deserializer: IDeserializer<*>,
        uniqueIdentifier: String
    ) = get<T>(mContext, urlEndpoint, null, params, deserializer, uniqueIdentifier)

    //region Get

    @JvmStatic
    fun <T> get(
        context: Context,
        urlEndpoint: String,
        headers: HashMap<String, String>?,
        params: QueryParameters?,
        deserializer: IDeserializer<*>,
        uniqueIdentifier: String
    ): Result<PagedResponse<T>> {
        // Assigned in the try or in the catch, so every path returns a Result. If an exception is
        // thrown after the assignment below, for example during deserialization, the catch
        // replaces the value the try had set.
        var dataResponse: Result<PagedResponse<T>>
        try {
            // QueryParameters go straight into the builder as this overload's query source. Every
            // Builder call in this object passes true in this position.
            val httpBuilder = HttpDefaultClass.Builder(context, true, urlEndpoint, params)
            // Headers are added only when the map is non-null. An empty map is still passed to
            // addHeaders.
            headers?.let { httpBuilder.addHeaders(it) }

            // Generic arguments are erased, so this cast only checks that the object is a Result.
            // The PagedResponse<T> type argument is not verified here.
            dataResponse = httpBuilder.get().response as Result<PagedResponse<T>>
            if (dataResponse.status === RequestStatus.COMPLETED) {
                // The cast to PagedResponse is checked against the raw class at runtime. A
                // deserializer that returns another type throws ClassCastException here, and the
                // catch turns it into the "Invalid Deserializer" CyrizoException. Statuses other
                // than COMPLETED skip deserialization and keep the response the builder set.
                dataResponse.response = deserializer.fromJson(dataResponse.responseAsString) as PagedResponse<T>
            }
            else if (dataResponse.status === RequestStatus.OPTED_OUT) {
                // OPTED_OUT is not treated as an error. The builder's Result is still returned
                // after ScopeOfficer is notified with false.
                Logger.appendTag(TAG).i("User appears to be opted-out")
                ScopeOfficer.onOptedStateChange(context,false)
            }
        } catch (e: Exception) {
            when {
                // The empty-gateway check only chooses the log message. The Result built below
                // depends only on the exception type.
                SharedElementsFactory.get(context).getGatewayURL().isEmpty() -> {
                    Logger.appendTag(TAG).e("Gateway url appears to be null")
                }
                else -> {
                    Logger.appendTag(TAG).e(uniqueIdentifier, e)
                }
            }
            e.printStackTrace()
            // Example: a deserializer that yields a List for this call throws ClassCastException,
            // which becomes a CyrizoException naming the deserializer class. An IOException, or
            // any other exception, becomes a NetworkResponseException. Both results carry an empty
            // response string.
            dataResponse = when (e) {
                is ClassCastException -> {
                    Result<PagedResponse<T>>(CyrizoException("Invalid Deserializer for this request: ${deserializer::class.java}"), "")
                }
                else -> {
                    Result<PagedResponse<T>>(NetworkResponseException(), "")
                }
            }
        }
        return dataResponse
    }

    /**
     * Generic object get
     */
    @JvmStatic
    fun <T> get(
        context: Context,
        urlEndpoint: String,
        headers: HashMap<String, String>?,
        params: QueryParameters?,
        uniqueIdentifier: String
    ): Result<T> {
        var dataResponse: Result<T>
        try {
            val httpBuilder = HttpDefaultClass.Builder(context, true, urlEndpoint, params)
            headers?.let { httpBuilder.addHeaders(it) }

            // This uses the same erased cast as the paged overload. No deserializer is involved,
            // so the response string itself becomes the payload.
            dataResponse = httpBuilder.get().response as Result<T>
            if (dataResponse.status === RequestStatus.COMPLETED) {
                // responseAsString is read into a nullable local, and null is handled as a parse
                // failure.
                val obj: String? = dataResponse.responseAsString
                if (obj != null) {
                    // Because T is erased, this cast does no runtime check here. Callers get the
                    // raw string typed as T, and any type mismatch appears only where they use the
                    // value.
                    dataResponse.response = obj as T
                } else {
                    Logger.appendTag(TAG).e("There appears to be a parsing error with ${dataResponse.responseAsString}")
                    // A new Result carrying InvalidJsonFormatException and the null response
                    // string replaces the builder's Result.
                    dataResponse = Result<T>(InvalidJsonFormatException(dataResponse.responseAsString), dataResponse.responseAsString)
                }
            }
            else if (dataResponse.status === RequestStatus.OPTED_OUT) {
                Logger.appendTag(TAG).i("User appears to be opted-out")
                ScopeOfficer.onOptedStateChange(context,false)
            }
        } catch (e: Exception) {
            when {
                SharedElementsFactory.get(context).getGatewayURL().isEmpty() -> {
                    Logger.appendTag(TAG).e("Gateway url appears to be null")
                }
                else -> {
                    Logger.appendTag(TAG).e(uniqueIdentifier, e)
                }
            }
            // Unlike the other overloads, this ClassCastException message names no deserializer,
            // because none is passed in, and this catch prints no stack trace.
            dataResponse = when (e) {
                is ClassCastException -> {
                    Result<T>(CyrizoException("Something went wrong for this request."), "")
                }
                else -> {
                    Result<T>(NetworkResponseException(), "")
                }
            }
        }
        return dataResponse
    }

    /**
     * List variant. It takes query parameters as a plain map with nullable keys and values instead
     * of QueryParameters, and expects the deserializer to produce an ArrayList.
     */
    @JvmStatic
    fun <T> get(
        context: Context,
        urlEndpoint: String,
        headers: HashMap<String, String>?,
        queryParameters: Map<String?, String?>?,
        deserializer: IDeserializer<*>,
        uniqueIdentifier: String
    ): Result<ArrayList<T>> {
        var dataResponse: Result<ArrayList<T>>
        try {
            val httpBuilder = HttpDefaultClass.Builder(context, true, urlEndpoint, queryParameters)
            headers?.let { httpBuilder.addHeaders(it) }

            dataResponse = httpBuilder.get().response as Result<ArrayList<T>>
            if (dataResponse.status === RequestStatus.COMPLETED) {
                // The cast checks only the raw ArrayList class. A deserializer that returns a
                // LinkedList or a PagedResponse throws ClassCastException, but element types are
                // never checked.
                dataResponse.response = deserializer.fromJson(dataResponse.responseAsString) as ArrayList<T>
            }
            else if (dataResponse.status === RequestStatus.OPTED_OUT) {
                Logger.appendTag(TAG).i("User appears to be opted-out")
                ScopeOfficer.onOptedStateChange(context,false)
            }
        } catch (e: Exception) {
            when {
                SharedElementsFactory.get(context).getGatewayURL().isEmpty() -> {
                    Logger.appendTag(TAG).e("Gateway url appears to be null")
                }
                else -> {
                    Logger.appendTag(TAG).e(uniqueIdentifier, e)
                }
            }
            e.printStackTrace()
            dataResponse = when (e) {
                is ClassCastException -> {
                    Result(CyrizoException("Invalid Deserializer for this request: ${deserializer::class.java}"), "")
                }
                else -> {
                    Result(NetworkResponseException(), "")
                }
            }
        }
        return dataResponse
    }

    /**
     * Headerless shortcut to the full object GET. This form takes no query parameters, so query
     * values can only come in through urlEndpoint.
     */
    @JvmStatic
    fun <T> get(
        context: Context,
        urlEndpoint: String,
        deserializer: IDeserializer<*>?,
        uniqueIdentifier: String,
        type: Class<T>?
    ) = get<T>(context, urlEndpoint, null,deserializer ,uniqueIdentifier, type)

    /**
     * Full object GET. Unlike the paged and list variants, it accepts a null deserializer, which
     * leaves the builder's response untouched.
     */
    @JvmStatic
    fun <T> get(
        context: Context,
        urlEndpoint: String,
        headers: HashMap<String, String>?,
        deserializer: IDeserializer<*>?,
        uniqueIdentifier: String,
        type: Class<T>?
    ): Result<T> {
        var dataResponse: Result<T>
        try {
            val httpBuilder = HttpDefaultClass.Builder(context, true, urlEndpoint)
            headers?.let { httpBuilder.addHeaders(it) }
            dataResponse = httpBuilder.get().response as Result<T>

            dataResponse = when {
                // Both conditions are needed. A COMPLETED response with a null deserializer falls
                // to the else branch and returns the builder's Result unchanged.
                dataResponse.status === RequestStatus.COMPLETED && deserializer != null -> {
                    // Class.cast returns null for a null input and throws ClassCastException for
                    // an object of another class. A null type also makes obj null. Example: with
                    // type = User::class.java and a deserializer returning a User, obj is that
                    // User. A null type and a null parse result both go to the parse-error branch.
                    val obj = type?.cast(deserializer.fromJson(dataResponse.responseAsString))
                    when (obj) {
                        null -> {
                            Logger.appendTag(TAG).e("There appears to be a parsing error with ${dataResponse.responseAsString}")
                            // The error Result keeps the raw response string, so callers can see
                            // what failed to parse.
                            Result(InvalidJsonFormatException(dataResponse.responseAsString), dataResponse.responseAsString)
                        }
                        else -> {
                            // The builder's Result is changed in place and returned, so it keeps
                            // its status and raw string.
                            dataResponse.response = obj
                            dataResponse
                        }
                    }
                }
                dataResponse.status === RequestStatus.OPTED_OUT -> {
                    Logger.appendTag(TAG).i("User appears to be opted-out")
                    ScopeOfficer.onOptedStateChange(context,false)
                    dataResponse
                }
                else -> dataResponse
            }
        } catch (e: Exception) {
            when {
                SharedElementsFactory.get(context).getGatewayURL().isEmpty() -> {
                    Logger.appendTag(TAG).e("Gateway url appears to be null")
                }
                else -> {
                    Logger.appendTag(TAG).e(uniqueIdentifier, e)
                }
            }
            e.printStackTrace()
            dataResponse = when (e) {
                is ClassCastException -> {
                    Result(CyrizoException("Invalid Deserializer for this request: ${deserializer!!::class.java}"), "")
                }
                else -> {
                    Result(NetworkResponseException(), "")
                }
            }
        }
        return dataResponse
    }

    //endregion

    //region Post

    @JvmStatic
    fun <T> post(
        context: Context,
        urlEndpoint: String,
        json: String?,
        deserializer: IDeserializer<*>?,
        uniqueIdentifier: String,
        type: Class<T>?
    ): Result<T> {
        // A null json becomes an empty body, still sent with the JSON media type.
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json ?: "")
        return post<T>(context, urlEndpoint, null, body, deserializer, uniqueIdentifier, type)
    }

    /**
     * Same as the overload above, but with headers as the last parameter. They are forwarded to
     * the full POST.
     */
    @JvmStatic
    fun <T> post(
        context: Context,
        urlEndpoint: String,
        json: String?,
        deserializer: IDeserializer<*>?,
        uniqueIdentifier: String,
        type: Class<T>?,
        headers: HashMap<String, String>?
    ): Result<T> {
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json ?: "")
        return post<T>(context, urlEndpoint, headers, body, deserializer, uniqueIdentifier, type)
    }

    @JvmStatic
    fun <T> post(
        context: Context,
        urlEndpoint: String,
        requestBody: RequestBody?,
        deserializer: IDeserializer<*>?,
        uniqueIdentifier: String,
        type: Class<T>?
    ): Result<T> {
        // A null RequestBody is replaced with an empty JSON-typed body, so the full POST always
        // gets a body from this path.
        val body = requestBody
                ?: RequestBody.create(MediaType.parse("application/json; charset=utf-8"), "")
        return post<T>(context, urlEndpoint, null, body, deserializer, uniqueIdentifier, type)
    }

    /**
     * Full POST. It uses the same status handling and cast flow as the object GET, but sends the
     * body through httpBuilder.post.
     */
    @JvmStatic
    fun <T> post(
        context: Context,
        urlEndpoint: String,
        headers: HashMap<String, String>?,
        requestBody: RequestBody?,
        deserializer: IDeserializer<*>?,
        uniqueIdentifier: String,
        type: Class<T>?
    ): Result<T> {
        var dataResponse: Result<T>
        try {
            val httpBuilder = HttpDefaultClass.Builder(context, true, urlEndpoint)
            headers?.let { httpBuilder.addHeaders(it) }

            // requestBody can still be null when callers use this overload directly. It is passed
            // to the builder as is.
            dataResponse = httpBuilder.post(requestBody).response as Result<T>
            dataResponse = when {
                dataResponse.status === RequestStatus.COMPLETED && deserializer != null -> {
                    val obj = type?.cast(deserializer.fromJson(dataResponse.responseAsString))
                    when (obj) {
                        null -> {
                            Logger.appendTag(TAG).e("There appears to be a parsing error with ${dataResponse.responseAsString}")
                            Result(InvalidJsonFormatException(dataResponse.responseAsString), dataResponse.responseAsString)
                        }
                        else -> {
                            dataResponse.response = obj
                            dataResponse
                        }
                    }
                }
                // The OPTED_OUT branch is reached only when the first branch did not match, so a
                // COMPLETED response never triggers the opt-out notification.
                dataResponse.status === RequestStatus.OPTED_OUT -> {
                    Logger.appendTag(TAG).i("User appears to be opted-out")
                    ScopeOfficer.onOptedStateChange(context,false)
                    dataResponse
                }
                else -> dataResponse
            }
        } catch (e: Exception) {
            when {
                SharedElementsFactory.get(context).getGatewayURL().isEmpty() -> {
                    Logger.appendTag(TAG).e("Gateway url appears to be null")
                }
                else -> {
                    Logger.appendTag(TAG).e(uniqueIdentifier, e)
                }
            }
            e.printStackTrace()
            dataResponse = when (e) {
                is ClassCastException -> {
                    Result(CyrizoException("Invalid Deserializer for this request: ${deserializer!!::class.java}"), "")
                }
                else -> {
                    Result(NetworkResponseException(), "")
                }
            }
        }
        return dataResponse
    }

    //endregion

    //region Put

    @JvmStatic
    fun <T> put(
        context: Context,
        urlEndpoint: String,
        requestBody: RequestBody,
        deserializer: IDeserializer<*>?,
        uniqueIdentifier: String,
        type: Class<T>?
    ): Result<T> {
        // Unlike the POST overloads, the PUT overloads require a non-null body or json, so there
        // is no empty-body fallback.
        return put<T>(context, urlEndpoint, null, requestBody, deserializer, uniqueIdentifier, type)
    }

    @JvmStatic
    fun <T> put(
        context: Context,
        urlEndpoint: String,
        json: String,
        deserializer: IDeserializer<*>?,
        uniqueIdentifier: String,
        type: Class<T>?
    ): Result<T> {
        // json is non-null here and is sent exactly as given, including an empty string.
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)
        return put<T>(context, urlEndpoint, null, body, deserializer, uniqueIdentifier, type)
    }

    @JvmStatic
    fun <T> put(
        context: Context,
        urlEndpoint: String,
        json: String,
        deserializer: IDeserializer<*>?,
        uniqueIdentifier: String,
        type: Class<T>?,
        headers: HashMap<String, String>?
    ): Result<T> {
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)
        return put<T>(context, urlEndpoint, headers, body, deserializer, uniqueIdentifier, type)
    }

    /**
     * Full PUT. It matches the full POST but calls httpBuilder.put with a non-null body.
     */
    @JvmStatic
    fun <T> put(
        context: Context,
        urlEndpoint: String,
        headers: HashMap<String, String>?,
        requestBody: RequestBody,
        deserializer: IDeserializer<*>?,
        uniqueIdentifier: String,
        type: Class<T>?
    ): Result<T> {
        var dataResponse: Result<T>
        try {
            val httpBuilder = HttpDefaultClass.Builder(context, true, urlEndpoint)
            headers?.let { httpBuilder.addHeaders(it) }
            dataResponse = httpBuilder.put(requestBody).response as Result<T>
            dataResponse = when {
                dataResponse.status === RequestStatus.COMPLETED && deserializer != null -> {
                    // A null type or a null deserializer result gives obj = null and an
                    // InvalidJsonFormatException Result. An object of the wrong class throws into
                    // the catch below.
                    val obj = type?.cast(deserializer.fromJson(dataResponse.responseAsString))
                    when (obj) {
                        null -> {
                            Logger.appendTag(TAG).e("There appears to be a parsing error with ${dataResponse.responseAsString}")
                            Result(InvalidJsonFormatException(dataResponse.responseAsString), dataResponse.responseAsString)
                        }
                        else -> {
                            dataResponse.response = obj
                            dataResponse
                        }
                    }
                }
                dataResponse.status === RequestStatus.OPTED_OUT -> {
                    Logger.appendTag(TAG).i("User appears to be opted-out")
                    ScopeOfficer.onOptedStateChange(context,false)
                    dataResponse
                }
                else -> dataResponse
            }
        } catch (e: Exception) {
            when {
                SharedElementsFactory.get(context).getGatewayURL().isEmpty() -> {
                    Logger.appendTag(TAG).e("Gateway url appears to be null")
                }
                else -> {
                    Logger.appendTag(TAG).e(uniqueIdentifier, e)
                }
            }
            e.printStackTrace()
            dataResponse = when (e) {
                is ClassCastException -> {
                    // Reached when the builder's response or the deserialized object fails a cast.
                    // The message includes the deserializer's runtime class.
                    Result(CyrizoException("Invalid Deserializer for this request: ${deserializer!!::class.java}"), "")
                }
                else -> {
                    Result(NetworkResponseException(), "")
                }
            }
        }
        return dataResponse
    }

    //endregion

    //region Delete

    @JvmStatic
    fun delete(
        context: Context,
        urlEndpoint: String,
        uniqueIdentifier: String,
        id: String?
    ): Result<*> {
        // Delegates with null headers. The declared return type is Result<*>, although the full
        // overload produces Result<Any>.
        return delete(context, urlEndpoint, null, uniqueIdentifier, id)
    }

    @JvmStatic
    fun delete(
        context: Context,
        urlEndpoint: String,
        headers: HashMap<String, String>?,
        uniqueIdentifier: String,
        id: String?
    ): Result<Any> {
        // Example: urlEndpoint "items" and id "42" give "items/42". A null id leaves urlEndpoint
        // unchanged. The id is inserted as is, without encoding.
        val validatedUrlEndpoint = if (id != null) "$urlEndpoint/$id" else urlEndpoint
        var dataResponse: Result<Any>
        try {
            val httpBuilder =
                HttpDefaultClass.Builder(context, true, validatedUrlEndpoint)
            headers?.let { httpBuilder.addHeaders(it) }

            // There is no cast or deserialization here. The builder's Result is returned as is,
            // apart from the OPTED_OUT notification.
            dataResponse = httpBuilder.delete().response
            if (dataResponse.status === RequestStatus.OPTED_OUT) {
                Logger.appendTag(TAG).i("User appears to be opted-out")
                ScopeOfficer.onOptedStateChange(context,false)
            }
        } catch (e: Exception) {
            when {
                SharedElementsFactory.get(context).getGatewayURL().isEmpty() -> {
                    Logger.appendTag(TAG).e("Gateway url appears to be null")
                }
                else -> {
                    Logger.appendTag(TAG).e(uniqueIdentifier, e)
                }
            }
            e.printStackTrace()
            // Every exception maps to NetworkResponseException here. There is no
            // ClassCastException case, because this overload casts nothing.
            dataResponse = Result<Any>(NetworkResponseException(), "")
        }
        return dataResponse
    }

    //endregion

    const val TAG = "Network"
}
