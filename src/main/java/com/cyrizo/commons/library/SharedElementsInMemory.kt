package com.cyrizo.commons.library

import android.content.Context
import android.content.SharedPreferences
import com.cyrizo.commons.library.utils.Utilities
import com.cyrizo.internal.db.UserDAO

class SharedElementsInMemory(sharedPreferences: SharedPreferences, userDAO: UserDAO, private val keepSP: Boolean = true) : SharedElements(sharedPreferences, userDAO){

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

        // The backup is wiped only after at least one key was copied from it, so a second run
        // finds nothing and restores nothing.
        if(changesMade > 0){
            backupSP.edit().clear().apply()
        }

        // With keepSP false, these entries are removed, so a later run finds and counts nothing.
        if(!keepSP){
            // Remove the token and IDP left in the persistent preferences
            if (sharedPreferences.contains("com.cyrizo.jwt.token")) {
                sharedPreferences.edit().remove("com.cyrizo.jwt.token").apply()
                changesMade++
            }

            if (sharedPreferences.contains("com.cyrizo.idp.connected")) {
                sharedPreferences.edit().remove("com.cyrizo.idp.connected").apply()
                changesMade++
            }
        }

        // The result counts backup keys restored plus, when keepSP is false, entries removed; 0
        // means nothing changed.
        return changesMade
    }

    // The token and connected IDP are never written to the preferences
    override fun setStringVariable(key: String, value: String) {
        when(key){
            "com.cyrizo.jwt.token" -> {
            }
            "com.cyrizo.idp.connected" -> {
            }
            else -> sharedPreferences.edit().putString(key, value).apply()

        }
    }

    /**
     * Same key filtering as setStringVariable, so booleans under these keys are dropped as well.
     */
    override fun setBooleanVariable(key: String, value: Boolean) {
        when(key){
            "com.cyrizo.jwt.token" -> {
            }
            "com.cyrizo.idp.connected" -> {
            }
            else -> sharedPreferences.edit().putBoolean(key, value).apply()

        }
    }
}
