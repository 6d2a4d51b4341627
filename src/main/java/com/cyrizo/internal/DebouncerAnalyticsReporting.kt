/*
 * Debounced action that flushes analytics for a context after a one-second wait, under a name
 * every instance shares.
 */
package com.cyrizo.internal

import android.content.Context
import com.cyrizo.commons.library.analytics.Analytics
import com.cyrizo.commons.library.api.results.BasicResult
import com.cyrizo.commons.library.exceptions.CyrizoException
import java.util.concurrent.TimeUnit

class DebouncerAnalyticsReporting(val context: Context, val result: BasicResult? = null): Debounce(
    "ANALYTICS_REPORT", 1, TimeUnit.SECONDS) {

    override fun doSomething() {
        // The callback marks the optional result successful or failed with the wrapped exception;
        // without a result only the flush happens.
        Analytics(context).flush({ success, exception ->
            if (success) result?.setSuccess() else result?.setFailed(CyrizoException(exception))
        })
    }
}
