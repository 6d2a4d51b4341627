/*
 * Base for a named debounced action whose subclass supplies the work to run.
 */
package com.cyrizo.internal

import java.util.concurrent.TimeUnit

abstract class Debounce(val uniqueName: String, val wait: Long, val unit: TimeUnit) {
    /**
     * The action to run when the debounce fires.
     * */
    abstract fun doSomething()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Debounce) return false
        // Equality and hashing use only uniqueName, so same-named instances match whatever their
        // wait or unit.
        return other.uniqueName == uniqueName
    }

    override fun hashCode(): Int {
        return uniqueName.hashCode()
    }
}
