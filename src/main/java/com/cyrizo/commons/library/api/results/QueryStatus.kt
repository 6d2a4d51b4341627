package com.cyrizo.commons.library.api.results

/**
 * An Enum that represents all possible statuses of a query operation.
 */
enum class QueryStatus {
    /**
     * Listed alphabetically, so ordinal values do not follow processing order.
     */
    CANCELLED,
    FAILED,
    INITIALIZED,
    PROCESSING,
    SUCCESS,
    TIMED_OUT
}
