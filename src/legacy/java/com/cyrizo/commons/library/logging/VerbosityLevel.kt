/*
 * Logging thresholds: an entry is shown when the set level number is at least its own.
 */
package com.cyrizo.commons.library.logging

enum class VerbosityLevel (val level:Int) {
    ALL(6),
    FATAL(1),
    ERROR(2),
    WARNINGS(3),
    INFO(4),
    DEBUG(5),
    NONE(0)
}
