/*
 * A SharedElements variant that writes through to the given preferences, except for the JWT token
 * and connected IDP, which setStringVariable drops. Migration copies four known keys from
 * "CYRIZO_PREF_BACKUP" into this object and clears that file if any were found. Unless keepSP is
 * true, it then also blanks those two keys in the main preferences.
 */
package com.cyrizo.commons.library

import android.content.Context
import android.content.SharedPreferences

import com.cyrizo.commons.library.utils.Utilities
import com.cyrizo.internal.db.UserDAO

internal class SharedElementsInMemory(sharedPreferences: SharedPreferences, userDAO: UserDAO, private var keepSP: Boolean = true) : SharedElements(sharedPreferences, userDAO) {

    override fun performMigration(context: Context, args: Map<String, String>): Int {
        val backupPreferences = context.getSharedPreferences("CYRIZO_PREF_BACKUP", Context.MODE_PRIVATE)
        var counter = 0
        if (backupPreferences.contains("com.cyrizo.jwt.token")) {
            setJWTToken(backupPreferences.getString("com.cyrizo.jwt.token", "") ?: "")
            counter++
        }
        if (backupPreferences.contains("com.cyrizo.project.id")) {
            projectID = backupPreferences.getString("com.cyrizo.project.id", "") ?: ""
            counter++
        }
        if (backupPreferences.contains("com.cyrizo.idp.connected")) {
            connectedIDP = backupPreferences.getString("com.cyrizo.idp.connected", "") ?: ""
            counter++
        }
        if (backupPreferences.contains("com.cyrizo.language.codes")) {
            localization = Utilities.convertLocalizationStringToList(backupPreferences.getString("com.cyrizo.language.codes", ""))
            counter++
        }
        // The backup file is only touched when at least one key was copied, so an empty backup is
        // left as it is.
        if (counter > 0) backupPreferences.edit().clear().apply()

        if (keepSP) return counter

        // These keys are blanked with an empty string, not removed, so contains stays true and a
        // later migration counts them again. For example, a backup holding the token and project
        // ID, plus a stored token, with keepSP false, returns 3.
        if (sharedPreferences.contains("com.cyrizo.jwt.token")) {
            sharedPreferences.edit().putString("com.cyrizo.jwt.token", "").apply()
            counter++
        }
        if (sharedPreferences.contains("com.cyrizo.idp.connected")) {
            sharedPreferences.edit().putString("com.cyrizo.idp.connected", "").apply()
            counter++
        }

        return counter
    }

    override fun setStringVariable(key: String, value: String) {
        // The JWT token and connected IDP are never written to preferences
        if (key == "com.cyrizo.jwt.token" || key == "com.cyrizo.idp.connected") return
        sharedPreferences.edit().putString(key, value).apply()
    }
}
