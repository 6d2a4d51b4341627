@file:JvmName("CommonScopeKt")

package com.cyrizo.commons

/**
 * Passed to CyrizoScope as this scope's name and also used as the log tag.
 */
const val TAG = "CommonScope"
