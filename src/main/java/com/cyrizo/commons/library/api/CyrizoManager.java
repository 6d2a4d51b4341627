package com.cyrizo.commons.library.api;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cyrizo.commons.CommonScope;
import com.cyrizo.commons.library.SharedElements;
import com.cyrizo.commons.library.SharedElementsFactory;
import com.cyrizo.commons.library.UnsecuredSharedElements;
import com.cyrizo.commons.library.analytics.Analytics;
import com.cyrizo.commons.library.api.idps.HttpMethod;
import com.cyrizo.commons.library.api.idps.IDP;
import com.cyrizo.commons.library.api.idps.JwtIDP;
import com.cyrizo.commons.library.api.results.BasicResult;
import com.cyrizo.commons.library.api.results.ObjectResult;
import com.cyrizo.commons.library.api.results.callbacks.BasicResultCallback;
import com.cyrizo.commons.library.api.results.callbacks.ObjectResultCallback;
import com.cyrizo.commons.library.deserializations.DeserializeLogin;
import com.cyrizo.commons.library.exceptions.CyrizoException;
import com.cyrizo.commons.library.exceptions.InvalidCyrizoManagerException;
import com.cyrizo.commons.library.http.RequestStatus;
import com.cyrizo.commons.library.logging.Logger;
import com.cyrizo.commons.library.logging.VerbosityLevel;
import com.cyrizo.commons.library.models.Jwt;
import com.cyrizo.commons.library.models.PushProviderType;
import com.cyrizo.commons.library.models.User;
import com.cyrizo.commons.library.models.internal.Result;
import com.cyrizo.commons.library.utils.Utilities;
import com.cyrizo.internal.db.CommonsDatabase;
import com.cyrizo.internal.db.CtxDataDAO;
import com.cyrizo.internal.db.UserDAO;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Cyrizo Manager.
 * <p>
 * This is the main class for Authentication.
 *
 */
public class CyrizoManager {

    /**
     * Default Authentication API
     */
    public static final String AUTHENTICATION_API = "/sso/auth";

    /**
     * Cyrizo Manager Tag
     */
    private static final String TAG_MANAGER = "Manager";

    /**
     * API used for POSTing Active Status, and GETing its status.
     */
    private static final String ACTIVE_API = "/sso/auth/activationStatus";

    /**
     * Cyrizo Disconnect Endpoint.
     */
    static final String DISCONNECT_ENDPOINT = "/sso/auth/logout";

    /**
     * Cyrizo disable push endpoint.
     */
    static final String DISABLE_PUSH = "/push/token";

    private Context context;
    private IDP idProvider;
    private Analytics analytics;
    private SharedElements sharedElements;
    private ArrayList<String> languageCodes;
    /**
     * Defaults match the Builder's defaults.
     */
    private boolean fallBackSPEncrypToMemo = false;
    private boolean keepSP = true;
    /**
     * Cyrizo Manager Constructor.
     * <p>
     * The constructor is private to ensure we can only create the object through the builder.
     *
     * @param builder The instance of the builder object.
     */
    private CyrizoManager(Builder builder) {
        this.context = builder.mContext;
        // Shares the builder's list, so the "en" default below is added to the builder's list too.
        this.languageCodes = builder.languageCodes;
        this.idProvider = builder.idProvider;
        this.analytics = new Analytics(context);
        this.fallBackSPEncrypToMemo = builder.failedEncryptedToMemory;
        this.keepSP = builder.retainSharedPref;

        // The kind of SharedElements returned depends on the fallback and keep-preferences flags.
        this.sharedElements = SharedElementsFactory.INSTANCE.get(context, fallBackSPEncrypToMemo, keepSP);
        //set default language
        if (languageCodes.size() == 0) {
            languageCodes.add("en");
        }

        //Migrate stored data
        sharedElements.migrateData(this.context);
        //set Localization on the SP
        sharedElements.setLocalization(languageCodes);
    }

    /**
     * Parse Configuration json file
     *
     * @param configuration CyrizoConfiguration object
     */
    private static void parseConfigJson(CyrizoConfiguration configuration, Context context) {
        String json = null;
        JSONObject projectConfig;
        try {
            InputStream is = configuration.getApplicationContext().getAssets().open(CyrizoConfiguration.CONFIGURATION_FILE_NAME);
            BufferedReader r = new BufferedReader(new InputStreamReader(is));
            StringBuilder total = new StringBuilder();
            String line;
            String lineSeperator = System.getProperty("line.separator");
            while ((line = r.readLine()) != null) {
                total.append(line).append(lineSeperator);
            }
            // Drops the separator appended after the last line, so the JSON text does not end with
            // it.
            total.deleteCharAt(total.length() - 1);
            r.close();
            json = total.toString();
        } catch (IOException ioe) {
            // A missing file is not an error: values can come from the builder instead.
            Logger.appendTag(CyrizoConfiguration.CONFIGURATION_PARSER_TAG).e("No CyrizoConfiguration.json found, values can be set using builder pattern");
        }

        if (json != null) {
            try {
                projectConfig = new JSONObject(json).getJSONObject(CyrizoConfiguration.PROJECT_CONFIG_JSON);

                // A value from the file fills a field only while it is still empty, so values set
                // through the builder win. getString throws when a key is absent, and the catch
                // below then skips every later field: a missing projectId leaves gatewayUrl and
                // pushProvider unread.
                if (configuration.getProjectId().isEmpty()) {
                    configuration.setProjectId(projectConfig.getString(CyrizoConfiguration.PROJECT_ID_JSON));
                }

                if (configuration.getGatewayUrl().isEmpty()) {
                    configuration.setGatewayUrl(projectConfig.getString(CyrizoConfiguration.GATEWAY_URL_JSON));
                }

                // A missing pushProvider key falls back to "FCM". Matching ignores case ("Huawei"
                // and "HUAWEI" both map to HUAWEI). Any other value is kept on the configuration,
                // but no provider type is stored.
                if (configuration.getPushProviderFromJson().isEmpty()) {
                    try {
                        configuration.setPushProviderFromJson(projectConfig.getString(CyrizoConfiguration.PUSH_PROVIDER));
                    } catch (Exception ignored) {
                        configuration.setPushProviderFromJson("FCM");
                        Logger.appendTag(CyrizoConfiguration.CONFIGURATION_PARSER_TAG).e("No ${CyrizoConciergeConfiguration.PUSH_PROVIDER} found.");
                    }
                    switch (configuration.getPushProviderFromJson().toLowerCase()) {
                        case "gcm":
                            SharedElementsFactory.INSTANCE.get(context).storePushProviderType(PushProviderType.GCM);
                            break;
                        case "fcm":
                            SharedElementsFactory.INSTANCE.get(context).storePushProviderType(PushProviderType.FCM);
                            break;
                        case "huawei":
                            SharedElementsFactory.INSTANCE.get(context).storePushProviderType(PushProviderType.HUAWEI);
                            break;
                    }
                }
            } catch (JSONException | IllegalArgumentException je) {
                // A parse failure is only logged; fields already copied from the file keep their
                // values.
                Logger.appendTag(CyrizoConfiguration.CONFIGURATION_PARSER_TAG).e("Failed to parse CyrizoConfiguration.", je);
            }
        }
    }

    /**
     * Entry point for SDK configurations.
     * This method will attempt to parse CyrizoConfiguration.json for manifest generated configurations.
     * If json file not found, then it is assumed you entered those params as in the builders set fields method.
     *
     * @param configuration ~ optional. Provide configuration if SDK is used without a CyrizoConfiguration.json
     * @param context       ~ app context.
     */
    public static void configure(final @Nullable CyrizoConfiguration configuration, final Context context) {
        CyrizoConfiguration config;
        // Without a configuration, one from a default builder is used, so the values come from the
        // JSON file alone.
        if (configuration == null) {
            config = new CyrizoConfiguration.Builder(context).build();
        } else {
            config = configuration;
        }
        parseConfigJson(config, context);
        final SharedElements sharedElements = SharedElementsFactory.INSTANCE.get(context);

        //Check if user is not connected, if gateway is being changed
        if (!config.getGatewayUrl().equals("")
                && !sharedElements.getGatewayURL().equals(config.getGatewayUrl())
                && !sharedElements.getSavedJWTToken().isEmpty()) {

                Logger.appendTag(TAG_MANAGER).e("You are trying to change the gatewayUrl with a user already connected to Cyrizo" +
                        "gatewayUrl:" + sharedElements.getGatewayURL() +
                        "You must disconnect your current session before connecting to a new gatewayUrl");
        } else {
            //Gateway is set
            sharedElements.setGatewayURL(config.getGatewayUrl());
            //Check if the user is connected
            if(sharedElements.getSavedJWTToken().isEmpty()){
                //User not connected, search for local user and try to clear it
                CountDownLatch latch = new CountDownLatch(1);
                ExecutorService executorService = Executors.newSingleThreadExecutor();
                executorService.execute(() -> {
                    CommonsDatabase commonsDatabase = CommonsDatabase.getDatabase(context);
                    User localUser = commonsDatabase.userDao().getActiveUser();
                    if (localUser != null) {
                        commonsDatabase.userDao().resetAllUsers();
                    }
                    latch.countDown();
                });
                executorService.shutdown();
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    Logger.exception("CyrizoManager.configure", e);
                }
            }
        }
    }

    /**
     * Adds a scope.
     * <p>
     * The method is public because developers will need to add custom scopes in their apps.
     *
     * @param scope The scope to add.
     */
    public static void addScope(@NonNull CyrizoScope scope, Context context) {
        // Scopes added here are registered with ScopeOfficer for the whole process, not for one
        // manager.
        ScopeOfficer.addScope(scope, context);
    }

    /**
     * Removes a scope.
     *
     * @param scope The scope to remove.
     */
    public static void removeScope(@NonNull CyrizoScope scope) {
        ScopeOfficer.removeScope(scope);
    }

    /**
     * Set the library logging verbosity level
     *
     * @param logLevel The verbosity level to set
     */
    public static void setLoggingVerbosity(VerbosityLevel logLevel) {
        Logger.setVerbosity(logLevel);
    }

    /**
     * Returns the count number of scopes added.
     *
     * @return scope count.
     */
    static int getScopeSize() {
        return ScopeOfficer.getCyrizoScopes().size();
    }

    /**
     * Returns whether a scope has been added or not.
     *
     * @param scope The scope key to check.
     * @return True (scope has been added) or false (scope has not been added).
     */
    public static boolean isScopeExists(final String scope) {
        // Scopes are keyed by their name string.
        return ScopeOfficer.getCyrizoScopes().containsKey(scope);
    }

    /**
     * This method will return the connected status.
     * It can be used as a quick check to see if the user is connected.
     *
     * @param context Context
     * @return True (Connected) or false (Disconnected).
     */
    public static boolean isConnected(@NonNull final Context context) {
        try {
            String token = SharedElementsFactory.INSTANCE.get(context).getSavedJWTToken();
            if (token.isEmpty()) return false;
            Jwt processedJwt = Jwt.decodeJWTToken(token);
            // The expiry is in seconds, so milliseconds are divided by 1000; for example 5000 ms
            // gives 5. A token whose expiry equals the current second counts as not connected.
            long currentTimestamp = new Date().getTime() / 1000;
            return processedJwt.getExpiry() > currentTimestamp;
        } catch (Exception ex) {
            Logger.appendTag(TAG_MANAGER).e("Failed to retrieve JWT information: " + ex.toString());
        }
        return false;
    }

    /**
     * This method will reset shared preferences stored in Unencrypted shared preference file, to be use
     * internally by the SDK on Devices that were able to fallback to plain text storage after failing
     * encryption.
     */
    public static void clearUnsecuredSharePref() {
        // Reads the saved instance directly, so nothing is created when no SharedElements exists
        // yet. It acts only when that instance is the unsecured kind. Empty values are written
        // (to the file and the instance's cache) because an empty token reads as disconnected.
        SharedElements sharedElements = SharedElementsFactory.savedInstance;
        if (sharedElements != null && sharedElements instanceof UnsecuredSharedElements) {
            sharedElements.setJWTToken("");
            sharedElements.setConnectedIDP("");
        }
    }

    /**
     * Sets the activation status of the current user to opted out.
     * {@link #optIn(BasicResultCallback)}
     *
     * @param callback A basic result callback.
     */
    public BasicResult optOut(final BasicResultCallback callback) {
        // new Handler() binds to the calling thread's Looper, so this overload must be called from
        // a thread that has one. Handler throws otherwise.
        return this.optOut(callback, new Handler());
    }

    BasicResult optOut(final BasicResultCallback callback, final Handler handler) {
        return setOptedState(false, callback, handler);
    }

    /**
     * Sets the activation status of the current user to opted in.
     * {@link #optOut(BasicResultCallback)}
     *
     * @param callback Callback to be executed when there is a success with the connect or in case of failure.
     * @return BasicResult for callback.
     */
    public BasicResult optIn(final BasicResultCallback callback) {
        return this.optIn(callback, new Handler());
    }

    BasicResult optIn(final BasicResultCallback callback, Handler handler) {
        return setOptedState(true, callback, handler);
    }

    /**
     * The body is built as {"isActive":true} or {"isActive":false}. Local state changes only after
     * the request completes; on failure nothing local is touched.
     */
    BasicResult setOptedState(final boolean optedState, final BasicResultCallback basicResultCallback, final Handler handler) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        BasicResult basicResult = new BasicResult(basicResultCallback, handler, executorService);
        executorService.execute(() -> {
            Result optedStateResult = FlyAway.post(context,
                    ACTIVE_API,
                    String.format("{\"%s\":%s}", "isActive", Boolean.valueOf(optedState)),
                    null,
                    "CyrizoManager.setOptedState",
                    null);
            if (optedStateResult.getStatus() == RequestStatus.COMPLETED) {
                CommonsDatabase commonsDatabase = CommonsDatabase.getDatabase(context);
                // Opting out destroys analytics and clears local context data, preferences and
                // cached entries. Opting in only reschedules the analytics workers.
                if (!optedState) {
                    analytics.destroy();
                    commonsDatabase.ctxDataDAO().deleteAll();
                    commonsDatabase.preferenceDAO().clear();
                    commonsDatabase.cachingEntryDAO().clear();
                } else {
                    analytics.scheduleWorkers();
                }
                // The opted flag is written to both the database user and the user in shared
                // elements so the two copies agree. Scopes are told only after both are updated.
                User user = commonsDatabase.userDao().getActiveUser();
                if (user != null) {
                    user.setOptedIn(optedState);
                    commonsDatabase.userDao().update(user);
                }
                SharedElements sharedElements = SharedElementsFactory.INSTANCE.get(context);
                User userObj = sharedElements.getUser();
                if (userObj != null) {
                    userObj.setOptedIn(optedState);
                    sharedElements.setUser(userObj);
                }
                ScopeOfficer.INSTANCE.onOptedStateChange(context, optedState);
                basicResult.setResult(optedStateResult);
            } else {
                basicResult.setFailed(optedStateResult.getException());
            }
        });
        return basicResult;
    }

    BasicResult connect(final BasicResultCallback basicResultCallback, @NonNull final Handler handler) {
        return connect(basicResultCallback, true, handler, null);
    }

    /**
     * For user provided IDP, call this method upon user action. This method will authenticate user, store it to
     * the local database, and notify important Cyrizo components.
     *
     * @param basicResultCallback Callback instance to call.
     * @return BasicResult
     */
    public BasicResult connect(final BasicResultCallback basicResultCallback) {
        return connect(basicResultCallback, true);
    }

    public BasicResult connect(@NonNull final IDP idp, final BasicResultCallback basicResultCallback) {
        // The provider is replaced before the connected check runs, so it stays replaced even when
        // connect fails because a session already exists.
        this.idProvider = idp;
        return connect(basicResultCallback, true);
    }

    /**
     * Connect to the platform and store customerID information on receiving any pieces of data.
     *
     * @param idp                 new ad-hoc or managed IDP.
     * @param basicResultCallback Callback to be executed when there is a success with the connect or in case of failure.
     * @param customerID          new Customer ID associated with the user.
     * @return BasicResult object for orchestrating thread
     */
    public BasicResult connect(@NonNull final IDP idp, @NonNull String customerID, final BasicResultCallback basicResultCallback) {
        return connect(idp, basicResultCallback, customerID, new Handler(Looper.getMainLooper()));
    }

    BasicResult connect(@NonNull final IDP idp, final BasicResultCallback basicResultCallback, @NonNull String customerID, @NonNull final Handler handler) {
        this.idProvider = idp;
        return connect(basicResultCallback, true, handler, customerID);
    }

    public BasicResult connect(@NonNull final IDP idp, @Nullable final String customerID, @NonNull final String uniqueDeviceID, @NonNull final BasicResultCallback basicResultCallback) {
        this.idProvider = idp;
        // The device id is stored before connecting and is kept whatever the outcome.
        this.sharedElements.setUniqueDevice(uniqueDeviceID);
        return connect(basicResultCallback, true, new Handler(Looper.getMainLooper()), customerID);
    }

    /**
     * Authenticates the user with the current IDP.
     *
     * @param basicResultCallback    Callback to be executed when there is a success with the connect or in case of failure.
     * @param autoUseManifestProject Not used.
     * @param handler                handler
     * @param customerID             customer's ID
     * @return BasicResult object for orchestrating thread
     */
    BasicResult connect(final BasicResultCallback basicResultCallback, final boolean autoUseManifestProject, @NonNull final Handler handler, String customerID) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        BasicResult basicResult = new BasicResult(basicResultCallback, handler, executorService);
        executorService.execute(() -> {
            // A session with an unexpired token blocks a new connect. An expired token does not.
            if (isConnected(context)) {
                CyrizoException cyrizoException = new CyrizoException("You already have an IDP connected to the Cyrizo SDK, please call the disconnect method before calling connect again");
                basicResult.setFailed(cyrizoException);
            } else {
                if (idProvider != null) {

                    //notify all Cyrizo scopes, we are attempting to connect.
                    ScopeOfficer.INSTANCE.onConnecting();

                    // A provider with a null body sends an empty string.
                    String bodyToSend = "";
                    if (idProvider.getBody() != null) {
                        bodyToSend = idProvider.getBody().toString();
                    }
                    String url = AUTHENTICATION_API + idProvider.getAuthenticationEndPoint();
                    HttpMethod requestType = idProvider.getRequestType();
                    String authenticateCL = "CyrizoManager.connect";
                    Result<User> authenticateUser;
                    // The JWT flow posts an empty body to the provider's endpoint exactly as
                    // given, without the AUTHENTICATION_API prefix. Only if that completes is the
                    // user fetched with a GET from AUTHENTICATION_API plus the user-info endpoint.
                    // On failure any saved token and user are blanked.
                    if (idProvider instanceof JwtIDP) {
                        String authEndPoint = idProvider.getAuthenticationEndPoint();
                        Result updateUserAgent = FlyAway.post(context, authEndPoint, "", null, "Device.userAgent", null, idProvider.getHeaders());
                        if (updateUserAgent.getStatus() == RequestStatus.COMPLETED) {
                            String userInfoUrl = AUTHENTICATION_API + ((JwtIDP) idProvider).getUserInfoEndPoint();
                            authenticateUser = FlyAway.get(context, userInfoUrl, idProvider.getHeaders(), new DeserializeLogin(), authenticateCL, User.class);
                            connectUserAuthenticate(authenticateUser, customerID, basicResult);
                        } else {
                            sharedElements.setJWTToken("");
                            sharedElements.setUser(null);
                            //Notify all Cyrizo scopes of failure.
                            ScopeOfficer.INSTANCE.onFailedToConnect(context);
                            basicResult.setFailed(new CyrizoException("Authentication Failed."));
                        }
                    } else {
                        // Any request type other than GET or PUT is sent as POST.
                        if (requestType.equals(HttpMethod.GET)) {
                            authenticateUser = FlyAway.get(context, url, idProvider.getHeaders(), new DeserializeLogin(), authenticateCL, User.class);
                        } else if (requestType.equals(HttpMethod.PUT)) {
                            authenticateUser = FlyAway.put(context, url, bodyToSend, new DeserializeLogin(), authenticateCL, User.class, idProvider.getHeaders());
                        } else {
                            authenticateUser = FlyAway.post(context, url, bodyToSend, new DeserializeLogin(), authenticateCL, User.class, idProvider.getHeaders());
                        }
                        connectUserAuthenticate(authenticateUser, customerID, basicResult);
                    }
                }
            }
        });
        return basicResult;
    }

    /**
     * Private method for checking the new authenticated user.
     *
     * @param authenticateUser the new authenticated user.
     * @param customerID       customerID of the user
     * @param basicResult      the result set by the initial connect() method.
     */
    private void connectUserAuthenticate(Result<User> authenticateUser, String customerID, BasicResult basicResult) {
        // Only one local user is kept: all users are reset and context data deleted before the new
        // user is inserted. A null or empty customerID leaves the server's value on the user.
        if (authenticateUser.getStatus() == RequestStatus.COMPLETED) {
            User user = authenticateUser.getResponse();
            UserDAO userDAO = CommonsDatabase.getDatabase(context).userDao();
            userDAO.resetAllUsers();
            CtxDataDAO ctxDataDAO = CommonsDatabase.getDatabase(context).ctxDataDAO();
            ctxDataDAO.deleteAll();
            if (customerID != null && !customerID.isEmpty()) {
                user.setCustomerID(customerID);
            }
            // Order matters: the database and shared elements are written, the IDP is told,
            // analytics are scheduled and scopes are notified before the result is set. A callback
            // therefore sees the new session in place.
            userDAO.insert(user);
            sharedElements.setConnectedIDP(idProvider.getProvider());
            sharedElements.setUser(user);
            sharedElements.setUserId(authenticateUser.getResponse().getId());
            idProvider.onAuthenticated(context, user);
            analytics.scheduleWorkers();
            //Notify Cyrizo scopes, that connection was successful.
            ScopeOfficer.INSTANCE.onConnected(context, user);
            basicResult.setResult(authenticateUser);
        } else {
            // notice that there is no call to on Connected as the scopes should have received on connecting.
            ScopeOfficer.INSTANCE.onFailedToConnect(context);
            basicResult.setFailed(authenticateUser.getException());
        }
    }

    /**
     * Authenticates the user with the IDP set in the Builder.
     *
     * @param basicResultCallback    Callback to be executed when there is a success with the connect or in case of failure.
     * @param autoUseManifestProject Not used.
     * @return BasicResult object for orchestrating thread
     */
    public BasicResult connect(final BasicResultCallback basicResultCallback, final boolean autoUseManifestProject) {
        // With no IDP, the callback is invoked right away on the calling thread, not through the
        // handler. Nothing is queued on the executor.
        if (this.idProvider == null) {
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            BasicResult basicResult = new BasicResult(basicResultCallback, new Handler(Looper.getMainLooper()), executorService);
            CyrizoException exception = new CyrizoException("You must enter an IDP in the Cyrizo Builder to use this connect() method.");
            basicResultCallback.onException(exception);
            return basicResult;
        }
        return connect(basicResultCallback, autoUseManifestProject, new Handler(Looper.getMainLooper()), null);
    }

    /**
     * The IDP calls this method upon user's action.
     *
     * @param basicResultCallback        The callback to be executed when there is a success or in case of failure.
     */
    public BasicResult disconnect(final BasicResultCallback basicResultCallback) {
        return disconnect(basicResultCallback, false);
    }

    BasicResult disconnect(final BasicResultCallback basicResultCallback, final boolean disconnectOnExceptionOrNot, @NonNull final Handler handler) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        BasicResult basicResult = new BasicResult(basicResultCallback, handler, executorService);
        executorService.execute(() -> {
            try {
                //call flush analytics synchronously
                analytics.flush(null, false);
                //Make disable push notification call synchronously
                Result disablePushResult = FlyAway.delete(context, CyrizoManager.DISABLE_PUSH, "PushManager.disablePush", null);
                // Analytics are flushed before any clearing step, because clearSDKData below wipes
                // local data. When disconnectOnExceptionOrNot is true this condition is false, so
                // the branch at the bottom runs whatever the push call returned: data is cleared
                // and the push token status is set to "deleted". A failed push call keeps local
                // data only when the flag is false.
                if (disablePushResult.getStatus() != RequestStatus.COMPLETED && !disconnectOnExceptionOrNot) {
                    sharedElements.setPushTokenStatus("unknown");
                    // An OPTED_OUT answer from the push call counts as a successful disconnect.
                    // Local data is cleared, scopes are told, and a 200 result with an empty body
                    // is reported.
                    if (disablePushResult.getStatus() == RequestStatus.OPTED_OUT) {
                        Utilities.clearSDKData(context, analytics);
                        //Notify Cyrizo scope of disconnection.
                        ScopeOfficer.INSTANCE.onDisconnected(context);
                        basicResult.setResult(new Result<>(200, ""));
                    } else {
                        if (disconnectOnExceptionOrNot) {
                            Utilities.clearSDKData(context, analytics);
                            //Notify all Cyrizo scopes of disconnection.
                            ScopeOfficer.INSTANCE.onDisconnected(context);
                        }
                        basicResult.setFailed(disablePushResult.getException());
                    }
                } else {
                    Utilities.clearSDKData(context, analytics);
                    sharedElements.setPushTokenStatus("deleted");
                    //Notify all Cyrizo scopes of disconnection.
                    ScopeOfficer.INSTANCE.onDisconnected(context);
                    basicResult.setResult(new Result<>(200, ""));
                }
            } catch (CyrizoException e) {
                sharedElements.setPushTokenStatus("unknown");
                if (disconnectOnExceptionOrNot) {
                    Utilities.clearSDKData(context, analytics);
                    //Notify all Cyrizo scopes of disconnection.
                    ScopeOfficer.INSTANCE.onDisconnected(context);
                }
                basicResult.setFailed(e);
            }
        });
        return basicResult;
    }

    BasicResult disconnect(final BasicResultCallback basicResultCallback, @NonNull final Handler handler) {
        return disconnect(basicResultCallback, false, handler);
    }

    /**
     * The IDP calls this method upon user's action.
     *
     * @param basicResultCallback        The callback to be executed when there is a success or in case of failure.
     * @param disconnectOnExceptionOrNot disconnect user regardless of failure of disable push or not.
     */
    public BasicResult disconnect(final BasicResultCallback basicResultCallback, final boolean disconnectOnExceptionOrNot) {
        return disconnect(basicResultCallback, disconnectOnExceptionOrNot, new Handler(Looper.getMainLooper()));
    }

    /**
     * Check Customer ID status.
     *
     * @param customerID The Customer ID to be checked.
     * @return ObjectResult
     */
    public ObjectResult<CustomerStatus> checkCustomerIdStatus(@NonNull String customerID, final ObjectResultCallback<CustomerStatus> callback) {
        return checkCustomerIdStatus(customerID, callback, new Handler(Looper.getMainLooper()));
    }

    /**
     * Check Customer ID status API accepting handler.
     *
     * @param customerID customerID
     * @param callback   callback
     * @param handler    handler
     * @return ObjectResult
     */
    ObjectResult<CustomerStatus> checkCustomerIdStatus(@NonNull String customerID, final ObjectResultCallback<CustomerStatus> callback, Handler handler) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        ObjectResult<CustomerStatus> objectResult = new ObjectResult<>(callback, handler, executorService);
        // The token is read on the calling thread before the task starts, so the check uses the
        // session as it was at call time.
        String savedJWTToken = this.sharedElements.getSavedJWTToken();
        executorService.execute(() -> {
            UserDAO userDAO = CommonsDatabase.getDatabase(context).userDao();
            if (!savedJWTToken.isEmpty()) {
                Jwt processedJwt = Jwt.decodeJWTToken(savedJWTToken);
                long currentTimestamp = new Date().getTime() / 1000;
                // A user is matched by both the JWT user id and the customer id. When none
                // matches, setUserStatus falls back to any stored user with that customer id and
                // reports a NOT_CONNECTED_* status.
                User user = userDAO.getSingleByUserAndCustomerId(processedJwt.getUserID(), customerID);
                setUserStatus(processedJwt, currentTimestamp, user, objectResult, customerID, userDAO);
            } else {
                objectResult.setSuccess(CustomerStatus.NOT_CONNECTED);
            }
        });
        return objectResult;
    }

    /**
     * Check user ID status.
     *
     * @param callback The Callback function to be executed when the status check completes.
     * @return ObjectResult
     */
    public ObjectResult<CustomerStatus> checkUserStatus(final ObjectResultCallback<CustomerStatus> callback) {
        return checkUserStatus(callback, new Handler(Looper.getMainLooper()));
    }

    /**
     * Check user status API with handler.
     *
     * @param callback callback
     * @param handler  handler
     * @return ObjectResult
     */
    ObjectResult<CustomerStatus> checkUserStatus(final ObjectResultCallback<CustomerStatus> callback, Handler handler) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        ObjectResult<CustomerStatus> objectResult = new ObjectResult<>(callback, handler, executorService);
        String savedJWTToken = this.sharedElements.getSavedJWTToken();
        executorService.execute(() -> {
            UserDAO userDAO = CommonsDatabase.getDatabase(context).userDao();
            if (!savedJWTToken.isEmpty()) {
                Jwt processedJwt = Jwt.decodeJWTToken(savedJWTToken);
                long currentTimestamp = new Date().getTime() / 1000;
                User user = userDAO.getSingleById(processedJwt.getUserID());
                // No customer id is passed, so a missing local user always gives NOT_CONNECTED.
                setUserStatus(processedJwt, currentTimestamp, user, objectResult, null, null);
            } else {
                objectResult.setSuccess(CustomerStatus.NOT_CONNECTED);
            }
        });
        return objectResult;
    }

    /**
     * Private method checking and setting User status.
     *
     * @param processedJwt       The Jwt object for checking.
     * @param currentTimestamp   The current timestamp.
     * @param user               The user from local storage to check the Customer ID against.
     * @param objectResult       The ObjectResult callback.
     * @param userDAO            User's DAO object.
     * @param customerIdToSearch The customerID
     */
    private void setUserStatus(Jwt processedJwt, Long currentTimestamp, User user, ObjectResult<CustomerStatus> objectResult, @Nullable String customerIdToSearch, @Nullable UserDAO userDAO) {
        // The status combines the user's opted flag with whether the token expiry is after or
        // before the current second; an expiry equal to it counts as expired, as in isConnected.
        if (user != null) {
            if (user.isOptedIn() && processedJwt.getExpiry() > currentTimestamp) {
                objectResult.setSuccess(CustomerStatus.CONNECTED_OPTED_IN);
            } else if (user.isOptedIn() && processedJwt.getExpiry() <= currentTimestamp) {
                objectResult.setSuccess(CustomerStatus.CONNECTED_OPTED_IN_EXPIRED_TOKEN);
            } else if (!user.isOptedIn() && processedJwt.getExpiry() > currentTimestamp) {
                objectResult.setSuccess(CustomerStatus.CONNECTED_OPTED_OUT);
            } else if (!user.isOptedIn() && processedJwt.getExpiry() <= currentTimestamp) {
                objectResult.setSuccess(CustomerStatus.CONNECTED_OPTED_OUT_EXPIRED_TOKEN);
            }
        } else {
            // Without a customer id there is nothing to fall back to, so the answer is
            // NOT_CONNECTED.
            if (customerIdToSearch == null) {
                objectResult.setSuccess(CustomerStatus.NOT_CONNECTED);
            } else if (userDAO != null) {
                user = userDAO.getSingleByCustomerId(customerIdToSearch);
                if (user != null) {
                    if (user.isOptedIn()) {
                        objectResult.setSuccess(CustomerStatus.NOT_CONNECTED_OPTED_IN);
                    } else {
                        objectResult.setSuccess(CustomerStatus.NOT_CONNECTED_OPTED_OUT);
                    }
                } else {
                    objectResult.setSuccess(CustomerStatus.NOT_CONNECTED);
                }
            }
        }
    }

    /**
     * Returns the active user if connected, otherwise null.
     *
     * @param context Context object
     * @return User
     */
    public User getActiveUser(Context context) {
        // Returns null for an expired or missing token, and also when reading the stored user
        // throws.
        if (isConnected(context)) {
            SharedElements sharedElements = SharedElementsFactory.INSTANCE.get(context);
            try {
                return sharedElements.getUser();
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    IDP getIDP() {
        return idProvider;
    }

    /**
     * The Builder Class for the Cyrizo Manager object.
     * <p>
     * This is the entry point for the Cyrizo Manager.
     */
    public static final class Builder {
        private final Set<CyrizoScope> listOfScopes;
        private Context mContext;
        private IDP idProvider;
        private ArrayList<String> languageCodes;
        private Boolean failedEncryptedToMemory = false;
        private Boolean retainSharedPref = true;

        /**
         * Constructor for the Builder object.
         * <p>
         * The constructor automatically adds the common scope.
         *
         * @param context The mContext used.
         */
        public Builder(@NonNull Context context) {
            mContext = context;
            listOfScopes = new HashSet<>();
            languageCodes = new ArrayList<>();
            try {
                // LocaleList exists only from API 24 (N). Older devices use the single default
                // locale. Any failure is logged and leaves the list as filled so far.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    LocaleList locales = LocaleList.getAdjustedDefault();
                    for (int i = 0; i < locales.size(); i++) {
                        Locale lang = locales.get(i);
                        languageCodes.add(lang.getLanguage());
                    }
                } else {
                    languageCodes.add(Locale.getDefault().getLanguage());
                }
            } catch (Exception e) {
                Logger.exception("CyrizoManager.Builder", e);
            }
            // CommonScope is always registered. Scopes are kept in a set, so equal scopes collapse
            // to one.
            listOfScopes.add(new CommonScope(mContext));
        }

        /**
         * Creates the Cyrizo Manager object.
         *
         * @return A Cyrizo Manager object.
         * @throws InvalidCyrizoManagerException Exception when building Cyrizo manager object.
         */
        public CyrizoManager build() throws InvalidCyrizoManagerException {
            // Field checks run before any scope is registered, so a rejected build registers
            // nothing.
            checkIfFieldsSet();
            // The storage flags reach the factory before a scope first reads SharedElements.
            SharedElementsFactory.INSTANCE.get(mContext, failedEncryptedToMemory, retainSharedPref);
            for (CyrizoScope cyrizoScope : listOfScopes) {
                CyrizoManager.addScope(cyrizoScope, mContext);
            }
            return new CyrizoManager(this);
        }

        /**
         * Set the IDP object to be used by Cyrizo to authenticate the user.
         *
         * @param idProvider The IDP object to be used by Cyrizo to authenticate users.
         * @return Return the Builder object for chaining.
         */
        public Builder setAccount(IDP idProvider) {
            this.idProvider = idProvider;
            return this;
        }

        public Builder setLanguage(@NonNull String language) {
            // Replaces every code taken from the device locales with this single code.
            this.languageCodes.clear();
            this.languageCodes.add(language);
            return this;
        }

        /**
         * Checks if all the required fields have been set.
         *
         * @throws InvalidCyrizoManagerException Exception thrown when there are missing fields.
         */
        private void checkIfFieldsSet() throws InvalidCyrizoManagerException {
            // Only the first code is checked. It must be exactly two characters, so "eng" or "" is
            // rejected. An empty list passes and later defaults to "en".
            if (languageCodes.size() > 0 && languageCodes.get(0).length() != 2) {
                throw new InvalidCyrizoManagerException("Your language must be a 2-letter code. Make sure you call setLanguage(String)");
            }
        }

        /**
         * If a device fails encryption and this is true, shared pref will fall back to local memory.
         *
         * @param fallbackEncryptedToMemoryOrSharedPref A Boolean variable
         * @return Return the Builder object for chaining.
         */
        public Builder setFailedEncryptedToMemory(Boolean fallbackEncryptedToMemoryOrSharedPref) {
            this.failedEncryptedToMemory = fallbackEncryptedToMemoryOrSharedPref;
            return this;
        }

        /**
         * Sets whether the existing shared preferences are kept.
         *
         * @param retainSharedPref A Boolean variable
         * @return Return the Builder object for chaining.
         */
        public Builder setKeepSharedPref(Boolean retainSharedPref) {
            this.retainSharedPref = retainSharedPref;
            return this;
        }
    }
}
