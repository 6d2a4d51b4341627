/*
 * Moves the JWT token, connected IDP and language codes from the backup preferences into this
 * store through the inherited setters, then empties the backup once at least one key was found.
 * The setters write every key, the token and IDP included, straight into the shared preferences.
 */
package com.cyrizo.commons.library

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.cyrizo.commons.library.utils.Utilities
import com.cyrizo.internal.db.UserDAO

class UnsecuredSharedElements(sharedPreferences: SharedPreferences, userDAO: UserDAO) : SharedElements(sharedPreferences, userDAO) {

    override fun performMigration(context: Context): Int {
        val backupSP = context.getSharedPreferences("CYRIZO_PREF_BACKUP", Context.MODE_PRIVATE)

        /**
         * Quantify the amount of changes made for updating the required data.
         */
        var changesMade = 0

        if(backupSP.contains("com.cyrizo.jwt.token")) {
            setJWTToken(backupSP.getString("com.cyrizo.jwt.token", "") ?: "")
            changesMade++
        }

        if(backupSP.contains("com.cyrizo.idp.connected")) {
            setConnectedIDP(backupSP.getString("com.cyrizo.idp.connected", "") ?: "")
            changesMade++
        }

        if(backupSP.contains("com.cyrizo.language.codes")) {
            setLocalization(Utilities.convertLocalizationStringToList(backupSP.getString("com.cyrizo.language.codes", "")))
            changesMade++
        }

        // Returns the number of keys restored: a backup with only the token and language codes
        // gives 2. With 0, the backup file is left untouched.
        if(changesMade > 0){
            backupSP.edit().clear().apply()
        }

        return changesMade
    }

    /**
     * The androidx edit block applies its changes asynchronously unless commit is requested.
     */
    override fun setBooleanVariable(key: String, value : Boolean) {
        sharedPreferences.edit {
            putBoolean(key, value)
        }
    }

    override fun setStringVariable(key: String, value : String) {
        sharedPreferences.edit {
            putString(key, value)
        }
    }
}
