/*
 * Not-found exception whose error code defaults to HTTP 404 unless another code is given.
 */
package com.cyrizo.commons.library.exceptions

import java.net.HttpURLConnection

class NotFoundException : CyrizoException {
    constructor() : super("The object that you are trying to retrieve could not be found.", HttpURLConnection.HTTP_NOT_FOUND)
    constructor(errorCode:Int) : super("The object that you are trying to retrieve could not be found.", errorCode)
}
