package com.cyrizo.commons.library.http;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyrizo.commons.library.FlyingConstants;
import com.cyrizo.commons.library.SharedElements;
import com.cyrizo.commons.library.api.CyrizoAPIConstants;
import com.cyrizo.commons.library.logging.LogType;
import com.cyrizo.commons.library.logging.Logger;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Custom cookie store for the REST calls, persisted in the shared preferences.
 */
public class PersistentCookieStore implements CookieStore {
    private final String logTag = "Cyrizo-Cookies";
    private static String sessionKey;
    private static String rememberMeKey;
    /**
     * In-memory map keyed by the uri that normalizeUri builds. The constructor fills it from the
     * persisted "<uri>|<name>" entries, and add keeps it current.
     */
    private Map<URI, Set<HttpCookie>> cookies;
    private SharedPreferences prefs;
    private Context context;

    /**
     * constructor to initialize the cookie store
     * @param context app context
     */
    public PersistentCookieStore(Context context) {
        this.context = context;
        // Both keys follow persistCookie's "<uri>|<name>" layout with the "/" path that
        // normalizeUri defaults to. The fields are static, so each new instance overwrites them
        // for all instances.
        sessionKey = CyrizoAPIConstants.getURI() + "/" + "|" + "CyrizoSession";
        rememberMeKey = CyrizoAPIConstants.getURI() + "/" + "|" + "_rememberMe";
        prefs = SharedElements.getPreferences(context);
        cookies = new HashMap<>();
        // Reload the cookies persisted under "<uri>|<name>" keys; other preference entries are skipped.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            int separator = entry.getKey().indexOf('|');
            if (separator < 0 || !(entry.getValue() instanceof String)) {
                continue;
            }
            HttpCookie cookie = new SerializableHttpCookie().decode((String) entry.getValue());
            if (cookie == null) {
                continue;
            }
            try {
                URI uri = new URI(entry.getKey().substring(0, separator));
                Set<HttpCookie> existingCookies = cookies.get(uri);
                if (existingCookies == null) {
                    existingCookies = new HashSet<>();
                    cookies.put(uri, existingCookies);
                }
                existingCookies.add(cookie);
            }
            catch (URISyntaxException uriSyntaxException) {
            }
        }
    }

    /**
     * Add a cookie to the store
     */
    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        Logger.instance(FlyingConstants.IS_DEBUG)._LOG(logTag, "Adding Cookie:", LogType.DEBUG);
        uri = normalizeUri(uri, cookie);
        Set<HttpCookie> existingCookies = cookies.get(uri);
        if (existingCookies == null) {
            existingCookies = new HashSet<>();
            cookies.put(uri, existingCookies);
        }
        // HttpCookie equality ignores the value, and HashSet.add keeps an equal element that is
        // already present. The old cookie is therefore removed first, so the new value and expiry
        // replace it.
        existingCookies.remove(cookie);
        existingCookies.add(cookie);

        Logger.instance(FlyingConstants.IS_DEBUG)._LOG(logTag, cookie.getName(), LogType.DEBUG);
        Logger.instance(FlyingConstants.IS_DEBUG)._LOG(logTag, "---------------------------------", LogType.DEBUG);
        persistCookie(uri, cookie);

    }

    /**
     * Builds the uri from the cookie's domain and path, defaulting the scheme to http and the path to "/"
     */
    private static URI normalizeUri(URI uri, HttpCookie cookie) {
        // A cookie without a domain is stored under the request uri exactly as given.
        if (cookie.getDomain() == null) {
            return uri;
        }
        // Remove leading '.' character from domain
        String dom = cookie.getDomain();
        if (dom.charAt(0) == '.') {
            dom = dom.substring(1);
        }
        try {
            uri = new URI((uri.getScheme() == null ? "http" : uri.getScheme()), dom, (cookie.getPath() == null ? "/" : cookie.getPath()), null);
        }
        catch (URISyntaxException uriSyntaxException) {
        }
        return uri;
    }

    /**
     * Persist the cookie (save it to android sharedpreferences)
     */
    private void persistCookie(URI uri, HttpCookie cookie) {
        SharedPreferences.Editor prefsWriter = prefs.edit();
        prefsWriter.putString(uri.toString() + "|" + cookie.getName(), new SerializableHttpCookie().encode(cookie));
        prefsWriter.apply();
    }

    /**
     * Method to check if there is a session saved
     */
    public boolean isSessionSaved(){
            Map<String, ?> savedCookies = prefs.getAll();
            // Both the session and the remember-me cookie must be persisted. Either one alone
            // returns false.
            if (savedCookies.containsKey(sessionKey)
                    && savedCookies.containsKey(rememberMeKey)){
                return true;
            }
        return false;
    }

    /**
     * Method to get the list of cookies
     */
    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        return collectCookies(uri);
    }

    /**
     * Returns the active cookies of all stored uris
     */
    @Override
    public synchronized List<HttpCookie> getCookies() {
        // A set, because a parent-domain or parent-path cookie matches several stored uris.
        Set<HttpCookie> activeCookies = new HashSet<>();
        for (URI u : cookies.keySet()) {
            activeCookies.addAll(collectCookies(u));
        }
        return new ArrayList<>(activeCookies);
    }

    /**
     * Method to return the active cookies
     */
    private List<HttpCookie> collectCookies(URI uri) {
        Set<HttpCookie> cookies = new HashSet<>();
        List<URI> matchedUris = new ArrayList<>();
        for (URI storedUri : this.cookies.keySet()) {
            // For example, stored host example.com matches a.example.com but not badexample.com.
            if (!domainMatches(storedUri.getHost(), uri.getHost())) {
                continue;
            }
            // For example, cookie path "/api" matches "/api" and "/api/x" but not "/apix". A
            // cookie path ending in "/" matches any path that starts with it.
            if (!pathMatches(storedUri.getPath(), uri.getPath())) {
                continue;
            }
            matchedUris.add(storedUri);
            cookies.addAll(this.cookies.get(storedUri));
        }

        if (cookies != null) {
            for (URI storedUri : matchedUris) {
                List<HttpCookie> toRemove = new ArrayList<>();
                for (Iterator<HttpCookie> it = this.cookies.get(storedUri).iterator(); it.hasNext();) {
                    HttpCookie cookie = it.next();
                    // Expired cookies are left out of the returned list and dropped from the map,
                    // and their persisted entries are removed under the stored uri's key.
                    if (cookie.hasExpired()) {
                        toRemove.add(cookie);
                        it.remove();
                        cookies.remove(cookie);
                    }
                }

                if (!toRemove.isEmpty()) {
                    removePersistedCookies(storedUri, toRemove);
                }
            }
        }
        Logger.instance(FlyingConstants.IS_DEBUG)._LOG(logTag, "---------------------------------", LogType.DEBUG);
        Logger.instance(FlyingConstants.IS_DEBUG)._LOG(logTag, "List Of Cookies", LogType.DEBUG);
            for (HttpCookie cookie : cookies){
                Logger.instance(FlyingConstants.IS_DEBUG)._LOG(logTag, cookie.getName(), LogType.DEBUG);
            }
        Logger.instance(FlyingConstants.IS_DEBUG)._LOG(logTag, "---------------------------------", LogType.DEBUG);
        return new ArrayList<>(cookies);
    }

    /**
     * Method to match the domain
     */
    private boolean domainMatches(String domain, String host) {
        return host.equals(domain) || (host.endsWith("." + domain));
    }

    /**
     * Method to match the cookie path
     */
    private boolean pathMatches(String cookiePath, String path) {
        return path.equals(cookiePath)
                || ((path.startsWith(cookiePath) && cookiePath.charAt(cookiePath.length() - 1) == '/'))
                || ((path.startsWith(cookiePath) && path.substring(cookiePath.length()).charAt(0) == '/'));
    }

    /**
     * method to remove the stored cookies
     */
    private void removePersistedCookies(URI uri, List<HttpCookie> cookiesToRemove) {
        SharedPreferences.Editor prefsWriter = prefs.edit();
        for (HttpCookie cookieToRemove : cookiesToRemove) {
            prefsWriter.remove(uri.toString() + "|" + cookieToRemove.getName());
        }
        prefsWriter.apply();
    }

    /**
     * Method to get the uris
     */
    @Override
    public synchronized List<URI> getURIs() {
        return new ArrayList<>(cookies.keySet());
    }

    /**
     * remove a uri and cookie
     */
    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        Logger.instance(FlyingConstants.IS_DEBUG)._LOG(logTag, "Removing Cookie: " + cookie.getName(), LogType.DEBUG);
        // The uri is used as given, not normalized, so it must equal a stored key, such as one
        // returned by getURIs.
        Set<HttpCookie> cookies = this.cookies.get(uri);
        boolean removed = (cookies != null) ? cookies.remove(cookie) : false;
        if (removed) {
            removePersistedCookie(uri, cookie);
        }
        return removed;
    }

    /**
     * Removed the persisted cookie
     */
    private void removePersistedCookie(URI uri, HttpCookie cookie) {
        SharedPreferences.Editor prefsWriter = prefs.edit();
        prefsWriter.remove(uri.toString() + "|" + cookie.getName());
        prefsWriter.apply();
    }

    /**
     * Removes all the stored cookies
     */
    @Override
    public synchronized boolean removeAll() {
        cookies.clear();
        clearStore();
        return true;
    }

    /**
     * Clears the persisted cookie store
     */
    private void clearStore() {
        SharedPreferences.Editor prefsWriter = prefs.edit();
        // clear() wipes every entry in the preferences from SharedElements.getPreferences, not
        // only cookie keys.
        prefsWriter.clear();
        prefsWriter.apply();
    }
}
