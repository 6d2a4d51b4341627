package com.cyrizo.commons.library.exceptions

/**
 * This exception is thrown whenever an API call is being made after the User has Logged Out and/or
 * Disconnected.
 */
class UserOptedOutException : CyrizoException {
    /**
     * Mirrors the four base constructors so message and cause pass through unchanged.
     */
    constructor() : super()
    constructor(message: String) : super(message)
    constructor(throwable: Throwable) : super(throwable)
    constructor(detailMessage: String, throwable: Throwable) : super(detailMessage, throwable)
}
