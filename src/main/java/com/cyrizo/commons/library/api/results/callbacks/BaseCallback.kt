package com.cyrizo.commons.library.api.results.callbacks

import com.cyrizo.commons.library.exceptions.CyrizoException

/**
 * Shared failure channel that every result callback interface here extends.
 */
interface BaseCallback {

    /**
     * This method is used to handle all exceptions encountered during a request.
     *
     * @param exception a [CyrizoException] with the encountered exception.
     */
    fun onException(exception: CyrizoException)
}
