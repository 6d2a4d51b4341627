package com.cyrizo.commons.library.api.idps;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.cyrizo.commons.library.SharedElements;
import com.cyrizo.commons.library.SharedElementsFactory;
import com.cyrizo.commons.library.exceptions.CyrizoException;
import com.cyrizo.commons.library.exceptions.InvalidProjectIDException;
import com.cyrizo.commons.library.exceptions.MissingProjectIDException;
import com.cyrizo.commons.library.logging.Logger;
import com.cyrizo.commons.library.models.User;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstracted class for all Identity Providers - Cyrizo, Third party, or OATH
 */
public abstract class IDP implements Parcelable {

    //Logger.appendTag for when logging
    private final static String TAG_LOGGING = "IDP";

    //Provider key
    private String provider;

    /**
     * IDP constructor that uses the given provider name
     *
     * @param provider the string of the provider's name
     */
    public IDP(String provider) {
        // This key is written first to every parcel and read back first by the Parcel constructor.
        this.provider = provider;
    }

    /**
     * IDP constructor that reads the provider name from a parcel
     *
     * @param in the parcelable in
     */
    public IDP(Parcel in) {
        // Subclass Parcel constructors call this before reading their own fields, matching
        // writeToParcel, which writes the provider before subclass data.
        provider = in.readString();
    }

    /**
     * Helper method that returns always "POST"
     */
    public HttpMethod getRequestType() {
        return HttpMethod.POST;
    }

    /**
     * Retrieves the authentication endpoint for the SDK that actually does the "login" with auth
     *
     * @return the authentication endpoint
     */
    public abstract String getAuthenticationEndPoint();

    /**
     * Retrieves the headers for the authentication request. By default this is empty.
     *
     * @return the map of string to string
     */
    public HashMap<String, String> getHeaders() {
        // A new map on every call, so callers may add headers without affecting later requests.
        return new HashMap<>();
    }

    /**
     * Retrieve the projectID from the AndroidManifest.xml file and checks it against one that is
     * stored. The projectID found in the AndroidManifest.xml file is saved when none is saved yet,
     * and if it differs from the previously saved one an {@link InvalidProjectIDException} is thrown.
     *
     * @param mContext the context
     * @return the saved projectID if there is one, otherwise the one from the AndroidManifest.xml file
     * @throws MissingProjectIDException the missing project ID exception
     */
    public static String getProjectID(Context mContext) throws MissingProjectIDException {
        // An empty saved ID counts as missing. With none saved and none in the manifest,
        // MissingProjectIDException is thrown. With both present and differing, ignoring case,
        // InvalidProjectIDException is thrown. Otherwise the saved ID wins; for example, a saved
        // "ABC" and a manifest "abc" return "ABC".
        Logger.appendTag(TAG_LOGGING).i("Getting project ID");
        SharedElements sharedElements = SharedElementsFactory.INSTANCE.get(mContext);
        String projectIDSaved = sharedElements.getProjectID();
        //Projects should not be allowed to change, only the "first" one
        String projectIDNew = null;
        try {
            // metaData is null when the manifest declares no meta-data. The containsKey call then
            // throws NullPointerException, which the catch below treats as no manifest value.
            ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle.containsKey("com.cyrizo.projectID")) {
                projectIDNew = bundle.getString("com.cyrizo.projectID");
                // Only a first ID is saved, so a changed manifest ID never replaces the stored one
                // and the checks below keep rejecting it.
                if (projectIDSaved == null || projectIDSaved.length() == 0) sharedElements.setProjectID(projectIDNew);
                Logger.appendTag(TAG_LOGGING).i("Found project ID in AndroidManifest.xml - " + projectIDNew);
            } else {
                Logger.appendTag(TAG_LOGGING).i("Could not find project ID in AndroidManifest.xml file");
            }
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            Logger.appendTag(TAG_LOGGING).e("There was an issue with retrieving project ID from AndroidManifest.xml", e);
        }
        // Throws only when both sources are empty.
        if ((projectIDSaved == null || projectIDSaved.length() == 0) && projectIDNew == null) {
            Logger.appendTag(TAG_LOGGING).e("Could not find a previously saved Project ID or the project ID is Null");
            throw new MissingProjectIDException("Your Cyrizo ProjectID has not been set. Please make sure you set it within the AndroidManifest.xml file under the meta key: 'com.cyrizo.projectID'");
        }
        if (projectIDSaved != null && projectIDSaved.length() > 0 && projectIDNew != null) {
            if (!projectIDSaved.equalsIgnoreCase(projectIDNew)) {
                Logger.appendTag(TAG_LOGGING).e("Found a previously saved project ID which is different than the one that is currently being set.");
                throw new InvalidProjectIDException("It appears you are trying to access Cyrizo with a different Project ID than the logged in user. Try uninstalling the application correctly and re-running it to login successfully.");
            }
        }
        // Reached only when any manifest value matches the saved one, ignoring case, or one of the
        // two is absent.
        if (projectIDSaved != null && projectIDSaved.length() > 0) {
            Logger.appendTag(TAG_LOGGING).e("Returning previously saved project ID: " + projectIDSaved);
            return projectIDSaved;
        } else {
            Logger.appendTag(TAG_LOGGING).e("Returning new project ID: " + projectIDNew);
            return projectIDNew;
        }
    }

    public String getProvider() {
        return this.provider;
    }

    /**
     * Defaults to adding the project ID, so the manifest lookup and its exceptions apply.
     */
    public JSONObject getRequestBody(Context context) throws MissingProjectIDException, CyrizoException {
        return getRequestBody(context, true);
    }

    /**
     * Creates a "body" for the login to the Cyrizo application. This is based on a JSONObject
     * since that is what the internal HTTP library uses to send requests and gets passed the the
     * HTTP library by default.
     *
     * @param mContext          the context of the application
     * @param autoUseProjectId  if set to false, you must ensure to use the getter setters for your
     *                          Project ID or use it directly in the getBody method. If set to true
     *                          or using the default constructors, then the project ID will be
     *                          checked, and added to the body item automatically.
     * @return the request body
     * @throws MissingProjectIDException if there is no project ID found
     * @throws CyrizoException if the body cannot be built
     */
    public JSONObject getRequestBody(final Context mContext, boolean autoUseProjectId) throws MissingProjectIDException, CyrizoException {
        // A null body from a subclass becomes an empty object. A CyrizoException thrown by
        // getBody propagates unchanged.
        JSONObject bodyObject = getBody();
        if (bodyObject == null) {
            bodyObject = new JSONObject();
        }
        // No project ID lookup happens on this path, so neither project ID exception can be
        // thrown.
        if (!autoUseProjectId) {
            Logger.appendTag(TAG_LOGGING).i("autoUseProjectId was set to false");
            Logger.appendTag(TAG_LOGGING).i("IDP Request built for provider: " + provider);
            return bodyObject;
        }
        try {
            // Overwrites any "projectId" key that getBody may have set. Project ID exceptions from
            // getProjectID propagate to the caller.
            bodyObject.put("projectId", getProjectID(mContext));
        } catch (JSONException ex) {
            //Should never happen
        }
        Logger.appendTag(TAG_LOGGING).i("IDP Request built for provider: " + provider);
        return bodyObject;
    }

    /**
     * Helper method to get a custom body item and convert it into a JSONObject. This method can
     * throw an exception in the event that the required body elements are not completed. This
     * method also allows you to throw an exception for custom IDPs.
     *
     * @return the json object
     * @throws CyrizoException when building the body, if a required item is missing, then you
     *                          must throw the exception so that the sequence does not continue.
     */
    public abstract JSONObject getBody() throws CyrizoException;

    /**
     * Triggered when the user was successully authenticated. On a default IDP, this does nothing.
     */
    public void onAuthenticated(Context context, @NotNull User sdkUser) {

    }

    //Region Parcelable methods and variables

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(provider);
    }
    //EndRegion
}
