/*
 * Makes sure a unique device identifier is stored the first time this scope starts. onStart reads
 * the stored id and, only when it is blank, asks Firebase Installations for one and saves it. If
 * that request fails it saves a random UUID instead. The device association migration runs only
 * when a JWT is already saved. The other lifecycle callbacks do nothing.
 */
package com.cyrizo.commons

import android.content.Context
import com.cyrizo.commons.library.SharedElementsFactory
import com.cyrizo.commons.library.api.CyrizoScope
import com.cyrizo.commons.library.api.ScopeAuthState
import com.cyrizo.commons.library.logging.Logger
import com.cyrizo.commons.library.models.Device
import com.cyrizo.commons.library.models.User
import com.google.firebase.installations.FirebaseInstallations
import java.util.UUID

/**
 * Passed to CyrizoScope as this scope's name and also used as the log tag.
 */
const val TAG = "CommonScope"

/*
 * Scope that makes sure a unique device identifier is stored when it starts.
 */
class CommonScope : CyrizoScope
{
    // Set only by the internal constructor, and onStart reads it, so a scope built through the
    // private constructor would throw UninitializedPropertyAccessException on start.
    lateinit var context : Context

    private constructor() : super(TAG)

    internal constructor(context: Context) : super(TAG)
    {
        this.context = context
    }

    override fun onStart(authState : ScopeAuthState)
    {
        Logger.appendTag(TAG).d("CommonScope onStart() called.")
        val sharedElements = SharedElementsFactory.get( context)
        if( sharedElements.getUniqueDeviceId().isBlank() )
        {
            // The listeners run after onStart has returned, so the id is not yet stored when this
            // method finishes.
            FirebaseInstallations.getInstance().id.addOnSuccessListener { installationId ->
                sharedElements.setUniqueDevice(installationId)
                if( sharedElements.getSavedJWTToken().isBlank() )
                    Logger.appendTag(TAG).d("User not logged In.")
                else
                {
                    // Perform migrations from older versions of Commons
                    Device.addAssociationMigration(context, installationId)
                    Logger.appendTag(TAG).d("Added a Firebase physical device identifier.")
                }
            }.addOnFailureListener { exception ->
                val id = UUID.randomUUID().toString()
                // Once this random id is saved, the blank check above fails on later starts, so
                // Firebase is not asked again.
                sharedElements.setUniqueDevice(id)
            }
        }
        else
            Logger.appendTag(TAG).d("physicalDevice is unchanged." )
    }

    override fun onStop() {
    }

    override fun onOptedStateChange(context: Context, optedState: Boolean) {
    }

    override fun onFailedToConnect() {
    }

    override fun onConnecting() {
    }

    override fun onConnected(context: Context, user: User) {
    }

    override fun onDisconnected(context: Context) {
    }


}
