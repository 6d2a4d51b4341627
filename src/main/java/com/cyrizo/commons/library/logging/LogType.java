package com.cyrizo.commons.library.logging;

/**
 * Specifies the type of log the SDK logger will print out
 */
public enum LogType {
    // debug type
    DEBUG,

    // error type
    ERROR,

    // information type
    INFO,

    // warning type
    WARN
}
