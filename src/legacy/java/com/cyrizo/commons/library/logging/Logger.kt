/*
 * Process-wide logging facade: one shared Displayer holds the tag and verbosity, and every static
 * call forwards to it, so a tag or verbosity set anywhere applies to all later calls.
 */
package com.cyrizo.commons.library.logging

import kotlin.ReplaceWith

object Logger {

    /**
     * Starts with the tag CyrizoSDK and verbosity NONE, so nothing is logged until setVerbosity
     * raises the level.
     */
    @JvmStatic
    internal val displayer = Displayer()

//////////////////////////////////////////////////////////////////////////////
    /////// Secondary Functions for Logger
    //////////////////////////////////////////////////////////////////////////////

@Deprecated("Deprecated in version 2.1.0, will be removed in version 4.0.0", ReplaceWith("appendTag(String)", "com.cyrizo.commons.library.logging.Logger"))
    @JvmStatic
    fun setTag(tag: String): Displayer {
        return displayer.changeTag(tag)
    }

    @JvmStatic
    fun appendTag(filter: String): Displayer {
        // Returns the shared Displayer so calls can chain, e.g. appendTag("net").e("x") logs under
        // CyrizoSDK.net.
        return displayer.appendTag(filter)
    }

    @JvmStatic
    fun setVerbosity(level: VerbosityLevel): Displayer {
        return displayer.setVerbosity(level)
    }

    //////////////////////////////////////////////////////////////////////////////
    /////// Logging Functions for Logger
    //////////////////////////////////////////////////////////////////////////////

    @JvmStatic
    fun d(msg: String) {
        // The Boolean telling whether the entry was shown is dropped here.
        displayer.d(msg)
    }

    @JvmStatic
    fun e(msg: String) {
        displayer.e(msg)
    }

    @JvmStatic
    fun i(msg: String) {
        displayer.i(msg)
    }

    @JvmStatic
    fun w(msg: String) {
        displayer.w(msg)
    }

    @JvmStatic
    fun exception(sdkMethod: String, e: Exception) {
        displayer.exception(sdkMethod, e)
    }
}
