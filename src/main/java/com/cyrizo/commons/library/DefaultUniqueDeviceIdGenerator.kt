package com.cyrizo.commons.library

import com.cyrizo.commons.library.exceptions.InvalidPhysicalDeviceIdException
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import java.io.IOException

/**
 * Default implementation of [UniqueDeviceIdGenerator]. This is to first provide an attempt at
 * fetching the Advertising Id using the Google Play Services library.
 *
 * Any errors or exceptions encountered will result in an [InvalidPhysicalDeviceIdException] being thrown.
 */
class DefaultUniqueDeviceIdGenerator(
    private val advertisingIdClientInfo: AdvertisingIdClient.Info
) : UniqueDeviceIdGenerator {

    /**
     * Every caught failure becomes this single exception type, so callers handle one exception;
     * the caught exception is not attached as its cause.
     */
    @Throws(InvalidPhysicalDeviceIdException::class)
    override fun generateUniqueDeviceId(): String {
        try {
            return advertisingIdClientInfo.id!!
        } catch (e: IOException) {
            throw InvalidPhysicalDeviceIdException("Error accessing Google Play Services")
        } catch (e: IllegalStateException) {
            // thrown if getId() is called from main thread
            throw InvalidPhysicalDeviceIdException("Error accessing Google Play Services Unique Id from main thread")
        } catch (e: GooglePlayServicesNotAvailableException) {
            // Not-available and repairable cases get separate messages because only the repairable
            // one can be resolved on the device by installing, updating or enabling Google Play
            // Services.
            throw InvalidPhysicalDeviceIdException("Google Play Services is not installed on device")
        } catch (e: GooglePlayServicesRepairableException) {
            throw InvalidPhysicalDeviceIdException("Google Play Services not installed, not updated or not enabled")
        }
    }
}
