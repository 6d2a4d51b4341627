package com.cyrizo.commons.library.logging

/**
 * Singleton logger to be used across the SDK.
 *
 * The default tag is "CyrizoSDK" so that users can filter logs passing through Logcat without any effort.
 */
object Logger {

    /**
     * Displayer shared by all logging calls in the library.
     */
    @JvmStatic
    internal val displayer = Displayer()

    /**
     * Gives a displayer of its own with the shared verbosity and the tag [filter], or the default tag
     * when [filter] is longer than 23 characters, so no other thread's message takes this tag.
     *
     * @param filter tag to use
     * @return [Displayer]
     */
    @JvmStatic
    fun appendTag( filter : String ): Displayer =  Displayer(verbosity = displayer.verbosity).appendTag(filter)

    /**
     * The displayer is shared, so this changes verbosity for every caller in the library.
     */
    @JvmStatic
    fun setVerbosity(level: VerbosityLevel): Displayer = displayer.setVerbosity(level)

    /**
     * Each of these logs under the default tag.
     */
    @JvmStatic
    fun d(msg: String){
        displayer
                .appendTag(Displayer.DEFAULT_TAG)
                .d(msg)
    }

    @JvmStatic
    fun e(msg: String){
        displayer
                .appendTag(Displayer.DEFAULT_TAG)
                .e(msg)
    }

    @JvmStatic
    fun i(msg: String){
        displayer
                .appendTag(Displayer.DEFAULT_TAG)
                .i(msg)
    }

    @JvmStatic
    fun w(msg: String){
        displayer
                .appendTag(Displayer.DEFAULT_TAG)
                .w(msg)
    }

    @JvmStatic
    fun exception(sdkMethod: String, e: Exception){
        displayer
                .appendTag(Displayer.DEFAULT_TAG)
                .exception(sdkMethod, e)
    }

}
