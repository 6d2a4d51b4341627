package com.cyrizo.commons.library.exceptions

/**
 * Thrown when the library fails to obtain a registered Physical Device ID from
 * the FirebaseInstance ID (FCM) token service.
 */
class InvalidPhysicalDeviceIdException
/**
 * Constructor that is used to create an instance of the invalid Physical Device ID exception class. Here,
 * the focus is to display clearly why the Physical Device ID was not able to be obtained.
 * @param reason The reason that is going to be appended to the exception.
 */
    (reason: String) : CyrizoException("The Physical Device ID could not be obtained from the FirebaseInstance: $reason")
