package com.cyrizo.commons.library.encryption

/**
 * Top-level constants used as log tag and message by the recovery handler.
 */
const val TAG = "cyrizo_encryption"
const val TAG_EXCEPTION = "throw excpetion"
