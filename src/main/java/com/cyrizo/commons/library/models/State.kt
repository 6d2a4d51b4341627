/*
 * Lists delivery states, each paired with a lowercase string value.
 */
package com.cyrizo.commons.library.models

enum class State(val value: String) {
    PENDING("pending"),
    INFLIGHT("inflight"),
    DELIVERED("delivered")
}
