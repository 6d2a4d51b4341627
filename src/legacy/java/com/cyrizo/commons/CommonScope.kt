/*
 * Assigns a device identifier on start: if none is stored, it fetches a Firebase instance ID,
 * saves it, and registers it only when a saved JWT token is present. The other lifecycle callbacks
 * do nothing.
 */
package com.cyrizo.commons

import android.content.Context
import com.cyrizo.commons.library.SharedElementsFactory
import com.cyrizo.commons.library.api.CyrizoScope
import com.cyrizo.commons.library.logging.Logger
import com.cyrizo.commons.library.models.Device
import com.cyrizo.commons.library.models.User
import com.google.firebase.iid.FirebaseInstanceId

/**
 * The no-argument constructor is private, so context is always set before onStart reads it.
 */
class CommonScope private constructor() : CyrizoScope(TAG) {

    lateinit var context: Context

    constructor(context: Context) : this() {
        this.context = context
    }

    override fun onStart() {

        // initiate physical device identification

        Logger.appendTag(TAG).d("CommonScope onStart() called.")
        val sharedElements = SharedElementsFactory.get(context)

        // Only a blank stored ID triggers a lookup; an existing one is kept.
        if (sharedElements.getUniqueDeviceId().isBlank()) {

            // The listener runs later, after onStart returns; a failed lookup stores nothing.
            FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener { instanceIdResult ->

                val newlyGeneratedPhysicalId = instanceIdResult.id
                // Stored even without a login, so later starts skip the lookup.
                sharedElements.setUniqueDevice(newlyGeneratedPhysicalId)

                if (sharedElements.getSavedJWTToken().isBlank()) {
                    Logger.appendTag(TAG).d("User not logged In.")
                } else {
                    Device.addAssociationMigration(context, newlyGeneratedPhysicalId)
                    Logger.appendTag(TAG).d("Added a Firebase physical device identifier.")
                }
            }

        } else {
            Logger.appendTag(TAG).d("physicalDevice is unchanged.")
        }

    }

    override fun onStop() {}

    override fun onConnected(context: Context?, user: User?) {}

    override fun onDisconnected(context: Context?, jwtToken: String?) {}

    override fun onAccountDestroyed(context: Context?, jwtToken: String?) {}

    override fun onOptedStateChange(context: Context?, optedState: Boolean) {}

}
