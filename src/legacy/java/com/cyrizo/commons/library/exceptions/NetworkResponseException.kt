/*
 * Exception for failed network requests; the two Int constructors also pass an error code to
 * CyrizoException with the message.
 */
package com.cyrizo.commons.library.exceptions

class NetworkResponseException : CyrizoException {

    constructor() : super("The network request has encountered an unknown error.")

    constructor(method: String) : super("The network request has encountered an unknown error - $method.")

    constructor(errorCode: Int) : super("There was an error while making your network request", errorCode)

    constructor(errorCode: Int, message: String) : super("Server Error : $message", errorCode)

}
