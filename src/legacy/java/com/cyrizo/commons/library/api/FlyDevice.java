package com.cyrizo.commons.library.api;

import android.content.Context;

import com.cyrizo.commons.library.FlyingConstants;
import com.cyrizo.commons.library.deserializations.DeserializeDevice;
import com.cyrizo.commons.library.deserializations.DeserializeDevices;
import com.cyrizo.commons.library.exceptions.CyrizoDisabledException;
import com.cyrizo.commons.library.exceptions.InvalidCyrizoRequestException;
import com.cyrizo.commons.library.exceptions.InvalidCyrizoResponseException;
import com.cyrizo.commons.library.exceptions.ServerException;
import com.cyrizo.commons.library.http.GetRequest;
import com.cyrizo.commons.library.http.PostRequest;
import com.cyrizo.commons.library.http.RequestStatus;
import com.cyrizo.commons.library.logging.Logger;
import com.cyrizo.commons.library.models.Device;
import com.cyrizo.commons.library.models.internal.DevicesResponse;
import com.cyrizo.commons.library.models.internal.Result;
import com.cyrizo.commons.library.models.internal.ServerResult;
import com.cyrizo.commons.library.utils.Utilities;

import java.io.IOException;

/*
 * This class handles any API requests related to {@link Device} and its operations.
 */
public class FlyDevice {

    /**
     * <p>Used to add a Device to the current user’s Devices.
     * <p>
     * This method blocks the current thread and returns a Result object, which consists of the response as well as request status. This should not run on the main thread.
     *
     * @param context the app context
     * @return a {@link Result} object with or without the {@link Device} POJO
     * @throws InvalidCyrizoResponseException if Cyrizo returns an invalid response
     * @throws InvalidCyrizoRequestException if Cyrizo returns an invalid request
     * @throws CyrizoDisabledException if Cyrizo library is currently disabled
     */
    public static Result<Device> addToDevices(Context context) throws InvalidCyrizoResponseException, InvalidCyrizoRequestException, CyrizoDisabledException {
        String url = CyrizoAPIConstants.constructURL("/Devices");
        ServerResult rawResponse;
        Result<Device> result;
        // Built before the try, so a failure reading the device id is not wrapped as a connection
        // error.
        String body = new DevicePhysicalIdBody(context).toJson();
        try {
            rawResponse = (new PostRequest(context, false, url, body, null).getResponse());
            // A null result here throws on the next line and surfaces as FlyException_Device2.
            result = new DeserializeDevice().fromJson(rawResponse.response);
            // A 404 overrides the parsed status and attaches its own ServerException. Any other
            // non-success clears the response, so callers never receive a partial device.
            if (rawResponse.status == 404) {
                result.responseStatus = RequestStatus.NOT_FOUND;
                result.exception = new ServerException("Error Connecting to Cyrizo Server: " + "FlyException_Device1");
            } else if (result.responseStatus != RequestStatus.SUCCESS) {
                result.response = null;
            }
            result.responseAsString = rawResponse.response;
        } catch (IOException | NullPointerException e) {
            // Unlike getDevices, this path does not log the exception before throwing.
            throw new InvalidCyrizoResponseException("Error Connecting to Cyrizo Server: " + "FlyException_Device2");
        }
        return result;
    }

    /**
     *
     * <p> Used to get the device information
     * <p>
     * This method blocks the current thread and returns a Result object, which consists of the response as well as request status. This should not run on the main thread.
     *
     * @param context the app context
     * @return a {@link Result} object with or without the {@link DevicesResponse} POJO
     * @throws InvalidCyrizoResponseException if Cyrizo returns an invalid response
     * @throws CyrizoDisabledException if Cyrizo library is currently disabled
     */
    public static Result<DevicesResponse> getDevices(Context context) throws InvalidCyrizoResponseException, CyrizoDisabledException {
        Result<DevicesResponse> result = null;
        String url = CyrizoAPIConstants.constructURL("/Devices");
        ServerResult rawDevicesResponse;
        try {
            rawDevicesResponse = ((new GetRequest(context, url, null)).getResponse());
            result = new DeserializeDevices().fromJson(rawDevicesResponse.response);
            // Handled the same way as in addToDevices: a 404 forces NOT_FOUND, and any other
            // non-success drops the response.
            if (rawDevicesResponse.status == 404) {
                result.responseStatus = RequestStatus.NOT_FOUND;
                result.exception = new ServerException("Error Connecting to Cyrizo Server: " + "FlyException_Device1");
            } else if (result.responseStatus != RequestStatus.SUCCESS) {
                result.response = null;
            }
            result.responseAsString = rawDevicesResponse.response;
        } catch (IOException | NullPointerException e) {
            Logger.instance(FlyingConstants.IS_DEBUG)._LOG_EXCEPTION(e);
            // Shares the FlyException_Device1 code with the 404 case, so the message alone cannot
            // tell them apart.
            throw new InvalidCyrizoResponseException("Error Connecting to Cyrizo Server: " + "FlyException_Device1");
        }
        return result;
    }

    /* This class is used to construct a POST body when making requests */
    static class DevicePhysicalIdBody
    {
        /**
         * The physicalId of the device.
         */
        public String physicalId;

        public DevicePhysicalIdBody(Context context)
        {
            // Read once when the body is constructed, so toJson always sends this value.
            this.physicalId = Utilities.getDeviceID(context);
        }

        public String toJson() {
            // The id is inserted without escaping, so it must not contain quotes or backslashes to
            // stay valid JSON.
            return "{\"physicalId\" : \""+this.physicalId+"\"}";
        }
    }
}
