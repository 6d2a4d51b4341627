package com.cyrizo.commons.library.exceptions

class NotFoundException : CyrizoException {
    /**
     * Defaults the error code to 404, the HTTP Not Found status.
     */
    constructor() : super("The object that you are trying to retrieve could not be found.", 404)
    constructor(errorCode:Int) : super("The object that you are trying to retrieve could not be found.", errorCode)
}
