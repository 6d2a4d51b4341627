/*
 * A SharedElements variant that writes every string straight to the given preferences, with no
 * filtering. performMigration copies the JWT token, project ID, connected IDP and language codes
 * from "CYRIZO_PREF_BACKUP" into this object. It returns how many of the four were present, from 0
 * to 4.
 */
package com.cyrizo.commons.library

import android.content.Context
import android.content.SharedPreferences

import com.cyrizo.commons.library.utils.Utilities
import com.cyrizo.internal.db.UserDAO

internal class UnsecuredSharedElements(sharedPreferences: SharedPreferences, userDAO: UserDAO) : SharedElements(sharedPreferences, userDAO) {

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
        // The backup file is cleared only after at least one key was copied; when none is found,
        // it is left untouched and 0 is returned.
        if (counter > 0) backupPreferences.edit().clear().apply()

        return counter
    }

    override fun setStringVariable(key: String, value: String) {
        val editor = sharedPreferences.edit()
        editor.putString(key, value)
        editor.apply()
    }
}
