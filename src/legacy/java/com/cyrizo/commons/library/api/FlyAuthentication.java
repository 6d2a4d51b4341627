package com.cyrizo.commons.library.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.cyrizo.commons.library.FlyingConstants;
import com.cyrizo.commons.library.SharedElements;
import com.cyrizo.commons.library.deserializations.DeserializeLogin;
import com.cyrizo.commons.library.deserializations.DeserializeServerResult;
import com.cyrizo.commons.library.exceptions.CyrizoDisabledException;
import com.cyrizo.commons.library.exceptions.InvalidCyrizoRequestException;
import com.cyrizo.commons.library.exceptions.InvalidCyrizoResponseException;
import com.cyrizo.commons.library.http.DeleteRequest;
import com.cyrizo.commons.library.http.GetRequest;
import com.cyrizo.commons.library.http.PersistentCookieStore;
import com.cyrizo.commons.library.http.PostRequest;
import com.cyrizo.commons.library.http.RequestStatus;
import com.cyrizo.commons.library.logging.Logger;
import com.cyrizo.commons.library.models.Device;
import com.cyrizo.commons.library.models.User;
import com.cyrizo.commons.library.models.internal.Result;
import com.cyrizo.commons.library.models.internal.ServerResult;
import com.cyrizo.commons.library.utils.filters.LoginOptions;
import com.cyrizo.commons.library.utils.filters.RegisterOptions;

import org.json.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;

/* This class handles all User and Authentication related requests */
public class FlyAuthentication {

    /**
     * <p>
     * Adds a rememberMe token as a cookie for this user. Do not send any body in this API request.
     * <p>
     * This method blocks the current thread and returns a Result object, which consists of the response as well as request status. This should not run on the main thread.
     *
     * @param context the app context
     * @return a {@link Result} object with or without the {@link User} POJO
     * @throws InvalidCyrizoResponseException if Cyrizo returns an invalid response
     * @throws CyrizoDisabledException if Cyrizo library is currently disabled
     */
    public static Result addRememberMe(Context context) throws InvalidCyrizoResponseException, CyrizoDisabledException {
        String url = CyrizoAPIConstants.constructURL("/Users/rememberMe");
        ServerResult rawResponse;
        Result result = null;
        try {
            rawResponse = (new GetRequest(context, url, null).getResponse());
            result = (Result) new DeserializeServerResult().fromJson(rawResponse.response);
            // The deserializer can yield null for a body it cannot parse. An empty Result keeps
            // the status fields below writable.
            if (result == null) {
                result = new Result();
            }
            result.responseAsString = rawResponse.response;

            // Any 2xx is success and drops a parsed server exception. A 404 becomes NOT_FOUND, and
            // every other status becomes FAILED with the parsed exception kept.
            if (rawResponse.status >= 200 && rawResponse.status < 300) {
                result.responseStatus = RequestStatus.SUCCESS;
                result.exception = null;
            } else if (rawResponse.status == 404) {
                result.responseStatus = RequestStatus.NOT_FOUND;
            } else {
                result.responseStatus = RequestStatus.FAILED;
            }
        } catch (IOException | NullPointerException e) {
            // Unlike the other calls except logout, a connection failure here also wipes the
            // stored session and all cookies.
            Logger.instance(FlyingConstants.IS_DEBUG)._LOG_EXCEPTION(e);
            clearSession(context);
            throw new InvalidCyrizoResponseException("Error Connecting to Cyrizo Server: " + "FlyException_Auth1");
        }
        return result;
    }

    /**
     * <p>
     * Change a user’s password. Ensure that the user is logged in to execute this request
     *
     * <p>
     * This method blocks the current thread and returns a Result object, which consists of the response as well as request status. This should not run on the main thread.
     *
     * @param context the app context
     * @param oldPassword the old password
     * @param newPassword the new password
     * @return a {@link Result} object with or without the {@link User} POJO
     * @throws InvalidCyrizoResponseException if Cyrizo returns an invalid response
     * @throws CyrizoDisabledException if Cyrizo library is currently disabled
     */
    public static Result changePassword(Context context, String oldPassword, String newPassword) throws InvalidCyrizoResponseException, InvalidCyrizoRequestException, CyrizoDisabledException {
        // Built before the try, so a failure here is not reported as a connection error.
        String bodyAsJSON = new PasswordChangeBody(oldPassword, newPassword).toJson();
        String url = CyrizoAPIConstants.constructURL("/Users/ChangePassword");
        ServerResult rawResponse;
        Result result;
        try {
            rawResponse = (new PostRequest(context, false, url, bodyAsJSON, null)).getResponse();
            result = (Result<User>) new DeserializeServerResult().fromJson(rawResponse.response);
            if (result == null) {
                result = new Result();
            }
            if (rawResponse.status >= 200 && rawResponse.status < 300) {
                result.responseStatus = RequestStatus.SUCCESS;
                result.exception = null;
            } else if (rawResponse.status == 404) {
                result.responseStatus = RequestStatus.NOT_FOUND;
            } else {
                result.responseStatus = RequestStatus.FAILED;
            }
            result.responseAsString = rawResponse.response;
        } catch (IOException | NullPointerException e) {
            Logger.instance(FlyingConstants.IS_DEBUG)._LOG_EXCEPTION(e);
            throw new InvalidCyrizoResponseException("Error Connecting to Cyrizo Server: " + "FlyException_Auth2");
        }
        return result;
    }

    /**
     * <p> Remove a user’s account. Ensure that the user is logged in to execute this request
     * <p>
     * This method blocks the current thread and returns a Result object, which consists of the response as well as request status. This should not run on the main thread.
     *
     * @param context the app context
     * @return a {@link Result} object with or without the {@link User} POJO
     * @throws InvalidCyrizoResponseException if Cyrizo returns an invalid response
     * @throws CyrizoDisabledException if Cyrizo library is currently disabled
     */
    public static Result disable(Context context) throws InvalidCyrizoResponseException, CyrizoDisabledException {
        String url = CyrizoAPIConstants.constructURL("/Users");
        ServerResult rawResponse;
        Result result;
        try {
            rawResponse = (new DeleteRequest(context, false, url, null).getResponse());
            result = (Result<User>) new DeserializeServerResult().fromJson(rawResponse.response);
            if (result == null) {
                result = new Result();
            }
            // The session is cleared only on a 2xx. A failed delete leaves the local login in
            // place.
            if (rawResponse.status >= 200 && rawResponse.status < 300) {
                result.responseStatus = RequestStatus.SUCCESS;
                result.exception = null;
                clearSession(context); //Clear the session once the account is removed.
            } else if (rawResponse.status == 404) {
                result.responseStatus = RequestStatus.NOT_FOUND;
            } else {
                result.responseStatus = RequestStatus.FAILED;
            }
            result.responseAsString = rawResponse.response;
        } catch (IOException | NullPointerException e) {
            Logger.instance(FlyingConstants.IS_DEBUG)._LOG_EXCEPTION(e);
            throw new InvalidCyrizoResponseException("Error Connecting to Cyrizo Server: " + "FlyException_Auth3");
        }
        return result;
    }

    /**
     * <p> Send an email with a reset password link to the corresponding account
     * <p>
     * This method blocks the current thread and returns a Result object, which consists of the response as well as request status. This should not run on the main thread.
     *
     * @param context the app context
     * @param email the email of the user
     * @return a {@link Result} object with or without the {@link User} POJO
     * @throws InvalidCyrizoResponseException if Cyrizo returns an invalid response
     * @throws CyrizoDisabledException if Cyrizo library is currently disabled
     */
    public static Result forgotPasswordAPI(Context context, String email) throws InvalidCyrizoResponseException, InvalidCyrizoRequestException, CyrizoDisabledException {
        String url = CyrizoAPIConstants.constructURL("/Users/SendResetPasswordEmail");
        String bodyAsJson = new EmailRequestBody(email).toJson();
        ServerResult rawServerResponse;
        Result result;
        try {
            rawServerResponse = ((new PostRequest(context, false, url, bodyAsJson, null)).getResponse());
            result = new DeserializeServerResult().fromJson(rawServerResponse.response);
            if (result == null) {
                result = new Result();
            }
            result.responseAsString = rawServerResponse.response;
            if (rawServerResponse.status >= 200 && rawServerResponse.status < 300) {
                result.responseStatus = RequestStatus.SUCCESS;
                result.exception = null;
            } else if (rawServerResponse.status == 404) {
                result.responseStatus = RequestStatus.NOT_FOUND;
            } else {
                result.responseStatus = RequestStatus.FAILED;
            }
        } catch (IOException | NullPointerException e) {
            Logger.instance(FlyingConstants.IS_DEBUG)._LOG_EXCEPTION(e);
            throw new InvalidCyrizoResponseException("Error Connecting to Cyrizo Server: " + "FlyException_Auth4");
        }
        return result;
    }

    /**
     * <p>
     * This class handles all the logic of logging in, depending on which method the application wants to use.
     * <p>
     * This method blocks the current thread and returns a Result object, which consists of the response as well as request status. This should not run on the main thread.
     *
     * @param context the app context
     * @param filter the login filter used for logging in
     * @return a {@link Result} object with or without the {@link User} POJO
     * @throws InvalidCyrizoResponseException if Cyrizo returns an invalid response
     * @throws InvalidCyrizoRequestException if Cyrizo returns an invalid request
     * @throws CyrizoDisabledException if Cyrizo library is currently disabled
     */
    public static Result<User> login(Context context, @NonNull LoginOptions filter) throws InvalidCyrizoResponseException, InvalidCyrizoRequestException, CyrizoDisabledException {
        // @NonNull is not enforced at runtime, so a null filter is rejected here instead of
        // failing deeper.
        if (filter == null) {
            throw new InvalidCyrizoRequestException("It appears that your LoginOptions parameter is null. This is not allowed.");
        }
        // Anonymous login ignores the filter's endpoint and body and registers a brand new
        // account.
        if (filter.getType() == LoginOptions.FilterBy.LOGIN_ANONYMOUSLY) {
            return loginAnonymously(context, filter);
        } else {
            return loginByFilter(context, filter);
        }
    }

    /* Only used for api calls, never instantiated elsewhere */
    private static class EmailRequestBody {
        private String email;

        EmailRequestBody(String email) {
            this.email = email;
        }

        String toJson() {
            // JSONObject.quote escapes quotes and backslashes, so the email cannot break the JSON
            // structure.
            return "{\"email\" : " + JSONObject.quote(this.email) + "}";
        }
    }

    /* Only used for api call bodies, never instantiated elsewhere */
    private static class PasswordChangeBody {
        String currentPassword;
        String newPassword;

        PasswordChangeBody(String currentPassword, String newPassword) {
            this.currentPassword = currentPassword;
            this.newPassword = newPassword;
        }

        String toJson() {
            // Both passwords are quoted and escaped the same way as the email body.
            return "{\"currentPassword\" : " + JSONObject.quote(currentPassword) + ", \"newPassword\" : " + JSONObject.quote(newPassword) + "}";
        }
    }

    /**
     * <p>
     * This method ends the user session. Use the {@link #clearSession(Context)} method if you only wish to clear the session without notifying cyrizo server.
     * <p>
     * This method blocks the current thread and returns a Result object, which consists of the response as well as request status. This should not run on the main thread.
     *
     * @param context the app context
     * @return a {@link Result} object with or without the {@link User} POJO
     * @throws InvalidCyrizoResponseException if Cyrizo returns an invalid response
     * @throws CyrizoDisabledException if Cyrizo library is currently disabled
     * @throws InvalidCyrizoRequestException if Cyrizo returns an invalid request
     */
    public static Result logoutAPI(Context context) throws InvalidCyrizoResponseException, CyrizoDisabledException, InvalidCyrizoRequestException {
        String url = CyrizoAPIConstants.constructURL("/Users/Logout");
        ServerResult rawResponse;
        Result result = null;
        try {
            // An empty map is sent as the body, so the logout POST carries no fields.
            rawResponse = (new PostRequest(context, false, url, new HashMap(), null).getResponse());
            result = (Result<User>) new DeserializeServerResult().fromJson(rawResponse.response);
            if (result == null) {
                result = new Result();
            }
            result.responseAsString = rawResponse.response;
            if (rawResponse.status >= 200 && rawResponse.status < 300) {
                result.responseStatus = RequestStatus.SUCCESS;
                result.exception = null;

                clearSession(context); //Clear the session when the user logs out from the api

            } else if (rawResponse.status == 404) {
                result.responseStatus = RequestStatus.NOT_FOUND;
            } else if (result.exception != null && result.exception.exceptionType != null && result.exception.exceptionType.equalsIgnoreCase(FlyingConstants.SERVER_ERROR_ACCESS_DENIED))
            { //access denied is treated as already logged out
                result.responseStatus = RequestStatus.SUCCESS;
                clearSession(context);
            }
        } catch (IOException | NullPointerException e) {
            // Even when the server cannot be reached, local state ends up logged out before the
            // error is thrown.
            clearSession(context);
            throw new InvalidCyrizoResponseException("Error Connecting to Cyrizo Server: " + "FlyException_Auth6");
        }
        return result;
    }

    /**
     * <p> Registers a username and password combo and logs in the user
     * <p>
     * This method blocks the current thread and returns a Result object, which consists of the response as well as request status. This should not run on the main thread.
     *
     * @param context the activity context
     * @param filter the credentials to register the user
     * @return a {@link Result} object with or without the {@link User} POJO
     * @throws InvalidCyrizoResponseException if Cyrizo returns an invalid response
     * @throws InvalidCyrizoRequestException if Cyrizo returns an invalid request
     * @throws CyrizoDisabledException if Cyrizo library is currently disabled
     */
    public static Result<User> registerUser(Context context, RegisterOptions filter) throws InvalidCyrizoResponseException, InvalidCyrizoRequestException, CyrizoDisabledException {
        String url = CyrizoAPIConstants.constructURL("/Users/Register");
        ServerResult rawResponse = null;
        Result<User> result = null;
        try {
            // A null filter throws a NullPointerException here, and the catch below reports it as
            // a connection error.
            rawResponse = (new PostRequest(context, false, url, filter.getRequest(), null).getResponse());
            result = new DeserializeLogin().fromJson(rawResponse.response);
            if (result == null) {
                result = new Result();
            }
            result.responseAsString = rawResponse.response;
            // Success comes from the status parsed out of the body, not the HTTP code. The 404
            // check only runs when the body did not report success.
            if (result.responseStatus != null && result.responseStatus == RequestStatus.SUCCESS) { //then we should save the user session
                // Runs before the session is saved, and its Result is ignored.
                if (filter.isRetrieveRememberMeToken()) {
                    addRememberMe(context);
                }
                // The boolean is ignored, so a failed device registration still returns the
                // registration result as it stands.
                saveUserSession(context, result.response);
            } else if (rawResponse.status == 404) {
                result.responseStatus = RequestStatus.NOT_FOUND;
            }
        } catch (IOException | NullPointerException e) {
            Logger.instance(FlyingConstants.IS_DEBUG)._LOG_EXCEPTION(e);
            throw new InvalidCyrizoResponseException("Error Connecting to Cyrizo Server: " + "FlyException_Auth7");
        }
        return result;
    }

    /* Saves the user's id and JWT token, then registers this device for the user and saves its id. */
    static boolean saveUserSession(Context context, @NonNull User response) {
        // Without a user id nothing is stored, not even the token.
        if (response == null || response.id == null) {
            return false;
        }
        if (response.id != null) {
            SharedElements.setUserID(context, response.id);
        }
        // A missing token leaves any previously stored token in place.
        if (response.jwtToken != null) {
            SharedElements.setJWTToken(context, response.jwtToken);
        }
        Result<Device> resultDevice;
        try {
            // If this fails, the user id and token stay stored while false is returned. Nothing is
            // rolled back.
            resultDevice = FlyDevice.addToDevices(context);
            if (resultDevice.responseStatus != RequestStatus.SUCCESS || resultDevice.response == null || resultDevice.response.id == null) {
                return false;
            }
            SharedElements.setDeviceID(context, resultDevice.response.id);
        } catch (InvalidCyrizoResponseException | CyrizoDisabledException | InvalidCyrizoRequestException exception) {
            Logger.instance(FlyingConstants.IS_DEBUG)._LOG_EXCEPTION(exception);
            return false;
        }
        return true;
    }

    /* This method is called after logging the user out. It clears all residual data that was held about the user's session. */
    static void clearSession(Context context) {
        // clear() drops every entry in this preferences file, not only the user, token and device
        // ids. apply() writes to disk asynchronously, but later reads already see the cleared
        // values.
        SharedPreferences.Editor editor = SharedElements.getPreferences(context).edit();
        editor.clear().apply();

        // Cookies go too, including any remember-me cookie added by addRememberMe.
        new PersistentCookieStore(context).removeAll();
    }

    /* Logs the user in with the body and endpoint given by the filter */
    private static Result<User> loginByFilter(Context context, @NonNull LoginOptions filter) throws InvalidCyrizoResponseException, InvalidCyrizoRequestException, CyrizoDisabledException {
        ServerResult rawResponse = null;
        Result<User> result = null;
        try {
            String bodyAsJSON = filter.getFilter();
            String url = CyrizoAPIConstants.constructURL(filter.getEndpoint());
            rawResponse = (new PostRequest(context, false, url, bodyAsJSON, null).getResponse());
            // A null result from the deserializer makes the next line throw, and that is reported
            // as a connection error.
            result = new DeserializeLogin().fromJson(rawResponse.response);
            result.responseAsString = rawResponse.response;
            // A saved session needs both a 2xx and a SUCCESS status in the body.
            if (rawResponse.status >= 200 && rawResponse.status < 300 && result.responseStatus == RequestStatus.SUCCESS) {
                saveUserSession(context, result.response);
            } else if (rawResponse.status >= 200 && rawResponse.status < 300) { //we did not get a user, try to clear the session as much as possible just incase.
                // Exceptions thrown by logoutAPI are not caught here and propagate to the caller.
                Result logoutResult = logoutAPI(context);
                if (logoutResult.responseStatus != RequestStatus.SUCCESS) { //Fail safe, make sure locally the user is not logged in.
                    clearSession(context);
                }
                // Reported as FAILED whatever status the body carried, since no user was returned.
                result.responseStatus = RequestStatus.FAILED;
            } else if (rawResponse.status == 404) {
                result.responseStatus = RequestStatus.NOT_FOUND;
            }
        } catch (IOException | NullPointerException e) {
            Logger.instance(FlyingConstants.IS_DEBUG)._LOG_EXCEPTION(e);
            throw new InvalidCyrizoResponseException("Error Connecting to Cyrizo Server: " + "FlyException_Auth5");
        }
        return result;
    }

    /* Registers a user with random credentials */
    private static Result<User> loginAnonymously(Context context, @NonNull LoginOptions filter) throws InvalidCyrizoResponseException, InvalidCyrizoRequestException, CyrizoDisabledException {
        SecureRandom random = new SecureRandom();
        // 130 random bits in base 32 give at most 26 characters (130 / 5 = 26), fewer when the
        // leading bits are zero.
        String dummyEmail = new BigInteger(130, random).toString(32) + "@anonymous.example";
        // These credentials are not stored anywhere here. Each anonymous login creates a new
        // account that cannot be reached again by password.
        String dummyPassword = new BigInteger(130, random).toString(32);
        RegisterOptions.Builder.Options options = new RegisterOptions.Builder()
                .setUserCredentials(dummyEmail, dummyPassword);
        // Options the login filter did not set are switched off on the registration.
        if (!filter.isJWTSet()) {
            options.disableJWT();
        }
        if (!filter.isRememberMeSet()) {
            options.disableRememberMe();
        }
        return registerUser(context, options.build());
    }
}
