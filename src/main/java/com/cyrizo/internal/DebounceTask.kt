package com.cyrizo.internal

import android.content.Context
import com.cyrizo.commons.library.api.results.BasicResult
import java.util.UUID

/**
 * DataClass used for [AnalyticsDebounceManager] to handle a queue of Tasks
 */
data class DebounceTask internal constructor(
    val context: Context,
    val basicResult: BasicResult?,
    val uuid: String = UUID.randomUUID().toString()
)
