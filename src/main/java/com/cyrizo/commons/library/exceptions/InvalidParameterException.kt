package com.cyrizo.commons.library.exceptions

/**
 * Thrown when the library identifies an invalid parameter within any operation from either
 * the assortment of managers or through the user models.
 */
class InvalidParameterException
/**
 * Constructor that is used to create an instance of the invalid parameter exception class. Here,
 * the focus is to display the invalid parameter to make it easier for a developer to identify
 * which part of their request is invalid.
 * @param reason The value or reason that is going to be included in the error.
 * @param parameterName The name of the parameter that is invalid.
 */
    (parameterName: String, reason: String) : CyrizoException("$reason is invalid for $parameterName. Please read the documentation for accepted values.")
