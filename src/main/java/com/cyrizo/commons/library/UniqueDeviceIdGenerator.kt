/*
 * A contract with one method that returns a device identifier as a String.
 */
package com.cyrizo.commons.library

interface UniqueDeviceIdGenerator {
    fun generateUniqueDeviceId(): String
}
