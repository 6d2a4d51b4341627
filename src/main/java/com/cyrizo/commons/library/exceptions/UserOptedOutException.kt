package com.cyrizo.commons.library.exceptions

/**
 * User opt-out exception allows developers to identify the potential issue where user log-in
 * is not successful due to server can not identify user.
 */
class UserOptedOutException : CyrizoException {

    /**
     * These mirror the CyrizoException constructors, so callers may pass a message, a cause, or
     * both.
     */
    constructor()

    constructor(message: String) : super(message)

    constructor(throwable: Throwable) : super(throwable)

    constructor(detailMessage: String, throwable: Throwable) : super(detailMessage, throwable)

}
