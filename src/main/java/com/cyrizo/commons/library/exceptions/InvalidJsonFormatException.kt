package com.cyrizo.commons.library.exceptions

/**
 * Thrown when the library cannot parse the JSON object based on the defined `fromJSON` function
 * within any model.
 */
class InvalidJsonFormatException : CyrizoException {
    /**
     * Constructor that is used to create an instance of the invalid JSON format exception class. Here,
     * you are able to customize the scope of the problem and call attention to it if the error
     * needs to be worked around or is a hard problem.
     * @param invalidJson The JSON string that caused the exception.
     */
    constructor(invalidJson: String) : super("Unable to parse json string: $invalidJson")

    /**
     * Basic constructor that is used to create an instance of the invalid JSON format exception class.
     */
    constructor() : super("Unable to parse the JSON based on the defined fromJSON(String) method")
}
