package com.cyrizo.commons.library.exceptions

/**
 * Exception that is thrown when a method receives an unsupported parameter.
 */
class InvalidParameterException(parameterName: String, reason: String)
    : CyrizoException("$reason is invalid for $parameterName. Please read the documentation for accepted values.")
