/*
 * Builds and drives the SDK session for an Android app: configuring storage, gateway and languages
 * once, then connecting an identity provider, toggling opt-in, and tearing the session down. Every
 * network-facing method creates its own single-thread executor and returns a result object at
 * once; the outcome is delivered later through a Handler, by default on the main looper. Session
 * state lives in the shared SharedElements store (JWT, connected IDP, project id, gateway, device
 * id) and in CommonsDatabase (users, context data, preferences, cache). Connecting first runs
 * isConnected, so a stored JWT blocks a second connect until disconnect or destroy runs
 * clearSDKData.
 */
package com.cyrizo.commons.library.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.cyrizo.commons.CommonScope;
import com.cyrizo.commons.library.SharedElements;
import com.cyrizo.commons.library.SharedElementsFactory;
import com.cyrizo.commons.library.UnsecuredSharedElements;
import com.cyrizo.commons.library.analytics.Analytics;
import com.cyrizo.commons.library.api.idps.CyrizoIDP;
import com.cyrizo.commons.library.api.idps.HttpMethod;
import com.cyrizo.commons.library.api.idps.IDP;
import com.cyrizo.commons.library.api.idps.JwtIDP;
import com.cyrizo.commons.library.api.results.BasicResult;
import com.cyrizo.commons.library.api.results.ConnectionResult;
import com.cyrizo.commons.library.api.results.ObjectResult;
import com.cyrizo.commons.library.api.results.callbacks.BasicResultCallback;
import com.cyrizo.commons.library.api.results.callbacks.ConnectionResultCallback;
import com.cyrizo.commons.library.api.results.callbacks.ObjectResultCallback;
import com.cyrizo.commons.library.api.results.callbacks.PagedResultCallback;
import com.cyrizo.commons.library.deserializations.DeserializeLogin;
import com.cyrizo.commons.library.deserializations.DeserializePagedResponse;
import com.cyrizo.commons.library.deserializations.DeserializeProject;
import com.cyrizo.commons.library.exceptions.CyrizoException;
import com.cyrizo.commons.library.exceptions.InvalidCyrizoManagerException;
import com.cyrizo.commons.library.exceptions.InvalidRegionException;
import com.cyrizo.commons.library.http.RequestStatus;
import com.cyrizo.commons.library.logging.Logger;
import com.cyrizo.commons.library.logging.VerbosityLevel;
import com.cyrizo.commons.library.models.Device;
import com.cyrizo.commons.library.models.Jwt;
import com.cyrizo.commons.library.models.Project;
import com.cyrizo.commons.library.models.User;
import com.cyrizo.commons.library.models.internal.PagedResponse;
import com.cyrizo.commons.library.models.internal.Result;
import com.cyrizo.commons.library.models.results.ProjectsResult;
import com.cyrizo.commons.library.utils.ProjectParameters;
import com.cyrizo.internal.db.CommonsDatabase;
import com.cyrizo.internal.db.CtxDataDAO;
import com.cyrizo.internal.db.UserDAO;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Instances come only from Builder.build(), which registers the builder's scopes statically before
 * this constructor runs, so scope callbacks such as onConnected reach them.
 */
public class CyrizoManager {
    @Deprecated
    public static boolean IS_DEBUG = false;

    /**
     * Logger tag appended to this class's debug messages.
     */
    private static final String TAG_MANAGER = "Manager";
    private static final String PROJECTS_API = "/kernel/projects";
    private static final String ACTIVE_API = "/sso/auth/activationStatus";
    public static final String AUTHENTICATION_API = "/sso/auth";
    /**
     * Resolves to "/sso/auth/logout" by concatenation with AUTHENTICATION_API.
     */
    static final String DISCONNECT_ENDPOINT = AUTHENTICATION_API + "/logout";
    /**
     * Relative path that disconnect() sends a DELETE to before it clears local session data.
     */
    static final String DISABLE_PUSH = "/push/token";


    /**
     * Chosen IDP, set by the builder and replaced by every connect overload that takes one;
     * connect() reads it on a background thread and connectUserAuthenticate uses it to record the
     * provider.
     */
    private IDP idProvider;
    private Context context;
    private Analytics analytics;

    /**
     * Ordered language codes saved as the localization; the constructor guarantees it holds at
     * least one entry.
     */
    private ArrayList<String> languageCodes;
    private String projectId;
    private SharedElements sharedElements;
    /**
     * Passed to SharedElementsFactory together with keepSP to choose how the shared store is
     * created; both come from the builder's matching setters.
     */
    private boolean fallBackSPEncrypToMemo = false;
    private boolean keepSP = true;


    /**
     * Use the builder to create.
     */
    private CyrizoManager(Builder builder){
        // Every field is copied from the builder, and the builder's language list is assigned by
        // reference, so adding the "en" default further down also changes the builder's own list.
        context = builder.mContext;
        languageCodes= builder.languageCodes;
        idProvider = builder.idProvider;
        projectId = builder.projectId;
        analytics = new Analytics(context);
        fallBackSPEncrypToMemo = builder.failedEncryptedToMemory;
        keepSP = builder.retainSharedPref;
        // The shared store must exist before anything below, because the project id, gateway check
        // and localization all read or write it.
        sharedElements = SharedElementsFactory.INSTANCE.get(context,fallBackSPEncrypToMemo,keepSP);

        // Migration runs before the project id is saved, and receives it as an argument map under
        // "cyrizo_arg_project_id".
        if (projectId!=null) {
            Logger.appendTag(TAG_MANAGER).d("Migrating, and setting project id");
            Map<String, String> args = new HashMap<>();
            args.put("cyrizo_arg_project_id", projectId);
            sharedElements.migrateData(context, args);
            sharedElements.setProjectID(projectId);
        }

        // An empty list occurs only when locale lookup in the builder failed or produced nothing;
        // "en" then keeps the localization non-empty.
        if (languageCodes.size() == 0)
            languageCodes.add("en");

        String gatewayUrl;

        // An explicit gateway from setGateway or setGatewayURL takes priority over the manifest.
        if (builder.gatewayUrl != null) {

            // Switching gateways is refused only while a JWT is saved; with no session, or with
            // the same URL as the stored one, the new URL is accepted.
            if (!sharedElements.getGatewayURL().equals(builder.gatewayUrl) && !sharedElements.getSavedJWTToken().isEmpty())
                throw new InvalidCyrizoManagerException("You are trying to change the gateway " +
                        "region with a user already connected to Cyrizo region: " + sharedElements.getGatewayURL() + ". " +
                        "You must disconnect your current session first before changing regions. " +
                        "To do this please create a CyrizoManager with setGatewayUrl of the " +
                        "connected user (the one in this message) and call the disconnect method. " +
                        "After that you will be able to connect to your desired region.");

            // Use the passed in region
            gatewayUrl = builder.gatewayUrl;
        } else {

            // Check the Manifest for any regions
            try {
                // Manifest meta-data is the fallback when no gateway was set; a missing meta-data
                // bundle makes the containsKey call below throw NullPointerException, which the
                // catch turns into the default gateway.
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = ai.metaData;

                // Absence of the region key is not an error and selects the default gateway in the
                // else branch.
                if (bundle.containsKey("com.cyrizo.project.region")) {

                    String region = bundle.getString("com.cyrizo.project.region");

                    // A key present but holding no string value is rejected rather than defaulted.
                    if (region == null) {
                        throw new InvalidRegionException("This version of the SDK only accepts 'south-america' " +
                                "or 'north-america' value as a region in your AndroidManifest.xml file");
                    }

                    // Four region names are recognised; any other text, including case variants
                    // such as "North-America", reaches the default branch and throws.
                    switch (region) {
                        case "north-america":
                            gatewayUrl = "https://gateway.example";
                            break;
                        case "south-america":
                            gatewayUrl = "https://sa.gateway.example";
                            break;
                        case "staging":
                            gatewayUrl = "https://staging.gateway.example";
                            break;
                        case "develop":
                            gatewayUrl = "https://dev.gateway.example";
                            break;
                        default:
                            throw new InvalidRegionException("This version of the SDK only accepts 'south-america' " +
                                    "or 'north-america' value as a region in your AndroidManifest.xml file");
                    }

                } else {
                    gatewayUrl = "https://gateway.example";
                }


            } catch (PackageManager.NameNotFoundException | NullPointerException nx) {
                // Both a missing package entry and a null meta-data bundle are logged and fall
                // back to the default gateway instead of failing construction.
                Logger.exception("CyrizoAPIConstants.getGatewayURL", nx);
                gatewayUrl = "https://gateway.example";
            }
        }
        // Gateway and languages are saved last, so the region check above compares against the
        // previously stored gateway before it is overwritten.
        sharedElements.setGatewayURL(gatewayUrl);
        sharedElements.setLocalization(languageCodes);
    }


    /**
     * Scopes are held statically by ScopeOfficer, so they are shared by every CyrizoManager and
     * outlive any single instance.
     */
    public static void addScope(@NonNull CyrizoScope scope){
        ScopeOfficer.addScope(scope);
    }

    public static void removeScope(@NonNull CyrizoScope scope) {
        ScopeOfficer.removeScope(scope);
    }

    public static void setLoggingVerbosity(VerbosityLevel level) {
        Logger.setVerbosity(level);
    }

    /**
     * Counts the entries in ScopeOfficer's scope map.
     */
    static int getScopeSize() {
        return ScopeOfficer.getCyrizoScopes().size();
    }

    /***
     * Check if the scope exists in scope officer scopes, the parameter name should be the name of the scope not the tag.
     */
    public static boolean isScopeExists(String scopeName){
       // Looks the name up as a key of ScopeOfficer's scope map, so passing a scope's tag instead
       // of its name finds nothing.
       return ScopeOfficer.getCyrizoScopes().containsKey(scopeName);
    }

    /**
     * Deprecated -- use {@link Logger#setVerbosity(VerbosityLevel)}
     */
    @Deprecated
    public static void setDebug() {
        Logger.setVerbosity(VerbosityLevel.ALL);
    }

    /**
     * Deprecated -- use {@link Logger#setVerbosity(VerbosityLevel)}
     */
    @Deprecated
    public static void unsetDebug () {
        Logger.setVerbosity(VerbosityLevel.NONE);
    }

    /**
     * Deprecated -- use {@link User#getSelf(Context, ObjectResultCallback)}
     *
     * @param context Application context
     * @return ObjectResult that will contain the user
     */
    @Deprecated
    public static ObjectResult<User> getUser(Context context) {
      return User.getSelf(context, null);
    }

    /**
     * Deprecated -- use {@link User#getSelf(Context, ObjectResultCallback)}
     *
     * @param context Application context
     * @param callback Result callback that will let the developer know when the user is done created
     * @param handler Handler to post the result on
     * @return ObjectResult that will contain the user
     */
    @Deprecated
    static ObjectResult<User> getUser(Context context, ObjectResultCallback<User> callback, @NonNull Handler handler) {
        // Passes the caller's handler through so the user result is posted there instead of on a
        // default thread.
        return User.getSelf(context, callback, handler);
    }

    /**
     * Deprecated -- use {@link User#getSelf(Context, ObjectResultCallback)}
     *
     * @param context Application context
     * @param callback Result callback that will let the developer know when the user is done created
     * @return ObjectResult that will contain the user
     */
    @Deprecated
    public static ObjectResult<User> getUser(Context context, ObjectResultCallback<User> callback) {
        return User.getSelf(context, callback);
    }

    /**
     * Returns the ConnectionResult immediately; the verdict reaches callback through handler once
     * the background check finishes.
     */
    static ConnectionResult isConnected(@NonNull final Context context, final boolean confirmThroughNetwork, @NonNull final ConnectionResultCallback callback, @NonNull final Handler handler) {
        final ExecutorService executorService = Executors.newSingleThreadExecutor();
        final ConnectionResult query = new ConnectionResult(callback, handler, executorService);

        final SharedElements sharedElements = SharedElementsFactory.INSTANCE.get(context);

        // A blank device id must be filled before checking the session, so a fresh id is requested
        // from Firebase Instance ID first.
        if (sharedElements.getUniqueDeviceId().equals("")) {

       // Runs only on success; the check continues inside the listener, so its outcome waits for
       // the id to arrive.
       FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener((instanceIdResult)
                    -> {
                        Logger.appendTag(TAG_MANAGER).d("Device id is empty, generated physicalDevice id");
                        String newlyGeneratedPhysicalId = instanceIdResult.getId();
                        sharedElements.setUniqueDevice(newlyGeneratedPhysicalId);
                        // The new id is forwarded so that, once connected, the device association
                        // can be migrated to it.
                        isConnected(executorService, context, confirmThroughNetwork, callback, handler, sharedElements, newlyGeneratedPhysicalId);
                    });
        }else{
            Logger.appendTag(TAG_MANAGER).d("Device id is not empty");
            // An empty string marks that no new id was generated, which skips the association
            // migration later.
            isConnected(executorService, context, confirmThroughNetwork, callback, handler, sharedElements, "");
        }

            // The same result object is returned on both paths, before either the Firebase
            // listener or the executor task has run.
            return query;
    }

    /**
     * Decides among three outcomes on the executor thread and posts each callback to handler, so
     * callback methods never run on the executor.
     */
    private static void isConnected(ExecutorService executorService, @NonNull final Context context, final boolean confirmThroughNetwork, @NonNull final ConnectionResultCallback callback, @NonNull final Handler handler, SharedElements sharedElements, String newlyGeneratedPhysicalId) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // With network confirmation and a stored token, the token is refreshed and the
                // server's answer decides; without confirmation a stored token alone counts as
                // connected.
                if (confirmThroughNetwork && !sharedElements.getSavedJWTToken().equals("")) {
                    try {
                        FlyJWT jwt = FlyJWT.Companion.get(context );
                        // A blocking refresh, which is why this runs on the executor rather than
                        // the caller's thread.
                        final Result refreshResult = jwt.refresh();

                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                // NOT_CONNECTED maps to notConnected, COMPLETED to onConnected,
                                // and any other status is treated as a failure carrying the
                                // result's exception.
                                if (refreshResult.getStatus() == RequestStatus.NOT_CONNECTED) {
                                    callback.notConnected();
                                } else if (refreshResult.getStatus() == RequestStatus.COMPLETED){
                                    // Migration runs on the handler thread just before
                                    // onConnected, and only when a device id was generated during
                                    // this check.
                                    if(!newlyGeneratedPhysicalId.isEmpty()) Device.Companion.addAssociationMigration(context, newlyGeneratedPhysicalId);
                                    callback.onConnected();
                                }
                                else {
                                    callback.onException(refreshResult.getException());
                                }
                            }
                        });

                    } catch (final CyrizoException e) {
                        // Exceptions from obtaining or refreshing the token are posted to the
                        // handler as well, so callers see every outcome on one thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onException(e);
                            }
                        });
                    }
                } else if(sharedElements.getSavedJWTToken().equals("")) {
                    // An empty token means no session, whatever confirmThroughNetwork says; no
                    // network call is made.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.notConnected();
                        }
                    });
                }
                else{
                    // Reached when a token exists but confirmThroughNetwork is false, so
                    // connection is assumed from local state alone.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(!newlyGeneratedPhysicalId.isEmpty()) Device.Companion.addAssociationMigration(context, newlyGeneratedPhysicalId);
                            callback.onConnected();
                        }
                    });
                }
            }
        });
    }

    /**
     * Acts on the factory's saved instance without a Context; when none exists yet, or it is not
     * the unsecured variant, nothing is changed.
     */
    public static void clearUnsecuredSharePref() {
        SharedElements sharedElements = SharedElementsFactory.savedInstance;
        // Blanking these two keys removes the stored JWT and connected-IDP marker, which makes
        // later isConnected calls report notConnected.
        if(sharedElements!=null && sharedElements instanceof UnsecuredSharedElements){
            sharedElements.setStringVariable("com.cyrizo.jwt.token", "");
            sharedElements.setStringVariable("com.cyrizo.idp.connected", "");
        }
    }

    public static ConnectionResult isConnected(@NonNull final Context context, final boolean confirmThroughNetwork, @NonNull final ConnectionResultCallback callback) {
        return isConnected(context, confirmThroughNetwork, callback, new Handler(Looper.getMainLooper()));
    }

    @Deprecated
    public BasicResult bindProject(String projectId, BasicResultCallback callback, @NonNull Handler handler) {
        return Project.bindProject(context, projectId, callback, handler);
    }
    @Deprecated
    public BasicResult bindProject(String projectId, BasicResultCallback callback) {
        return Project.bindProject(context, projectId, callback);
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this overload, like optIn, must be
     * called from a thread that has one.
     */
    public BasicResult optOut(BasicResultCallback callback) {
        return optOut(callback, new Handler());
    }

    BasicResult optOut(BasicResultCallback callback, Handler handler) {
        return setOptedState(false, callback, handler);
    }

    public BasicResult optIn(BasicResultCallback callback) {
        return optIn(callback, new Handler());
    }

    BasicResult optIn(BasicResultCallback callback, Handler handler) {
        return setOptedState(true, callback, handler);
    }

    /**
     * Shared by optIn and optOut; the server is told first and local data is changed only after it
     * answers COMPLETED.
     */
    BasicResult setOptedState(final boolean optedState, BasicResultCallback callback, Handler handler) {
        final ExecutorService executorService = Executors.newSingleThreadExecutor();
        final BasicResult query = new BasicResult(callback, handler, executorService);

        executorService.execute(() -> {
            try {
                // The body is built with String.format, e.g. false gives {"isActive":false}.
                Result result = FlyAway.post(context, ACTIVE_API, String.format("{\"%s\":%s}", "isActive", optedState), null, "CyrizoManager.setOptedState", null);
                // Any status other than COMPLETED leaves local state untouched and is simply
                // handed to the result below.
                if (result.getStatus() == RequestStatus.COMPLETED) {
                    final CommonsDatabase commonsDatabase = CommonsDatabase.getDatabase(context);
                    // Opting out stops analytics and deletes context data, preferences and cached
                    // entries; opting in only restarts the analytics workers.
                    if (!optedState) {
                        analytics.destroy();
                        commonsDatabase.ctxDataDAO().deleteAll();
                        commonsDatabase.preferenceDAO().clear();
                        commonsDatabase.cachingEntryDAO().clear();
                    }else{
                        analytics.scheduleWorkers();
                    }

                    // The active user's flag is updated so checkCustomerIdStatus reports the new
                    // opt state; with no active user this step is skipped.
                    final User user = commonsDatabase.userDao().getActiveUser();
                    if (user != null) {
                        user.setOptedIn(optedState);
                        commonsDatabase.userDao().update(user);
                    }

                    // Scopes are told only after local storage reflects the new state.
                    ScopeOfficer.INSTANCE.onOptedStateChange(context, optedState);

                }
                // The server result is delivered whatever its status, so callers must inspect it
                // for failure.
                query.setResult(result);
            } catch (CyrizoException e) {
                // Exceptions are wrapped in a failed Result instead of calling setFailed, so they
                // reach the callback the same way as server responses.
                query.setResult(new Result(e, "CyrizoManager.optOut() failed."));
            }
        });

        return query;
    }

    /**
     * Keeps the current IDP, uses manifest project data, and passes no customer id.
     */
    BasicResult connect(BasicResultCallback callback, @NonNull Handler handler) {
        return connect(callback, true, handler, null);
    }

    public BasicResult connect(BasicResultCallback callback) {
        return connect(callback, true);
    }

    /**
     * Deprecated -- use {@link #connect(IDP, BasicResultCallback)}
     */
    @Deprecated
    public BasicResult connect(@NonNull IDP idp, BasicResultCallback callback, boolean autoUseManifestProject) {
        // Replacing idProvider is permanent for this manager, so later connect() calls without an
        // IDP reuse this one.
        this.idProvider = idp;
        return connect(callback, autoUseManifestProject);
    }

    public BasicResult connect(@NonNull IDP idp, BasicResultCallback callback) {
        this.idProvider = idp;
        return connect(callback, true);
    }

    public BasicResult connect(@NonNull IDP idp, @NonNull String customerId, BasicResultCallback callback) {
        return connect(idp, callback, customerId, new Handler(Looper.getMainLooper()));
    }

    BasicResult connect(@NonNull IDP idp, BasicResultCallback callback, @NonNull String customerId, @NonNull Handler handler) {
        this.idProvider = idp;
        return connect(callback, true, handler, customerId);
    }

    /**
     * Changing projects is only allowed with no saved session; with a saved JWT and a different
     * project id the call fails at once without any network request.
     */
    BasicResult connect(@NonNull String projectID, @NonNull IDP idp, BasicResultCallback callback, @NonNull Handler handler) {
        final SharedElements elements = SharedElementsFactory.INSTANCE.get(context);

        // A matching project id, or an empty saved token, lets the connection proceed.
        if(!projectID.equals(elements.getProjectID()) && !elements.getSavedJWTToken().equals("")) {
            final ExecutorService executorService = Executors.newSingleThreadExecutor();
                final BasicResult query = new BasicResult(callback, handler, executorService);
                CyrizoException e = new CyrizoException
                        ("You must disconnect from your previous IDP if you would like to change your Project ID. " +
                                "Your current ProjectID is: " + projectID + " your previously set ProjectID is: " +
                                projectID);
                // The failure is set on the result directly, so its executor never receives a
                // task.
                query.setFailed(e);
            return query;
        }
        this.idProvider = idp;
        // The project id is stored before connecting so the IDP request body can use it.
        sharedElements.setProjectID(projectID);

        return connect(callback, true, handler, null);
    }

    public BasicResult connect(@NonNull String projectID,@NonNull IDP idp, BasicResultCallback callback) {
        return connect(projectID, idp, callback, new Handler(Looper.getMainLooper()));
    }

    /**
     *
     * @param idp User's IDP type
     * @param customerId User's Company ID
     * @param deviceId A unique ID that Cyrizo associates with that device
     * @param callback Result callback to return back
     * @return BasicResult
     */
    public BasicResult connect(@NonNull IDP idp, @Nullable String customerId, @NonNull String deviceId, @NonNull BasicResultCallback callback) {
        // The caller-supplied device id is saved before connecting, so isConnected finds it
        // non-empty and skips the Firebase id request.
        this.idProvider = idp;
        sharedElements.setUniqueDevice(deviceId);
        return connect(callback, true, new Handler(Looper.getMainLooper()), customerId);
    }

    /**
     * Core of every connect overload: it refuses when a session already exists, otherwise
     * authenticates through the current IDP and stores the user.
     */
    BasicResult connect(final BasicResultCallback callback, final boolean autoUseManifestProject, @NonNull final Handler handler, final String customerId) {
        final ExecutorService executorService = Executors.newSingleThreadExecutor();
        final BasicResult query = new BasicResult(callback, handler, executorService);

        // The session check is launched from the executor but its callbacks arrive on handler,
        // because isConnected posts them there.
        executorService.execute(() -> isConnected(context, true, new ConnectionResultCallback() {
            @Override
            public void onConnected() {
                // A live session is an error here; disconnect or destroy must run before
                // connecting again.
                CyrizoException e = new CyrizoException
                        ("You already have an IDP connected to the Cyrizo SDK, please call the " +
                                "disconnect method before calling connect again");
                query.setFailed(e);
            }

            @Override
            public void notConnected() {
                // Work is resubmitted to the same executor because this callback runs on the
                // handler thread, often the main thread, where network calls cannot block.
                executorService.execute(() -> {
                    try {
                        if (idProvider != null) {

                            // The body is built before the branch even though the JwtIDP path
                            // never sends it.
                            String body = idProvider.getRequestBody(context, autoUseManifestProject).toString();
                            String url = AUTHENTICATION_API + idProvider.getAuthenticationEndPoint();
                            HttpMethod requestType = idProvider.getRequestType();
                            Result<User> authenticatedUser;

                            // JwtIDP uses two requests: a POST to its own endpoint, then a GET of
                            // user info under the authentication API.
                            if(idProvider instanceof JwtIDP){

                                // Unlike other IDPs, this endpoint is used as given, without the
                                // AUTHENTICATION_API prefix.
                                url = idProvider.getAuthenticationEndPoint();
                                Result updateUserAgent = FlyAway.post(context, url, "", null, "Device.userAgent", null, idProvider.getHeaders());

                                // User info is fetched only after the first request succeeds;
                                // otherwise any saved token is blanked and connect fails.
                                if(updateUserAgent.getStatus() == RequestStatus.COMPLETED){
                                    // For example, a user-info endpoint of "/me" gives the URL
                                    // "/sso/auth/me".
                                    url = AUTHENTICATION_API + ((JwtIDP) idProvider).getUserInfoEndPoint();
                                    authenticatedUser = FlyAway.get(context, url, idProvider.getHeaders(), new DeserializeLogin(), "CyrizoManager.connect", User.class);
                                    connectUserAuthenticate(authenticatedUser, customerId, query);

                                }else{
                                    sharedElements.setJWTToken("");
                                    query.setFailed(new CyrizoException("Authentication Failed."));
                                }

                            }else {
                                // The IDP's request type selects the verb; GET sends no body, and
                                // anything other than GET or PUT is sent as POST.
                                if (requestType.equals(HttpMethod.GET)) {
                                    authenticatedUser = FlyAway.get(context, url, idProvider.getHeaders(), new DeserializeLogin(), "CyrizoManager.connect", User.class);

                                } else if (requestType.equals(HttpMethod.PUT)) {
                                    authenticatedUser = FlyAway.put(context, url, body, new DeserializeLogin(), "CyrizoManager.connect", User.class, idProvider.getHeaders());

                                } else {
                                    authenticatedUser = FlyAway.post(context, url, body, new DeserializeLogin(), "CyrizoManager.connect", User.class, idProvider.getHeaders());
                                }
                                // Storing the user and reporting the result is shared with the
                                // JwtIDP path.
                                connectUserAuthenticate(authenticatedUser, customerId, query);
                            }
                        }
                    } catch (CyrizoException e) {
                        query.setFailed(e);
                    }
                });
            }

            @Override
            public void onException(@NonNull CyrizoException exception) {
                // Session-check failures, such as a failed token refresh, fail the connect with
                // the same exception.
                query.setFailed(exception);
            }
        }, handler));
        return query;
    }

    /**
     * Persists a successful login and notifies scopes; runs on the connect executor and always
     * completes query with the login result, successful or not.
     */
    private void connectUserAuthenticate( Result<User> authenticatedUser, String customerId, BasicResult query) {
        if (authenticatedUser.getStatus() == RequestStatus.COMPLETED) {
            User user = authenticatedUser.getResult();
            UserDAO userDAO = CommonsDatabase.getDatabase(context).userDao();
            // Existing users are reset and context data deleted before the new user is inserted,
            // so the reset never touches the incoming user.
            userDAO.resetAllUsers();
            CtxDataDAO ctxDataDAO = CommonsDatabase.getDatabase(context).ctxDataDAO();
            ctxDataDAO.deleteAll();

            // A null or empty customer id leaves whatever customer id the server returned.
            if (customerId != null && !customerId.isEmpty()) {
                user.setCustomerID(customerId);
            }

            // The stored provider and user id below identify the session that later calls rely on.
            userDAO.insert(user);
            sharedElements.setConnectedIDP(idProvider.getProvider());
            sharedElements.setUserId(authenticatedUser.getResult().getId());
            idProvider.onAuthenticated(context, user);
            analytics.scheduleWorkers();

            ScopeOfficer.INSTANCE.onConnected(context, user);

        }
        // A failed login is passed through unchanged, leaving all local state as it was.
        query.setResult(authenticatedUser);
    }


    /**
     * Public entry using the IDP from the builder or an earlier connect, with results posted to
     * the main looper.
     */
    public BasicResult connect(BasicResultCallback callback, boolean autoUseManifestProject) {
        // Without an IDP the error is sent straight to callback.onException on the calling thread,
        // not through a handler.
        if (idProvider == null) {
            final ExecutorService executorService = Executors.newSingleThreadExecutor();
            final BasicResult query = new BasicResult(callback, new Handler(Looper.getMainLooper()), executorService);
            CyrizoException e = new CyrizoException
                    ("You must enter an IDP in the Cyrizo Builder to use this connect() method.");
            callback.onException(e);
            return query;
        }

        return connect(callback, autoUseManifestProject, new Handler(Looper.getMainLooper()), null);
    }

    /**
     * Deletes the account on the server and, only after that succeeds, wipes local session data.
     */
    BasicResult destroy(BasicResultCallback callback, @NonNull Handler handler) {
        final ExecutorService executorService = Executors.newSingleThreadExecutor();
        final BasicResult request = new BasicResult(callback, handler, executorService);

        executorService.execute(() -> {
            try {

                // Pending analytics are flushed before the account is deleted.
                analytics.flush(null,false);
                // The token is captured first because clearSDKData blanks it, and scopes still
                // need it in onAccountDestroyed.
                String jwtToken = sharedElements.getSavedJWTToken();

                Result deleteUser = FlyAway.delete(context, "/sso/auth/me", "CyrizoManager.destroy", null);
                // Local data is cleared only on COMPLETED; any other status is returned unchanged
                // and the session stays in place.
                if (deleteUser.getStatus() == RequestStatus.COMPLETED) {
                    clearSDKData(context);
                    ScopeOfficer.INSTANCE.onAccountDestroyed(context, jwtToken);
                }

                request.setResult(deleteUser);
            } catch (CyrizoException e) {
                request.setFailed(e);
            }
        });

        return request;
    }
    public BasicResult destroy(BasicResultCallback callback) {
        return destroy(callback, new Handler(Looper.getMainLooper()));
    }

    public BasicResult disconnect(BasicResultCallback callback) {
        return disconnect(callback, false);
    }

    /**
     * Ends the session by removing the push token on the server; disconnectOnException forces
     * local cleanup even when that request fails.
     */
    BasicResult disconnect(BasicResultCallback callback, boolean disconnectOnException, @NonNull Handler handler) {
        final ExecutorService executorService = Executors.newSingleThreadExecutor();
        final BasicResult request = new BasicResult(callback, handler, executorService);

        executorService.execute(() -> {
            // Read before anything else so scopes receive the token that was active, since
            // clearSDKData blanks it.
            String jwtToken = sharedElements.getSavedJWTToken();
            try {
                analytics.flush(null,false);
                Result disconnected = FlyAway.delete(context, DISABLE_PUSH, "PushManager.disablePush", null);

                // COMPLETED, OPTED_OUT, or a forced disconnect all clear local data and report a
                // synthetic 200 result with an empty body.
                if(disconnected.getStatus() == RequestStatus.COMPLETED || disconnectOnException){
                    clearSDKData(context);
                    ScopeOfficer.INSTANCE.onDisconnected(context, jwtToken);
                    request.setResult(new Result(200, ""));
                } else{

                    // An opted-out status still ends the local session, as the server request
                    // cannot succeed for such a user.
                    if(disconnected.getStatus() == RequestStatus.OPTED_OUT){
                        clearSDKData(context);
                        ScopeOfficer.INSTANCE.onDisconnected(context, jwtToken);
                        request.setResult(new Result(200, ""));
                    } else{
                        // Any other status leaves the session intact and hands the server's result
                        // to the caller.
                        request.setResult(disconnected);

                    }
                }
            } catch (CyrizoException e) {
                // When forced, local data is cleared even though the request threw, yet the result
                // is still reported as failed.
                if(disconnectOnException) {
                    clearSDKData(context);
                    ScopeOfficer.INSTANCE.onDisconnected(context, jwtToken);
                }
                request.setFailed(e);
            }
        });
        return request;
    }
    BasicResult disconnect(BasicResultCallback callback, @NonNull Handler handler) {
        return disconnect(callback, false, handler);
    }

    public BasicResult disconnect(BasicResultCallback callback, boolean disconnectOnException) {
        return disconnect(callback, disconnectOnException, new Handler(Looper.getMainLooper()));
    }

    /**
     * Get projects that are authorized against the current user, or get projects based on parameters
     *
     * @param params Optional parameters for getting projects
     * @param callback Result callback to let the developer know when the result is done
     * @param handler The handler on which the result should be sent
     * @return ProjectsResult
     */
    ProjectsResult getProjects(ProjectParameters params, PagedResultCallback<Project> callback, @NonNull Handler handler) {
        final ExecutorService executorService = Executors.newSingleThreadExecutor();
        // The manager itself is passed to ProjectsResult along with the params, callback, executor
        // and handler.
        final ProjectsResult result = new ProjectsResult(context, params, callback, executorService, handler, this);

        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean isConnected = !sharedElements.getSavedJWTToken().equals("");

                    // Projects can be listed only with the Cyrizo IDP. Any other IDP, or no
                    // session, yields a failed result instead of a request.
                    if (isConnected && getIDP() instanceof CyrizoIDP) {
                        DeserializeProject singleDeserializer = new DeserializeProject();
                        // Each project is parsed by DeserializeProject inside the paged-response
                        // wrapper.
                        DeserializePagedResponse<Project> deserializer = new DeserializePagedResponse<>(singleDeserializer);
                        Result<PagedResponse<Project>> projectList = FlyAway.get(context, PROJECTS_API, params, deserializer, "CyrizoManager.getProjects");
                        result.setResult(projectList);
                    } else {
                        throw new CyrizoException("Either not yet connected to Cyrizo, or you are not using " +
                                "the Cyrizo IDP. GetProjects() only works with the Cyrizo IDP.");
                    }
                } catch (CyrizoException e) {
                    // The thrown error, including the not-connected case, becomes a failed Result
                    // with an empty message.
                    result.setResult(new Result<>(e, ""));
                }
            }
        });

        return result;
    }

    /**
     * Get projects that are authorized against the current user, or get projects based on parameters
     *
     * @param params Optional parameters for getting projects
     * @param callback Result callback to let the developer know when the result is done
     * @return ProjectsResult that will contain the List of Projects
     */
    public ProjectsResult getProjects(ProjectParameters params, PagedResultCallback<Project> callback) {
        return getProjects(params, callback, new Handler(Looper.getMainLooper()));
    }

    /**
     * Check status of a particular customerId. Will tell whether or not the customerId is currently connected to a Cyrizo Account
     * If it is connected, will tell you whether or not that user is opted in.
     *
     * @param customerId The customerId
     * @param callback The callback that will deliver the CustomerStatus to the developer
     * @return ObjectResult
     */
    public ObjectResult<CustomerStatus> checkCustomerIdStatus(@NonNull String customerId, ObjectResultCallback<CustomerStatus> callback) {
        return checkCustomerIdStatus(customerId, callback, new Handler(Looper.getMainLooper()));
    }

    /**
     * Classifies a customer id by comparing it with the saved JWT and the stored users; the JWT is
     * read on the calling thread before the task is queued.
     */
    ObjectResult<CustomerStatus> checkCustomerIdStatus(@NonNull final String customerId, ObjectResultCallback<CustomerStatus> callback, Handler handler) {
        final ExecutorService executorService = Executors.newSingleThreadExecutor();
        final ObjectResult<CustomerStatus> query = new ObjectResult<>(callback, handler, executorService);
        final String savedJwt = sharedElements.getSavedJWTToken();


            executorService.execute(() -> {
                final UserDAO userDAO = CommonsDatabase.getDatabase(context).userDao();

                // With no saved token the customer is reported NOT_CONNECTED without decoding
                // anything.
                if (!savedJwt.isEmpty() ) {
                    Jwt jwt = Jwt.decodeJWTToken(savedJwt);
                    // Epoch seconds are used because the JWT expiry is compared in seconds; for
                    // example an expiry of 1000 with a current time of 900 counts as valid.
                    final long timeEpochTimeSeconds = (new Date()).getTime() / 1000;
                    // A match requires both the token's user id and the given customer id, so the
                    // same customer under another user falls through to the customer-id lookup.
                    User user = userDAO.getSingleByUserAndCustomerId(jwt.getUserID(), customerId);
                    if (user != null) {// there is a user with that jwt
                        // does user consent to us get data in the background and do they have a valid jwt?
                        if (user.isOptedIn() && jwt.getExpiry() > timeEpochTimeSeconds) query.setSuccess(CustomerStatus.CONNECTED_OPTED_IN);
                        // does user consent to us get data in the background but do they have an expired token?
                        else if (user.isOptedIn() && jwt.getExpiry() < timeEpochTimeSeconds)query.setSuccess(CustomerStatus.CONNECTED_OPTED_IN_EXPIRED_TOKEN);
                        // does user opted out of getting Contexts data in the background but do they have an valid jwt?
                        else if (!user.isOptedIn() && jwt.getExpiry() > timeEpochTimeSeconds)query.setSuccess(CustomerStatus.CONNECTED_OPTED_OUT);
                        // does user opted out of getting Contexts data in the background and do they have an invalid jwt?
                        else if (!user.isOptedIn() && jwt.getExpiry() < timeEpochTimeSeconds)query.setSuccess(CustomerStatus.CONNECTED_OPTED_OUT_EXPIRED_TOKEN);

                    }
                    else {//there is no user with that jwt, then check by customerId
                        // Here the customer is known on the device but is not the connected
                        // session, so only the opt state is reported.
                        user = userDAO.getSingleByCustomerId(customerId);
                        if (user != null)
                        {// there is a user with that customer id.
                            // does user consent to us getting data in the background?
                            if (user.isOptedIn()) query.setSuccess(CustomerStatus.NOT_CONNECTED_OPTED_IN);
                                // has user opted out of getting Contexts data in the background?
                            else if (!user.isOptedIn()) query.setSuccess(CustomerStatus.NOT_CONNECTED_OPTED_OUT);
                        }else {// there is no user with that customerId either, then they are not here
                            query.setSuccess(CustomerStatus.NOT_CONNECTED);
                        }
                    }
                }
                else
                {// there is no saved jwt, so nobody is connected
                    query.setSuccess(CustomerStatus.NOT_CONNECTED);

                }
            });

        return query;
    }

    /**
     * Read by getProjects to confirm that the Cyrizo IDP is in use.
     */
    IDP getIDP() {
        return idProvider;
    }

    /**
     * Local-only cleanup shared by destroy and disconnect; it makes no network call.
     */
    void clearSDKData(Context context) {

        analytics.destroy();
        SharedElements sharedElements = SharedElementsFactory.INSTANCE.get(context);
        CommonsDatabase commonsDatabase = CommonsDatabase.getDatabase(context);

        // The active user is marked inactive and updated rather than deleted, so their record
        // stays for customer-id lookups.
        User user = commonsDatabase.userDao().getActiveUser();
        if (user != null) {
            user.setActive(false);
            commonsDatabase.userDao().update(user);
        }
        commonsDatabase.ctxDataDAO().deleteAll();
        commonsDatabase.preferenceDAO().clear();
        commonsDatabase.cachingEntryDAO().clear();
        // Blanking the token and connected IDP last ends the session as far as isConnected and
        // connect are concerned.
        sharedElements.setJWTToken("");
        sharedElements.setConnectedIDP("");

    }

    /**
     * Collects configuration for one manager; the constructor seeds languages from the device
     * locales and always registers the common scope.
     */
    public static final class Builder {
        /**
         * A HashSet, so adding a scope that is already present has no effect.
         */
        private final Set<CyrizoScope> listOfScopes;
        private IDP idProvider;
        private Context mContext;
        private ArrayList<String> languageCodes;
        private String gatewayUrl;
        private String projectId;
        /**
         * Both flags start at the factory-friendly defaults: no in-memory fallback, and shared
         * preferences kept.
         */
        private Boolean failedEncryptedToMemory = false;
        private Boolean retainSharedPref = true;

        /**
         * The device's language codes become the default, in preference order.
         */
        public Builder(@NonNull Context context) {
            mContext = context;
            listOfScopes = new HashSet<CyrizoScope>();
            languageCodes = new ArrayList<>();
            try{
                // From Android N onward every adjusted default locale contributes its language;
                // older versions use only the default locale.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    LocaleList localeList = LocaleList.getAdjustedDefault();
                    for (int i = 0; i < localeList.size(); i++) {
                        Locale locale = localeList.get(i);
                        languageCodes.add(locale.getLanguage());
                    }
                } else {
                    languageCodes.add(Locale.getDefault().getLanguage());
                }
            }catch (Exception e){
                // Locale lookup errors are logged and leave the list as it was, possibly empty,
                // which the manager constructor then fills with "en".
                Logger.exception("CyrizoManager.Builder", e);
            }


            // The common scope is always registered, whatever scopes are added later.
            listOfScopes.add(new CommonScope(mContext));
        }

        @Deprecated
        public Builder addScope(@NonNull CyrizoScope scope) {
            this.listOfScopes.add(scope);
            return this;
        }

        /**
         * Validation happens first, so an invalid language throws before any scope is registered
         * statically.
         */
        public CyrizoManager build() throws InvalidCyrizoManagerException {
            checkIfFieldsSet();
            // Scopes join ScopeOfficer's global registry, so they stay registered even if
            // constructing the manager later fails.
            for (CyrizoScope scope : listOfScopes) {
                CyrizoManager.addScope(scope);
            }
            return new CyrizoManager(this);
        }

        /**
         * This IDP is used by connect() overloads that take none.
         */
        public Builder setAccount(IDP idp) {
            this.idProvider = idp;
            return this;
        }

        @Deprecated
        public Builder setDebug() {
            setLoggingVerbosity(VerbosityLevel.ALL);
            return this;
        }

        /**
         * Region and explicit URL share one field, so whichever setter is called last wins.
         */
        public Builder setGateway(@NonNull Region region) {
            this.gatewayUrl = region.getUrl();
            return this;
        }

        public Builder setGatewayURL(@NonNull String gatewayUrl) {
            this.gatewayUrl = gatewayUrl;
            return this;
        }

        /**
         * Replaces every device-derived code with this single one.
         */
        public Builder setLanguage(@NonNull String languageCode) {
            this.languageCodes.clear();
            this.languageCodes.add(languageCode);
            return this;
        }

        public Builder setProjectId(@NonNull String projectId) {
            this.projectId = projectId;
            return this;
        }

        /**
         * Only the first language code is checked, and it must have exactly two characters: "en"
         * passes, "eng" throws, and an empty list passes; a device whose first locale reports a
         * three-letter language code fails unless setLanguage is called.
         */
        private void checkIfFieldsSet() throws InvalidCyrizoManagerException {

            // should have exactly 2 letters, so language should be 2 length
            if (languageCodes.size() > 0 && languageCodes.get(0).length() != 2)
                throw new InvalidCyrizoManagerException("Your language must be a 2-letter code. Make sure you call setLanguage(String)");
        }

        /**
         * Stored for the manager, which passes it to SharedElementsFactory when creating the
         * shared store.
         */
        public Builder setFailedEncryptedToMemory(Boolean memoryOnly) {

            failedEncryptedToMemory = memoryOnly;
            return this;
        }

        /**
         * Forwarded with the memory flag to SharedElementsFactory when the manager creates its
         * shared store.
         */
        public Builder setKeepSharedPref(Boolean retainSharedPref){
            this.retainSharedPref = retainSharedPref;
            return this;
        }

    }

}
