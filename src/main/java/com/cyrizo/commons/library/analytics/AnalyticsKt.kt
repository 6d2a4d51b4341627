@file:JvmName("AnalyticsKt")

package com.cyrizo.commons.library.analytics

const val TAG_ANALYTICS = "Analytics"
/**
 * Both intervals are read as minutes by the periodic work requests.
 */
const val UPLOAD_INTERVAL_UNMETERED = 20L
const val UPLOAD_INTERVAL_METERED = 60L

const val CTX_DATA_ENDPOINT = "/context/ctxdata"
