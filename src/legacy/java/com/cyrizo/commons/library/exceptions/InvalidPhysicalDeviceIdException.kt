package com.cyrizo.commons.library.exceptions

/**
 * This exception is thrown when the Physical Device ID that is gathered from the Firebase Instance
 * is determined to be invalid for one reason or another
 */
class InvalidPhysicalDeviceIdException(reason: String) : CyrizoException("The Physical Device ID could not be " +
        "obtained from the FirebaseInstance: $reason")
