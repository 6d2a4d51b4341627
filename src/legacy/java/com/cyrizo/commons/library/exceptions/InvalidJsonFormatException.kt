package com.cyrizo.commons.library.exceptions

/**
 * This exception is used when an attempt is made to deserialize a JSONObject based on the defined fromJson method,
 * but it is determined that the JSONObject is not in the required format for deserialaization
 *
 */
class InvalidJsonFormatException : CyrizoException {

    constructor() : super("Unable to parse the JSON based on the defined fromJSON(String) method")
    /**
     * The whole input string is copied into the exception message.
     */
    constructor(invalidJson:String) : super("Unable to parse json string: $invalidJson")

}
