package com.cyrizo.commons.library.logging

import android.util.Log

/**
 * Verbosity defaults to NONE, so nothing is logged until it is raised.
 */
class Displayer(var tag: String = DEFAULT_TAG, var verbosity: VerbosityLevel = VerbosityLevel.NONE ) {

    /**
     * Replaces the tag with [filter], or with [DEFAULT_TAG] when [filter] is longer than 23 characters.
     *
     * A specific tag makes it easier to filter prints by tag in Android Studio.
     *
     * @param filter tag to use
     * @return Displayer
     */
    fun appendTag( filter : String ): Displayer {

        // 23 characters matches the Android log tag length limit. Longer tags fall back to the
        // default rather than being cut.
        tag = if (filter.length <= 23) {
            filter
        } else {
            DEFAULT_TAG
        }
        // Returns this for chaining. The tag stays set for every later call on this instance.
        return this
    }

    internal fun setVerbosity(verbosity: VerbosityLevel): Displayer{

        this.verbosity = verbosity
        return this
    }

    fun d(msg: String): Boolean {
        if (isAboveVerbosityLevel(VerbosityLevel.DEBUG)) {

            Log.d(tag, msg)
            return true
        }
        return false
    }

    fun e(msg: String): Boolean {
        if (isAboveVerbosityLevel(VerbosityLevel.ERROR)) {

            Log.e(tag, msg)
            return true
        }
        return false
    }

    fun e(msg: String, exception: Exception): Boolean {
        // A null localizedMessage shows as "null" in the logged text.
        return e(msg + " - " + exception.localizedMessage)
    }

    fun i(msg: String): Boolean {
        if (isAboveVerbosityLevel(VerbosityLevel.INFO)) {

            Log.i(tag, msg)
            return true
        }
        return false
    }

    fun w(msg: String): Boolean {
        if (isAboveVerbosityLevel(VerbosityLevel.WARNINGS)) {

            Log.w(tag, msg)
            return true
        }
        return false
    }

    fun exception(sdkMethod: String, e: Exception): Boolean {
        // FATAL is level 1, so this prints at every verbosity except NONE.
        if (isAboveVerbosityLevel(VerbosityLevel.FATAL)) {

            Log.e(tag, "There was an exception thrown for: $sdkMethod")
            // The stack trace goes to standard error, not through the tagged log.
            e.printStackTrace()
            return true
        }
        return false
    }

    /**
     * Checks if it can print a certain message at a certain verbosity
     *
     * @param checkVerbosity level of verbosity that we want to check if it would print
     * @return Boolean representation if it will print
     */
    private fun isAboveVerbosityLevel(checkVerbosity: VerbosityLevel): Boolean {
        // A higher level allows more output. At INFO (4), d needs 5 and is dropped, while w needs
        // 3 and prints.
        return verbosity.level >= checkVerbosity.level
    }

    companion object {
        const val DEFAULT_TAG = "CyrizoSDK"
    }

}
