package com.cyrizo.commons.library.exceptions

/**
 * Thrown when the Cyrizo server replies with a response that does not have a successful HTTP
 * code. This is an important exception to catch when getting failures from network requests
 * as it does help get the error code out of it.
 */
class NetworkResponseException : CyrizoException {
    /**
     * NetworkResponseException that includes what method the error came from.
     *
     * @param method  The method that was called, appended to the error message.
     */
    constructor(method: String) : super("The network request has encountered an unknown error - $method.")

    /**
     * Constructor that is used to create an instance of the network response exception class with
     * the HTTP response code that was sent back.
     *
     * @param errorCode The HTTP code that was sent back by the backend.
     */
    constructor(errorCode: Int) : super("There was an error while making your network request", errorCode)

    /**
     * Main NetworkResponseException constructor with parameters.
     *
     * @param errorCode The HTTP code that was sent back by the backend.
     * @param message  The message that may aid in the identification of the issue. The provided String will be appended to the error message.
     */
    constructor(errorCode: Int, message: String) : super("Server Error : $message", errorCode)

    /**
     * Default constructor for unknown network errors.
     */
    constructor() : super("The network request has encountered an unknown error.")
}
