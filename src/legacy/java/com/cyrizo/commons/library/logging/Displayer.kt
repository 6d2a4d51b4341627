package com.cyrizo.commons.library.logging

import android.util.Log
import kotlin.ReplaceWith

/**
 * Tag and verbosity are mutable; the default NONE level means nothing is logged until verbosity is
 * raised.
 */
class Displayer(var tag: String = TAG, var verbosity: VerbosityLevel = VerbosityLevel.NONE) {

    companion object {
        const val TAG = "CyrizoSDK"
    }

    @Deprecated("Deprecated in version 2.1.0, will be removed in version 4.0.0", ReplaceWith("appendTag(String)", "com.cyrizo.commons.library.logging.Displayer"))
    fun changeTag(tag: String): Displayer {
        // Replaces the whole tag with no length check, unlike appendTag.
        this.tag = tag
        return this
    }

    fun appendTag(filter: String): Displayer {
        // Filters longer than 13 characters are ignored and the tag is left as is. The tag is
        // always rebuilt from TAG, so appendTag("net") then appendTag("db") gives "CyrizoSDK.db",
        // not a chain.
        if(filter.length <= 13)
            this.tag = "${TAG}.${filter}"
        return this
    }

    internal fun setVerbosity(verbosity: VerbosityLevel): Displayer {
        this.verbosity = verbosity
        return this
    }

    /**
     * This is to output a [DEBUG] log entry
     *
     * @param msg The text (message) for the debugger to show.
     * @return true if the log was shown, false otherwise
     */
    fun d(msg: String): Boolean {
        return if (isAboveVerbosityLevel(VerbosityLevel.DEBUG)) {
            Log.d(tag, msg)
            true
        } else {
            false
        }
    }

    /**
     * This is to output an [ERROR] log entry
     *
     * @param msg The text (message) for the debugger to show.
     * @return true if the log was shown, false otherwise
     */
    fun e(msg: String): Boolean {
        return if (isAboveVerbosityLevel(VerbosityLevel.ERROR)) {
            Log.e(tag, msg)
            true
        } else {
            false
        }
    }

    /**
     * This is to output an [ERROR] log entry with an attached exception
     *
     * @param msg The text (message) for the debugger to show.
     * @param exception The exception that occurred
     * @return true if the log was shown, false otherwise
     */
    fun e(msg: String, exception: Exception): Boolean {
        // Routed through e(msg), so it obeys the ERROR level; a null localizedMessage prints as
        // "null".
        return this.e(msg + " - " + exception.localizedMessage)
    }

    /**
     *  This is to output an [INFO] log entry
     *
     * @param msg The text (message) for the debugger to show.
     * @return true if the log was shown, false otherwise
     */
    fun i(msg: String): Boolean {
        return if (isAboveVerbosityLevel(VerbosityLevel.INFO)) {
            Log.i(tag, msg)
            true
        } else {
            false
        }
    }

    /**
     *  This is to output a [WARNINGS] log entry
     *
     * @param msg The text (message) for the debugger to show.
     * @return true if the log was shown, false otherwise
     */
    fun w(msg: String): Boolean {
        return if (isAboveVerbosityLevel(VerbosityLevel.WARNINGS)) {
            Log.w(tag, msg)
            true
        } else {
            false
        }
    }

    /**
     *  This is to output a [FATAL] log entry
     *
     * @param sdkMethod The text (message) for the debugger to show.
     * @param e The exception that occurred in relation to the FATAL error
     * @return true if the log was shown, false otherwise
     */
    fun exception(sdkMethod: String, e: Exception): Boolean {
        return if (isAboveVerbosityLevel(VerbosityLevel.FATAL)) {
            Log.e(tag, "There was an exception thrown for: $sdkMethod")
            // The stack trace goes to standard error, not through Log under this tag.
            e.printStackTrace()
            true
        } else {
            false
        }
    }

    /**
     * This is to check whether or not a log is of a [VerbosityLevel]
     *
     * @param checkVerbosity the [VerbosityLevel] that is to be checked.
     * @return true if the log is of [checkVerbosity].
     */
    private fun isAboveVerbosityLevel(checkVerbosity: VerbosityLevel): Boolean {
        // Higher levels print more: at INFO (4), FATAL through INFO pass but DEBUG (5) is dropped.
        return this.verbosity.level >= checkVerbosity.level
    }
}
